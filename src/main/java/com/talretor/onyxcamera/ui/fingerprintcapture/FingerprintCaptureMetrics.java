package com.talretor.onyxcamera.ui.fingerprintcapture;

import com.talretor.onyx.FingerprintTemplate;

/**
 *
 * Fingerprint capture metrics base interface.
 *
 */
public interface FingerprintCaptureMetrics {

    /* Filename used by filestream for saved fingerprint template file */
    String ENROLL_FILENAME = "enrolled_template.bin";

    /**
     * Interface for returning fingerprint capture metrics.
     */
    interface FingerprintCaptureMetricsCallback {
        /**
         * Called with the {@link FingerprintCaptureMetricsResult} once metrics processing is done.
         *
         * @param metricsResult - the collected metrics result
         */
        void onMetricsResult(FingerprintCaptureMetricsResult metricsResult);
    }

    /**
     * Runs image capture metrics processing and optionally uploads metrics to AWS.
     */
    void process();

    /**
     * Computes NFIQ metric.
     *
     * @return - NFIQ score
     */
    int computeNfiq();

    /**
     * Generates and saves Onyx template.
     *
     * @return - result of saved template, true on success
     */
    boolean saveFingerprintTemplate(int nfiqScore);

    /**
     * Loads fingerprint template from filestream.
     *
     * @return - {@link FingerprintTemplate} if file exists, NULL if file not found
     */
    FingerprintTemplate loadFingerprintTemplate();

    /**
     * Matches input template.
     *
     * @param fingerprintTemplate - {@link FingerprintTemplate} to match against
     * @return - result of match result, true on success
     */
    boolean matchFingerprintTemplate(FingerprintTemplate fingerprintTemplate);

    /**
     * Upload fingerprint capture metrics.
     */
    void uploadMetrics();

    /**
     * Sets fingerprint capture metrics callback.
     * @param fingerprintCaptureMetricsCallback - callback receiving the metrics result
     */
    void setFingerprintCaptureMetricsCallback(FingerprintCaptureMetricsCallback fingerprintCaptureMetricsCallback);

}
