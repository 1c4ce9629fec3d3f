/*
 * Requests a hardware autofocus once and lets its callback choose the next state. Success leads to
 * FocusedState. Failure leads to an AUTOFOCUS_FAILED reticle, an error notification and
 * TrackingState.
 */
package com.talretor.onyxcamera.autocapture;

import android.app.Activity;
import android.util.Log;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.tracking.FingerDetections;
import com.talretor.onyxcamera.ui.reticles.Reticle;

public class FocusingState implements AutoCaptureState {
    private Activity mActivity;
    private boolean isFocusing = false;

    @Override
    synchronized public void nextPhase(final AutoCaptureContext context, FingerDetections fingerDetections, Activity activity) {
        Log.i(this.getClass().getSimpleName(), "Focusing STATE");
        // Refreshed on each call, so the callback reads its failure message from the most recent
        // activity.
        mActivity = activity;
        // Later calls while focus is pending do nothing, so each instance issues only one focus
        // request.
        if (!isFocusing) {
            isFocusing = true;
            context.getCameraLayoutController().getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureStateEnum.FOCUSING);
            // The state changes happen inside this callback when the controller reports the focus
            // result.
            context.getCameraLayoutController().setFocus(new AutoCaptureContextCallback() {
                @Override
                public void onAutoCaptureContextChanged(boolean isSuccess) {
                    if (isSuccess) {
                        context.setState(new FocusedState());
                    } else {
                        context.getCameraLayoutController().getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureStateEnum.AUTOFOCUS_FAILED);

                        context.sendAutoFocusFailure(mActivity.getResources().getString(R.string.focusing_state_hardware_failed));
                        context.setState(new TrackingState());
                    }
                }
            });
        }
    }
}
