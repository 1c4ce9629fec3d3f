/*
 * Abstract FrameLayout that hosts the preview TextureView and owns the OnyxPreviewState. It also
 * loads the capture and quality networks from raw resources, and subclasses supply camera-specific
 * work through the abstract methods. The constructor creates the preview state, then the models,
 * reticle and texture view. It then registers the auto-capture context as a finger-detected
 * callback and finally picks the camera. A manual capture moves the reticle through FOCUSING to
 * FOCUSED or AUTOFOCUS_FAILED, then back to IDLE.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.autocapture.AutoCaptureContext;
import com.talretor.onyxcamera.autocapture.AutoCaptureContextCallback;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.tracking.AbstractInferenceEngine;
import com.talretor.onyxcamera.tracking.CaptureNet;
import com.talretor.onyxcamera.tracking.InferenceEngine;
import com.talretor.onyxcamera.tracking.QualityNet;
import com.talretor.onyxcamera.ui.reticles.AbstractReticleView;
import com.talretor.onyxcamera.ui.reticles.Reticle;

import java.io.IOException;

public abstract class CameraLayoutController extends FrameLayout {
    private final static long MANUAL_RETICLE_DELAY = 1000; //Time before the reticle returns to idle after a manual focus attempt
    private final OnyxPreviewState onyxPreviewState;
    private InferenceEngine captureNet;
    private InferenceEngine qualityNet;
    /**
     * Cleared at the start of each manual capture and set by its first ready callback.
     */
    private boolean manualCaptureTriggered;
    private Activity activity;
    private boolean isManualFocus;

    public CameraLayoutController(Activity activity, AbstractReticleView reticleView, OnyxConfiguration onyxConfig) {
        super(activity);
        // Both networks stay null if loading fails, so their getters can return null.
        captureNet = null;
        qualityNet = null;
        this.manualCaptureTriggered = false;
        this.setActivity(activity);
        this.isManualFocus = false;

        // The preview state comes first, because a read failure is reported through it.
        this.onyxPreviewState = new OnyxPreviewState(this, onyxConfig);
        try {
            // If the capture model fails to load, the quality model isn't attempted. If only the
            // quality model fails, captureNet is set and qualityNet stays null.
            this.captureNet = new CaptureNet(AbstractInferenceEngine.loadModelFile(getActivity(), R.raw.capturenet));
            this.qualityNet = new QualityNet(AbstractInferenceEngine.loadModelFile(getActivity(), R.raw.qualitynet));
        } catch (IOException e) {
            e.printStackTrace();
            // Construction goes on after a load failure, so the view is still built without
            // models.
            this.sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, "Unable to read inference graph(s)!", e);
        }

        getOnyxPreviewState().setReticleView(reticleView);
        getOnyxPreviewState().setTextureView(new TextureView(activity));
        AutoCaptureContext autoCaptureContext = getOnyxPreviewState().getAutoCaptureContext();
        // Lets the auto-capture context hear each finger detection from the detector handler.
        getOnyxPreviewState().getDetectorHandler().addFingerDetectedCallback(autoCaptureContext);
        this.addView(getOnyxPreviewState().getTextureView());
        // Called from the super constructor, so a subclass override runs before that subclass's
        // own field initialisers and constructor body.
        setCurrentCamera();

    }

    public void setActivity(Activity a) {
        this.activity = a;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Does nothing when no error callback is set in the preview state.
     */
    public synchronized void sendErrorNotification(OnyxConfiguration.ErrorCallback.Error error, String message, Exception e) {
        if (this.getOnyxPreviewState().getOnyxErrorCallback() != null) {
            OnyxError err = new OnyxError(error, message, e);
            this.getOnyxPreviewState().getOnyxErrorCallback().onError(err);
        }

    }
    /**
     * These three methods synchronize on this view, so reads and writes of the auto-capture flag
     * through them don't interleave.
     */
    public synchronized boolean shouldAutoFingerCapture() {
        return this.getOnyxPreviewState().isShouldAutoCapture();
    }

    public synchronized void startOneShotAutoFingerCapture() {
        this.getOnyxPreviewState().setShouldAutoCapture(true);
    }

    public synchronized void stopOneShotAutoFingerCapture() {
        this.getOnyxPreviewState().setShouldAutoCapture(false);
    }

    /**
     * Flags manual focus and shows FOCUSING, then lets the subclass's setFocus report readiness to
     * the callback below.
     */
    public void startOneShotManualFingerCapture() {
        this.setIsManualFocus(true);
        manualCaptureTriggered = false;
        getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureStateEnum.FOCUSING);

        setFocus(new AutoCaptureContextCallback() {
            @Override
            public void onAutoCaptureContextChanged(boolean ready) {
                // Each manual capture clears the flag, so only its first ready callback captures;
                // later ready callbacks only reset the reticle.
                if (ready && !manualCaptureTriggered) {
                    manualCaptureTriggered = true;
                    getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureStateEnum.FOCUSED);
                    captureFingerprint();
                } else if (!ready) {
                    // Reports the failure with a localized message and no exception.
                    getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureStateEnum.AUTOFOCUS_FAILED);
                    sendErrorNotification(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE, activity.getResources().getString(R.string.focusing_state_hardware_failed), null);
                }
                // Every callback, including later ready ones, schedules a reset to IDLE after
                // MANUAL_RETICLE_DELAY. The no-argument Handler posts to the calling thread's
                // Looper, so the callback must run on a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getReticle().onAutoCaptureStateChanged(Reticle.AutoCaptureStateEnum.IDLE);
                    }
                }, MANUAL_RETICLE_DELAY);
            }
        });

    }

    protected abstract void setCurrentCamera();
    public abstract void stopBackgroundThread();
    public abstract void startPreviewOnTextureView(SurfaceTexture surface, int width, int height, int rotation);
    public abstract void releaseCameraSafely();
    public abstract boolean isFixedFocus();
    public abstract void setCameraId(String id);
    public abstract int getDisplayOrientation();
    public abstract void resumeCamera(boolean shouldRefreshCamera, OnyxConfiguration.ErrorCallback onError);
    public abstract void setFocus(AutoCaptureContextCallback callback);
    public abstract void setFlashMode(String mode);
    public abstract void setCameraMeteringArea();
    public abstract void setCameraFocusArea();
    public abstract void captureFingerprint();
    /**
     * Optional hook that does nothing unless a subclass overrides it.
     */
    public void setOptimalModeParameters() {}

    public Reticle getReticle() {
        return this.getOnyxPreviewState().getReticleView();
    }

    public OnyxPreviewState getOnyxPreviewState() {
        return this.onyxPreviewState;
    }

    public void setIsManualFocus(boolean isManualFocus) {
        this.isManualFocus = isManualFocus;
    }

    public boolean isManualFocus() {
        return this.isManualFocus;
    }

    public InferenceEngine getCaptureNet() {
        return captureNet;
    }

    public InferenceEngine getQualityNet() {
        return qualityNet;
    }

    /**
     * The reticle's active region as fractions (0 to 1) of the camera frame, turned back by the
     * display orientation. Before the reticle is drawn, the centre half of the frame.
     */
    protected RectF getReticleRegionInFrame() {
        // The region is copied, so mapping it below leaves the reticle view's own rectangle
        // unchanged.
        RectF region = new RectF(getOnyxPreviewState().getReticleView().getActiveRegion());
        // An empty region or a view not yet laid out would give an empty or undefined mapping, so
        // the centre half is used.
        if (region.isEmpty() || getWidth() == 0 || getHeight() == 0) {
            return new RectF(0.25f, 0.25f, 0.75f, 0.75f);
        }
        Matrix viewToFrame = new Matrix();
        // For a 1080x1920 view with region (0, 0, 540, 960) and orientation 90, scaling gives (0,
        // 0, 0.5, 0.5). Rotating by -90 about the centre then gives (0, 0.5, 0.5, 1).
        viewToFrame.postScale(1f / getWidth(), 1f / getHeight());
        viewToFrame.postRotate(-getDisplayOrientation(), 0.5f, 0.5f);
        viewToFrame.mapRect(region);
        return region;
    }
}
