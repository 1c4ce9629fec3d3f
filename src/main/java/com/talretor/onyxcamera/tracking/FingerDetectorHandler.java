package com.talretor.onyxcamera.tracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the worker's FingerDetections on the main thread and hands each one to every
 * registered callback.
 */
public class FingerDetectorHandler extends Handler {

  private final List<FingerDetectedCallback> callbacks = new CopyOnWriteArrayList<>();

  public FingerDetectorHandler() {
    super(Looper.getMainLooper());
  }

  public void addFingerDetectedCallback(FingerDetectedCallback callback) {
    callbacks.add(callback);
  }

  @Override
  public void handleMessage(Message msg) {
    FingerDetections fingerDetections = (FingerDetections) msg.obj;
    for (FingerDetectedCallback callback : callbacks) {
      callback.onFingerDetected(fingerDetections);
    }
  }
}
