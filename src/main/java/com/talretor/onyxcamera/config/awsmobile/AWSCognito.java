/*
 * Builds Cognito caching credentials from the identity pool ID in the app's string resources, then
 * creates a Cognito sync manager with them.
 */
package com.talretor.onyxcamera.config.awsmobile;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Regions;
import com.talretor.onyxcamera.R;

public class AWSCognito {

    // Region of your Amazon Cognito identity pool ID.
    private static final Regions COGNITO_REGION = Regions.US_EAST_2;


    public void initializeSync(Context context) {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                context.getResources().getString(R.string.cognito_caching_credentials_provider_identity_pool_id),
                COGNITO_REGION
        );

        // One region constant feeds both objects, so changing COGNITO_REGION moves the credentials
        // provider and the sync manager together.
        new CognitoSyncManager(
            context,
            COGNITO_REGION, // Region
            credentialsProvider);
    }
}
