/*
 * Maps preview points into the view. It shifts so the rotated preview starts at the origin,
 * rotates by the display orientation, stretches with swapped preview sides and then moves up a
 * third of the view height.
 */
package com.talretor.onyxcamera.ui.transforms;

import android.graphics.Matrix;

public class UpperThirdCameraToViewTransformFactory extends AbstractTransformFactory {

  private int displayOrientation = 0;

  public UpperThirdCameraToViewTransformFactory(int displayOrientation) {
    this.displayOrientation = displayOrientation;
  }

  @Override
  public Matrix makeTransform(int viewWidth, int viewHeight, int previewWidth, int previewHeight) {
    Matrix m = new Matrix();

    // At 90 the point (previewWidth, 0) ends at (previewHeight, previewWidth) after the rotation.
    // Orientations 0 and 180 get no shift.
    switch(displayOrientation) {
      case 90:
      case -270:
        m.postTranslate(0f, -previewHeight);
        break;
      case 270:
      case -90:
        m.postTranslate(-previewWidth, 0f);
        break;
    }
    
    m.postRotate(displayOrientation);

    float xScale = (float) viewWidth / previewHeight;
    float yScale = (float) viewHeight / previewWidth;
    m.postScale(xScale, yScale);

    // translate the camera preview to only show the top third of the view
    m.postTranslate(0, -viewHeight / 3f);

    return m;
  }
}
