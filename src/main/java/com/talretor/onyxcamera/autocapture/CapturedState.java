package com.talretor.onyxcamera.autocapture;

import android.app.Activity;

import com.talretor.onyxcamera.tracking.FingerDetections;

/**
 * The picture has been taken. Frames are ignored until capture() asks for another one, which
 * starts tracking again.
 */
public class CapturedState implements AutoCaptureState {

    @Override
    synchronized public void nextPhase(AutoCaptureContext context, FingerDetections fingerDetections, Activity activity) {
        if (context.getCameraLayoutController().shouldAutoFingerCapture()) {
            context.setState(new TrackingState());
        }
    }
}
