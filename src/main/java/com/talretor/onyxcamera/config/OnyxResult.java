/*
 * Holds the outputs of one capture and is handed to the success callback by Onyx.onOnyxSuccess. It
 * is a plain bean: each setter stores the reference it is given, and each getter returns that same
 * reference, with no copying or checks. Every field stays null until its setter is called, so
 * callers must handle null for any output that was not filled in.
 */
package com.talretor.onyxcamera.config;

import android.graphics.Bitmap;

import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyxcamera.ui.CaptureMetrics;

import java.util.ArrayList;

public class OnyxResult {

    /**
     * The list setters keep the caller's list itself, so later changes to that list, made by
     * either side, show through the getters.
     */
    private ArrayList<Bitmap> rawFingerprintImages;
    private ArrayList<Bitmap> processedFingerprintImages;
    private ArrayList<Bitmap> enhancedFingerprintImages;
    private Bitmap slapImage;
    private Bitmap fullFrameImage;
    private ArrayList<byte[]> wsqData;
    private ArrayList<FingerprintTemplate> fingerprintTemplates;
    /**
     * Capture metrics travel with the images, in the same object, to the success callback.
     */
    private CaptureMetrics metrics;

    public void setEnhancedFingerprintImages(final ArrayList<Bitmap> enhancedFingerprintImages) {
        this.enhancedFingerprintImages = enhancedFingerprintImages;
    }

    public void setFingerprintTemplates(final ArrayList<FingerprintTemplate> fingerprintTemplates) {
        this.fingerprintTemplates = fingerprintTemplates;
    }

    public void setFullFrameImage(final Bitmap fullFrameImage) {
        this.fullFrameImage = fullFrameImage;
    }

    public void setMetrics(final CaptureMetrics metrics) {
        this.metrics = metrics;
    }

    public void setProcessedFingerprintImages(final ArrayList<Bitmap> processedFingerprintImages) {
        this.processedFingerprintImages = processedFingerprintImages;
    }

    public void setRawFingerprintImages(final ArrayList<Bitmap> rawFingerprintImages) {
        this.rawFingerprintImages = rawFingerprintImages;
    }

    public void setSlapImage(final Bitmap slapImage) {
        this.slapImage = slapImage;
    }

    public void setWsqData(final ArrayList<byte[]> wsqData) {
        this.wsqData = wsqData;
    }

    public ArrayList<Bitmap> getRawFingerprintImages() {
        return rawFingerprintImages;
    }

    public ArrayList<Bitmap> getProcessedFingerprintImages() {
        return processedFingerprintImages;
    }

    public ArrayList<Bitmap> getEnhancedFingerprintImages() {
        return enhancedFingerprintImages;
    }

    public Bitmap getSlapImage() {
        return slapImage;
    }

    public Bitmap getFullFrameImage() {
        return fullFrameImage;
    }

    public ArrayList<byte[]> getWsqData() {
        return wsqData;
    }

    public ArrayList<FingerprintTemplate> getFingerprintTemplates() {
        return fingerprintTemplates;
    }

    public CaptureMetrics getMetrics() {
        return metrics;
    }
}
