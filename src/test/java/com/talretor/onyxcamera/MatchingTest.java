/*
 * Exercises fingerprint templates and matching on drawn prints: the same print, that print shifted
 * by a few pixels, and a different print with ridges at the same angle. One path goes through
 * capture metrics, which save, load and match an enrolled template. The other runs the background
 * verify task against a reference template and collects its callback. Matching must hold for the
 * same and the shifted print and fail for the different one, so the shared ridge angle alone must
 * not be enough.
 */
package com.talretor.onyxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyx.core;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.matching.VerifyPayload;
import com.talretor.onyxcamera.matching.VerifyResult;
import com.talretor.onyxcamera.matching.VerifyTask;
import com.talretor.onyxcamera.ui.fingerprintcapture.FingerprintCaptureMetrics;
import com.talretor.onyxcamera.ui.fingerprintcapture.FingerprintCaptureMetricsFactory;
import com.talretor.onyxcamera.ui.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MatchingTest {

    /**
     * The shifted copy drops 4 columns on the left and 3 rows on the top, leaving 296 by 509, and
     * clone gives it its own pixels instead of a view into FINGER.
     */
    private static final Mat FINGER = FingerImages.finger(300, 512, 30, 1);
    /** The same print, a few pixels up and to the left. */
    private static final Mat SHIFTED_FINGER = new Mat(FINGER, new Rect(4, 3, 296, 509)).clone();
    /** Another print whose ridges run the same way. */
    private static final Mat OTHER_FINGER = FingerImages.finger(300, 512, 30, 2);

    /**
     * Each test gets its own support object, whose activity the metrics configuration needs.
     */
    private final OnyxTestSupport onyx = new OnyxTestSupport();

    private FingerprintCaptureMetrics metricsOf(Mat fingerprint) {
        OnyxConfiguration config = OnyxConfiguration.builder().activityForRunningConfiguredOnyx(onyx.activity)
                .uploadMetrics(false).build();
        // Metric upload is off and the third argument is null; process() runs before any template,
        // NFIQ or match call is made on the returned metrics.
        FingerprintCaptureMetrics metrics = new FingerprintCaptureMetricsFactory().getFingerprintCaptureMetrics(config, fingerprint, null);
        metrics.process();
        return metrics;
    }

    @Test
    public void enrolledTemplateIsKeptAndMatchesOnlyTheSameFinger() {
        FingerprintCaptureMetrics enrolment = metricsOf(FINGER);
        // Nothing has been saved yet, so loading gives null; after saving with the computed NFIQ,
        // the loaded template carries that score.
        assertNull(enrolment.loadFingerprintTemplate());
        int nfiq = enrolment.computeNfiq();
        assertTrue(nfiq >= 1 && nfiq <= 5);

        assertTrue(enrolment.saveFingerprintTemplate(nfiq));
        FingerprintTemplate enrolled = enrolment.loadFingerprintTemplate();
        assertEquals(nfiq, enrolled.getNfiqScore());
        // Each probe gets fresh metrics; the shifted print still matches while the other print
        // does not.
        assertTrue(metricsOf(FINGER).matchFingerprintTemplate(enrolled));
        assertTrue(metricsOf(SHIFTED_FINGER).matchFingerprintTemplate(enrolled));
        assertFalse(metricsOf(OTHER_FINGER).matchFingerprintTemplate(enrolled));
    }

    private VerifyResult verify(VerifyPayload payload) throws Exception {
        List<VerifyResult> results = new CopyOnWriteArrayList<>();
        // A thread-safe list, since the callback may run on a thread other than the test's.
        VerifyTask task = new VerifyTask(results::add);
        task.execute(payload);
        // get() blocks until the background work ends, and idling the main looper then runs
        // anything posted there, so the results list holds an entry when it is read.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(0);
    }

    @Test
    public void verifyAcceptsTheSameFingerOnly() throws Exception {
        FingerprintTemplate reference = core.generateFingerprintTemplate(FINGER);

        for (Mat sameFinger : new Mat[]{FINGER, SHIFTED_FINGER}) {
            VerifyResult same = verify(new VerifyPayload(reference, Util.convertMatToBitmap(sameFinger)));
            assertTrue(same.isMatchSuccess());
        }
        VerifyResult other = verify(new VerifyPayload(reference, Util.convertMatToBitmap(OTHER_FINGER)));
        assertFalse(other.isMatchSuccess());
        // A template in the ISO format also matches the print it came from.
        VerifyResult iso = verify(new VerifyPayload(core.generateIsoFingerprintTemplate(FINGER), Util.convertMatToBitmap(FINGER)));
        assertTrue(iso.isMatchSuccess());
    }

    @Test
    public void verifyWithoutAProbeReportsTheException() throws Exception {
        // A null probe bitmap comes back as a result carrying the exception and no match, instead
        // of a thrown error.
        VerifyResult result = verify(new VerifyPayload(core.generateFingerprintTemplate(FINGER), null));

        assertNotNull(result.getException());
        assertFalse(result.isMatchSuccess());
    }
}
