/*
 * List view over a vector of OpenCV Mat objects behind coreJNI. Mats go in by their
 * getNativeObjAddr() address, and get returns Mats built on an address from coreJNI. Size,
 * capacity, clearing and range removal are forwarded, and AbstractList derives iteration from get
 * and size. The vector's own handle follows the same swigCMemOwn and delete() scheme as the other
 * vectors.
 */
package com.talretor.onyx;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

import org.opencv.core.Mat;

public class MatVector extends AbstractList<Mat> {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected MatVector(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(MatVector vector) {
        return (vector == null) ? 0L : vector.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                coreJNI.delete_MatVector(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    /**
     * Uses the same reserve-then-append copy as the other vectors. Each Mat must be non-null,
     * since its address is read before the call.
     */
    MatVector(Collection<Mat> collection) {
        this();
        reserve(collection.size());
        Iterator<Mat> iterator = collection.iterator();
        while (iterator.hasNext()){
            Mat mat = iterator.next();
            push_back(mat);
        }
    }

    public MatVector() {
        this(coreJNI.new_MatVector__SWIG_0(), true);
    }

    public MatVector(long count) {
        this(coreJNI.new_MatVector__SWIG_1(count), true);
    }

    public MatVector(MatVector vector) {
        this(coreJNI.new_MatVector__SWIG_2(getCPtr(vector), vector), true);
    }

    public long capacity() {
        return coreJNI.MatVector_capacity(this.swigCPtr, this);
    }

    public void reserve(long count) {
        coreJNI.MatVector_reserve(this.swigCPtr, this, count);
    }

    public boolean isEmpty() {
        return coreJNI.MatVector_isEmpty(this.swigCPtr, this);
    }

    public void clear() {
        coreJNI.MatVector_clear(this.swigCPtr, this);
    }

    public void push_back(Mat mat) {
        // Only the Mat's native address is passed, not the Java object.
        coreJNI.MatVector_push_back(this.swigCPtr, this, mat.getNativeObjAddr());
    }

    public Mat get(int index) {
        // Each call wraps the address coreJNI returns in a new Mat through the Mat(long)
        // constructor, so repeated gets give separate Java objects.
        return new Mat(coreJNI.MatVector_get(this.swigCPtr, this, index));
    }

    public Mat set(int index, Mat mat) {
        // Unlike the other vectors, the result is the Mat that coreJNI returns directly, with no
        // wrapper built here.
        return coreJNI.MatVector_set(this.swigCPtr, this, index, mat.getNativeObjAddr());
    }

    public int size() {
        return coreJNI.MatVector_size(this.swigCPtr, this);
    }

    public void removeRange(int fromIndex, int toIndex) {
        coreJNI.MatVector_removeRange(this.swigCPtr, this, fromIndex, toIndex);
    }
}
