/*
 * Holds one frame's finger detector output: the two segmentation masks, the detected finger boxes,
 * a quality score, and the frame's YUV data and preview sizes. It classifies the frame for capture
 * by comparing the quality to a configured threshold. It can be written to and rebuilt from a
 * Parcel, and the write and read helpers must keep the same field order. Only the masks, fingers
 * and quality are carried, so a copy rebuilt from a parcel has no configuration, YUV data or
 * preview sizes.
 */
package com.talretor.onyxcamera.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import com.talretor.onyx.Finger;
import com.talretor.onyx.FingerVector;
import com.talretor.onyxcamera.config.OnyxConfiguration;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;

/**
 * Data class for a collection of outputs from the finger detector.
 * This class implements the parcelable interface so that it can be serialized into a Parcel.
 */
public class FingerDetections implements Parcelable {

    /**
     * The outputs from CaptureNet(binary segmentation mask, marker segmentation mask)
     */
    private CaptureNetOutputs outputs;

    private byte[] yuvData;

    /**
     * The set of fingers detected in one frame.
     * A finger object consists of a rotated box with center, size, and angle
     */
    private FingerVector fingers;

    /**
     * Compared against onyxConfiguration.captureQualityThreshold by getCaptureDepth and
     * isHighQuality.
     */
    private double bestFingerQuality;

    private OnyxConfiguration onyxConfiguration;
    private int largestPreviewHeight = 0;
    private int largestPreviewWidth = 0;

    public FingerDetections() {
    }

    /**
     * Reads fields in the order writeToParcel wrote them: both masks, then the fingers, then the
     * quality. onyxConfiguration and yuvData stay null and the preview sizes stay zero.
     */
    private FingerDetections(Parcel in) { // constructor for the parcelable class
        readCaptureNetOutputsFromParcel(in);
        readFingerVectorFromParcel(in);
        bestFingerQuality = in.readDouble();
    }

    public FingerDetections(OnyxConfiguration onyxConfiguration, CaptureNetOutputs outputs, FingerVector fingers, double bestFingerQuality, byte[] yuvData, int largestPreviewWidth, int largestPreviewHeight) {
        this.onyxConfiguration = onyxConfiguration;
        this.outputs = outputs;
        this.fingers = fingers;
        this.bestFingerQuality = bestFingerQuality;
        this.yuvData = yuvData;
        this.largestPreviewWidth = largestPreviewWidth;
        this.largestPreviewHeight = largestPreviewHeight;
    }

    public FingerVector getFingers() { return fingers; }

    /**
     * An empty finger list is BACKGROUND whatever the quality. Otherwise, with a threshold of 0.5,
     * a quality of 0.5 gives TOO_CLOSE and 0.51 gives CAPTURE. TOO_FAR is reached only when both
     * comparisons fail, as with a NaN quality or threshold.
     */
    public CaptureDepth getCaptureDepth() {
        if (fingers.size() == 0) {
            return CaptureDepth.BACKGROUND;
        } else if (getBestFingerQuality() <= onyxConfiguration.captureQualityThreshold) {
            return CaptureDepth.TOO_CLOSE;
        } else if (getBestFingerQuality() > onyxConfiguration.captureQualityThreshold) {
            return CaptureDepth.CAPTURE;
        } else {
            return CaptureDepth.TOO_FAR;
        }
    }

    public double getBestFingerQuality() { return bestFingerQuality; }

    @Override
    public String toString() {
        return String.format("FingerDetections: (%d, %.2f)", fingers.size(), bestFingerQuality);
    }

    ////////// Parcelable methods for data serialization //////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        writeCaptureNetOutputsToParcel(parcel);
        writeFingerVectorToParcel(parcel);
        parcel.writeDouble(bestFingerQuality);
    }

    public static final Parcelable.Creator<FingerDetections> CREATOR
            = new Parcelable.Creator<FingerDetections>() {
        public FingerDetections createFromParcel(Parcel pc) {
            return new FingerDetections(pc);
        }
        public FingerDetections[] newArray(int size) {
            return new FingerDetections[size];
        }
    };

    private void writeCaptureNetOutputsToParcel(Parcel parcel) {
        writeMatToParcel(outputs.getMaskOutput(), parcel);
        writeMatToParcel(outputs.getMarkerOutput(), parcel);
    }

    /**
     * Writes rows, cols, type and element count, then total() bytes read from the Mat, one per
     * element. That covers all of the data only for single-channel 8-bit Mats such as CV_8UC1
     * masks.
     */
    private void writeMatToParcel(Mat mat, Parcel parcel) {
        parcel.writeInt(mat.rows());
        parcel.writeInt(mat.cols());
        parcel.writeInt(mat.type());
        parcel.writeLong(mat.total());
        byte[] matBytes = new byte[(int)mat.total()];
        mat.get(0, 0, matBytes);
        parcel.writeByteArray(matBytes);
    }

    /**
     * After the count, each finger is five doubles: center x and y, width, height and angle, the
     * order readFingerVectorFromParcel expects.
     */
    private void writeFingerVectorToParcel(Parcel parcel) {
        parcel.writeInt(fingers.size());
        for (int fingerId = 0; fingerId < fingers.size(); ++fingerId) {
            Finger finger = fingers.get(fingerId);
            parcel.writeDouble(finger.center().x);
            parcel.writeDouble(finger.center().y);
            parcel.writeDouble(finger.size().width);
            parcel.writeDouble(finger.size().height);
            parcel.writeDouble(finger.angle());
        }
    }

    private void readCaptureNetOutputsFromParcel(Parcel parcel) {
        Mat maskOutput = readMatFromParcel(parcel);
        Mat markerOutput = readMatFromParcel(parcel);
        outputs = new CaptureNetOutputs(maskOutput, markerOutput);
    }

    private Mat readMatFromParcel(Parcel parcel) {
        int rows = parcel.readInt();
        int cols = parcel.readInt();
        int type = parcel.readInt();
        // The element count was written as a long and is narrowed back to int to size the buffer.
        int dataSize = (int) parcel.readLong();
        byte[] data = new byte[dataSize];
        parcel.readByteArray(data);
        // The Mat is allocated with the written shape and type before put fills it from the first
        // element.
        Mat mat = new Mat(rows, cols, type);
        mat.put(0, 0, data);
        return mat;
    }

    private void readFingerVectorFromParcel(Parcel parcel) {
        int fingerCount = parcel.readInt();
        fingers = new FingerVector();
        for (int fingerCt = 0; fingerCt < fingerCount; fingerCt++) {
            double centerX = parcel.readDouble();
            double centerY = parcel.readDouble();
            double sizeWidth = parcel.readDouble();
            double sizeHeight = parcel.readDouble();
            double angle = parcel.readDouble();
            // Each finger is rebuilt as a rotated rectangle from the five values read above.
            Finger finger =
                    new Finger(new RotatedRect(new Point(centerX, centerY),
                            new Size(sizeWidth, sizeHeight), angle));
            fingers.push_back(finger);
        }
    }

    public int getLargestPreviewWidth() {
        return largestPreviewWidth;
    }

    public int getLargestPreviewHeight() {
        return largestPreviewHeight;
    }

    public byte[] getYuvData() {
        return yuvData;
    }

    /**
     * Uses the same test as the CAPTURE branch of getCaptureDepth, but ignores whether any fingers
     * were found.
     */
    public boolean isHighQuality() {
        return getBestFingerQuality() > onyxConfiguration.captureQualityThreshold;
    }
}
