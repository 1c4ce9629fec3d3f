package com.talretor.onyxcamera.ui;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.tracking.FingerDetectedCallback;

/**
 * What a camera preview offers to those who follow its finger detections.
 */
public interface OnyxPreview {
    void addFingerDetectedCallback(FingerDetectedCallback cb);

    void setStabilityThreshold(long milliseconds);

    void setErrorCallback(OnyxConfiguration.ErrorCallback cb);
}
