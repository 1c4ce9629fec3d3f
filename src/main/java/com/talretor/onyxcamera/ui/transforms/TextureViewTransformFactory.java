/*
 * Computes a center-crop matrix that stretches the view's shorter axis by the ratio of the two fit
 * scales, then translates so the view center maps to itself.
 */
package com.talretor.onyxcamera.ui.transforms;

import android.graphics.Matrix;

public class TextureViewTransformFactory extends AbstractTransformFactory {

  @Override
  public Matrix makeTransform(int viewWidth, int viewHeight, int previewWidth, int previewHeight) {
    final float shortestViewDimension = Math.min(viewWidth, viewHeight);
    final float scaleX = (float) viewWidth / previewWidth;
    final float scaleY = (float) viewHeight / previewHeight;
    final float scale = Math.max(scaleX, scaleY);
    final float minScale = Math.min(scaleX, scaleY);

    float centerCropScale = (scale / minScale);
    float offset = (shortestViewDimension * (1f - centerCropScale) * .5f);

    Matrix matrix = new Matrix();

    // Landscape example: view 1920x1080 with preview 1080x1440 gives ratio 2.37 and offset -740 on
    // y. A square view takes the else branch.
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
