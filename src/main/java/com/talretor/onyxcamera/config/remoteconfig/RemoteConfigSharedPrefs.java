package com.talretor.onyxcamera.config.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores remote config values as strings in one private preferences file; an empty string means
 * unset.
 */
public class RemoteConfigSharedPrefs {
    public static final long NUM_SECS_PER_DAY = 86400;
    public static final String PREF_REMOTE_CONFIG_NEXT_UPDATE_TIME = "pref_remote_config_next_update_time";


    /**
     * Indicates that enough time has elapsed between network requests to refresh the camera settings.
     */
    public boolean isNextUpdateTimeIntervalExceeded(Context context) {
        // Seconds are truncated to int. The comparison is strict, so the config expires only after
        // the stored second. An unset time reads as 0, so the first run always fetches.
        int unixTimeInSeconds = (int) (System.currentTimeMillis() / 1000);
        return (unixTimeInSeconds > getNextUpdateTime(context));
    }


    /**
     * @param nextUpdateTime Unix time in seconds since 1/1/1970.
     */
    public void setNextUpdateTime(Context context, int nextUpdateTime) {
        setKeyValuePair(context, PREF_REMOTE_CONFIG_NEXT_UPDATE_TIME, String.valueOf(nextUpdateTime));
    }


    /**
     * @return A unix time stamp in seconds since 1/1/1970 after which the remote config settings
     * have expired.  Returns 0 if not set.
     */
    public int getNextUpdateTime(Context context) {
        return (StringUtils.isNotEmpty(getValue(context, PREF_REMOTE_CONFIG_NEXT_UPDATE_TIME)))
                ? Integer.valueOf(getValue(context, PREF_REMOTE_CONFIG_NEXT_UPDATE_TIME))
                : 0;
    }


    private SharedPreferences getRemoteConfigPrefs(Context context) {
        return context.getSharedPreferences("shared_prefs_remote_config", Context.MODE_PRIVATE);
    }


    public void setKeyValuePair(Context context, String key, String value) {
        SharedPreferences.Editor editor = getRemoteConfigPrefs(context).edit();
        editor.putString(key, value);
        // apply() writes to disk asynchronously, but reads in this process see the new value at
        // once.
        editor.apply();
    }


    public String getValue(Context context, String key) {
        // A missing key reads as "", the same as a cleared value.
        return getRemoteConfigPrefs(context).getString(key, "");
    }
}
