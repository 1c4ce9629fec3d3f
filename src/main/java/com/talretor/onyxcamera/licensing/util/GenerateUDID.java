/*
 * Returns an id for this installation. The first call stores an MD5 hash of a random UUID in
 * private preferences, and later calls read it back. The method is synchronized, so concurrent
 * first calls within one process end up with the same id.
 */
package com.talretor.onyxcamera.licensing.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this installation: made once, then kept in the app's preferences.
 */
public class GenerateUDID {

    private static final String PREFS = "onyx_udid_prefs";
    private static final String UDID = "udid";

    public static synchronized String getID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString(UDID, null);
        if (id == null) {
            id = LicenseUtil.toMd5Hash(UUID.randomUUID().toString());
            preferences.edit().putString(UDID, id).apply();
        }
        return id;
    }
}
