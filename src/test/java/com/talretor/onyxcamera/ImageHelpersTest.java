/*
 * Checks the image helpers on small numbered matrices whose pixel values record their own starting
 * position, so a crop or turn can be read back from single pixels.
 */
package com.talretor.onyxcamera;

import static org.junit.Assert.assertEquals;

import com.talretor.onyxcamera.ui.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;

/**
 * The crops and turns that detection and capture apply to every image.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageHelpersTest {

    static {
        // Loads OpenCV's native code once for the class, before any Mat is made.
        OpenCVLoader.initDebug();
    }

    /** Each pixel holds its own position, so where it ends up shows the geometry. */
    private static Mat numbered(int width, int height) {
        // 32-bit signed pixels hold y*1000+x without overflow; a value decodes to a single
        // position only while the width stays under 1000.
        Mat image = new Mat(height, width, CvType.CV_32SC1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.put(y, x, y * 1000 + x);
            }
        }
        return image;
    }

    /**
     * Takes x then y, the reverse of Mat.get's row then column.
     */
    private static int at(Mat image, int x, int y) {
        return (int) image.get(y, x)[0];
    }

    @Test
    public void cropTo16x9KeepsTheCentreOfLandscapeAndPortraitImages() {
        // The 480 rows trim to 360 by dropping 60 from the top, so the first pixel is row 60,
        // value 60000. The portrait case trims 60 columns from the left instead, so its first
        // pixel is 60.
        Mat landscape = Util.cropTo16x9(numbered(640, 480));
        assertEquals(new Size(640, 360), landscape.size());
        assertEquals(60 * 1000, at(landscape, 0, 0));

        Mat portrait = Util.cropTo16x9(numbered(480, 640));
        assertEquals(new Size(360, 640), portrait.size());
        assertEquals(60, at(portrait, 0, 0));
    }

    @Test
    public void fastRotateTurnsClockwiseByQuarterTurns() {
        Mat image = numbered(4, 2);
        // A 4 by 2 image turns into 2 by 4. Turning clockwise moves its top-left corner to the top
        // right at x=1 and its bottom-left corner to x=0, y=0.
        Mat quarter = Util.fastRotate(image, 90);
        assertEquals(new Size(2, 4), quarter.size());
        assertEquals(at(image, 0, 0), at(quarter, 1, 0));
        assertEquals(at(image, 0, 1), at(quarter, 0, 0));

        // Minus 90 undoes the turn, and 360 leaves every pixel where it was.
        Mat back = Util.fastRotate(quarter, -90);
        assertEquals(at(image, 3, 1), at(back, 3, 1));
        assertEquals(at(image, 2, 0), at(Util.fastRotate(image, 360), 2, 0));
    }

    @Test
    public void cropFingerprintGivesExactlyTheAskedSize() {
        // A 100 by 200 image comes out at exactly 64 by 64 when the flag is set.
        Mat fitted = Util.cropFingerprint(new Mat(200, 100, CvType.CV_8UC1), new Size(64, 64), true);
        assertEquals(new Size(64, 64), fitted.size());

        Mat small = new Mat(20, 10, CvType.CV_8UC1, new org.opencv.core.Scalar(255));
        // A white 10 by 20 image is padded with black to 30 by 40. A corner reads 0, and row 20,
        // column 15, which lies inside the original if it is centred at columns 10 to 19 and rows
        // 10 to 29, reads 255.
        Mat padded = Util.cropFingerprint(small, new Size(30, 40));
        assertEquals(new Size(30, 40), padded.size());
        assertEquals(0, (int) padded.get(0, 0)[0]);
        assertEquals(255, (int) padded.get(20, 15)[0]);
    }
}
