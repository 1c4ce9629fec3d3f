/*
 * Fetches per-device and per-license camera settings from one DynamoDB record, stores them in
 * shared preferences and then tells the caller to go on. The constructor starts the chain with an
 * asynchronous internet check. Only if the stored next-update time has passed does it go on to
 * initialize AWSMobileClient, build a DynamoDBMapper and load the record on a background thread.
 * Values are applied in layers: keys containing "all", then keys found in Build.MODEL, then keys
 * found in the license key, with each later write replacing an earlier one. A fresh stored copy, a
 * completed fetch and each caught error all end in onRemoteConfigRequested. When an update is due
 * but the network is down, a configuration error is reported instead.
 */
package com.talretor.onyxcamera.config.remoteconfig;

import android.content.Context;
import android.os.Build;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.models.nosql.RemoteConfigDO;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxSetup;
import com.talretor.onyxcamera.licensing.LicenseSharedPrefs;
import com.talretor.onyxcamera.util.NetworkUtil;

import java.util.Map;

import timber.log.Timber;

public class RemoteConfigClient {
    private static final String TAG = "RemoteConfig";
    public static final float DEFAULT_LENS_FOCUS_DISTANCE = 10;

    /**
     * Lookup against record keys ignores case. A constant's position in values() is the index that
     * setRemoteConfigMapValues receives.
     */
    public enum RemoteCollectionKeys {
        // These keys correspond to database keys, thus their values should not be changed.
        LENS_FOCUS_DISTANCE("lensFocusDistance"),
        RETICLE_SCALE_MULTIPLIER("reticleScaleMultiplier"),
        BRIGHTNESS("brightness"),
        USE_AUTOFOCUS("useAutofocus"),
        CAM2_BLACKLIST("cam2Blacklist"),
        LICENSING_URL("licensingUrl"),
        LIVENESS_URL("livenessUrl"),
        REMOTE_CONFIG_UPDATE_INTERVAL_TIME_IN_SECONDS("nextUpdateTimeInSeconds"),
        LICENSE_SYNC_INTERVAL_TIME_IN_SECONDS("licenseSyncIntervalTimeInSeconds"),
        LICENSE_MAX_USAGE_COUNT_BEFORE_SYNC("licenseMaxUsageCountBeforeSync");

        private String key;

        RemoteCollectionKeys(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    private Context context;
    private OnyxConfiguration onyxConfig;
    private RemoteConfigCallback remoteConfigCallback;
    /**
     * Null until initializeRemoteConfigDatabase runs, which happens only when an update is due and
     * the network is up.
     */
    private AWSConfiguration awsConfiguration;
    private OnyxSetup.OnyxSetupErrorCallback onyxSetupErrorCallback;
    /**
     * Null until createDynamoDBClient succeeds. fetchRemoteConfigValues reads it from its
     * background thread.
     */
    private DynamoDBMapper dynamoDBMapper;

    public Context getContext() {
        return context;
    }

    public OnyxConfiguration getOnyxConfig() {
        return onyxConfig;
    }

    public RemoteConfigCallback getRemoteConfigCallback() {
        return remoteConfigCallback;
    }

    public OnyxSetup.OnyxSetupErrorCallback getOnyxSetupErrorCallback() {
        return onyxSetupErrorCallback;
    }

    public AWSConfiguration getAwsConfiguration() {
        return awsConfiguration;
    }

    public DynamoDBMapper getDynamoDBMapper() {
        return dynamoDBMapper;
    }

    /**
     * Every read and write goes through this helper to the same preferences store that
     * RemoteConfigHelper reads.
     */
    private RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

    private boolean internetIsAvailable = false;


    public RemoteConfigClient(
            Context context,
            OnyxConfiguration onyxConfiguration,
            final OnyxSetup.OnyxSetupErrorCallback onyxSetupErrorCallback,
            RemoteConfigCallback remoteConfigCallback
    ) {
        this.context = context;
        this.onyxConfig = onyxConfiguration;
        this.onyxSetupErrorCallback = onyxSetupErrorCallback;
        this.remoteConfigCallback = remoteConfigCallback;
        // Called last, so every field that the asynchronous callbacks read is already assigned
        // when the check answers.
        checkInternetAccess(onyxSetupErrorCallback);
    }

    public RemoteConfigSharedPrefs getRemoteConfigSharedPrefs() {
        return remoteConfigSharedPrefs;
    }

    public boolean isInternetIsAvailable() {
        return internetIsAvailable;
    }

    private void checkInternetAccess(final OnyxSetup.OnyxSetupErrorCallback onyxSetupErrorCallback){
        new NetworkUtil().isInternetAvailable(new NetworkUtil.InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean available, Exception e) {
                // A stored next-update time still in the future means the saved values are
                // current, so the network answer is not used.
                if (remoteConfigSharedPrefs.isNextUpdateTimeIntervalExceeded(context)) {
                    if (available) {
                        initializeRemoteConfigDatabase();
                    } else {
                        // On this path onRemoteConfigRequested is not called.
                        onyxSetupErrorCallback.onOnyxError(OnyxConfiguration.ErrorCallback.Error.ONYX_CONFIGURATION_FAILURE, "Internet not available.", e);
                    }
                } else {
                    // Initialize camera without the need to contact the remote config database.
                    callRemoteConfigCallback();
                }
            }

        });
    }

