/*
 * Turns the string settings saved by RemoteConfigClient into typed values, with one static reader
 * per setting. Each reader makes a fresh RemoteConfigSharedPrefs and checks that the stored string
 * is non-empty before parsing it. A missing or cleared key gives the method's default. A non-empty
 * string that does not parse makes the numeric readers throw NumberFormatException to their
 * caller.
 */
package com.talretor.onyxcamera.config.remoteconfig;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

/**
 * Retrieves remote config values.  The static methods protect against having to check if their values
 * are null/empty strings from saved shared preferences.  If there is no value in shared preferences,
 * then the default value is returned.
 */
public class RemoteConfigHelper {

    /**
     * Returns 0 when unset; a stored "12.5" gives 12.5f.
     */
    public static float getLensFocusDistance(Context context) {
        float lensFocusDistance = 0f;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LENS_FOCUS_DISTANCE.key())
                )) {
            lensFocusDistance = Float.valueOf(
                    remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LENS_FOCUS_DISTANCE.key())
            );
        }

        return lensFocusDistance;
    }

    /**
     * Returns 1 when unset, so multiplying by it leaves the reticle scale unchanged.
     */
    public static float getReticleScaleMultiplier(Context context) {
        float reticleScaleMultiplier = 1;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.RETICLE_SCALE_MULTIPLIER.key())
        )) {
            reticleScaleMultiplier = Float.valueOf(
                    remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.RETICLE_SCALE_MULTIPLIER.key())
            );
        }

        return reticleScaleMultiplier;
    }

    /**
     * Returns -1 when unset. The value must be a whole number: "0.5" throws rather than rounding.
     */
    public static int getBrightness(Context context) {
        int brightness = -1;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.BRIGHTNESS.key())
        )) {
            brightness = Integer.valueOf(
                    remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.BRIGHTNESS.key())
            );
        }

        return brightness;
    }

    /**
     * Only the text "true", in any case, enables autofocus. Values such as "1" or "yes" leave it
     * false.
     */
    public static boolean isUseAutofocus(Context context) {
        boolean useAutofocus = false;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.USE_AUTOFOCUS.key())
        ) && remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.USE_AUTOFOCUS.key()).equalsIgnoreCase("true")) {
            useAutofocus = true;
        }

        return useAutofocus;
    }

    /**
     * Same rule as isUseAutofocus: "TRUE" gives true, while any other text or an empty value gives
     * false.
     */
    public static boolean isCam2Blacklist(Context context) {
        boolean camera2Blacklist = false;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.CAM2_BLACKLIST.key())
        ) && remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.CAM2_BLACKLIST.key()).equalsIgnoreCase("true")) {
            camera2Blacklist = true;
        }

        return camera2Blacklist;
    }

    /**
     * Returns null rather than an empty string when unset, so callers can test for absence with a
     * null check.
     */
    public static String getLicensingUrl(Context context) {
        String licensingUrl = null;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LICENSING_URL.key())
        )) {
            licensingUrl = remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LICENSING_URL.key());
        }

        return licensingUrl;
    }

    /**
     * Returns null when unset, like getLicensingUrl.
     */
    public static String getLivenessUrl(Context context) {
        String livenessUrl = null;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LIVENESS_URL.key())
        )) {
            livenessUrl = remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LIVENESS_URL.key());
        }

        return livenessUrl;
    }

    /**
     * Defaults to 0, which makes RemoteConfigClient set the next update time to the current
     * second. A stored "86400" returns 86400, one day between fetches.
     */
    public static Integer getRemoteConfigUpdateIntervalTimeInSeconds(Context context) {
        Integer remoteConfigUpdateIntervalTimeInSeconds = 0;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.REMOTE_CONFIG_UPDATE_INTERVAL_TIME_IN_SECONDS.key())
        )) {
            remoteConfigUpdateIntervalTimeInSeconds = Integer.valueOf(
                    remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.REMOTE_CONFIG_UPDATE_INTERVAL_TIME_IN_SECONDS.key())
            );
        }

        return remoteConfigUpdateIntervalTimeInSeconds;
    }

    /**
     * Defaults to 0, which gives a next license sync time equal to the moment of writing.
     */
    public static Integer getLicenseSyncIntervalTimeInSeconds(Context context) {
        Integer licenseSyncIntervalTimeInSeconds = 0;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LICENSE_SYNC_INTERVAL_TIME_IN_SECONDS.key())
        )) {
            licenseSyncIntervalTimeInSeconds = Integer.valueOf(
                    remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LICENSE_SYNC_INTERVAL_TIME_IN_SECONDS.key())
            );
        }

        return licenseSyncIntervalTimeInSeconds;
    }

    /**
     * Kept as a string and null when unset. RemoteConfigClient passes it to the license
     * preferences without parsing it.
     */
    public static String getMaxUsageCountBeforeSyncRequired(Context context) {
        String maxUsageCountBeforeSyncRequired = null;

        RemoteConfigSharedPrefs remoteConfigSharedPrefs = new RemoteConfigSharedPrefs();

        if (StringUtils.isNotEmpty(
                remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LICENSE_MAX_USAGE_COUNT_BEFORE_SYNC.key())
        )) {
            maxUsageCountBeforeSyncRequired = remoteConfigSharedPrefs.getValue(context, RemoteConfigClient.RemoteCollectionKeys.LICENSE_MAX_USAGE_COUNT_BEFORE_SYNC.key());
        }

        return maxUsageCountBeforeSyncRequired;
    }
}
