package com.talretor.onyxcamera.tracking;

import android.os.Handler;
import android.os.Message;

import com.talretor.onyx.FingerVector;
import com.talretor.onyx.core;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.ui.CameraLayoutController;
import com.talretor.onyxcamera.ui.util.Camera2Util;
import com.talretor.onyxcamera.ui.util.Util;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import timber.log.Timber;

/**
 * FingerDetectorWorker is implemented as a Runnable that runs capture net and quality net on
 * incoming YUV frames to detect finger candidates. The resulting detections are sent as messages
 * to the output Handler.
 */
public class FingerDetectorWorker implements Runnable {

    private static final String TAG = "FingerDetectorWorker";

    private final InferenceEngine captureNet;
    private final InferenceEngine qualityNet;

    /**
     * Queue holding at most one pending frame.
     */
    private final BlockingQueue<byte[]> workQueue = new ArrayBlockingQueue<>(1);

    /**
     * Handler that receives the finger detections.
     */
    private Handler outputHandler = null;

    private final static double PERIODS = 2.0;

    /**
     * With PERIODS 2, ALPHA is 2/3, so each new quality weighs twice the previous average.
     */
    private final static double ALPHA = 2.0 / (1.0 + PERIODS);

    private final AtomicBoolean shouldStop = new AtomicBoolean(false);

    private int cleanupCounter = 0;

    private double fingerQualityEMA;

    private final int colorConversionMode;
    private final int orientation;
    private final Size previewSize;
    private final CameraLayoutController cameraLayoutController;
    private int largestPreviewHeight = 0;
    private int largestPreviewWidth = 0;

    public void setOutputHandler(Handler outputHandler) {
        this.outputHandler = outputHandler;
    }

    /**
     * Creates a worker that processes frames through the neural networks and reports
     * locations and qualities of the fingers to the outputHandler.
     *
     * @param cameraController provides the networks, display orientation and context.
     * @param previewSize size of the camera preview frames.
     */
    public FingerDetectorWorker(CameraLayoutController cameraController, Size previewSize) {
        cameraLayoutController = cameraController;
        captureNet = cameraController.getCaptureNet();
        qualityNet = cameraController.getQualityNet();
        orientation = cameraController.getDisplayOrientation();
        this.previewSize = previewSize;
        // Camera2 frames are decoded as I420, other camera frames as NV21.
        colorConversionMode = Camera2Util.isCamera2Fragment(cameraController.getContext()) ? Imgproc.COLOR_YUV2RGB_I420 : Imgproc.COLOR_YUV2RGB_NV21;
        fingerQualityEMA = 0.0;
    }

    /**
     * Adds yuv format frame data to the input queue.
     * The input data should in a YUV format from the camera.
     * If the worker is busy, the frame is skipped.
     * @param yuvFrame byte array of the YUV frame to analyze.
     */
    public void executeFingerDetector(final byte[] yuvFrame) {
        // The queue holds one frame, so frames arriving while one is pending are dropped rather
        // than queued.
        if (workQueue.remainingCapacity() > 0 && yuvFrame != null) {
            workQueue.offer(yuvFrame);
        }
    }

    /**
     * Nudges the thread to halt its run loop.
     * Sets the stop flag and adds a placeholder entry to wake the worker.
     */
    public void quit() { shouldStop.set(true); workQueue.offer(new byte[3]); }

    /**
     * Run method used to obtain the next frame of yuv data (if available) and process
     * the data.
     */
    @Override
    public void run() {

        // Initiate OpenCV
        if (!OpenCVLoader.initDebug()) {
            Timber.d("Failed to load OpenCV libraries");
        } else {
            Timber.d("Loaded OpenCV successfully");

            // Runs only if the OpenCV libraries loaded.
            core.initOnyx();
        }

        while (true) {
            byte[] frameData = null;
            try {
                // Blocks until a frame or the placeholder from quit() arrives.
                frameData = workQueue.take();
            } catch (InterruptedException e) {
                // Ignored; the stop flag is checked below
            }
            // Checked right after waking, so the placeholder from quit() is not processed once the
            // flag is set.
            if (getShouldStop().get()) return;

            int width;
            int height;
            // Once set, the largest preview size overrides previewSize as the YUV buffer
            // dimensions.
            if (largestPreviewWidth != 0) {
                width = largestPreviewWidth;
                height = largestPreviewHeight;
            } else {
                width = (int) previewSize.width;
                height = (int) previewSize.height;
            }
            Mat matImage = TrackingUtil.createRgbMatFromYuvData(frameData, height, width, colorConversionMode, previewSize);
            // The image is cropped to 16:9, then resized to previewSize, then rotated to the
            // display orientation, so the networks see the displayed framing.
            matImage = Util.cropTo16x9(matImage);
            TrackingUtil.resizeMatToTargetSize(matImage, previewSize, TrackingUtil.ResizeMode.IN_PLACE);
            matImage = Util.fastRotate(matImage, orientation);
            try {
                CaptureNetOutputs outputs = TrackingUtil.getCaptureNetOutputs(captureNet, matImage);
                FingerVector fingerLocations = TrackingUtil.getFingersFromCaptureNet(matImage, outputs);
                // Maps mask coordinates to image coordinates. For example, a 1280-row image over a
                // 320-row mask gives 4.
                double scaleFactor = matImage.size().height / (float) outputs.getMaskOutput().size().height;
                double[] qualities = TrackingUtil.getFingerQualities(fingerLocations, (float) scaleFactor, matImage, qualityNet);
                double highestQuality = TrackingUtil.getBestFingerQuality(qualities);
                // Starts from 0.0, so the first frame yields 2/3 of its quality. For example, an
                // average of 0.3 and a new value of 0.9 give 0.7.
                fingerQualityEMA = ALPHA * highestQuality + (1.0 - ALPHA) * fingerQualityEMA;

                if (outputHandler != null) {
                    Message message = outputHandler.obtainMessage();

                    OnyxConfiguration onyxConfig = cameraLayoutController.getOnyxPreviewState().getOnyxConfig();
                    // Consumers receive the smoothed quality, not this frame's highest.
                    FingerDetections detection = new FingerDetections(onyxConfig, outputs, fingerLocations, fingerQualityEMA, frameData, largestPreviewWidth, largestPreviewHeight);

                    message.obj = detection;
                    outputHandler.sendMessage(message);
                }
                Timber.i(Arrays.toString(qualities));
            } catch (Exception e) {
                e.printStackTrace();
                matImage.release();
                continue;
            }
            matImage.release();

            // Garbage collect every (N=10) iterations
            if (++cleanupCounter % 10 == 0) {
                // Forced on every tenth frame that reaches this point.
                System.gc();
            }
        }
    }

    public void setLargestPreviewHeight(int h) {
        largestPreviewHeight = h;
    }

    public void setLargestPreviewWidth(int w) {
        largestPreviewWidth = w;
    }

    public AtomicBoolean getShouldStop() {
        return shouldStop;
    }
}
