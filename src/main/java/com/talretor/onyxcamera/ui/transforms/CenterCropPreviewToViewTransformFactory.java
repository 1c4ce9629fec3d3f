package com.talretor.onyxcamera.ui.transforms;

import android.graphics.Matrix;

/**
 * Maps preview points into the view: the preview is turned by the display orientation about its
 * centre, scaled to cover the view and centred on it, so the overflow is cropped evenly.
 */
public class CenterCropPreviewToViewTransformFactory extends AbstractTransformFactory {

  private int displayOrientation = 0;

  public CenterCropPreviewToViewTransformFactory(int displayOrientation) {
    this.displayOrientation = displayOrientation;
  }

  @Override
  public Matrix makeTransform(int viewWidth, int viewHeight, int previewWidth, int previewHeight) {
    boolean quarterTurn = displayOrientation % 180 != 0;
    float rotatedWidth = quarterTurn ? previewHeight : previewWidth;
    float rotatedHeight = quarterTurn ? previewWidth : previewHeight;
    float scale = Math.max(viewWidth / rotatedWidth, viewHeight / rotatedHeight);

    Matrix matrix = new Matrix();
    matrix.postTranslate(-previewWidth / 2f, -previewHeight / 2f);
    matrix.postRotate(displayOrientation);
    matrix.postScale(scale, scale);
    matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    return matrix;
  }
}
