/*
 * Wraps a handle to a finger object held in swigCPtr, and every method forwards that handle and
 * the Java wrapper to coreJNI and returns its result. Geometry and masks use the OpenCV Rect,
 * Point, Size and Mat types. The swigCMemOwn flag records whether this wrapper must free the
 * handle, which delete() does once, either when it is called directly or from finalize() on
 * garbage collection.
 */
package com.talretor.onyx;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;

public class Finger {
    /**
     * True for wrappers built by the public constructors. False for the element views handed out
     * by FingerVector.get, whose delete() then only clears the handle.
     */
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected Finger(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(Finger finger) {
        // A null Finger maps to handle 0, so it reaches coreJNI as a zero handle instead of
        // failing here with a Java exception.
        return (finger == null) ? 0L : finger.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Safe to call more than once: the flag is cleared before the free call and the handle is
     * zeroed afterwards, so a second call or a later finalize() finds 0 and does nothing. Being
     * synchronized stops an explicit call and the finalizer from both freeing the handle. After
     * this, other methods pass handle 0 to coreJNI.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                coreJNI.delete_Finger(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public Finger() {
        this(coreJNI.new_Finger__SWIG_0(), true);
    }

    public Finger(RotatedRect rect, Point point) {
        this(coreJNI.new_Finger__SWIG_1(rect, point), true);
    }

    public Finger(RotatedRect rect) {
        this(coreJNI.new_Finger__SWIG_2(rect), true);
    }

    public Finger(Finger finger) {
        // Builds a new owned object from the other finger's handle, while the source keeps its own
        // handle and ownership.
        this(coreJNI.new_Finger__SWIG_3(getCPtr(finger), finger), true);
    }

    public boolean isValid() {
        return coreJNI.Finger_isValid(this.swigCPtr, this);
    }

    public void drawFingerMask(Mat mat) {
        // mat must be non-null, because getNativeObjAddr() is called on it before coreJNI is
        // reached, and the mask is drawn into that existing Mat.
        coreJNI.Finger_drawFingerMask(this.swigCPtr, this, mat.getNativeObjAddr());
    }

    public Mat getBoundedFingerMask(Size size) {
        return coreJNI.Finger_getBoundedFingerMask(this.swigCPtr, this, size);
    }

    public Rect getRect() {
        return coreJNI.Finger_getRect(this.swigCPtr, this);
    }

    public Rect getClampedRect(Size size) {
        return coreJNI.Finger_getClampedRect(this.swigCPtr, this, size);
    }

    public float angle() {
        return coreJNI.Finger_angle(this.swigCPtr, this);
    }

    public Size size() {
        return coreJNI.Finger_size(this.swigCPtr, this);
    }

    public Point center() {
        return coreJNI.Finger_center(this.swigCPtr, this);
    }

    public Point tip() {
        return coreJNI.Finger_tip(this.swigCPtr, this);
    }

    public boolean rotateClockwise() {
        return coreJNI.Finger_rotateClockwise(this.swigCPtr, this);
    }

    public void scaleFinger(float scale) {
        coreJNI.Finger_scaleFinger(this.swigCPtr, this, scale);
    }
}
