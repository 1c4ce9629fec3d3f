package com.talretor.onyxcamera.ui.reticles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.talretor.onyxcamera.ui.OnyxFragment;

/**
 * Finger-shaped outline reticle with a shaded region around it.
 */
public class FingerReticleView extends AbstractReticleView {

    // Baseline sizes of the reticle, scaled by display density in init().
    private final float ELLIPSE_MAJOR_BASELINE = 160;
    private final float ELLIPSE_MINOR_BASELINE = 100;
    private final float FINGER_LENGTH_BASELINE = 100;

    // Stroke width, in pixels.  Note that strokes are centered on the path.
    private final float STROKE_WIDTH = 5;

    // The center of the canvas.
    private Point mCanvasCenter = new Point();

    // The size of the arc on screen, in pixels.
    private Point mArcSize = new Point();

    // Half of the arc size.  These are handy to keep around because Canvas uses the top left corner, but
    // we think in terms of center.
    private Point mArcHalfSize = new Point();

    // The size of the arc, scaled by the device's display density.
    private float mScaledMajor = ELLIPSE_MAJOR_BASELINE;
    private float mScaledMinor = ELLIPSE_MINOR_BASELINE;
    private float mScaledFingerLength = FINGER_LENGTH_BASELINE;

    // Paths for the reticle outline and the shaded region, rebuilt on each draw.
    private Path mFingerPath = new Path();
    private Path mAlphaPath = new Path();

    /**
     * This controls the colour and stroke of the actual reticle.
     */
    private Paint mFingerPaint = new Paint();

    /**
     * This controls the colour of the region outside of the reticle.
     */
    private Paint mAlphaPaint = new Paint();

    /**
     * Divides the canvas height used for centring and shading. At 1 the full height is used; at 2
     * only the top half.
     */
    private float mHeightWeight = 1f;
    private OnyxFragment mOnyxFragment;

    public FingerReticleView(Activity activity, OnyxFragment fragment) {
        super(activity);

        mOnyxFragment = fragment;

        init();
    }

    private void init() {
        // The reticle is drawn as a stroked finger outline.
        mFingerPaint.setAntiAlias(true);
        mFingerPaint.setStyle(Paint.Style.STROKE);
        mFingerPaint.setStrokeWidth(STROKE_WIDTH);
        mFingerPaint.setColor(Color.WHITE);

        // Always paint the region outside of the reticle a half-translucent black.
        mAlphaPaint.setAntiAlias(true);
        mAlphaPaint.setStyle(Paint.Style.FILL);
        mAlphaPaint.setColor(Color.BLACK);
        mAlphaPaint.setAlpha(128);

        // If this display has a density, make sure our geometry matches.
        mScaledMajor = ELLIPSE_MAJOR_BASELINE * getResources().getDisplayMetrics().density;
        // For density 3.0 these become 480, 300 and 300 pixels.
        mScaledMinor = ELLIPSE_MINOR_BASELINE * getResources().getDisplayMetrics().density;
        mScaledFingerLength = FINGER_LENGTH_BASELINE * getResources().getDisplayMetrics().density;
    }


    private Path makeAlphaPath(float topHeight, Canvas canvas) {
        // The -5 and STROKE_WIDTH margins put the rectangle just outside the canvas, so the
        // shading reaches every edge. The bottom follows mHeightWeight.
        final RectF outerRect = new RectF(-5, -STROKE_WIDTH, canvas.getWidth() + STROKE_WIDTH, canvas.getHeight() / mHeightWeight);
        Path outerPath = makeFingerSegment(topHeight, canvas);
        Path path = new Path();
        path.moveTo(outerRect.left, outerRect.top);
        path.lineTo(outerRect.left, getActiveRegion().top);
        // Appends the finger outline as a separate contour inside the rectangle. The path is built
        // for LEFT orientation and mirrored below for RIGHT.
        path.addPath(outerPath);
        path.lineTo(outerRect.left, outerRect.bottom);
        path.lineTo(outerRect.right, outerRect.bottom);
        path.lineTo(outerRect.right, outerRect.top);
        path.lineTo(outerRect.left, outerRect.top);

        path.close();
        if (getOrientation() == Reticle.Orientation.RIGHT) {
            path = flipPathHorizontal(path, canvas);
        }
        return path;
    }

    /**
     * Mirrors about the canvas width, so x becomes width - x; with width 1080, x 100 maps to 980.
     * The path is changed in place and the same object is returned.
     */
    private Path flipPathHorizontal(Path path, Canvas canvas) {
        Matrix flipHorizontalMatrix = new Matrix();
        flipHorizontalMatrix.postScale(-1, 1);
        flipHorizontalMatrix.postTranslate(canvas.getWidth(), 0);
        path.transform(flipHorizontalMatrix);
        return path;
    }

