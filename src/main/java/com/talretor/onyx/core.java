/*
 * Static entry points to the native fingerprint library, each passing Mats as native addresses and
 * wrapper objects as native pointers to coreJNI. Results come back in one of two ways: as new
 * wrapper objects built around a returned native pointer, or written into Mats the caller
 * supplies. extractSlapImage is the exception, since it allocates its own output Mat. initOnyx
 * passes straight through with no arguments.
 */
package com.talretor.onyx;

import org.opencv.core.Mat;

/**
 * The native fingerprint library's functions, reached through coreJNI. Mats go by their native
 * address; outputs are written into the Mats passed in.
 */
public class core {

    public static void initOnyx() {
        coreJNI.initOnyx();
    }

    public static FingerVector findFingers(Mat image, Mat mask, Mat marker, float threshold) {
        return new FingerVector(coreJNI.findFingers(image.getNativeObjAddr(), mask.getNativeObjAddr(), marker.getNativeObjAddr(), threshold), true);
    }

    public static double findPixelsPerInch(Mat gray) {
        return coreJNI.findPixelsPerInch(gray.getNativeObjAddr());
    }

    public static Mat extractSlapImage(Mat image, FingerVector fingers, float scale) {
        // A fresh empty Mat receives the native result, and it is returned to the caller.
        Mat slapImage = new Mat();
        // fingers goes down twice, as its native pointer and as the Java object, the usual SWIG
        // pairing for a wrapper argument.
        coreJNI.extractSlapImage(image.getNativeObjAddr(), FingerVector.getCPtr(fingers), fingers, scale, slapImage.getNativeObjAddr());
        return slapImage;
    }

    public static byte[] matToWsq(Mat image) {
        // Unlike the three-argument form, this overload passes no comment text and no
        // pixels-per-inch value down to the native side.
        return coreJNI.matToWsq__SWIG_0(image.getNativeObjAddr());
    }

    public static byte[] matToWsq(Mat image, String comment, int pixelsPerInch) {
        return coreJNI.matToWsq__SWIG_1(image.getNativeObjAddr(), comment, pixelsPerInch);
    }

    public static void preprocessFingerprint(Mat src, Mat dst) {
        coreJNI.preprocessFingerprint(src.getNativeObjAddr(), dst.getNativeObjAddr());
    }

    public static void axisAlign(Mat src, Mat dst, Finger finger, boolean rotateClockwise, int interpolation) {
        coreJNI.axisAlign(src.getNativeObjAddr(), dst.getNativeObjAddr(), Finger.getCPtr(finger), finger, rotateClockwise, interpolation);
    }

    public static NfiqMetrics computeNfiq(Mat fingerprint, int pixelsPerInch) {
        // Passing true makes the returned handle own the native metrics, so its delete() or
        // finalizer frees them, and only once, because delete() zeroes swigCPtr.
        return new NfiqMetrics(coreJNI.computeNfiq(fingerprint.getNativeObjAddr(), pixelsPerInch), true);
    }

    public static void enhanceFingerprint(Mat src, Mat rgb, Mat gray) {
        coreJNI.enhanceFingerprint(src.getNativeObjAddr(), rgb.getNativeObjAddr(), gray.getNativeObjAddr());
    }

    public static FingerprintTemplate generateFingerprintTemplate(Mat fingerprint) {
        return new FingerprintTemplate(coreJNI.generateFingerprintTemplate(fingerprint.getNativeObjAddr()), true);
    }

    public static FingerprintTemplate generateIsoFingerprintTemplate(Mat fingerprint) {
        return new FingerprintTemplate(coreJNI.generateIsoFingerprintTemplate(fingerprint.getNativeObjAddr()), true);
    }

    public static float pyramidVerify(FingerprintTemplate reference, Mat probe) {
        // Returns the native score of the probe image against the reference template; deciding
        // whether that score is a match is left to the caller.
        return coreJNI.pyramidVerify(FingerprintTemplate.getCPtr(reference), reference, probe.getNativeObjAddr());
    }
}
