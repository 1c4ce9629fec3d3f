/*
 * Reports whether the camera is ready for auto capture, such as after focusing.
 */
package com.talretor.onyxcamera.autocapture;

public interface AutoCaptureContextCallback {
    void onAutoCaptureContextChanged(boolean ready);
}
