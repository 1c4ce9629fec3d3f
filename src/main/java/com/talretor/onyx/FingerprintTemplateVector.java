/*
 * List view over a vector of FingerprintTemplate handles behind coreJNI, with the same shape as
 * FingerVector. AbstractList builds iteration, contains and equality on the overridden get, set,
 * size and removeRange. Ownership follows swigCMemOwn, with a delete() that can safely be called
 * more than once. Templates pushed in are passed by handle together with their Java wrapper.
 * Unlike its elements, the vector itself does not implement Serializable.
 */
package com.talretor.onyx;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

public class FingerprintTemplateVector extends AbstractList<FingerprintTemplate> {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected FingerprintTemplateVector(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(FingerprintTemplateVector vector) {
        return (vector == null) ? 0L : vector.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                coreJNI.delete_FingerprintTemplateVector(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    /**
     * Calls reserve with the collection size before the loop, then appends each template in
     * iteration order. A null element is passed as handle 0.
     */
    FingerprintTemplateVector(Collection<FingerprintTemplate> collection) {
        this();
        reserve(collection.size());
        Iterator<FingerprintTemplate> iterator = collection.iterator();
        while (iterator.hasNext()){
            FingerprintTemplate fingerprintTemplate = iterator.next();
            push_back(fingerprintTemplate);
        }
    }

    public FingerprintTemplateVector() {
        this(coreJNI.new_FingerprintTemplateVector__SWIG_0(), true);
    }

    public FingerprintTemplateVector(long count) {
        this(coreJNI.new_FingerprintTemplateVector__SWIG_1(count), true);
    }

    public FingerprintTemplateVector(FingerprintTemplateVector vector) {
        this(coreJNI.new_FingerprintTemplateVector__SWIG_2(getCPtr(vector), vector), true);
    }

    public long capacity() {
        return coreJNI.FingerprintTemplateVector_capacity(this.swigCPtr, this);
    }

    public void reserve(long count) {
        coreJNI.FingerprintTemplateVector_reserve(this.swigCPtr, this, count);
    }

    /**
     * The answer comes from coreJNI, not from comparing size() with zero.
     */
    public boolean isEmpty() {
        return coreJNI.FingerprintTemplateVector_isEmpty(this.swigCPtr, this);
    }

    public void clear() {
        // Overrides AbstractList.clear, which would otherwise remove elements through removeRange.
        coreJNI.FingerprintTemplateVector_clear(this.swigCPtr, this);
    }

    public void push_back(FingerprintTemplate template) {
        coreJNI.FingerprintTemplateVector_push_back(this.swigCPtr, this, FingerprintTemplate.getCPtr(template), template);
    }

    public FingerprintTemplate get(int index) {
        // Returned wrappers do not own the element. Serializing one copies its values out, and the
        // copy read back is a separate, owning template.
        return new FingerprintTemplate(coreJNI.FingerprintTemplateVector_get(this.swigCPtr, this, index), false);
    }

    public FingerprintTemplate set(int index, FingerprintTemplate template) {
        // The returned template owns its handle, so the caller should delete() it or leave it to
        // finalize().
        return new FingerprintTemplate(coreJNI.FingerprintTemplateVector_set(this.swigCPtr, this, index, FingerprintTemplate.getCPtr(template), template), true);
    }

    public int size() {
        return coreJNI.FingerprintTemplateVector_size(this.swigCPtr, this);
    }

    public void removeRange(int fromIndex, int toIndex) {
        coreJNI.FingerprintTemplateVector_removeRange(this.swigCPtr, this, fromIndex, toIndex);
    }
}
