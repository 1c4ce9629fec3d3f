/*
 * Camera controller built on camera2, with every camera and reader callback running on a
 * background HandlerThread. setCurrentCamera picks a camera2-capable back camera and reads its
 * characteristics, and resumeCamera starts the thread. startPreviewOnTextureView sizes the
 * streams, creates a YUV reader for detection and a JPEG reader for stills, then opens the camera.
 * onOpened builds a session over three surfaces and starts a repeating preview request. Flash,
 * metering and focus settings are kept in fields and applied by rebuilding that request in
 * updatePreview. The thread must be running before startPreviewOnTextureView, because the readers
 * and camera callbacks are bound to backgroundHandler.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.autocapture.AutoCaptureContextCallback;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.tracking.FingerDetectorWorker;
import com.talretor.onyxcamera.ui.capturerequestbuilders.CaptureRequestBuilder;
import com.talretor.onyxcamera.ui.capturerequestbuilders.DefaultCaptureRequestBuilder;
import com.talretor.onyxcamera.ui.reticles.AbstractReticleView;
import com.talretor.onyxcamera.ui.util.Camera2LayoutUtil;
import com.talretor.onyxcamera.ui.util.Camera2Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives the back camera through camera2 on a background thread. The preview streams to the
 * texture view and, as YUV_420_888 at the largest size, to the finger detector worker; a still
 * capture is a JPEG.
 */
public class Camera2LayoutController extends CameraLayoutController {

    // These fields have no initialisers: setCurrentCamera sets the first three from the base
    // constructor, before initialisers would run.
    private CameraManager cameraManager;
    private String cameraId;
    private CameraCharacteristics characteristics;
    /**
     * Started by resumeCamera and stopped by stopBackgroundThread; backgroundHandler posts to its
     * looper and is null whenever the thread is not running.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Kept after the session starts, so changes to flash, regions and the autofocus trigger can be
     * applied to the same request and resent.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    private ImageReader previewReader;
    private ImageReader jpegReader;
    /**
     * The largest YUV_420_888 output size, used for the texture buffer, the preview reader and the
     * frame dimensions given to the detector.
     */
    private Size largestPreviewSize;
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * A CaptureRequest.FLASH_MODE_* value that setFlashMode translates from the original API's
     * names; its default of 0 equals FLASH_MODE_OFF.
     */
    private int flashMode;
    /**
     * Null until the area setters run; handed as they are to the request builder.
     */
    private List<MeteringRectangle> aeRegions;
    private List<MeteringRectangle> afRegions;

    public Camera2LayoutController(Activity activity, AbstractReticleView reticleView, OnyxConfiguration onyxConfig) {
        super(activity, reticleView, onyxConfig);
    }

    @Override
    protected void setCurrentCamera() {
        cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        // This call also fills characteristics, which every later use of characteristics depends
        // on.
        setCameraId(Camera2Util.getCamera2CapableBackFacingCameraId(getActivity()));
    }

