/*
 * Feeds hand-built finger detections straight into the depth judgement, the stability timer and
 * the auto capture state machine, with no camera involved. Every detection shares one 90 by 160
 * finger mask and differs only in finger count and quality, so each outcome rests on those two
 * numbers and, for stability, on time. The state machine test builds a Camera1 controller only to
 * reach its auto capture context and its one-shot switch. It then reads the private current state
 * by reflection.
 */
package com.talretor.onyxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.talretor.onyx.Finger;
import com.talretor.onyx.FingerVector;
import com.talretor.onyxcamera.autocapture.AutoCaptureContext;
import com.talretor.onyxcamera.autocapture.CapturedState;
import com.talretor.onyxcamera.autocapture.CapturingState;
import com.talretor.onyxcamera.autocapture.FocusedState;
import com.talretor.onyxcamera.autocapture.StabilityDetector;
import com.talretor.onyxcamera.autocapture.TrackingState;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.tracking.CaptureDepth;
import com.talretor.onyxcamera.tracking.CaptureNetOutputs;
import com.talretor.onyxcamera.tracking.FingerDetections;
import com.talretor.onyxcamera.ui.Camera1LayoutController;
import com.talretor.onyxcamera.ui.reticles.FingerReticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules that auto capture rests on: how a frame's detections are judged, how long they must
 * hold, and how the capture states follow each other.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {

    /**
     * Default configuration, whose quality threshold of 0.8 the depth test measures against.
     */
    private final OnyxConfiguration config = OnyxConfiguration.builder().build();
    /**
     * One finger picture serves as both net outputs; clone gives the second its own pixels.
     */
    private final Mat mask = FingerImages.finger(90, 160, 30, 1);

    /**
     * Fingers get centres at (40+i, 60), size 30 by 80 and angle 12+i degrees, so several fingers
     * in one detection are not identical.
     */
    private FingerDetections detections(int fingerCount, double quality) {
        FingerVector fingers = new FingerVector();
        for (int i = 0; i < fingerCount; i++) {
            fingers.push_back(new Finger(new RotatedRect(new Point(40 + i, 60), new Size(30, 80), 12 + i)));
        }
        return new FingerDetections(config, new CaptureNetOutputs(mask, mask.clone()), fingers, quality, null, 0, 0);
    }

    @Test
    public void captureDepthComparesTheQualityWithTheThreshold() {
        // With no fingers the frame is background whatever the quality. A quality of 0.8, equal to
        // the threshold, still counts as too close, so only quality strictly above it, such as
        // 0.81, reaches CAPTURE.
        assertEquals(CaptureDepth.BACKGROUND, detections(0, 0.95).getCaptureDepth());
        assertEquals(CaptureDepth.TOO_CLOSE, detections(1, 0.8).getCaptureDepth());
        assertEquals(CaptureDepth.CAPTURE, detections(1, 0.81).getCaptureDepth());
    }

    @Test
    public void stabilityNeedsGoodFramesForTheThresholdAndStartsOverOnABadOne() throws InterruptedException {
        StabilityDetector stability = new StabilityDetector();
        // The threshold acts as milliseconds here: one good frame is not stable, but a second one
        // after a 120 ms pause, which is past 100, is.
        stability.setStabilityThreshold(100);

        stability.update(detections(1, 0.9));
        assertFalse(stability.isStable());
        Thread.sleep(120);
        stability.update(detections(1, 0.9));
        assertTrue(stability.isStable());
        // A bad frame clears stability, and the good frame right after it is not stable because
        // the good run starts over from that frame.
        stability.update(detections(1, 0.5));
        assertFalse(stability.isStable());
        stability.update(detections(1, 0.9));
        assertFalse(stability.isStable());
    }

    @Test
    public void autoCaptureMovesFromTrackingThroughCaptureAndBackWhenAskedAgain() {
        OnyxTestSupport onyx = new OnyxTestSupport();
        Camera1LayoutController controller = new Camera1LayoutController(onyx.activity, new FingerReticleView(onyx.activity, null), config);
        AutoCaptureContext autoCapture = controller.getOnyxPreviewState().getAutoCaptureContext();
        // A zero threshold lets a single good frame count as stable, so each good frame advances
        // one state.
        autoCapture.setStabilityThreshold(0);

        // Before startOneShotAutoFingerCapture, even a good frame leaves the machine tracking.
        autoCapture.onFingerDetected(detections(1, 0.9));
        assertState(TrackingState.class, autoCapture);
        controller.startOneShotAutoFingerCapture();
        // Quality 0.5 is below the threshold, so the armed machine keeps tracking until a good
        // frame moves it to focused.
        autoCapture.onFingerDetected(detections(1, 0.5));
        assertState(TrackingState.class, autoCapture);
        autoCapture.onFingerDetected(detections(1, 0.9));
        assertState(FocusedState.class, autoCapture);
        autoCapture.onFingerDetected(detections(1, 0.9));
        assertState(CapturingState.class, autoCapture);
        // Reaching the capturing state turns the one-shot switch off, so a later capture needs a
        // new start.
        assertFalse(controller.shouldAutoFingerCapture());
        autoCapture.onFingerDetected(detections(1, 0.9));
        assertState(CapturedState.class, autoCapture);
        // Once captured, further good frames change nothing; only starting again returns the
        // machine to tracking.
        autoCapture.onFingerDetected(detections(1, 0.9));
        assertState(CapturedState.class, autoCapture);
        controller.startOneShotAutoFingerCapture();
        autoCapture.onFingerDetected(detections(1, 0.9));
        assertState(TrackingState.class, autoCapture);
    }

    /**
     * Compares the exact class of the private currentState field, so a subclass of the expected
     * state would fail.
     */
    private static void assertState(Class<?> expected, AutoCaptureContext autoCapture) {
        assertEquals(expected, ReflectionHelpers.getField(autoCapture, "currentState").getClass());
    }
}
