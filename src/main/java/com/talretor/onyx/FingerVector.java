/*
 * List view over a vector of Finger handles kept behind coreJNI. AbstractList supplies iteration
 * and equality from the overridden get, set, size and removeRange, while capacity, reserve and
 * push_back expose the vector's own operations. The vector's handle follows the same swigCMemOwn
 * and delete() scheme as Finger.
 */
package com.talretor.onyx;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

public class FingerVector extends AbstractList<Finger> {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected FingerVector(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(FingerVector vector) {
        return (vector == null) ? 0L : vector.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                coreJNI.delete_FingerVector(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    /**
     * Package-private copy from a Java collection. It reserves room for collection.size() elements
     * up front, then appends each one in iteration order with push_back, and an empty collection
     * gives an empty vector.
     */
    FingerVector(Collection<Finger> collection) {
        this();
        reserve(collection.size());
        Iterator<Finger> iterator = collection.iterator();
        while (iterator.hasNext()){
            Finger finger = iterator.next();
            push_back(finger);
        }
    }

    public FingerVector() {
        this(coreJNI.new_FingerVector__SWIG_0(), true);
    }

    public FingerVector(long count) {
        this(coreJNI.new_FingerVector__SWIG_1(count), true);
    }

    public FingerVector(FingerVector vector) {
        this(coreJNI.new_FingerVector__SWIG_2(getCPtr(vector), vector), true);
    }

    public long capacity() {
        return coreJNI.FingerVector_capacity(this.swigCPtr, this);
    }

    public void reserve(long count) {
        coreJNI.FingerVector_reserve(this.swigCPtr, this, count);
    }

    public boolean isEmpty() {
        return coreJNI.FingerVector_isEmpty(this.swigCPtr, this);
    }

    public void clear() {
        coreJNI.FingerVector_clear(this.swigCPtr, this);
    }

    /**
     * AbstractList's add() is not overridden, so appending goes through this method. A null finger
     * is passed as handle 0.
     */
    public void push_back(Finger finger) {
        coreJNI.FingerVector_push_back(this.swigCPtr, this, Finger.getCPtr(finger), finger);
    }

    public Finger get(int index) {
        // The wrapper is created with cMemoryOwn false, so deleting it or letting it be collected
        // never frees the element. Each call builds a fresh wrapper, so two get(0) results are
        // different Java objects.
        return new Finger(coreJNI.FingerVector_get(this.swigCPtr, this, index), false);
    }

    public Finger set(int index, Finger finger) {
        // The Finger returned here is built as owning, so its delete() or finalize() frees
        // whatever handle coreJNI returned for the replaced slot.
        return new Finger(coreJNI.FingerVector_set(this.swigCPtr, this, index, Finger.getCPtr(finger), finger), true);
    }

    public int size() {
        return coreJNI.FingerVector_size(this.swigCPtr, this);
    }

    public void removeRange(int fromIndex, int toIndex) {
        coreJNI.FingerVector_removeRange(this.swigCPtr, this, fromIndex, toIndex);
    }
}
