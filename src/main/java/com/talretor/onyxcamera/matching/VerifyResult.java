package com.talretor.onyxcamera.matching;

/**
 * The outcome of a VerifyTask: the match score and whether it counts as a match, or the
 * exception that stopped it.
 */
public class VerifyResult {
    private double matchScore;
    private boolean matchSuccess;
    private Exception exception;

    public interface FingerprintVerifyCallback {
        void onVerifyResult(VerifyResult verifyResult);
    }

    public double getMatchScore() {
        return matchScore;
    }

    public void setMatchScore(double matchScore) {
        this.matchScore = matchScore;
    }

    public boolean isMatchSuccess() {
        return matchSuccess;
    }

    public void setMatchSuccess(boolean matchSuccess) {
        this.matchSuccess = matchSuccess;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
