package com.talretor.onyxcamera.autocapture;

import com.talretor.onyxcamera.tracking.CaptureDepth;
import com.talretor.onyxcamera.tracking.FingerDetections;

/**
 * Stable once every frame since the first good one (a finger above the quality threshold) has
 * been good for the threshold time. Any other frame starts it over.
 */
public class StabilityDetector {

    private long stabilityThresholdMillis = 500;
    private long goodSinceNanos = -1;
    private boolean stable = false;

    public synchronized void setStabilityThreshold(long milliseconds) {
        stabilityThresholdMillis = milliseconds;
    }

    public synchronized void update(FingerDetections fingerDetections) {
        if (fingerDetections.getCaptureDepth() != CaptureDepth.CAPTURE) {
            goodSinceNanos = -1;
            stable = false;
            return;
        }
        long now = System.nanoTime();
        if (goodSinceNanos < 0) {
            goodSinceNanos = now;
        }
        stable = (now - goodSinceNanos) / 1000000L >= stabilityThresholdMillis;
    }

    public synchronized boolean isStable() {
        return stable;
    }
}
