package com.talretor.onyxcamera.ui.reticles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.talretor.onyxcamera.tracking.FingerDetectedCallback;
import com.talretor.onyxcamera.tracking.FingerDetections;

/**
 * A reticle drawn as a view over the preview. It keeps the region where the finger is expected
 * and the side it points to, and redraws as detections arrive.
 */
public abstract class AbstractReticleView extends View implements Reticle, FingerDetectedCallback {

    private final Activity activity;
    private RectF activeRegion = new RectF();
    private Orientation orientation = Orientation.LEFT;

    public AbstractReticleView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public RectF getActiveRegion() {
        return activeRegion;
    }

    public void setActiveRegion(RectF activeRegion) {
        this.activeRegion = activeRegion;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        onDrawReticle(canvas);
    }

    public abstract void onDrawReticle(Canvas canvas);

    @Override
    public void onFingerDetected(FingerDetections fingerDetections) {
        postInvalidate();
    }
}
