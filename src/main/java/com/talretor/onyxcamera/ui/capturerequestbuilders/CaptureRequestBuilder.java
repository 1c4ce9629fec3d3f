package com.talretor.onyxcamera.ui.capturerequestbuilders;

import android.hardware.camera2.CaptureRequest;

/**
 * Applies a set of Camera2 settings to a request builder.
 */
public interface CaptureRequestBuilder {
    CaptureRequest.Builder modifyCaptureRequestBuilder(CaptureRequest.Builder captureRequestBuilder);
}