    @Override
    public void setCameraId(String id) {
        cameraId = id;
        try {
            // If the lookup fails, cameraId is still set while characteristics keeps its previous
            // value, which is null on the first call.
            characteristics = cameraManager.getCameraCharacteristics(id);
        } catch (CameraAccessException e) {
            sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, e.getMessage(), e);
        }
    }

    private void startBackgroundThread() {
        // A running thread is reused, so resumeCamera can call this on every resume.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    @Override
    public void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets messages that are already due run before the looper stops, and join
            // waits until the thread has finished before the fields are cleared.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it; the fields below are
                // cleared either way.
                Thread.currentThread().interrupt();
            }
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    @Override
    public void resumeCamera(boolean shouldRefreshCamera, OnyxConfiguration.ErrorCallback onError) {
        startBackgroundThread();
        if (shouldRefreshCamera) {
            releaseCameraSafely();
        }
        // After a pause the texture keeps its surface, so the camera opens on it again.
        if (surfaceTexture != null && cameraDevice == null) {
            getOnyxPreviewState().onSurfaceTextureAvailable(surfaceTexture, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void startPreviewOnTextureView(SurfaceTexture surface, int width, int height, int rotation) {
        surfaceTexture = surface;
        surfaceWidth = width;
        surfaceHeight = height;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        largestPreviewSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)), new Camera2LayoutUtil.CompareSizesByArea());
        Size jpegSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Camera2LayoutUtil.CompareSizesByArea());
        getOnyxPreviewState().setPreviewWidth(largestPreviewSize.getWidth());
        getOnyxPreviewState().setPreviewHeight(largestPreviewSize.getHeight());
        // The texture buffer takes the same size as the detection stream, so what is shown and
        // what is analysed share one aspect ratio.
        surface.setDefaultBufferSize(largestPreviewSize.getWidth(), largestPreviewSize.getHeight());

        // With two buffers, one frame can be held while the next arrives, and acquireLatestImage
        // drops older frames so detection works on the newest one rather than a backlog.
        previewReader = ImageReader.newInstance(largestPreviewSize.getWidth(), largestPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
        previewReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    onPreviewFrame(image);
                    // Closing returns the buffer to the reader; without it, the reader would run
                    // out after its two images.
                    image.close();
                }
            }
        }, backgroundHandler);
        // One buffer is enough because each still is copied out and closed as soon as it arrives.
        jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 1);
        jpegReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireNextImage();
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                // The bytes are copied out before close, because the image's buffer is no longer
                // usable after it.
                byte[] jpeg = new byte[buffer.remaining()];
                buffer.get(jpeg);
                image.close();
                // This runs on the background thread, and runCaptureTask moves the work to the UI
                // thread.
                runCaptureTask(jpeg);
            }
        }, backgroundHandler);
        setFlashMode(getOnyxPreviewState().getOnyxConfig().useFlash() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        // Opening the camera last ensures that both readers exist before onOpened builds the
        // session around their surfaces.
        openCamera();
    }

    private void openCamera() {
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    // Runs on the background thread; the session it builds needs surfaceTexture
                    // and both readers from startPreviewOnTextureView.
                    createPreviewSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Closing on disconnect releases the device so a later open can succeed; no
                    // error is reported in this case.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                            getActivity().getString(R.string.camera_error_code) + error, null);
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, e.getMessage(), e);
        }
    }

    private void createPreviewSession() {
        try {
            Surface previewSurface = new Surface(surfaceTexture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The repeating preview feeds both the screen and the YUV reader; the JPEG surface is
            // only targeted by still captures.
            previewRequestBuilder.addTarget(previewSurface);
            previewRequestBuilder.addTarget(previewReader.getSurface());
            // All three surfaces are declared now, because a camera2 session can only target the
            // surfaces it was created with.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, previewReader.getSurface(), jpegReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            captureSession = session;
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, "Unable to configure the camera session.", null);
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, e.getMessage(), e);
        }
    }

    private CaptureRequestBuilder captureRequestBuilder() {
        OnyxConfiguration onyxConfig = getOnyxPreviewState().getOnyxConfig();
        // A new builder is made on each use, so the current values of the flash and region fields
        // are the ones applied.
        return DefaultCaptureRequestBuilder.builder()
                .activity(getActivity())
                .characteristics(characteristics)
                .aeMeteringRectList(aeRegions)
                .afMeteringRectList(afRegions)
                .flashMode(flashMode)
                .lensFocusDistance(onyxConfig.getLensFocusDistanceCamera2())
                .camera2PreviewStreamingFpsRange(onyxConfig.getCamera2PreviewStreamingFpsRange())
                .build();
    }

    private void updatePreview() {
        // Flash and area setters can run before the session exists; their values wait in fields
        // and are applied by the update that follows onConfigured.
        if (captureSession == null) {
            return;
        }
        try {
            captureRequestBuilder().modifyCaptureRequestBuilder(previewRequestBuilder);
            // Replaces any earlier repeating request, with no per-frame result callback.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, e.getMessage(), e);
        }
    }

    /**
     * Hands a YUV_420_888 preview frame to the finger detector as I420 bytes.
     */
    public void onPreviewFrame(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // I420 is a full-size Y plane followed by quarter-size U and V planes; a 1920x1080 frame
        // needs 2,073,600 + 2 * 518,400 = 3,110,400 bytes, which is width*height*3/2.
        byte[] i420 = new byte[width * height * 3 / 2];
        int offset = 0;
        Image.Plane[] planes = image.getPlanes();
        // Planes are copied in Y, U, V order, the order in which YUV_420_888 reports them, so the
        // output is planar I420 whatever the device's own layout.
        for (int plane = 0; plane < 3; plane++) {
            int planeWidth = plane == 0 ? width : width / 2;
            int planeHeight = plane == 0 ? height : height / 2;
            ByteBuffer buffer = planes[plane].getBuffer();
            int rowStride = planes[plane].getRowStride();
            int pixelStride = planes[plane].getPixelStride();
            for (int row = 0; row < planeHeight; row++) {
                for (int col = 0; col < planeWidth; col++) {
                    // Indexing by row*rowStride + col*pixelStride skips row padding, where
                    // rowStride exceeds the width, and interleaved chroma, where pixelStride is 2,
                    // so only the wanted samples are copied.
                    i420[offset++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        onPreviewFrame(i420);
    }

    public void onPreviewFrame(byte[] i420) {
        FingerDetectorWorker fingerDetector = getOnyxPreviewState().getFingerDetector();
        if (fingerDetector != null) {
            // The dimensions are set before every frame so the worker always has the size of the
            // bytes that follow.
            fingerDetector.setLargestPreviewWidth(largestPreviewSize.getWidth());
            fingerDetector.setLargestPreviewHeight(largestPreviewSize.getHeight());
            fingerDetector.executeFingerDetector(i420);
        }
    }

    /**
     * A streaming capture quits the finger detector with the frame it captures, so a new capture
     * starts detection again.
     */
    @Override
    public synchronized void startOneShotAutoFingerCapture() {
        super.startOneShotAutoFingerCapture();
        FingerDetectorWorker fingerDetector = getOnyxPreviewState().getFingerDetector();
        // A new worker thread is started only when the current worker has been told to stop; a
        // running worker is kept.
        if (fingerDetector != null && fingerDetector.getShouldStop().get()) {
            getOnyxPreviewState().startWorkerThread();
        }
    }

    private void runCaptureTask(final byte[] jpeg) {
        // The JPEG reader calls back on the camera thread, so the task is created and executed on
        // the UI thread instead.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FingerprintCaptureTask task = new FingerprintCaptureTask(Camera2LayoutController.this);
                task.setCaptureConfiguration(getOnyxPreviewState().getOnyxConfig());
                task.setErrorCallback(getOnyxPreviewState().getOnyxErrorCallback());
                task.execute(jpeg);
            }
        });
    }

    @Override
    public void setFocus(final AutoCaptureContextCallback callback) {
        // A fixed-focus lens needs no trigger and counts as ready even before a session exists.
        if (isFixedFocus()) {
            callback.onAutoCaptureContextChanged(true);
            return;
        }
        if (captureSession == null) {
            callback.onAutoCaptureContextChanged(false);
            return;
        }
        try {
            // START goes out in this single capture. The builder is then set back to IDLE so
            // requests built from it later, such as the next updatePreview, do not retrigger
            // autofocus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // Only FOCUSED_LOCKED counts as ready. A missing state, a failed lock, or a
                    // scan still running in this one capture's result all read as not ready.
                    callback.onAutoCaptureContextChanged(afState != null && afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    callback.onAutoCaptureContextChanged(false);
                }
            }, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            callback.onAutoCaptureContextChanged(false);
        }
    }

    @Override
    public void captureFingerprint() {
        try {
            CaptureRequest.Builder stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            stillRequestBuilder.addTarget(jpegReader.getSurface());
            // The still request gets the same flash, regions, focus distance and fps settings as
            // the preview.
            captureRequestBuilder().modifyCaptureRequestBuilder(stillRequestBuilder);
            // Rotation is recorded in the JPEG so the saved image matches the display orientation.
            stillRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, getDisplayOrientation());
            captureSession.capture(stillRequestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            // A failure here is reported as a capture failure rather than as a camera failure.
            sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_CAPTURE_FAILURE, e.getMessage(), e);
        }
    }

    /**
     * Takes the original camera API's flash mode names: torch lights the preview, on fires with a
     * capture, and anything else turns the flash off.
     */
    @Override
    public void setFlashMode(String mode) {
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
            flashMode = CaptureRequest.FLASH_MODE_TORCH;
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
            flashMode = CaptureRequest.FLASH_MODE_SINGLE;
        } else {
            flashMode = CaptureRequest.FLASH_MODE_OFF;
        }
        // Takes effect right away if a session exists; otherwise the mode waits in flashMode for
        // the next update.
        updatePreview();
    }

    @Override
    public void setCameraMeteringArea() {
        aeRegions = getReticleRegions();
        updatePreview();
    }

    @Override
    public void setCameraFocusArea() {
        afRegions = getReticleRegions();
        updatePreview();
    }

    /**
     * The reticle's region in sensor pixels.
     */
    private List<MeteringRectangle> getReticleRegions() {
        List<MeteringRectangle> regions = new ArrayList<>();
        // Regions are in active-array pixels, and frame fractions are scaled by its width and
        // height; for example a left edge of 0.25 on an array 4000 pixels wide gives 1000.
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        RectF region = getReticleRegionInFrame();
        regions.add(new MeteringRectangle(new Rect(
                Math.round(region.left * activeArray.width()),
                Math.round(region.top * activeArray.height()),
                Math.round(region.right * activeArray.width()),
                Math.round(region.bottom * activeArray.height())),
                MeteringRectangle.METERING_WEIGHT_MAX));
        return regions;
    }

    @Override
    public int getDisplayOrientation() {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        // Combines the sensor's mounting angle with the display's 0 to 3 rotation value.
        return Camera2LayoutUtil.getOrientation(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION), rotation);
    }

    @Override
    public boolean isFixedFocus() {
        Float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // A minimum focus distance of 0 marks a fixed-focus lens, and devices that don't report
        // the value are treated the same way.
        return minimumFocusDistance == null || minimumFocusDistance == 0f;
    }

    @Override
    public void releaseCameraSafely() {
        // The session and device are closed before the readers whose surfaces they stream into.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewReader != null) {
            previewReader.close();
            previewReader = null;
        }
        if (jpegReader != null) {
            jpegReader.close();
            jpegReader = null;
        }
    }
}
