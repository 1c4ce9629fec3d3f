/*
 * Decides whether Camera2 should be avoided on this device. It is true when the model name
 * contains any listed fragment or when RemoteConfigHelper.isCam2Blacklist returns true.
 */
package com.talretor.onyxcamera.ui.util;

import android.content.Context;
import android.os.Build;

import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigHelper;

public class Camera2Blacklist {


    // partial model names, matched with contains()
    private static final String[] CAMERA2_BLACKLIST_DEVICE_VARIANTS = new String[]{
            "SM-G95",  // includes SM-G950FD, SM-G955FD
            "SM-G92",   // includes SM-G920I
            "SM-G930", // includes SM-G930VL
            "SM-G891",  // includes SM-G891A
            "SM-T82",    // includes SM-T825
            "Nexus 6"
    };

    public static boolean isCamera2Broken(Context context) {
        // The local list is checked first, and the remote check runs only when no fragment
        // matches.
        return containsVariant(CAMERA2_BLACKLIST_DEVICE_VARIANTS) || RemoteConfigHelper.isCam2Blacklist(context);
    }

    private static boolean containsVariant(String[] variants) {
        for (String model : variants) {
            // Case-sensitive substring test; a null model never matches.
            if (Build.MODEL != null && Build.MODEL.contains(model)) return true;
        }
        return false;
    }
}
