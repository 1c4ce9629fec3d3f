/*
 * Matches a probe fingerprint image against a reference in the background and reports a scored
 * result to a callback. The probe bitmap is turned into a grayscale OpenCV Mat and passed with the
 * reference to core.pyramidVerify. Any exception is kept in a field so onPostExecute can return it
 * in the result instead of a score.
 */
package com.talretor.onyxcamera.matching;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talretor.onyx.core;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class VerifyTask extends AsyncTask<VerifyPayload, Void, Float> {

    private VerifyResult.FingerprintVerifyCallback fingerprintVerifyCallback;
    private Exception mException = null;

    public VerifyTask(VerifyResult.FingerprintVerifyCallback fingerprintVerifyCallback) {
        this.fingerprintVerifyCallback = fingerprintVerifyCallback;
    }

    @Override
    protected Float doInBackground(VerifyPayload... verifyPayloads) {
        try {
            Mat probe = new Mat();
            Bitmap probeBitmap = verifyPayloads[0].getProbe();
            Utils.bitmapToMat(probeBitmap, probe);
            Imgproc.cvtColor(probe, probe, Imgproc.COLOR_RGB2GRAY);
            return core.pyramidVerify(verifyPayloads[0].getReference(), probe);
        } catch (Exception e) {
            mException = e;
        }
        // Reached only after an exception; this -1.0 score is not reported, because onPostExecute
        // then sends the exception instead.
        return -1.0f;
    }

    @Override
    protected void onPostExecute(Float matchScore) {
        VerifyResult verifyResult = new VerifyResult();
        if (mException == null) {
            if (fingerprintVerifyCallback != null) {
                fingerprintVerifyCallback.onVerifyResult(createVerifyResult(verifyResult, matchScore));
            }
        }else {
            verifyResult.setException(mException);
            fingerprintVerifyCallback.onVerifyResult(verifyResult);
        }
    }

    private VerifyResult createVerifyResult(VerifyResult verifyResult, double matchScore) {
        verifyResult.setMatchScore(matchScore);
        // Scores below 0.1 count as no match: 0.05 fails, while 0.1 and above succeed.
        if (matchScore < 0.1) {
            verifyResult.setMatchSuccess(false);
        } else {
            verifyResult.setMatchSuccess(true);
        }
        return verifyResult;
    }

}
