/*
 * Builds the capture screen: a reticle view is made, handed to the subclass's controller, and then
 * added as a child of that controller, which becomes the fragment's root view. setOnyxConfig must
 * be called before onCreateView because the reticle orientation is read from the config there, so
 * a null config throws. onResume starts the camera through the controller. onPause releases the
 * camera and stops its background thread. The capture methods also go through the controller, so
 * they work only after onCreateView has run.
 */
package com.talretor.onyxcamera.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigHelper;
import com.talretor.onyxcamera.ui.reticles.FingerReticleView;

/**
 * The capture screen: the camera preview with the finger reticle over it. Subclasses give the
 * controller for their camera API.
 */
public abstract class OnyxFragment extends Fragment {

    public interface CaptureAnimationCallback {
        void onCapturing(boolean isCapturing);
    }

    private OnyxConfiguration onyxConfig;
    private OnyxConfiguration.ErrorCallback errorCallback;
    /**
     * Assigned in onCreateView; onResume, onPause and both capture methods dereference it, so they
     * rely on the view having been created first.
     */
    private CameraLayoutController cameraLayoutController;

    public void setOnyxConfig(OnyxConfiguration onyxConfig) {
        this.onyxConfig = onyxConfig;
    }

    public OnyxConfiguration getOnyxConfig() {
        return onyxConfig;
    }

    /**
     * Must be set before onCreateView for the preview state to receive it; onResume reads the
     * current value on every resume.
     */
    public void setErrorCallback(OnyxConfiguration.ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    protected abstract CameraLayoutController createCameraLayoutController(FingerReticleView reticleView);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FingerReticleView reticleView = new FingerReticleView(getActivity(), this);
        reticleView.setOrientation(onyxConfig.getReticleOrientation());
        cameraLayoutController = createCameraLayoutController(reticleView);
        OnyxPreviewState previewState = cameraLayoutController.getOnyxPreviewState();
        // The preview state receives errors and becomes the texture view's surface listener, so it
        // is told when the preview surface becomes available.
        previewState.setErrorCallback(errorCallback);
        previewState.getTextureView().setSurfaceTextureListener(previewState);
        // Added after the controller's own children, so the reticle is drawn on top of the
        // preview.
        cameraLayoutController.addView(reticleView);
        return cameraLayoutController;
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraLayoutController.resumeCamera(false, errorCallback);
    }

    @Override
    public void onPause() {
        // The camera is released before its background thread stops, and both happen before
        // super.onPause.
        cameraLayoutController.releaseCameraSafely();
        cameraLayoutController.stopBackgroundThread();
        super.onPause();
    }

    public void startOneShotAutoCapture() {
        cameraLayoutController.startOneShotAutoFingerCapture();
    }

    public void startOneShotManualCapture() {
        cameraLayoutController.startOneShotManualFingerCapture();
    }

    /**
     * The scale comes from remote configuration, not from onyxConfig.
     */
    public float getReticleScale() {
        return RemoteConfigHelper.getReticleScaleMultiplier(getActivity());
    }
}
