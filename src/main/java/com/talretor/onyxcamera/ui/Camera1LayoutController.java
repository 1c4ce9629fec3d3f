/*
 * Camera controller built on android.hardware.Camera. setCurrentCamera picks the first back-facing
 * camera, and resumeCamera opens it and, once a texture is known, hands that texture back to the
 * preview state. startPreviewOnTextureView sets the preview size, flash and orientation, then
 * streams each preview frame to the finger detector worker. setFocus and the area setters aim
 * autofocus and metering at the reticle, captureFingerprint takes a JPEG for a
 * FingerprintCaptureTask, and releaseCameraSafely frees the device. The camera field is shared
 * state, and several methods return early while it is null.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.talretor.onyxcamera.autocapture.AutoCaptureContextCallback;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.tracking.FingerDetectorWorker;
import com.talretor.onyxcamera.ui.reticles.AbstractReticleView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Drives the back camera through the original camera API. Its callbacks arrive on the thread that
 * opened the camera, the UI thread; preview frames (NV21) go to the finger detector worker.
 */
public class Camera1LayoutController extends CameraLayoutController {

    // These fields have no initialisers: setCurrentCamera sets cameraId from the base constructor,
    // before initialisers would run.
    private int cameraId;
    /**
     * Null while closed; resumeCamera sets it and releaseCameraSafely clears it.
     */
    private Camera camera;
    /**
     * Kept along with its size by startPreviewOnTextureView, so resumeCamera can offer it again
     * after the camera is reopened.
     */
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;

    public Camera1LayoutController(Activity activity, AbstractReticleView reticleView, OnyxConfiguration onyxConfig) {
        super(activity, reticleView, onyxConfig);
    }

