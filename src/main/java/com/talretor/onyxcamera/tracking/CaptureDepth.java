package com.talretor.onyxcamera.tracking;

/**
 * How a frame's best finger stands for capture.
 */
public enum CaptureDepth {
  BACKGROUND, TOO_CLOSE, CAPTURE, TOO_FAR
}