    /**
     * Initializes the DynamoDB database (which is used for remote config) and uses that client to
     * fetch the remote config values.
     */
    private void initializeRemoteConfigDatabase() {
        // Looked up by name in the host app's package. getIdentifier returns 0 when no raw
        // resource has that name.
        int resourceId = context.getResources().getIdentifier("onyx_camera_awsconfiguration", "raw", context.getPackageName());
        awsConfiguration = new AWSConfiguration(context, resourceId);

        // Initialize the AWS mobile client.
        AWSMobileClient.getInstance().initialize(context, awsConfiguration, new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails details) {
                // Initialize the database client.
                createDynamoDBClient();
            }


            @Override
            public void onError(Exception e) {
                // A failed initialization does not stop setup. The stored values, or
                // RemoteConfigHelper's defaults, stay in use.
                skipRemoteConfigDueToError(e);
            }
        });
    }


    /**
     * Proceeds with initializing the camera view but skips fetching the remote config values and
     * updating the appropriate variables.
     */
    private void skipRemoteConfigDueToError(Exception e) {
        Timber.e(e, "RemoteConfig not initialized due to exception.  Proceeding for now...");
        callRemoteConfigCallback();
    }


    /**
     * Creates a dynamoDB database client.  Will be called after the AWS mobile client has been
     * intialized.
     */
    private void createDynamoDBClient() {
        try {
            // Credentials come from the AWSMobileClient singleton, so this must run only after its
            // initialize call reports onResult.
            AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance().getAWSCredentials());
            dynamoDBMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(dynamoDBClient)
                    .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                    .build();

            // Exceptions from the builder or from starting the fetch land in the catch below.
            // Errors inside the fetch thread are handled there instead.
            fetchRemoteConfigValues();
        } catch (Exception e) {
            skipRemoteConfigDueToError(e);
        }
    }


    /**
     * Loads the remote config record from DynamoDB on a background thread.
     * These values get stored in shared preferences for retrieval by the camera.
     */
    private void fetchRemoteConfigValues() {
        // DynamoDBMapper.load blocks on the network, so it runs off the caller's thread. As a
        // result the remote config callback is invoked on this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Query the remote config database.
                    RemoteConfigDO rcdo = dynamoDBMapper.load(RemoteConfigDO.class, "remoteConfig");

                    // With no record, the stored values and the next-update time stay unchanged,
                    // so the next launch tries the fetch again.
                    if (rcdo != null) {
                        // Record retrieved.  Fetch the remote config setting for this particular license key and/or device.
                        clearRemoteCollectionKeysFromSharedPreferences();

                        // Build models.
                        Map<String, Map<String, String>> buildModels = rcdo.getBuildModels();
                        // Build-model values are written before license values, so a license-key
                        // entry wins when both set the same setting.
                        parseBuildModelCollectionKeys(buildModels);

                        // License keys.
                        Map<String, Map<String, String>> licenseKeys = rcdo.getLicenseKeys();
                        // A null map in the record throws on entrySet and is caught below, after
                        // any earlier values are already stored.
                        parseLicenseCollectionKeys(licenseKeys);
                    }

                    // Each write above went through apply(), which updates the in-memory
                    // preferences at once, so readers in the callback see the new values.
                    callRemoteConfigCallback();
                    printDebugOutput();
                } catch (Exception e) {
                    skipRemoteConfigDueToError(e);
                }
            }
        }).start();
    }


    /**
     * Is called after changes have been made to the settings and signals dependencies related to
     * remote config to proceed.
     */
    private void callRemoteConfigCallback() {
        // Needs the non-null callback given to the constructor. It is called on whichever thread
        // reaches this point.
        remoteConfigCallback.onRemoteConfigRequested();
    }


    /**
     * Clears each of the remote config values in shared preferences.
     */
    private void clearRemoteCollectionKeysFromSharedPreferences() {
        // Writing an empty string for every key makes settings missing from the new record fall
        // back to RemoteConfigHelper's defaults.
        for (int i = 0; i < RemoteCollectionKeys.values().length; i++) {
            setRemoteConfigMapValues(null, i);
        }
    }


    private void parseBuildModelCollectionKeys(Map<String, Map<String, String>> buildModels) {
        // Grab "all" devices values first, so that the device's own values override them.
        for (Map.Entry<String, Map<String, String>> entry : buildModels.entrySet()) {
            // Substring test: a key such as "all_devices" also qualifies here.
            if (Build.MODEL != null && entry.getKey() != null) {
                if (entry.getKey().contains("all")) {
                    retrieveRemoteConfigValues(entry);
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : buildModels.entrySet()) {
            if (Build.MODEL != null && entry.getKey() != null) {
                // Also a substring test. With Build.MODEL "Pixel 3a", the keys "Pixel 3" and
                // "Pixel 3a" both apply in map iteration order, and an empty key matches every
                // model.
                if (Build.MODEL.contains(entry.getKey())) {
                    retrieveRemoteConfigValues(entry);
                }
            }
        }
    }


    private void parseLicenseCollectionKeys(Map<String, Map<String, String>> licenseKeys) {
        for (Map.Entry<String, Map<String, String>> entry : licenseKeys.entrySet()) {
            if (entry.getKey() != null) {
                // A record key matches any license key that contains it. A null license key throws
                // here and ends the fetch through the thread's catch.
                if (onyxConfig.getLicenseKey().contains(entry.getKey())) {
                    retrieveRemoteConfigValues(entry);
                }
            }
        }
    }


    private void retrieveRemoteConfigValues(Map.Entry<String, Map<String, String>> entry) {
        // A null settings map for a matched key throws here and ends the fetch the same way.
        for (Map.Entry<String, String> remoteConfigEntry : entry.getValue().entrySet()) {
            for (int i = 0; i < RemoteCollectionKeys.values().length; i++) {
                // Record keys that name no enum constant are ignored. Because case is ignored,
                // "Brightness" sets brightness.
                if (RemoteCollectionKeys.values()[i].key().equalsIgnoreCase(remoteConfigEntry.getKey())) {
                    setRemoteConfigMapValues(remoteConfigEntry, i);
                }
            }
        }
    }


    private void setRemoteConfigMapValues(Map.Entry<String, String> remoteConfigEntry, int i) {
        if (remoteConfigEntry == null) {
            // A null entry marks a clear, and the key is stored as an empty string.
            remoteConfigSharedPrefs.setKeyValuePair(context, RemoteCollectionKeys.values()[i].key(), "");
        } else {
            remoteConfigSharedPrefs.setKeyValuePair(context, RemoteCollectionKeys.values()[i].key(), remoteConfigEntry.getValue());
        }

        // Relevant saved settings have been recorded.  Set the next time to check remote config settings in case they have been changed.
        int currentTimeInSeconds = (int) (System.currentTimeMillis() / 1000);
        // Both timestamps are recomputed on every single write, so the values left behind come
        // from the last write and use the interval stored at that moment. Once the interval key
        // has been cleared, it reads 0 until the record's value is written.
        int remoteConfigUpdateIntervalTimeInSeconds = RemoteConfigHelper.getRemoteConfigUpdateIntervalTimeInSeconds(context);
        // Example: with interval "3600" stored and the current time at 1000000 seconds, the next
        // update is 1003600. With interval 0 it equals the current second, so a fetch is due again
        // from the next second.
        remoteConfigSharedPrefs.setNextUpdateTime(context, currentTimeInSeconds + remoteConfigUpdateIntervalTimeInSeconds);

        LicenseSharedPrefs licenseSharedPrefs = new LicenseSharedPrefs();
        int licenseSyncIntervalTimeInSeconds = RemoteConfigHelper.getLicenseSyncIntervalTimeInSeconds(context);
        // Same timing rule for license syncing: with no interval stored, the next sync time equals
        // the moment of writing.
        licenseSharedPrefs.setNextSyncTime(context, currentTimeInSeconds + licenseSyncIntervalTimeInSeconds);

        String maxUsageCountBeforeSyncRequired = RemoteConfigHelper.getMaxUsageCountBeforeSyncRequired(context);
        // Copies the count, null when unset, into the license preferences on every setting write.
        licenseSharedPrefs.setMaxUsageCountBeforeSyncRequired(context, maxUsageCountBeforeSyncRequired);
    }


    private void printDebugOutput() {
    }


    /**
     * Implemented by the caller to continue setup once values are stored or skipped. It may be
     * invoked off the main thread.
     */
    public interface RemoteConfigCallback {
        void onRemoteConfigRequested();
    }
}