    /**
     * The finger lies horizontally: an edge runs from just off the left border to topHeight, then
     * a fingertip curve, then back. Both control points sit arcSize to the right, so the tip
     * reaches topHeight + 0.75 * arcSize; with arcSize 300 that is 225 pixels past topHeight.
     */
    private Path makeFingerSegment(float topHeight, Canvas canvas) {
        // getActiveRegion() is set up in onDrawReticle() before this is called.
        float anchorTop = getActiveRegion().top;
        float anchorBottom = getActiveRegion().bottom;
        float arcSize = mScaledFingerLength;

        // Make the path for the "outside" of the fingerprint, near the top.
        Path outerPath = new Path();
        outerPath.moveTo(-5, anchorTop);
        outerPath.lineTo(topHeight, anchorTop);
        outerPath.cubicTo(topHeight + arcSize, anchorTop, topHeight + arcSize, anchorBottom, topHeight, anchorBottom);  // fingertip arc
        outerPath.lineTo(-5, anchorBottom);
        return outerPath;
    }

    private Path makeFingerPath(float topHeight, Canvas canvas) {
        Path path = makeFingerSegment(topHeight, canvas);
        if (getOrientation() == Reticle.Orientation.RIGHT) {
            path = flipPathHorizontal(path, canvas);
        }
        // Closing after the flip joins the two ends at x = -5 (or width + 5 when mirrored), so the
        // closing edge lies off-screen.
        path.close();
        return path;
    }

    @Override
    public void onDrawReticle(Canvas canvas) {
        // The vertical centre is height / (2 * mHeightWeight); a 1080x1920 canvas with weight 1
        // gives (540, 960).
        mCanvasCenter.set(Math.round(canvas.getWidth() / 2f), Math.round(canvas.getHeight() / (mHeightWeight * 2f)));

        mArcSize.x = Math.round(mScaledMajor * mOnyxFragment.getReticleScale());
        mArcSize.y = Math.round(mScaledMinor * mOnyxFragment.getReticleScale());

        // Halves are rounded from the unrounded sizes, so they can differ by one from half the
        // rounded size. With major 480 and scale 1 the active region spans x 300 to 780.
        mArcHalfSize.x = Math.round(mScaledMajor / 2f * mOnyxFragment.getReticleScale());
        mArcHalfSize.y = Math.round(mScaledMinor / 2f * mOnyxFragment.getReticleScale());

        // Set the active region.  This must be done before any other call to getActiveRegion().
        RectF activeRegion = getActiveRegion();
        activeRegion.set(mCanvasCenter.x - mArcHalfSize.x, mCanvasCenter.y - mArcHalfSize.y, mCanvasCenter.x + mArcHalfSize.x, mCanvasCenter.y + mArcHalfSize.y);
        setActiveRegion(activeRegion);

        // After this, we can call getActiveRegion() and it will return the correct rect.
        makeReticlePaths(canvas);

        canvas.drawPath(mAlphaPath, mAlphaPaint);
        canvas.drawPath(mFingerPath, mFingerPaint);
    }

    private void makeReticlePaths(Canvas canvas) {
        // This runs on every draw, so both paths are rebuilt each time. The fingertip starts at
        // the canvas's horizontal centre.
        mAlphaPath = makeAlphaPath(mCanvasCenter.x, canvas);
        mFingerPath = makeFingerPath(mCanvasCenter.x, canvas);
    }

    /**
     * The scale argument is not stored. onDrawReticle reads the current scale from the fragment,
     * so a redraw is enough.
     */
    @Override
    public void setReticleScale(float scale) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FingerReticleView.this.invalidate();
            }
        });
    }

    @Override
    public void onAutoCaptureStateChanged(Reticle.AutoCaptureStateEnum state) {
        switch (state) {
            case IDLE:
                mFingerPaint.setColor(Color.WHITE);
                break;
            case FOCUSING:
                mFingerPaint.setColor(Color.rgb(238, 154, 0));
                break;
            case FOCUSED:
                mFingerPaint.setColor(Color.GREEN);
                break;
            case AUTOFOCUS_FAILED:
                mFingerPaint.setColor(Color.RED);
                break;
            default:
                // No (or any unsupported) AutoCaptureStateEnum.
                mFingerPaint.setColor(Color.WHITE);
                break;
        }
        // invalidate() must run on the UI thread, so the redraw is posted there and this method
        // can be called from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FingerReticleView.this.invalidate();
            }
        });
    }
}
