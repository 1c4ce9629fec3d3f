package com.talretor.onyxcamera.ui;

import com.talretor.onyxcamera.ui.reticles.FingerReticleView;

/**
 * Capture screen for devices driven through the original camera API.
 */
public class OnyxCamera1Fragment extends OnyxFragment {

    @Override
    protected CameraLayoutController createCameraLayoutController(FingerReticleView reticleView) {
        return new Camera1LayoutController(getActivity(), reticleView, getOnyxConfig());
    }
}
