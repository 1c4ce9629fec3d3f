/*
 * Waits for the finger to hold steady. A stable reading moves to CapturingState, while 60 seconds
 * without one reports an autofocus failure and returns to TrackingState.
 */
package com.talretor.onyxcamera.autocapture;

import android.app.Activity;
import android.util.Log;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.tracking.FingerDetections;
import com.talretor.onyxcamera.ui.reticles.Reticle;

public class FocusedState implements AutoCaptureState {
    private final double FOCUS_THRESHOLD = 1.0;
    private long startTime = 0L;
    private long focusTimeout = 60000;

    @Override
    synchronized public void nextPhase(AutoCaptureContext context, FingerDetections detections, Activity activity) {
        // The clock starts on the first call in this state, and zero marks it as unset.
        if (startTime == 0L) {
            startTime = System.nanoTime();
        }
        boolean isStable = context.getStabilityDetector().isStable();
        Log.i(this.getClass().getSimpleName(), "Focused STATE " + isStable + " " + detections.getBestFingerQuality() + " " + getElapsedTime());
        if (isStable) {
            context.getCameraLayoutController().getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureStateEnum.FOCUSED);
            context.getCameraLayoutController().stopOneShotAutoFingerCapture();
            context.setState(new CapturingState());
            // Cleared so that a reused instance would time from scratch.
            startTime = 0L;
        } else if (getElapsedTime() >= focusTimeout) {
            context.getCameraLayoutController().getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureStateEnum.AUTOFOCUS_FAILED);
            context.sendAutoFocusFailure(activity.getResources().getString(R.string.focused_state_focus_too_low));
            context.setState(new TrackingState());
            // Cleared for the same reason as on the stable path.
            startTime = 0L;
        }
    }

    /**
     * Milliseconds since the first call: 2,500,000,000 ns elapsed gives 2500 ms, which is compared
     * with the 60000 ms focusTimeout.
     */
    private long getElapsedTime() {
        return (System.nanoTime() - startTime) / 1000000L;
    }
}
