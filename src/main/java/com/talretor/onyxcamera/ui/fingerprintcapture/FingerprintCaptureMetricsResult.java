/*
 * Mutable holder passed to the metrics callback, with public fields and matching setters.
 */
package com.talretor.onyxcamera.ui.fingerprintcapture;

/**
 * Fingerprint capture metrics result object.
 */
public class FingerprintCaptureMetricsResult {

    /**
     * Stays null unless the upload chain reached mapper creation.
     */
    public String transactionUUID;
    /**
     * Holds "SUCCESS" or "FAIL" after matching, and null if no match was run.
     */
    public String matchResult;
    public double matchScore;

    public void setMatchResult(final String result) {
        this.matchResult = result;
    }

    public void setMatchScore(final double score) {
        this.matchScore = score;
    }

    public void setTransactionUUID(final String transactionUUID) {
        this.transactionUUID = transactionUUID;
    }

    public String getTransactionUUID() {
        return transactionUUID;
    }

    public String getMatchResult() {
        return matchResult;
    }

    public double getMatchScore() {
        return matchScore;
    }

}
