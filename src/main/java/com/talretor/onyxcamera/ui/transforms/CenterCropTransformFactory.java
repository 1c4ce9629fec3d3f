/*
 * Builds a matrix that stretches the view's shorter axis and shifts it back, so the view center
 * stays fixed.
 */
package com.talretor.onyxcamera.ui.transforms;

import android.graphics.Matrix;

public class CenterCropTransformFactory extends AbstractTransformFactory {

  @Override
  public Matrix makeTransform(int viewWidth, int viewHeight, int previewWidth, int previewHeight) {
    final float shortestViewDimension = Math.min(viewWidth, viewHeight);
    final float scaleX = (float) viewWidth / previewWidth;
    final float scaleY = (float) viewHeight / previewHeight;
    final float scale = Math.max(scaleX, scaleY);
    final float minScale = Math.min(scaleX, scaleY);

    // At least 1, since it is max over min. View 1080x1920 with preview 1440x1080 gives scales
    // 0.75 and 1.78, ratio 2.37 and offset -740, so x 540 maps back to 540.
    float centerCropScale = (scale / minScale);
    float offset = (shortestViewDimension * (1f - centerCropScale) * .5f);

    Matrix matrix = new Matrix();

    if (viewWidth > viewHeight) {
      matrix.setScale(1f, centerCropScale);
      matrix.postTranslate(0f, offset);
    } else {
      matrix.setScale(centerCropScale, 1f);
      matrix.postTranslate(offset, 0f);
    }
    return matrix;
  }
}
