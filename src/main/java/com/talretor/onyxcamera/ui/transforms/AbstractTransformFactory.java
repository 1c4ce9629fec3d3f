/*
 * Base for transform factories; makeTransform stays abstract, so every subclass supplies its
 * mapping.
 */
package com.talretor.onyxcamera.ui.transforms;

import android.graphics.Matrix;

public abstract class AbstractTransformFactory implements TransformFactory {

  @Override
  public abstract Matrix makeTransform(int viewWidth, int viewHeight, int previewWidth, int previewHeight);
}
