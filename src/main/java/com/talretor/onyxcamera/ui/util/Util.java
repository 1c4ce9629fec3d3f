package com.talretor.onyxcamera.ui.util;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Image sizes the networks work at, and the image helpers shared by tracking and capture.
 */
public class Util {

    /** CaptureNet's input size; it must match the input shape of res/raw/capturenet. */
    public static final Size INFERENCE_SIZE = new Size(128, 128);
    /** Where fingers are looked for: CaptureNet's masks are brought to this size. */
    public static final Size PREVIEW_9x16_SIZE = new Size(180, 320);
    public static final Size PREVIEW_16x9_SIZE = new Size(320, 180);
    /** The frame size that finger crops for QualityNet are cut from. */
    public static final Size QUALITYNET_9x16_SIZE = new Size(360, 640);
    public static final Size QUALITYNET_16x9_SIZE = new Size(640, 360);

    /**
     * The largest centred 16:9 part of a landscape image, or 9:16 part of a portrait one, as a
     * copy.
     */
    public static Mat cropTo16x9(Mat image) {
        int width = image.cols();
        int height = image.rows();
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        int croppedLong = Math.min(longSide, shortSide * 16 / 9);
        int croppedShort = Math.min(shortSide, croppedLong * 9 / 16);
        int croppedWidth = width >= height ? croppedLong : croppedShort;
        int croppedHeight = width >= height ? croppedShort : croppedLong;
        Rect centre = new Rect((width - croppedWidth) / 2, (height - croppedHeight) / 2, croppedWidth, croppedHeight);
        return new Mat(image, centre).clone();
    }

    /**
     * Turns the image clockwise by a multiple of 90 degrees; other angles are taken to the
     * nearest lower multiple.
     */
    public static Mat fastRotate(Mat image, int degrees) {
        int quarterTurns = Math.floorMod(degrees / 90, 4);
        if (quarterTurns == 0) {
            return image;
        }
        Mat rotated = new Mat();
        int[] codes = {Core.ROTATE_90_CLOCKWISE, Core.ROTATE_180, Core.ROTATE_90_COUNTERCLOCKWISE};
        Core.rotate(image, rotated, codes[quarterTurns - 1]);
        return rotated;
    }

    public static Mat cropFingerprint(Mat fingerprint, Size size) {
        return cropFingerprint(fingerprint, size, false);
    }

    /**
     * Cuts the centre of the fingerprint out at exactly the given size. With scaleToFit the image is
     * first scaled so that it just covers that size; without it, a side shorter than the size is
     * padded with black.
     */
    public static Mat cropFingerprint(Mat fingerprint, Size size, boolean scaleToFit) {
        Mat source = fingerprint;
        if (scaleToFit && fingerprint.cols() > 0 && fingerprint.rows() > 0) {
            double scale = Math.max(size.width / fingerprint.cols(), size.height / fingerprint.rows());
            source = new Mat();
            Imgproc.resize(fingerprint, source, new Size(Math.ceil(fingerprint.cols() * scale), Math.ceil(fingerprint.rows() * scale)), 0, 0, Imgproc.INTER_AREA);
        }
        int targetWidth = (int) size.width;
        int targetHeight = (int) size.height;
        int cropWidth = Math.min(targetWidth, source.cols());
        int cropHeight = Math.min(targetHeight, source.rows());
        Mat cropped = new Mat(source, new Rect((source.cols() - cropWidth) / 2, (source.rows() - cropHeight) / 2, cropWidth, cropHeight));
        Mat result = new Mat();
        int padTop = (targetHeight - cropHeight) / 2;
        int padLeft = (targetWidth - cropWidth) / 2;
        Core.copyMakeBorder(cropped, result, padTop, targetHeight - cropHeight - padTop, padLeft, targetWidth - cropWidth - padLeft, Core.BORDER_CONSTANT, Scalar.all(0));
        return result;
    }

    /** Decodes a JPEG into a BGR image; bytes that are no image give an empty Mat. */
    public static Mat jpegByteArrayToMat(byte[] jpeg) {
        return Imgcodecs.imdecode(new MatOfByte(jpeg), Imgcodecs.IMREAD_COLOR);
    }

    /** Scales both sides by the factor, with area averaging when shrinking and cubic when growing. */
    public static Mat smartResize(Mat image, double scale) {
        if (scale == 1.0) {
            return image;
        }
        Mat resized = new Mat();
        Imgproc.resize(image, resized, new Size(), scale, scale, scale < 1.0 ? Imgproc.INTER_AREA : Imgproc.INTER_CUBIC);
        return resized;
    }

    /** Makes an ARGB bitmap of a grey, RGB or RGBA 8-bit image. */
    public static Bitmap convertMatToBitmap(Mat image) {
        Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(image, bitmap);
        return bitmap;
    }
}
