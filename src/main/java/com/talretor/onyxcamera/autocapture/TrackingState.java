/*
 * Waits until the detections are stable and the controller allows auto-capture, then moves to
 * FocusedState.
 */
package com.talretor.onyxcamera.autocapture;

import android.app.Activity;

import com.talretor.onyxcamera.tracking.FingerDetections;

public class TrackingState implements AutoCaptureState {

    public TrackingState() {
    }

    @Override
    synchronized public void nextPhase(AutoCaptureContext context, FingerDetections fingerDetections, Activity activity) {
        boolean shouldAutoCaptureFinger = context.getCameraLayoutController().shouldAutoFingerCapture();
        boolean isStable = context.getStabilityDetector().isStable();
        // If either condition is missing, the state stays unchanged and checks again on the next
        // detection.
        if (isStable && shouldAutoCaptureFinger) {
            context.setState(new FocusedState());
        }
    }
}
