/*
 * Drives automatic fingerprint capture as a state machine fed by finger detections. Each detection
 * arrives through onFingerDetected, which calls nextPhase. That method first feeds the detections
 * to the shared StabilityDetector and then hands them to the current AutoCaptureState, which may
 * replace itself through setState. The states reach the camera controller, configuration and
 * preview state through the getters here.
 */
package com.talretor.onyxcamera.autocapture;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.tracking.FingerDetectedCallback;
import com.talretor.onyxcamera.tracking.FingerDetections;
import com.talretor.onyxcamera.ui.CameraLayoutController;
import com.talretor.onyxcamera.ui.OnyxPreviewState;

public class AutoCaptureContext implements FingerDetectedCallback {

    private CameraLayoutController cameraLayoutController;
    private OnyxConfiguration onyxConfiguration;
    private OnyxPreviewState onyxPreviewState;
    /**
     * Every context starts in TrackingState. Each transition in these states passes a new instance
     * to setState, so per-state fields such as timers and flags start at their defaults on each
     * entry.
     */
    private AutoCaptureState currentState = new TrackingState();
    private StabilityDetector stabilityDetector = new StabilityDetector();

    public AutoCaptureContext(CameraLayoutController cameraLayoutController, OnyxConfiguration onyxConfiguration, OnyxPreviewState onyxPreviewState) {
        this.cameraLayoutController = cameraLayoutController;
        this.onyxConfiguration = onyxConfiguration;
        this.onyxPreviewState = onyxPreviewState;
    }

    public synchronized void setStabilityThreshold(long stabilityThreshold) {
        stabilityDetector.setStabilityThreshold(stabilityThreshold);
    }

    public synchronized void setState(AutoCaptureState state) {
        this.currentState = state;
    }

    public synchronized void nextPhase(FingerDetections fingerDetections) {
        // Updated before the state runs, so isStable() read inside the state's nextPhase reflects
        // the detections just received.
        stabilityDetector.update(fingerDetections);
        currentState.nextPhase(this, fingerDetections, getCameraLayoutController().getActivity());
    }

    public synchronized CameraLayoutController getCameraLayoutController() {
        return cameraLayoutController;
    }

    public OnyxConfiguration getOnyxConfig() {
        return onyxConfiguration;
    }

    public OnyxPreviewState getOnyxPreviewState() {
        return onyxPreviewState;
    }

    public synchronized void sendAutoFocusFailure(String errorMessage) {
        getCameraLayoutController().sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE, errorMessage, null);
    }

    public synchronized StabilityDetector getStabilityDetector() {
        return stabilityDetector;
    }

    @Override
    synchronized public void onFingerDetected(FingerDetections fingerDetections) {
        nextPhase(fingerDetections);
    }


}
