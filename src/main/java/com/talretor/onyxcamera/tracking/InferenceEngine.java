package com.talretor.onyxcamera.tracking;

import org.opencv.core.Mat;

import java.util.Map;

/**
 * A neural network that takes one image and gives named outputs.
 */
public interface InferenceEngine {
  Map<String, Object> runInference(Mat image);

  boolean isValid();

  int getImageWidth();

  int getImageHeight();
}
