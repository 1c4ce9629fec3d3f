/*
 * Reads the minimum focus distance of the camera with id "0", returning 0 when the value is absent
 * or the camera cannot be accessed.
 */
package com.talretor.onyxcamera.ui.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2CharacteristicsUtil {

    public float getMinLensDistance(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        Float minimumLens = 0f;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics("0");
            // The value is in diopters, where 0 means fixed focus; get returns null when the key
            // is missing.
            minimumLens = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            if (minimumLens != null) {
                return minimumLens;
            } else {
                return 0;
            }
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
        return minimumLens;
    }

}
