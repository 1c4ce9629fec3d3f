package com.talretor.onyxcamera.ui.reticles;

/**
 * The guide drawn over the camera preview.
 */
public interface Reticle {

    enum Orientation {
        LEFT, RIGHT
    }

    enum AutoCaptureStateEnum {
        IDLE, FOCUSING, FOCUSED, AUTOFOCUS_FAILED
    }

    void onAutoCaptureStateChanged(AutoCaptureStateEnum state);

    void setReticleScale(float scale);
}
