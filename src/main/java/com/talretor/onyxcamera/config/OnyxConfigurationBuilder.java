package com.talretor.onyxcamera.config;

import android.app.Activity;
import android.util.Range;

import com.talretor.onyxcamera.ui.reticles.Reticle;
import com.talretor.onyxcamera.util.CaptureAnimationCallbackUtil;

import org.opencv.core.Size;

/**
 * This class builds the configuration for an Onyx instance.
 */

public class OnyxConfigurationBuilder {

    /**
     * Every setter changes this one instance and returns the builder. Calling
     * buildOnyxConfiguration twice hands the same config to two Onyx instances.
     */
    private OnyxConfiguration onyxConfig;

    public OnyxConfigurationBuilder() {
        onyxConfig = new OnyxConfiguration();
    }

    /**
     * @param configActivity Sets the Configuration Activity for the Onyx instance.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder configActivity(Activity configActivity) {
        onyxConfig.setConfigActivity(configActivity);
        return this;
    }

    /**
     * @param licenseKey Sets the license key for the current Onyx instance.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder licenseKey(String licenseKey) {
        // Required. A null key makes buildOnyxConfiguration throw a RuntimeException, and a badly
        // formatted key is reported as LICENSING_FAILURE through the error callback.
        onyxConfig.setLicenseKey(licenseKey);
        return this;
    }

    /**
     * @param successCallback Sets the success callback for the current Onyx instance.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder successCallback(OnyxConfiguration.SuccessCallback successCallback) {
        // Required. A null value makes buildOnyxConfiguration throw a RuntimeException. The same
        // holds for the error and Onyx callbacks.
        onyxConfig.setSuccessCallback(successCallback);
        return this;
    }

    /**
     * @param errorCallback Sets the error callback for the current Onyx instance.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder errorCallback(OnyxConfiguration.ErrorCallback errorCallback) {
        onyxConfig.setErrorCallback(errorCallback);
        return this;
    }

    /**
     * @param onyxCallback Sets the Onyx callback for the current Onyx instance.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder onyxCallback(OnyxConfiguration.OnyxCallback onyxCallback) {
        // The Onyx instance only reaches the app through this callback's onConfigured.
        onyxConfig.setOnyxCallback(onyxCallback);
        return this;
    }

    /**
     * Should Onyx return the raw image of a captured fingerprint?
     *
     * @param returnRawImage whether or not to return the raw image which is the cropped-out fingerprint
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder returnRawImage(boolean returnRawImage) {
        onyxConfig.returnRawImage(returnRawImage);
        return this;
    }

    /**
     * Should Onyx return the processed image of a captured fingerprint?
     *
     * @param returnProcessedImage whether or not to return the processed image.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder returnProcessedImage(boolean returnProcessedImage) {
        onyxConfig.returnProcessedImage(returnProcessedImage);
        return this;
    }

    /**
     * Should Onyx return the enhanced image of a captured fingerprint?
     *
     * @param returnEnhancedImage whether or not to return the enhanced image.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder returnEnhancedImage(boolean returnEnhancedImage) {
        onyxConfig.returnEnhancedImage(returnEnhancedImage);
        return this;
    }

    /**
     * Should Onyx provide a slap image?
     *
     * @param returnSlapImage whether or not to return a slap image.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder returnSlapImage(boolean returnSlapImage) {
        onyxConfig.returnSlapImage(returnSlapImage);
        return this;
    }

    /**
     * @param binarizeProcessedImage whether or not to convert the processed image to a bitonal image.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder shouldBinarizeProcessedImage(boolean binarizeProcessedImage) {
        onyxConfig.shouldBinarizeProcessedImage(binarizeProcessedImage);
        return this;
    }

    /**
     * @param returnFullFrameImage     whether or not to return a full frame image in the results.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder returnFullFrameImage(boolean returnFullFrameImage) {
        onyxConfig.returnFullFrameImage(returnFullFrameImage);
        return this;
    }

    /**
     * @param fullFrameMaxImageHeight the maximum height in pixels of the full frame image.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder fullFrameMaxImageHeight(float fullFrameMaxImageHeight) {
        onyxConfig.setFullFrameMaxImageHeight(fullFrameMaxImageHeight);
        return this;
    }

    /**
     * @param returnWSQ whether or not to return the WSQ data for each fingerprint.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder returnWSQ(boolean returnWSQ) {
        onyxConfig.returnWSQ(returnWSQ);
        return this;
    }

    /**
     * @param fingerprintTemplateType  the type of fingerprint template to return
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder returnFingerprintTemplate(OnyxConfiguration.FingerprintTemplateType fingerprintTemplateType) {
        onyxConfig.setReturnFingerprintTemplate(fingerprintTemplateType);
        return this;
    }

    /**
     * CAUTION: Only change this if you know what you're doing!!
     * Change the size of the area in the preview frame that will be used for fingerprint capture.
     *
     * @param width the width of the crop area for capture
     * @param height the height of the crop area for capture
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder cropSize(double width, double height) {
        // The OpenCV Size takes the width first, then the height.
        onyxConfig.setCropSize(new Size(width, height));
        return this;
    }

    /**
     * CAUTION: Only change this if you know what you're doing!!
     * Change how much of the preview frame should be used for fingerprint capture
     *
     * @param cropFactor the crop factor for capture.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder cropFactor(double cropFactor) {
        onyxConfig.setCropFactor(cropFactor);
        return this;
    }

    /**
     * @param showLoadingSpinner whether or not to show an activity indicator that Onyx is processing fingerprints.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder showLoadingSpinner(boolean showLoadingSpinner) {
        // This only controls showing the spinner at setup and hiding it when setup finishes.
        // Errors and success hide it whatever this is set to.
        onyxConfig.showLoadingSpinner(showLoadingSpinner);
        return this;
    }

    /**
     * @param useManualCapture whether or not capture is started manually.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder useManualCapture(boolean useManualCapture) {
        // When false, create() starts auto capture right away. When true, the app must call
        // capture() itself after create().
        onyxConfig.useManualCapture(useManualCapture);
        return this;
    }

    /**
     * Change the screen text shown for manual capture.
     *
     * @param manualCaptureText text to be used in place of the default.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder manualCaptureText(String manualCaptureText) {
        onyxConfig.setManualCaptureText(manualCaptureText);
        return this;
    }

    /**
     * @param useOnyxLive whether or not to use Onyx Live
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder useOnyxLive(boolean useOnyxLive) {
        onyxConfig.useOnyxLive(useOnyxLive);
        return this;
    }

    /**
     * @param useFlash should Onyx use the LED flash during capture?
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder useFlash(boolean useFlash) {
        onyxConfig.useFlash(useFlash);
        return this;
    }

    /**
     * @param reticleOrientation sets the orientation of the fingerprint reticle.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder reticleOrientation(Reticle.Orientation reticleOrientation) {
        onyxConfig.setReticleOrientation(reticleOrientation);
        return this;
    }

    /**
     * Set this to true to compute NFIQ metrics.
     *
     * @param computeNfiqMetrics true if NFIQ metrics should be computed
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder computeNfiqMetrics(boolean computeNfiqMetrics) {
        onyxConfig.computeNfiqMetrics(computeNfiqMetrics);
        return this;
    }

    /**
     * @param pixelsPerInch pixels per inch that captured images will be rescaled to.
     *                      A Pixels Per Inch of 1000 is equivalent to a Pixels Per Centimeter of 394.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder targetPixelsPerInch(double pixelsPerInch) {
        // The conversion divides by 2.54 centimetres per inch, so 500 ppi is about 197 pixels per
        // centimetre.
        onyxConfig.setTargetPixelsPerInch(pixelsPerInch);
        return this;
    }

    /**
     * @param subjectId the subject's ID.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder subjectId(String subjectId) {
        onyxConfig.setSubjectId(subjectId);
        return this;
    }

    /**
     * @param uploadMetrics whether or not to upload metrics.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder uploadMetrics(boolean uploadMetrics) {
        onyxConfig.uploadMetrics(uploadMetrics);
        return this;
    }

    /**
     * @param lensFocusDistanceCamera2 the LENS_FOCUS_DISTANCE value to be used with Camera2.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder lensFocusDistanceCamera2(float lensFocusDistanceCamera2) {
        onyxConfig.setLensFocusDistanceCamera2(lensFocusDistanceCamera2);
        return this;
    }

    /**
     * Determines whether or not Onyx should return an OnyxError if the capture quality
     * doesn't meet the threshold as set by captureQualityThreshold.
     *
     * @param returnOnyxErrorOnLowQuality if the capture quality is lower than the captureQualityThreshold,
     *                                    return an OnyxError
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder returnOnyxErrorOnLowQuality(boolean returnOnyxErrorOnLowQuality) {
        onyxConfig.returnOnyxErrorOnLowQuality(returnOnyxErrorOnLowQuality);
        return this;
    }

    /**
     * Onyx will play shutter sound when images are captured if true.
     *
     * @param enableShutterSound if Onyx plays a shutter sound when images are captured
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder enableShutterSound(boolean enableShutterSound) {
        onyxConfig.enableShutterSound(enableShutterSound);
        return this;
    }

    /**
     * @param captureQualityThreshold the minimum quality needed to determine whether or not
     *                                a returned image is of sufficient usable quality.
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder captureQualityThreshold(double captureQualityThreshold) {
        onyxConfig.setCaptureQualityThreshold(captureQualityThreshold);
        return this;
    }

    /**
     * Sets whether Camera2 preview streaming is used, with the given target FPS range.
     *
     * @param useCamera2PreviewStreaming whether or not to use Camera2 preview streaming
     * @param minTargetFps lower bound of the target FPS range
     * @param maxTargetFps upper bound of the target FPS range
     * @return OnyxConfigurationBuilder
     */
    public OnyxConfigurationBuilder useCamera2PreviewStreaming(boolean useCamera2PreviewStreaming,
                                                               int minTargetFps,
                                                               int maxTargetFps) {

        // The range is stored even when streaming is turned off.
        onyxConfig.useCamera2PreviewStreaming(useCamera2PreviewStreaming);
        // Exactly one range is stored. For example, (15, 30) gives the single range [15, 30].
        // Range.create throws IllegalArgumentException if minTargetFps is greater than
        // maxTargetFps.
        Range<Integer>[] notNecessarilyCompleteTargetFpsRangesArray =
                new Range[]{Range.create(minTargetFps, maxTargetFps)};
        onyxConfig.setCamera2PreviewStreamingFpsRange(notNecessarilyCompleteTargetFpsRangesArray);

        return this;
    }

    /**
     * Sets the capture animation callback and starts the setup of a new Onyx instance with this configuration.
     */
    public void buildOnyxConfiguration() {
        // This must be set before doSetup, because doSetup may show the spinner through this
        // callback and every error path stops it. configActivity must already be set.
        onyxConfig.setCaptureAnimationCallback(new CaptureAnimationCallbackUtil().
                createCaptureAnimationCallback(onyxConfig.getConfigActivity()));

        // Nothing is returned, and validation errors propagate out of this call as
        // RuntimeExceptions.
        Onyx onyx = new Onyx();
        onyx.doSetup(onyxConfig);
    }
}
