/*
 * Stores licensing state as strings in the "shared_prefs_license" preferences: the license key,
 * the last status result, the usage count since the last sync, the maximum usage count, and the
 * next sync time in epoch seconds. Each setter goes through setKeyValuePair and each getter
 * through getValue, which returns "" for an absent key. getNextSyncTime turns that empty value
 * into 0.
 */
package com.talretor.onyxcamera.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigHelper;

import org.apache.commons.lang3.StringUtils;

public class LicenseSharedPrefs {

    public static final String ONYX_LICENSE_KEY_PREF = "onyx_license_key_pref";
    public static final String PREF_LAST_LICENSE_STATUS_RESULT = "last_license_status_result";

    public static final String PREF_LICENSE_NEXT_SYNC_TIME = "pref_license_next_sync_time";
    public static final String PREF_LICENSE_MAX_USAGE_COUNT_BEFORE_SYNC_REQUIRED = "pref_license_max_usage_count_before_sync_required";
    public static final String PREF_LICENSE_CURRENT_USAGE_COUNT = "pref_license_current_usage_count";

    /**
     * Starts a new sync period: the count goes back to "0" and the next sync becomes now plus the
     * remote-config interval, so 1,000 s plus 600 gives 1,600.
     */
    public void resetLicenseSyncMetrics(Context context) {
        setCurrentUsageCount(context, "0");
        int licenseSyncInterval = RemoteConfigHelper.getLicenseSyncIntervalTimeInSeconds(context);
        int nextUpdateTime = (int) (System.currentTimeMillis() / 1000L + licenseSyncInterval);
        setNextSyncTime(context, nextUpdateTime);
    }

    /**
     * The comparison is strict: with a next sync of 1,600, it returns false at 1,600 and true at
     * 1,601. With no stored time, the next sync reads as 0, so any positive time exceeds it.
     */
    public boolean isNextSyncTimeIntervalExceeded(Context context) {
        return (int) (System.currentTimeMillis() / 1000L) > getNextSyncTime(context);
    }

    public void setLicenseKey(Context context, String licenseKey) {
        setKeyValuePair(context, ONYX_LICENSE_KEY_PREF, licenseKey);
    }

    public String getLicenseKey(Context context) {
        return getValue(context, ONYX_LICENSE_KEY_PREF);
    }

    public void setNextSyncTime(Context context, int nextUpdateTime) {
        setKeyValuePair(context, PREF_LICENSE_NEXT_SYNC_TIME, String.valueOf(nextUpdateTime));
    }

    public int getNextSyncTime(Context context) {
        // The value is read twice, once for the emptiness check and once for parsing.
        return (StringUtils.isNotEmpty(getValue(context, PREF_LICENSE_NEXT_SYNC_TIME)) ?
                Integer.valueOf(getValue(context, PREF_LICENSE_NEXT_SYNC_TIME)) : 0);
    }

    public void setMaxUsageCountBeforeSyncRequired(Context context, String maxUsageCountBeforeSyncRequired) {
        setKeyValuePair(context, PREF_LICENSE_MAX_USAGE_COUNT_BEFORE_SYNC_REQUIRED, maxUsageCountBeforeSyncRequired);
    }

    public void setCurrentUsageCount(Context context, String currentUsageCount) {
        setKeyValuePair(context, PREF_LICENSE_CURRENT_USAGE_COUNT, currentUsageCount);
    }

    public String getCurrentUsageCount(Context context) {
        return getValue(context, PREF_LICENSE_CURRENT_USAGE_COUNT);
    }

    public void incrementUsageCount(Context context) {
        String currentUsageCount = getCurrentUsageCount(context);
        // A stored "4" becomes "5"; an empty value is written as "0".
        int newUsageCount = (StringUtils.isNotEmpty(currentUsageCount) ?
                            Integer.valueOf(currentUsageCount) + 1 : 0);
        setCurrentUsageCount(context, String.valueOf(newUsageCount));
    }

    private SharedPreferences getLicensePrefs(Context context){
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("shared_prefs_license", 0);
    }

    private void setKeyValuePair(Context context, String key, String value) {
        SharedPreferences licensePrefs = getLicensePrefs(context);
        SharedPreferences.Editor editor = licensePrefs.edit();
        editor.putString(key, value);
        // apply() writes to disk asynchronously, but later reads in the same process already see
        // the new value.
        editor.apply();
    }

    private String getValue(Context context, String key){
        SharedPreferences licensePrefs = getLicensePrefs(context);
        return licensePrefs.getString(key, "");
    }

    /**
     * AsyncLicenseRequest writes "true" or "false" here.
     */
    void setLastLicenseStatusResult(Context context, String value) {
        setKeyValuePair(context, PREF_LAST_LICENSE_STATUS_RESULT, value);
    }

    public boolean lastResponseStatusWasInvalid(Context context) {
        // Only a stored "false", in any case, counts as invalid; an absent value reads as "" and
        // is not treated as invalid.
        return getLastLicenseStatusResult(context).equalsIgnoreCase("false");
    }

    private String getLastLicenseStatusResult(Context context) {
        return getValue(context, PREF_LAST_LICENSE_STATUS_RESULT);
    }

}
