/*
 * Decides whether the Camera2 path can be used and which camera serves it. isCamera2Fragment
 * requires API 23 or higher, a qualifying non-front camera and no blacklist hit. The camera search
 * walks the manager's id list and keeps the first camera that outputs YUV_420_888 and passes one
 * of four capability checks. Each check fetches the camera's characteristics again on its own,
 * treats an access failure as false and logs its result with Timber.
 */
package com.talretor.onyxcamera.ui.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;

import timber.log.Timber;

public class Camera2Util {

    public static boolean isCamera2Fragment(Context context) {
        // The blacklist is consulted only after a capable camera was found, since && stops at the
        // first false.
        return isValidOnyxCamera2(context) && !Camera2Blacklist.isCamera2Broken(context);
    }

    private static boolean isValidOnyxCamera2(Context context) {
        // The SDK test comes first, so no camera queries run below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getCamera2CapableBackFacingCameraId(context) != null)
            return true;
        else
            return false;
    }

    /**
     * Returns the first matching id in the manager's list order, or null when none qualifies or
     * the id list cannot be read.
     */
    public static String getCamera2CapableBackFacingCameraId(final Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // A CameraAccessException from any lookup ends the whole loop, so later ids are not
            // tried.
            for (final String cameraId : cameraManager.getCameraIdList()) {
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The test is not-front rather than back, so cameras with a null or other facing
                // value are also considered.
                if (!frontFacingCamera(lensFacing)) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // A camera without a stream configuration map is skipped instead of failing
                    // the search.
                    if (map == null) {
                        continue;
                    }
                    boolean isSupported = map.isOutputSupportedFor(ImageFormat.YUV_420_888);
                    // The checks run left to right and stop at the first true. For example, a
                    // LEGACY camera passes only through MANUAL_SENSOR or the named model, since
                    // all the level checks fail for it.
                    if (isSupported && (hasFullSupport(context, cameraId) || hasManualSensor(context, cameraId) || hasLevel3Support(context, cameraId) || hasLimitedSupport(context, cameraId))) {
                        return cameraId;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null facing value counts as not front.
     */
    private static boolean frontFacingCamera(final Integer lensFacing) {
        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return true;
        }
        return false;
    }

    /**
     * True only for LENS_FACING_BACK; null gives false.
     */
    private static boolean backFacingCamera(final Integer lensFacing) {
        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return true;
        }
        return false;
    }

    /**
     * True when the hardware level is FULL or LEVEL_3, or for one named model. Unreadable
     * characteristics give false.
     */
    public static boolean hasFullSupport(Context context, String cameraId) {
        boolean hasFullSupport = false;
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
        if (characteristics != null) {
            // LEVEL_3 is accepted here as well, so a LEVEL_3 camera passes the search through this
            // first check.
            Integer hardwareLevel = getHardwareLevel(characteristics);
            // The model test counts only once characteristics were read, since it sits inside the
            // null check.
            if ((hardwareLevel != null && (hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                    || hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3))
                    || Build.MODEL.equalsIgnoreCase("BND-L34")) {
                hasFullSupport = true;
                Timber.d("Camera has FULL camera2 capability");
            }
        }

        // Logged on every call, matched or not.
        Timber.d("hasFullSupport = " + hasFullSupport + ", Build.MODEL = " + Build.MODEL);
        return hasFullSupport;
    }

    /**
     * True when any listed capability is MANUAL_SENSOR, or for one named model. The model test
     * sits inside the loop, so it applies only when at least one capability is listed.
     */
    public static boolean hasManualSensor(Context context, String cameraId) {
        boolean hasManualSensor = false;
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            // An access failure leaves characteristics null, so the loop is skipped and false is
            // returned.
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
        if (characteristics != null) {
            int[] capabilities = getCameraCapabilities(characteristics);
            // The loop does not stop at a match. The flag only ever turns true, so the result is
            // whether any entry matched.
            for (int i : capabilities) {
                if (i == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
                        || Build.MODEL.equalsIgnoreCase("BND-L34")) {
                    hasManualSensor = true;
                    Timber.d("Camera has manual focus capability");
                }
            }
        }

        Timber.d("hasManualCamera = " + hasManualSensor + ", Build.MODEL = " + Build.MODEL);
        return hasManualSensor;
    }

    /**
     * True when the hardware level is LIMITED. Unreadable characteristics give false.
     */
    public static boolean hasLimitedSupport(Context context, String cameraId) {
        boolean hasLimitedSupport = false;
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
        if (characteristics != null) {
            Integer hardwareLevel = getHardwareLevel(characteristics);
            // Only LIMITED itself counts; FULL and LEVEL_3 cameras give false here.
            if (hardwareLevel != null && hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                hasLimitedSupport = true;
                Timber.d("Camera has limited capability");
            }
        }

        Timber.d("hasLimitedSupport = " + hasLimitedSupport + ", Build.MODEL = " + Build.MODEL);
        return hasLimitedSupport;
    }

    /**
     * True when the hardware level is LEVEL_3. Unreadable characteristics give false.
     */
    public static boolean hasLevel3Support(Context context, String cameraId) {
        boolean hasLevel3Support = false;
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
        if (characteristics != null) {
            Integer hardwareLevel = getHardwareLevel(characteristics);
            // Exact match on LEVEL_3; FULL alone gives false.
            if (hardwareLevel != null && hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                hasLevel3Support = true;
                Timber.d("Camera has level 3 capability");
            }
        }

        Timber.d("hasLevel3Support = " + hasLevel3Support + ", Build.MODEL = " + Build.MODEL);
        return hasLevel3Support;
    }

    /**
     * Returns the raw array, which is null when the key is absent.
     */
    private static int[] getCameraCapabilities(CameraCharacteristics characteristics) {
        return characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    }

    /**
     * Boxed so an absent key yields null; callers test for null before comparing.
     */
    private static Integer getHardwareLevel(CameraCharacteristics characteristics) {
        return characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }

}
