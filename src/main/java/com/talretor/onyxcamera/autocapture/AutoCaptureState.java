package com.talretor.onyxcamera.autocapture;

import android.app.Activity;

import com.talretor.onyxcamera.tracking.FingerDetections;

/**
 * One phase of auto capture; it looks at each frame's detections and may move the context on.
 */
public interface AutoCaptureState {
    void nextPhase(AutoCaptureContext context, FingerDetections fingerDetections, Activity activity);
}
