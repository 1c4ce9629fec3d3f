package com.talretor.onyxcamera.ui;

import com.talretor.onyxcamera.ui.reticles.FingerReticleView;

/**
 * Capture screen for devices with a capable camera2 back camera.
 */
public class OnyxCamera2Fragment extends OnyxFragment {

    @Override
    protected CameraLayoutController createCameraLayoutController(FingerReticleView reticleView) {
        return new Camera2LayoutController(getActivity(), reticleView, getOnyxConfig());
    }
}
