package com.talretor.onyxcamera.matching;

import android.graphics.Bitmap;

import com.talretor.onyx.FingerprintTemplate;

/**
 * A reference template and the probe image to verify against it.
 */
public class VerifyPayload {
    private final FingerprintTemplate reference;
    private final Bitmap probe;

    public VerifyPayload(FingerprintTemplate reference, Bitmap probe) {
        this.reference = reference;
        this.probe = probe;
    }

    public FingerprintTemplate getReference() {
        return reference;
    }

    public Bitmap getProbe() {
        return probe;
    }
}
