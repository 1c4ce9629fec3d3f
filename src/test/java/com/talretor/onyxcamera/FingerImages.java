package com.talretor.onyxcamera;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.util.Arrays;
import java.util.Random;

/**
 * Draws the pictures the camera would see: a bright finger with ridges on a dark background.
 */
public class FingerImages {

    static {
        OpenCVLoader.initDebug();
    }

    /**
     * A grey portrait picture with one finger, its ridges running at the given angle. The ridges
     * turn about ten points placed by the print number, which gives each print its own forks and
     * endings.
     */
    public static Mat finger(int width, int height, double ridgeAngleDegrees, int print) {
        Mat picture = new Mat(height, width, CvType.CV_8UC1, new org.opencv.core.Scalar(20));
        Mat ridges = new Mat(height, width, CvType.CV_8UC1);
        double period = width / 36.0;
        double angle = Math.toRadians(ridgeAngleDegrees);
        Random random = new Random(print);
        double[][] turns = new double[10][];
        for (int i = 0; i < turns.length; i++) {
            turns[i] = new double[]{width * (0.5 + 0.3 * (random.nextDouble() - 0.5)),
                    height * (0.4 + 0.4 * (random.nextDouble() - 0.5)), i % 2 == 0 ? 1 : -1};
        }
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double phase = 2 * Math.PI * (x * Math.cos(angle) + y * Math.sin(angle)) / period;
                for (double[] turn : turns) {
                    phase += turn[2] * Math.atan2(y - turn[1], x - turn[0]);
                }
                row[x] = (byte) (150 + 70 * Math.sin(phase));
            }
            ridges.put(y, 0, row);
        }
        Mat mask = Mat.zeros(height, width, CvType.CV_8UC1);
        Imgproc.ellipse(mask, new Point(width / 2.0, height * 0.4), new Size(width * 0.17, height * 0.25), 0, 0, 360,
                new org.opencv.core.Scalar(255), -1);
        ridges.copyTo(picture, mask);
        return picture;
    }

    /** A portrait picture of two fingers side by side, prints 1 and 2. */
    public static Mat twoFingers() {
        Mat picture = new Mat();
        Core.hconcat(Arrays.asList(finger(360, 1280, 30, 1), finger(360, 1280, 30, 2)), picture);
        return picture;
    }

    /** The picture as the camera's YUV 4:2:0 frame, grey so that NV21 and I420 are alike. */
    public static byte[] yuv(Mat grey) {
        byte[] frame = new byte[(int) grey.total() * 3 / 2];
        grey.get(0, 0, frame);
        Arrays.fill(frame, (int) grey.total(), frame.length, (byte) 128);
        return frame;
    }

    /** The picture turned to the sensor's orientation, a quarter turn anticlockwise. */
    public static Mat sensor(Mat portrait) {
        Mat landscape = new Mat();
        Core.rotate(portrait, landscape, Core.ROTATE_90_COUNTERCLOCKWISE);
        return landscape;
    }

    public static byte[] jpeg(Mat picture) {
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", picture, jpeg);
        return jpeg.toArray();
    }
}
