/*
 * Creates the metrics implementation for a configuration, normalized image and callback. Callers
 * get the FingerprintCaptureMetrics interface, not FingerprintCaptureMetricsBase.
 */
package com.talretor.onyxcamera.ui.fingerprintcapture;

import com.talretor.onyxcamera.config.OnyxConfiguration;

import org.opencv.core.Mat;

/**
 * Creates {@link FingerprintCaptureMetrics}.
 */
public class FingerprintCaptureMetricsFactory {

    public FingerprintCaptureMetrics getFingerprintCaptureMetrics(OnyxConfiguration onyxConfig,
                                                                  Mat normalizedFingerprint,
                                                                  FingerprintCaptureMetrics.FingerprintCaptureMetricsCallback metricsCallback) {
        // Each call returns a new instance with its own result and NFIQ state.
        return new FingerprintCaptureMetricsBase(onyxConfig, normalizedFingerprint, metricsCallback);
    }

}
