/*
 * Receives the finger detections delivered for each processed frame.
 */
package com.talretor.onyxcamera.tracking;

public interface FingerDetectedCallback {
  void onFingerDetected(FingerDetections fingerDetections);
}
