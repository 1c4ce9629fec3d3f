/*
 * Serializable wrapper around a fingerprint template handle, with the byte data, quality, finger
 * location, NFIQ score and custom id all read and written through coreJNI calls on swigCPtr.
 * Ownership follows the swigCMemOwn flag, and the handle is released by a delete() that can safely
 * be called more than once and is also reached from finalize(). Because the handle fields are
 * transient, Java serialization goes through writeObject, which reads each value back out, and
 * readObject, which builds a fresh owned handle from those values in the same order.
 * FingerLocation maps finger positions to the integer values coreJNI uses.
 */
package com.talretor.onyx;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FingerprintTemplate implements Serializable {
    /**
     * Changing this value makes streams written under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2l;
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected FingerprintTemplate(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(FingerprintTemplate template) {
        return (template == null) ? 0L : template.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                coreJNI.delete_FingerprintTemplate(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public FingerprintTemplate() {
        this(coreJNI.new_FingerprintTemplate__SWIG_0(), true);
    }

    /**
     * fingerLocation must be non-null, because swigValue() is called on it. The two-argument form
     * below passes no location at all.
     */
    public FingerprintTemplate(byte[] data, int quality, FingerLocation fingerLocation) {
        this(coreJNI.new_FingerprintTemplate__SWIG_1(data, quality, fingerLocation.swigValue()), true);
    }

    public FingerprintTemplate(byte[] data, int quality) {
        this(coreJNI.new_FingerprintTemplate__SWIG_2(data, quality), true);
    }

    public FingerprintTemplate(FingerprintTemplate template) {
        this(coreJNI.new_FingerprintTemplate__SWIG_3(getCPtr(template), template), true);
    }

    public byte[] getData() {
        return coreJNI.FingerprintTemplate_getData(this.swigCPtr, this);
    }

    public FingerLocation getFingerLocation() {
        // Throws IllegalArgumentException if coreJNI returns a value that no FingerLocation
        // constant holds.
        return FingerLocation.swigToEnum(coreJNI.FingerprintTemplate_getFingerLocation(this.swigCPtr, this));
    }

    public void setFingerLocation(FingerLocation fingerLocation) {
        coreJNI.FingerprintTemplate_setFingerLocation(this.swigCPtr, this, fingerLocation.swigValue());
    }

    public int getQuality() {
        return coreJNI.FingerprintTemplate_getQuality(this.swigCPtr, this);
    }

    public boolean isEmpty() {
        return coreJNI.FingerprintTemplate_isEmpty(this.swigCPtr, this);
    }

    public int getNfiqScore() {
        return coreJNI.FingerprintTemplate_getNfiqScore(this.swigCPtr, this);
    }

    public void setNfiqScore(int nfiqScore) {
        coreJNI.FingerprintTemplate_setNfiqScore(this.swigCPtr, this, nfiqScore);
    }

    public String getCustomId() {
        return coreJNI.FingerprintTemplate_getCustomId(this.swigCPtr, this);
    }

    public void setCustomId(String customId) {
        coreJNI.FingerprintTemplate_setCustomId(this.swigCPtr, this, customId);
    }

    // Serialized form: data length, data, quality, finger location, NFIQ score, custom id.
    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        // The length prefix and the bytes come from two separate getData() calls. readObject then
        // reads exactly that many bytes with readFully, which throws EOFException if the stream
        // ends early.
        stream.writeInt((getData()).length);
        stream.write(getData());
        stream.writeInt(getQuality());
        stream.writeInt(getFingerLocation().swigValue());
        stream.writeInt(getNfiqScore());
        // The custom id is written as an object, so a null id is recorded as null, and readObject
        // reads it back with readObject and a String cast.
        stream.writeObject(getCustomId());
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // Deserialization runs no constructor of this class, so swigCPtr stays 0 until the handle
        // is created below. A negative length makes the array allocation throw
        // NegativeArraySizeException.
        int length = stream.readInt();
        byte[] data = new byte[length];
        stream.readFully(data, 0, length);
        int quality = stream.readInt();
        int location = stream.readInt();
        FingerLocation fingerLocation = FingerLocation.swigToEnum(location);
        // The creating call takes only data, quality and location, so the NFIQ score and custom id
        // are read after it and applied with setters. The read order has to match the write order
        // exactly.
        this.swigCPtr = coreJNI.new_FingerprintTemplate__SWIG_1(data, quality, fingerLocation.swigValue());
        this.swigCMemOwn = true;
        int nfiqScore = stream.readInt();
        coreJNI.FingerprintTemplate_setNfiqScore(this.swigCPtr, this, nfiqScore);
        String customId = (String) stream.readObject();
        coreJNI.FingerprintTemplate_setCustomId(this.swigCPtr, this, customId);
    }

    /**
     * Constant class with explicit int values. LEFT_THUMB takes its value from coreJNI, and each
     * later constant takes swigNext, which is one more than the constant before it. The eleven
     * constants therefore hold consecutive values in declaration order.
     */
    public static final class FingerLocation {
        public static final FingerLocation LEFT_THUMB = new FingerLocation("LEFT_THUMB", coreJNI.FingerprintTemplate_LEFT_THUMB_get());
        public static final FingerLocation LEFT_INDEX = new FingerLocation("LEFT_INDEX");
        public static final FingerLocation LEFT_MIDDLE = new FingerLocation("LEFT_MIDDLE");
        public static final FingerLocation LEFT_RING = new FingerLocation("LEFT_RING");
        public static final FingerLocation LEFT_LITTLE = new FingerLocation("LEFT_LITTLE");
        public static final FingerLocation RIGHT_THUMB = new FingerLocation("RIGHT_THUMB");
        public static final FingerLocation RIGHT_INDEX = new FingerLocation("RIGHT_INDEX");
        public static final FingerLocation RIGHT_MIDDLE = new FingerLocation("RIGHT_MIDDLE");
        public static final FingerLocation RIGHT_RING = new FingerLocation("RIGHT_RING");
        public static final FingerLocation RIGHT_LITTLE = new FingerLocation("RIGHT_LITTLE");
        public static final FingerLocation UNKNOWN = new FingerLocation("UNKNOWN");
        /**
         * Lists the constants in declaration order, which swigToEnum's fast path relies on by
         * expecting the constant at index i to have value i.
         */
        private static FingerLocation[] swigValues = {LEFT_THUMB, LEFT_INDEX, LEFT_MIDDLE, LEFT_RING, LEFT_LITTLE, RIGHT_THUMB, RIGHT_INDEX, RIGHT_MIDDLE, RIGHT_RING, RIGHT_LITTLE, UNKNOWN};

        /**
         * Static initializers run in textual order, so this assignment runs after every constant
         * above has already taken its value.
         */
        private static int swigNext = 0;

        private final String swigName;

        private final int swigValue;

        private FingerLocation(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private FingerLocation(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            // Moves the counter so that constants declared after this one continue from swigValue
            // + 1.
            swigNext = swigValue + 1;
        }

        private FingerLocation(String swigName, FingerLocation fingerLocation) {
            this.swigName = swigName;
            this.swigValue = fingerLocation.swigValue;
            swigNext = this.swigValue + 1;
        }

        /**
         * The fast path indexes swigValues directly when the value is in range and the constant
         * there matches; otherwise the method scans all constants. For example, if LEFT_THUMB were
         * 1, the constants would hold 1 through 11. swigToEnum(3) would then find LEFT_RING (value
         * 4) at index 3, miss, and return LEFT_MIDDLE from the scan, while swigToEnum(12) would
         * throw.
         */
        public static FingerLocation swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && (swigValues[swigValue]).swigValue == swigValue)
                return swigValues[swigValue];
            int index;
            for (index = 0; index < swigValues.length; index++) {
                if ((swigValues[index]).swigValue == swigValue)
                    return swigValues[index];
            }
            throw new IllegalArgumentException("No enum " + FingerLocation.class + " with value " + swigValue);
        }

        public final int swigValue() {
            return this.swigValue;
        }

        /**
         * Returns the constant's name, such as RIGHT_INDEX, not its number.
         */
        public String toString() {
            return this.swigName;
        }
    }
}
