package com.talretor.onyxcamera.ui.transforms;

import android.graphics.Matrix;

/**
 * Makes the matrix that maps between a camera preview and the view that shows it.
 */
public interface TransformFactory {
  Matrix makeTransform(int viewWidth, int viewHeight, int previewWidth, int previewHeight);
}
