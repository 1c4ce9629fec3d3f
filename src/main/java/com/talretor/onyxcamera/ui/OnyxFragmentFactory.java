/*
 * Loads OpenCV once when the class is first used and, only if that works, also starts the core
 * library. Each call to getOnyxFragment then builds a new camera fragment, choosing between the
 * Camera2 and Camera1 versions.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.talretor.onyx.core;
import com.talretor.onyxcamera.ui.util.Camera2Util;

import org.opencv.android.OpenCVLoader;

public class OnyxFragmentFactory {

    private static final String TAG = "OnyxFragmentFactory";

    static {
        // OpenCV static init
        if (!OpenCVLoader.initDebug()) {
            // The core library is not started on this path, so later native calls run without it.
            Log.d(TAG, "Unable to load OpenCV!");
        } else {
            Log.i(TAG, "OpenCV loaded successfully");
            core.initOnyx();
        }
    }

    public OnyxFragmentFactory() {

    }

    public OnyxFragment getOnyxFragment(Activity activity) {
        return getCorrectCameraFragment(activity);
    }

    private OnyxFragment getCorrectCameraFragment(Context activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(Camera2Util.isCamera2Fragment(activity))
                return new OnyxCamera2Fragment();
            else
                return new OnyxCamera1Fragment();
        }
        return null;
    }
}
