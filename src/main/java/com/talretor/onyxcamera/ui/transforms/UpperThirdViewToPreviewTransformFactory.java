/*
 * Inverts the matrix built by UpperThirdCameraToViewTransformFactory with the same orientation and
 * sizes, so view points map back to preview pixels. The result equals that of
 * UpperThirdViewToCameraTransformFactory.
 */
package com.talretor.onyxcamera.ui.transforms;

import android.graphics.Matrix;

public class UpperThirdViewToPreviewTransformFactory extends AbstractTransformFactory {

  private int displayOrientation = 0;

  public UpperThirdViewToPreviewTransformFactory(int displayOrientation) {
    this.displayOrientation = displayOrientation;
  }

  @Override
  public Matrix makeTransform(int viewWidth, int viewHeight, int previewWidth, int previewHeight) {
    final UpperThirdCameraToViewTransformFactory transformFactory =
        new UpperThirdCameraToViewTransformFactory(displayOrientation);
    final Matrix upperThirdPreviewToViewTransform =
        transformFactory.makeTransform(viewWidth, viewHeight, previewWidth, previewHeight);

    final Matrix upperThirdViewToPreviewTransform = new Matrix();

    // If the forward matrix is singular, invert leaves the new identity matrix as it is.
    upperThirdPreviewToViewTransform.invert(upperThirdViewToPreviewTransform);
    return upperThirdViewToPreviewTransform;
  }
}
