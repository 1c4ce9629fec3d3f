package com.talretor.onyxcamera.ui.util;

import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Camera2LayoutUtil {

  /**
   * Maps display rotation to output orientation for a sensor mounted at 90 degrees. getOrientation
   * adjusts this for other sensors.
   */
  private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

  static {
    ORIENTATIONS.append(Surface.ROTATION_0, 90);
    ORIENTATIONS.append(Surface.ROTATION_90, 0);
    ORIENTATIONS.append(Surface.ROTATION_180, 270);
    ORIENTATIONS.append(Surface.ROTATION_270, 180);
  }

  /*
 * Compares two {@code Size}s based on their areas.
 */
  public static class CompareSizesByArea implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
      // We cast here to ensure the multiplications won't overflow
      return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
          (long) rhs.getWidth() * rhs.getHeight());
    }
  }

  /**
   * targetArea is an area in pixels, not a side length. Square sizes are dropped unless every size
   * is square. On ties the first closest size wins. An empty list throws NoSuchElementException.
   */
  public static Size findNearestPictureSize(List<Size> pictureSizes, final int targetArea) {
    List<Size> pictureSizesToSearch = new ArrayList<>(pictureSizes);
    Iterator<Size> iterator = pictureSizesToSearch.iterator();
    // remove oddball ratio
    while (iterator.hasNext()) {
      Size s = iterator.next();
      if (s.getWidth() == s.getHeight()) {
        iterator.remove();
      }
    }

    return Collections.min(pictureSizesToSearch.isEmpty() ? pictureSizes : pictureSizesToSearch, new Comparator<Size>() {
      @Override
      public int compare(Size lhs, Size rhs) {
        int leftArea = lhs.getWidth() * lhs.getHeight();
        int rightArea = rhs.getWidth() * rhs.getHeight();
        if (Math.abs(leftArea - targetArea) < Math.abs(rightArea - targetArea)) {
          return -1;
        }

        if (Math.abs(leftArea - targetArea) > Math.abs(rightArea - targetArea)) {
          return 1;
        }
        return 0;
      }
    });
  }

  /**
   * Example: sensor 90, ROTATION_0 gives (90+90+270)%360 = 90. Sensor 270, ROTATION_0 gives
   * (90+270+270)%360 = 270.
   */
  public static int getOrientation(int sensorOrientation, int screenOrientation) {
    // For a sensor orientation of 90, this returns the mapping from ORIENTATIONS.
    // For a sensor orientation of 270, the result is rotated by 180 degrees.
    return (ORIENTATIONS.get(screenOrientation) + sensorOrientation + 270) % 360;
  }


}
