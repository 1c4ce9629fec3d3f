/*
 * Holds one match outcome and, when asked, saves it as a CaptureMetricsDO record in DynamoDB.
 * uploadMatchResult checks the fields, then starts a thread that initializes AWSMobileClient from
 * the raw resource onyx_camera_awsconfiguration. Only the success callback of that initialization
 * builds the client and mapper and saves the record. The fields are read when the record is built,
 * not when the upload starts, so setters called in between change what is saved.
 */
package com.talretor.onyxcamera.util;

import android.content.Context;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapperConfig;
import com.amazonaws.models.nosql.CaptureMetricsDO;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import j$.time.Instant;

import timber.log.Timber;

public class UploadMatchResult {
    public boolean successfulMatch;
    public String transactionId;
    public String databaseName;
    public Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setSuccessfulMatch(boolean successfulMatch) {
        this.successfulMatch = successfulMatch;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public UploadMatchResult(Context context, String transactionId, boolean successfulMatch, String databaseName) {
        this.context = context;
        this.transactionId = transactionId;
        this.successfulMatch = successfulMatch;
        this.databaseName = databaseName;
    }


    public Context getContext() {
        return context;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isSuccessfulMatch() {
        return successfulMatch;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void uploadMatchResult() {

        // transactionId and databaseName must not be null, since isEmpty on null throws; an empty
        // value skips the upload without any log.
        if (context != null && !transactionId.isEmpty() && !databaseName.isEmpty()) {
            uploadToAWS();
        }
    }

    private void initializeDatabase() {

        Context context = getContext();
        // getIdentifier looks the resource up by name at runtime and returns 0 when it is absent,
        // and that value is passed on to AWSConfiguration as is.
        int appConfig = context.getResources().getIdentifier("onyx_camera_awsconfiguration", "raw", context.getPackageName());

        AWSConfiguration configuration = new AWSConfiguration(context, appConfig);

        // On an initialization error the stack trace is printed and no record is written.
        AWSMobileClient.getInstance().initialize(context, configuration, new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails result) {
                createDynamoDBClient();
            }

            @Override
            public void onError(Exception e) {
                // Handle error during initialization
                e.printStackTrace();
            }
        });

    }

    private void createDynamoDBClient() {
        try {
            // Credentials come from the singleton initialized above, so this must run only after
            // initialize has reported a result.
            AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance().getAWSCredentials());
            DynamoDBMapper dynamoDBMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(dynamoDBClient)
                    .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                    .build();

            final CaptureMetricsDO captureMetricsDO = new CaptureMetricsDO();
            // The transaction id is stored as the record's user id attribute.
            captureMetricsDO.setUserId(transactionId);
            captureMetricsDO.setDatabase(databaseName);
            captureMetricsDO.setMatchSuccess(successfulMatch);
            // The timestamp is stored as ISO_INSTANT text in UTC, from Instant.toString.
            captureMetricsDO.setUpdatedAt(Instant.now().toString());
            // UPDATE_SKIP_NULL_ATTRIBUTES leaves existing stored values in place for any attribute
            // left null on captureMetricsDO.
            dynamoDBMapper.save(captureMetricsDO, new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE_SKIP_NULL_ATTRIBUTES));
        } catch (Exception e) {
            // Any failure while building the client or saving is only logged, so callers never
            // learn whether the record was written.
            Timber.e(e.getMessage());
        }
    }

    private void uploadToAWS() {
        // The network work runs off the caller's thread, and uploadMatchResult returns at once
        // without a result.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initializeDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }
}
