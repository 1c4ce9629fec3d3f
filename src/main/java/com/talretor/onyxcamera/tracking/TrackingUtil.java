/*
 * Static helpers carry one camera frame from raw bytes to finger quality scores. YUV bytes become
 * an RGB Mat, and the capture network runs on a copy shrunk to the inference size. Its mask and
 * marker outputs are scaled to the preview size, and the input is scaled to match before fingers
 * are located. Each finger crop is then scored by the quality network, and the median of those
 * scores stands for the frame.
 */
package com.talretor.onyxcamera.tracking;

import com.talretor.onyx.Finger;
import com.talretor.onyx.FingerVector;
import com.talretor.onyx.core;
import com.talretor.onyxcamera.ui.util.Util;

import java.util.OptionalDouble;
import java.util.stream.DoubleStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class TrackingUtil {
    /**
     * The YUV Mat has height * 3/2 rows, the 4:2:0 layout. For example, 480x640 gives 720 rows of
     * 640 bytes, so data must hold 460800 bytes.
     */
    public static Mat createRgbMatFromYuvData(byte[] data, int imgHeight, int imgWidth, int conversionFormat, Size imageSize) {
        Mat rgbMat = new Mat(imageSize, CvType.CV_8UC3);
        Mat yuvMat = Mat.zeros(imgHeight + imgHeight / 2, imgWidth, CvType.CV_8UC1);
        // If data is null or has any other length, the conversion is skipped and the returned Mat
        // of imageSize is left unconverted.
        if (data != null && data.length == yuvMat.total()) {
            yuvMat.put(0, 0, data);
            Imgproc.cvtColor(yuvMat, rgbMat, conversionFormat);
        }
        yuvMat.release();
        return rgbMat;
    }

    /**
     * Returns inputMat itself when it already has the target size, whatever the mode. Otherwise
     * IN_PLACE overwrites and returns inputMat, while COPY leaves it untouched and returns a new
     * Mat.
     */
    public static Mat resizeMatToTargetSize(Mat inputMat, Size outputSize, ResizeMode mode) {
        if (inputMat.size().height != outputSize.height || inputMat.size().width != outputSize.width){
            Mat outputMat;
            if (mode == ResizeMode.IN_PLACE) {
                outputMat = inputMat;
            } else {
                outputMat = new Mat();
            }
            Imgproc.resize(inputMat, outputMat, outputSize, 0.0, 0.0, Imgproc.INTER_AREA);
            return outputMat;
        }
        return inputMat;
    }

    /**
     * The network always sees a copy at Util.INFERENCE_SIZE, so the caller's Mat keeps its size. A
     * null or invalid engine raises an Exception instead of returning outputs.
     */
    public static CaptureNetOutputs getCaptureNetOutputs(InferenceEngine captureNet, Mat input) throws Exception {
        Mat inputMat = new Mat();
        Imgproc.resize(input, inputMat, Util.INFERENCE_SIZE, 0.0, 0.0, Imgproc.INTER_AREA);
        if (captureNet != null && captureNet.isValid()) {
            CaptureNetOutputs outputs = new CaptureNetOutputs(captureNet.runInference(inputMat));
            inputMat.release();
            return outputs;
        } else {
            throw new Exception("CaptureNet is null or invalid.");
        }
    }

    public static FingerVector getFingersFromCaptureNet(Mat input, CaptureNetOutputs captureNetOutputs) throws Exception {
        Mat maskOutput = captureNetOutputs.getMaskOutput();
        // Mask and marker are resized into the Mats the getters return, not into copies.
        Imgproc.resize(maskOutput, maskOutput, Util.PREVIEW_9x16_SIZE, 0.0, 0.0, Imgproc.INTER_LINEAR);
        Mat markerOutput = captureNetOutputs.getMarkerOutput();
        Imgproc.resize(markerOutput, markerOutput, Util.PREVIEW_9x16_SIZE, 0.0, 0.0, Imgproc.INTER_LINEAR);
        Mat inputResized = new Mat();
        // Sizing the input to the mask makes image, mask and marker line up pixel for pixel for
        // findFingers.
        Imgproc.resize(input, inputResized, maskOutput.size(), 0.0, 0.0, Imgproc.INTER_AREA);
        FingerVector fingers = core.findFingers(inputResized, maskOutput, markerOutput, 0.90f);
        inputResized.release();
        return fingers;
    }

    /**
     * Slot i of the result holds the score for finger i. A finger whose crop doesn't come out at
     * exactly the network's input size scores 0.0.
     */
    public static double[] getFingerQualities(FingerVector allFingers, float fingerScaleFactor, Mat input, InferenceEngine qualityNet) {
        double[] allFingerQualities = new double[allFingers.size()];
        for (int i = 0; i < allFingers.size(); i++) {
            Finger finger = allFingers.get(i);
            // This scales the Finger inside allFingers itself, so repeated calls on the same
            // vector scale it again.
            finger.scaleFinger(fingerScaleFactor);
            // Clamping keeps the sub-Mat rectangle inside the input bounds.
            Rect finger_rect = finger.getClampedRect(input.size());
            Mat fingerImage = new Mat(input, finger_rect);
            double quality = 0.0;
            Mat scaledImg = Util.cropFingerprint(fingerImage, new Size(qualityNet.getImageWidth(), qualityNet.getImageHeight()), true);
            if ((int) scaledImg.size().width == qualityNet.getImageWidth() && (int) scaledImg.size().height == qualityNet.getImageHeight()) {
                quality = (Double) qualityNet.runInference(scaledImg).get("qualityOutput");
            }
            fingerImage.release();
            scaledImg.release();
            allFingerQualities[i] = quality;
        }
        return allFingerQualities;
    }

    /**
     * An empty array gives 0.0, which also keeps getMedian from ever seeing an empty stream.
     */
    public static double getBestFingerQuality(double[] allFingerQualities) {
        return allFingerQualities.length == 0 ? 0.0 : getMedian(allFingerQualities);
    }

    private static double getMedian(double[] allFingerQualities) {
        DoubleStream doubleStream = DoubleStream.of(allFingerQualities).sorted();
        // Even count: sorted [0.2, 0.4, 0.6, 0.9] skips 1 and averages 0.4 and 0.6 into 0.5. Odd
        // count: [0.1, 0.5, 0.7] skips 1 and yields 0.5.
        if (allFingerQualities.length % 2 == 0) {
            OptionalDouble maybeMidAverage = doubleStream.skip((allFingerQualities.length / 2) - 1).limit(2L).average();
            return maybeMidAverage.getAsDouble();
        } else {
            OptionalDouble maybeMid = doubleStream.skip(allFingerQualities.length / 2).findFirst();
            return maybeMid.getAsDouble();
        }
    }

    /**
     * Chooses whether a resize overwrites its input Mat or fills a new one.
     */
    public enum ResizeMode {
        IN_PLACE,
        COPY
    }
}
