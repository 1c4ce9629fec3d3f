/*
 * Holds the shared state of one camera preview: the layout controller, the configuration, the
 * texture view, the preview size, and the finger-detector worker and its handler. As the
 * TextureView's surface listener, it sets the camera's mode parameters and metering and focus
 * areas when the surface appears. It then starts the preview, applies a center-crop transform, and
 * restarts the detector worker on its own thread. When the surface size changes it only re-applies
 * the transform. When the surface is destroyed it stops the worker. The preview width and height
 * must be set before the surface becomes available, because both the transform and the worker use
 * them.
 */
package com.talretor.onyxcamera.ui;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.autocapture.AutoCaptureContext;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.tracking.FingerDetectedCallback;
import com.talretor.onyxcamera.tracking.FingerDetectorHandler;
import com.talretor.onyxcamera.tracking.FingerDetectorWorker;
import com.talretor.onyxcamera.ui.reticles.AbstractReticleView;
import com.talretor.onyxcamera.ui.transforms.CenterCropPreviewToViewTransformFactory;
import com.talretor.onyxcamera.ui.transforms.CenterCropTransformFactory;
import com.talretor.onyxcamera.ui.transforms.TransformFactory;

import org.opencv.core.Size;

import timber.log.Timber;

public class OnyxPreviewState implements TextureView.SurfaceTextureListener, OnyxPreview {

    private static final String TAG = OnyxPreviewState.class.getSimpleName();

    private CameraLayoutController cameraLayoutController;
    /**
     * Created here so that callbacks and the reticle can be registered before any worker exists.
     * Callbacks added before setDetectorHandler stay on the old instance.
     */
    private FingerDetectorHandler detectorHandler = new FingerDetectorHandler();
    private FingerDetectorWorker fingerDetector;
    private AutoCaptureContext autoCaptureContext;
    private AbstractReticleView reticleView;

    private TextureView textureView;
    /**
     * Volatile so that a write made on one thread is seen by reads on other threads.
     */
    private volatile boolean shouldAutoCapture = false;

    private int previewWidth;
    private int previewHeight;
    private OnyxConfiguration onyxConfig = null;

