/*
 * Takes the fingerprint picture once the finger has been judged stable, then moves the machine to
 * CapturedState.
 */
package com.talretor.onyxcamera.autocapture;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.talretor.onyxcamera.tracking.FingerDetections;
import com.talretor.onyxcamera.ui.FingerprintCaptureTask;
import com.talretor.onyxcamera.ui.util.Camera2Util;

public class CapturingState implements AutoCaptureState {
    private boolean isTakingPicture = false;

    @Override
    synchronized public void nextPhase(final AutoCaptureContext context, final FingerDetections fingerDetections, Activity activity) {
        Log.d(this.getClass().getSimpleName(), "Capturing STATE");
        // The flag keeps repeated detection callbacks from starting a second capture, so only the
        // first call does work.
        if (!isTakingPicture) {
            isTakingPicture = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With camera2 preview streaming enabled and full camera2 support on the back
                // camera, the finger detector is stopped and the current frame's YUV data is
                // processed in a FingerprintCaptureTask sized by the largest preview dimensions.
                // Otherwise the controller takes the picture itself.
                if (context.getOnyxConfig().useCamera2PreviewStreaming && Camera2Util.hasFullSupport(activity, Camera2Util.getCamera2CapableBackFacingCameraId(activity))) {
                    context.getOnyxPreviewState().getFingerDetector().quit();
                    FingerprintCaptureTask task = new FingerprintCaptureTask(context.getCameraLayoutController());
                    task.setLargestPreviewWidth(fingerDetections.getLargestPreviewWidth());
                    task.setLargestPreviewHeight(fingerDetections.getLargestPreviewHeight());
                    task.setCaptureConfiguration(context.getOnyxConfig());
                    task.setErrorCallback(context.getOnyxPreviewState().getOnyxErrorCallback());
                    task.execute(fingerDetections.getYuvData());
                } else {
                    context.getCameraLayoutController().captureFingerprint();
                }
            }
            // Advancing right after starting the capture, without waiting for it to finish, sends
            // later detections to CapturedState.
            context.setState(new CapturedState());
        }
    }
}
