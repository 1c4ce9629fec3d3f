package com.talretor.onyxcamera.tracking;

import org.opencv.core.Mat;

import java.util.Map;

/**
 * CaptureNet's two segmentation masks: where the fingers are, and where their marked cores are.
 */
public class CaptureNetOutputs {
  private final Mat maskOutput;
  private final Mat markerOutput;

  public CaptureNetOutputs(Map<String, Object> outputs) {
    this((Mat) outputs.get("maskOutput"), (Mat) outputs.get("markerOutput"));
  }

  public CaptureNetOutputs(Mat maskOutput, Mat markerOutput) {
    this.maskOutput = maskOutput;
    this.markerOutput = markerOutput;
  }

  public Mat getMaskOutput() {
    return maskOutput;
  }

  public Mat getMarkerOutput() {
    return markerOutput;
  }
}