    private OnyxConfiguration.ErrorCallback onyxErrorCallback;
    /**
     * This default logs the numeric camera error code next to a localized prefix and reports it as
     * CAMERA_FAILURE. It needs cameraLayoutController to be set already.
     */
    private Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback() {
        public void onError(int error, Camera camera) {
            Timber.tag(TAG).e(cameraLayoutController.getActivity().getResources().getString(R.string.camera_error_code) + error);
            cameraLayoutController.sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE,
                    cameraLayoutController.getActivity().getResources().getString(R.string.camera_error_code) + error,
                    null);
        }
    };


    public void setAutoCaptureContext(final AutoCaptureContext autoCaptureContext) {
        this.autoCaptureContext = autoCaptureContext;
    }

    public void setCameraErrorCallback(final Camera.ErrorCallback cameraErrorCallback) {
        this.cameraErrorCallback = cameraErrorCallback;
    }

    public void setCameraLayoutController(final CameraLayoutController cameraLayoutController) {
        this.cameraLayoutController = cameraLayoutController;
    }

    public void setDetectorHandler(final FingerDetectorHandler detectorHandler) {
        this.detectorHandler = detectorHandler;
    }

    public void setFingerDetector(final FingerDetectorWorker fingerDetector) {
        this.fingerDetector = fingerDetector;
    }

    public void setOnyxConfig(final OnyxConfiguration onyxConfig) {
        this.onyxConfig = onyxConfig;
    }

    public void setOnyxErrorCallback(final OnyxConfiguration.ErrorCallback onyxErrorCallback) {
        this.onyxErrorCallback = onyxErrorCallback;
    }

    public void setPreviewHeight(final int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public void setPreviewWidth(final int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setShouldAutoCapture(final boolean shouldAutoCapture) {
        this.shouldAutoCapture = shouldAutoCapture;
    }

    public void setTextureView(final TextureView textureView) {
        this.textureView = textureView;
    }

    /**
     * The controller is stored first because the AutoCaptureContext built next reads the field.
     * Passing this lets auto-capture reach the preview that owns it.
     */
    OnyxPreviewState(CameraLayoutController clc, OnyxConfiguration config){
        setCameraLayoutController(clc);
        autoCaptureContext = new AutoCaptureContext(cameraLayoutController, config, this);
        onyxConfig = config;
    }

    public FingerDetectorHandler getDetectorHandler() {
        return detectorHandler;
    }
    public FingerDetectorWorker getFingerDetector() {
        return fingerDetector;
    }
    public AutoCaptureContext getAutoCaptureContext() {
        return autoCaptureContext;
    }
    public AbstractReticleView getReticleView() {
        return reticleView;
    }
    public TextureView getTextureView() {
        return textureView;
    }
    public boolean isShouldAutoCapture() {
        return shouldAutoCapture;
    }
    public OnyxConfiguration getOnyxConfig() {
        return onyxConfig;
    }
    public OnyxConfiguration.ErrorCallback getOnyxErrorCallback() {
        return onyxErrorCallback;
    }
    public Camera.ErrorCallback getCameraErrorCallback() {
        return cameraErrorCallback;
    }
    public CameraLayoutController getCameraLayoutController() {
        return cameraLayoutController;
    }
    public int getPreviewWidth() { return previewWidth; }
    public int getPreviewHeight() {
        return previewHeight;
    }

    @Override
    public void addFingerDetectedCallback(FingerDetectedCallback cb) {
        getDetectorHandler().addFingerDetectedCallback(cb);
    }
    @Override
    public void setStabilityThreshold(long milliseconds) {
        getAutoCaptureContext().setStabilityThreshold(milliseconds);
    }
    @Override
    public void setErrorCallback(OnyxConfiguration.ErrorCallback cb) {
        setOnyxErrorCallback(cb);
    }

    /**
     * Before the first start the worker is null, so this does nothing.
     */
    private void stopWorkerThread() {
        if(getFingerDetector() != null){
            getFingerDetector().quit();
        }
    }

    // Camera preview scaling (textureview transform) stuff

    private TransformFactory createTransformFactory() {
            return new CenterCropTransformFactory();
    }

    /**
     * Builds a matrix that maps coordinates in the preview frame to the texture view's size,
     * taking the display orientation into account.
     */
    private Matrix createFingerLocationTransform() {
        return new CenterCropPreviewToViewTransformFactory(this.getCameraLayoutController().getDisplayOrientation()).makeTransform(
                getTextureView().getWidth(),
                getTextureView().getHeight(),
                previewWidth,
                previewHeight);

    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {

        // The camera parameters and areas are applied before the preview starts, so the first
        // frames already use them.
        getCameraLayoutController().setOptimalModeParameters();

        setCameraAreas();

        getCameraLayoutController().startPreviewOnTextureView(surface, width, height, getCameraLayoutController().getDisplayOrientation());

        // The transform is computed from the surface's reported size. It scales the preview to
        // fill the view.
        Matrix matrix = getTransform(width, height);

        getTextureView().setTransform(matrix);

        // Any running worker is stopped first so that only one detector thread reads frames at a
        // time.
        stopWorkerThread();

        startWorkerThread();
    }

    /**
     * Each call builds a fresh worker sized to the current preview dimensions. The output handler
     * is attached before the thread starts so that results always have a destination.
     */
    void startWorkerThread() {
        // finger detector functionality
        setFingerDetector(new FingerDetectorWorker(
                cameraLayoutController,
                new Size(previewWidth, previewHeight)));
        getFingerDetector().setOutputHandler(getDetectorHandler());
        new Thread(getFingerDetector(), "FingerDetectorWorker").start();
    }

    private Matrix getTransform(int width, int height) {
        Matrix matrix;
        TransformFactory factory = createTransformFactory();
        // In landscape the camera's preview size lines up with the view. In portrait, width and
        // height are passed swapped. For example, a 1920x1080 preview shown on a 1080x1920 surface
        // is given as 1080x1920 so the crop keeps the picture's aspect ratio.
        if(width > height) {
            matrix = factory.makeTransform(
                    getTextureView().getWidth(),
                    getTextureView().getHeight(),
                    previewWidth,
                    previewHeight);
        }
        else {
            matrix = factory.makeTransform(
                    getTextureView().getWidth(),
                    getTextureView().getHeight(),
                    previewHeight,   //   <-- Swap these because width and height
                    previewWidth);   //   <-- are the opposite of what they normally are.
        }
        return matrix;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // not implemented
    }

    void setCameraAreas(){
        getCameraLayoutController().setCameraMeteringArea();
        getCameraLayoutController().setCameraFocusArea();
    }

    /**
     * The reticle is registered on the current handler so that it receives finger-detected events.
     */
    void setReticleView(AbstractReticleView view) {
        reticleView = view;
        getDetectorHandler().addFingerDetectedCallback(reticleView);
    }

    /**
     * The worker is stopped when the surface goes away. Returning false means, under TextureView's
     * contract, that this listener does not hand back the SurfaceTexture for automatic release.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopWorkerThread();
        return false;
    }

    /**
     * Only the transform is refreshed. The running preview and the detector worker keep the same
     * preview size.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Matrix matrix = getTransform(width, height);

        getTextureView().setTransform(matrix);
    }
}