    @Override
    protected void setCurrentCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first back-facing camera wins; if there is none, cameraId keeps its default of 0.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = id;
                return;
            }
        }
    }

    @Override
    public void setCameraId(String id) {
        // Expects a decimal camera index; a non-numeric id throws NumberFormatException.
        cameraId = Integer.parseInt(id);
    }

    @Override
    public void resumeCamera(boolean shouldRefreshCamera, OnyxConfiguration.ErrorCallback onError) {
        if (shouldRefreshCamera) {
            // Releasing first forces the open below to create a fresh Camera.
            releaseCameraSafely();
        }
        if (camera == null) {
            try {
                // Camera.open throws RuntimeException when the camera is in use or unavailable.
                // That case is reported as CAMERA_FAILURE and the texture step below is skipped.
                camera = Camera.open(cameraId);
                camera.setErrorCallback(getOnyxPreviewState().getCameraErrorCallback());
            } catch (RuntimeException e) {
                onError.onError(new OnyxError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, e.getMessage(), e));
                return;
            }
        }
        // After a pause the texture keeps its surface, so the preview and the worker start again
        // on it.
        if (surfaceTexture != null) {
            getOnyxPreviewState().onSurfaceTextureAvailable(surfaceTexture, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void startPreviewOnTextureView(SurfaceTexture surface, int width, int height, int rotation) {
        surfaceTexture = surface;
        surfaceWidth = width;
        surfaceHeight = height;
        // With no open camera, only the surface is remembered; resumeCamera offers it again once
        // the camera is open.
        if (camera == null) {
            return;
        }
        // Frames are cropped to 16:9 for detection, so the largest 16:9 preview size is taken
        // where there is one.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = parameters.getPreviewSize();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // width*9 == height*16 tests for exactly 16:9; for example 1920x1080 gives 17280 on
            // both sides. A 16:9 size replaces the current choice when the current one is not 16:9
            // or is narrower. The widest 16:9 size therefore wins, and if there is none the
            // camera's current size stays.
            if (size.width * 9 == size.height * 16
                    && (previewSize.width * 9 != previewSize.height * 16 || size.width > previewSize.width)) {
                previewSize = size;
            }
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(parameters);
        getOnyxPreviewState().setPreviewWidth(previewSize.width);
        getOnyxPreviewState().setPreviewHeight(previewSize.height);
        // Torch keeps the light on throughout the preview; a mode the camera lacks is skipped
        // inside setFlashMode.
        setFlashMode(getOnyxPreviewState().getOnyxConfig().useFlash() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setDisplayOrientation(rotation);
        try {
            // If the texture cannot be attached, the error is sent and neither the frame callback
            // nor the preview is started.
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, e.getMessage(), e);
            return;
        }
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The worker is looked up on every frame rather than captured once, so frames go
                // to whichever worker is current. Frames that arrive while there is none are
                // dropped.
                FingerDetectorWorker fingerDetector = getOnyxPreviewState().getFingerDetector();
                if (fingerDetector != null) {
                    fingerDetector.executeFingerDetector(data);
                }
            }
        });
        camera.startPreview();
    }

    @Override
    public void setFocus(final AutoCaptureContextCallback callback) {
        // No camera means not ready. Fixed, infinity and EDOF focus modes cannot be driven, so
        // they count as ready at once. Otherwise readiness is the autofocus result.
        if (camera == null) {
            callback.onAutoCaptureContextChanged(false);
        } else if (isFixedFocus()) {
            callback.onAutoCaptureContextChanged(true);
        } else {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    callback.onAutoCaptureContextChanged(success);
                }
            });
        }
    }

    @Override
    public void captureFingerprint() {
        if (camera == null) {
            return;
        }
        final OnyxConfiguration onyxConfig = getOnyxPreviewState().getOnyxConfig();
        Camera.Parameters parameters = camera.getParameters();
        // Sets the rotation written into the JPEG so it matches how the preview is shown.
        parameters.setRotation(getDisplayOrientation());
        camera.setParameters(parameters);
        camera.enableShutterSound(onyxConfig.enableShutterSound());
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg, Camera camera) {
                // Taking a picture stops the preview; it runs again for the next capture.
                camera.startPreview();
                FingerprintCaptureTask task = new FingerprintCaptureTask(Camera1LayoutController.this);
                task.setCaptureConfiguration(onyxConfig);
                task.setErrorCallback(getOnyxPreviewState().getOnyxErrorCallback());
                task.execute(jpeg);
            }
        });
    }

    @Override
    public void setFlashMode(String mode) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes returns null on cameras without a flash, so both checks guard the
        // call to setFlashMode.
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void setCameraMeteringArea() {
        // The area is only applied when the camera reports support for at least one metering area.
        if (camera != null && camera.getParameters().getMaxNumMeteringAreas() > 0) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setMeteringAreas(getReticleArea());
            camera.setParameters(parameters);
        }
    }

    @Override
    public void setCameraFocusArea() {
        if (camera != null && camera.getParameters().getMaxNumFocusAreas() > 0) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusAreas(getReticleArea());
            camera.setParameters(parameters);
        }
    }

    /**
     * The reticle's region in the camera's area coordinates, -1000 to 1000 on both axes.
     */
    private List<Camera.Area> getReticleArea() {
        RectF region = getReticleRegionInFrame();
        // Maps frame fractions in 0..1 onto -1000..1000; for example a left edge of 0.25 becomes
        // 0.25*2000-1000 = -500. The clamps keep values that fall slightly outside the frame
        // within range.
        Rect area = new Rect(
                Math.max(-1000, Math.round(region.left * 2000 - 1000)),
                Math.max(-1000, Math.round(region.top * 2000 - 1000)),
                Math.min(1000, Math.round(region.right * 2000 - 1000)),
                Math.min(1000, Math.round(region.bottom * 2000 - 1000)));
        // A single area with weight 1000, the highest weight the API accepts.
        return Collections.singletonList(new Camera.Area(area, 1000));
    }

    @Override
    public int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
        int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is negated; for example sensor 270 at display
            // 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // For the back camera, sensor 90 at display rotation 90 gives (90 - 90 + 360) % 360 = 0;
        // adding 360 keeps the result non-negative.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public boolean isFixedFocus() {
        // These three modes have no lens movement to trigger, which is why setFocus skips
        // autoFocus for them.
        String focusMode = camera.getParameters().getFocusMode();
        return Camera.Parameters.FOCUS_MODE_FIXED.equals(focusMode)
                || Camera.Parameters.FOCUS_MODE_INFINITY.equals(focusMode)
                || Camera.Parameters.FOCUS_MODE_EDOF.equals(focusMode);
    }

    @Override
    public void releaseCameraSafely() {
        if (camera != null) {
            // Clearing the callback first stops frames from reaching the worker while the camera
            // is torn down.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field lets resumeCamera open a new camera and makes the null checks in
            // the other methods apply.
            camera = null;
        }
    }

    /**
     * The camera calls back on the UI thread; the only thread of its own is the finger
     * detector's worker, which stops here and starts again with the preview.
     */
    @Override
    public void stopBackgroundThread() {
        FingerDetectorWorker fingerDetector = getOnyxPreviewState().getFingerDetector();
        if (fingerDetector != null) {
            fingerDetector.quit();
        }
    }
}
