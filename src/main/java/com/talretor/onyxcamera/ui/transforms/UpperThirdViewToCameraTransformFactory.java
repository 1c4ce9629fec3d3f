/*
 * Returns the inverse of the upper-third camera-to-view matrix for the same orientation and sizes,
 * which maps view points back into preview coordinates.
 */
package com.talretor.onyxcamera.ui.transforms;

import android.graphics.Matrix;

public class UpperThirdViewToCameraTransformFactory extends AbstractTransformFactory {

  private int displayOrientation = 0;

  public UpperThirdViewToCameraTransformFactory(int displayOrientation) {
    this.displayOrientation = displayOrientation;
  }

  @Override
  public Matrix makeTransform(int viewWidth, int viewHeight, int previewWidth, int previewHeight) {
    final UpperThirdCameraToViewTransformFactory transformFactory =
        new UpperThirdCameraToViewTransformFactory(displayOrientation);
    final Matrix upperThirdCameraToViewTransform =
        transformFactory.makeTransform(viewWidth, viewHeight, previewWidth, previewHeight);

    final Matrix upperThirdViewToCameraTransform = new Matrix();

    // invert returns false for a singular matrix, such as one built from a zero view side, and the
    // new identity matrix is then returned unchanged.
    upperThirdCameraToViewTransform.invert(upperThirdViewToCameraTransform);
    return upperThirdViewToCameraTransform;
  }
}
