package com.talretor.onyx;

/**
 * Java handle for native NFIQ metrics reached through coreJNI. swigCPtr holds the native address,
 * and swigCMemOwn says whether this handle must free it.
 */
public class NfiqMetrics {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected NfiqMetrics(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(NfiqMetrics metrics) {
        return (metrics == null) ? 0L : metrics.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                coreJNI.delete_NfiqMetrics(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    /**
     * NFIQ score from 1, the best, to 5, the poorest.
     */
    public int getNfiqScore() {
        return coreJNI.NfiqMetrics_getNfiqScore(this.swigCPtr, this);
    }
}
