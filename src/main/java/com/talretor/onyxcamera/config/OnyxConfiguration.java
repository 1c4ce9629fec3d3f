/*
 * Holds the settings for one fingerprint capture setup in a single mutable object: which images
 * and templates to return, crop, reticle, camera and flash options, quality limits, the activities
 * involved and the callbacks for success, errors and the configured Onyx. An instance comes either
 * from the no-argument constructor, which fills each option from the private default methods, or
 * from OnyxConfigurationBuilder. The builder's build step fills only the options the caller never
 * set from those same methods and hands all values to the all-argument constructor. Afterwards,
 * options can still change through chainable boolean setters, void setters or the public fields,
 * and equals, hashCode and toString cover every field.
 */
package com.talretor.onyxcamera.config;

import android.app.Activity;
import android.util.Range;

import com.talretor.onyxcamera.ui.OnyxFragment;
import com.talretor.onyxcamera.ui.reticles.Reticle;

import java.util.Arrays;

import org.opencv.core.Size;

/**
 * Every field, including both activities and all four callbacks, takes part in equals and
 * hashCode, so two configurations with identical options but different callback objects are
 * unequal. No setter, constructor or builder method checks a value: negatives, NaN and null are
 * all stored as given. Since every field stays writable, changing one after the instance has been
 * placed in a hash-based collection changes its hash code.
 */
public class OnyxConfiguration {
    /**
     * The private flags are read through accessors named exactly like the flag, such as
     * returnRawImage(), with no get or is prefix; the same names taking a boolean argument write
     * the flag and return this.
     */
    private boolean returnRawImage;
    private boolean returnProcessedImage;
    private boolean returnEnhancedImage;
    private boolean returnSlapImage;
    private boolean shouldBinarizeProcessedImage;
    private boolean returnFullFrameImage;
    /**
     * Defaults to 1920f. equals compares it with Float.compare and hashCode with
     * Float.floatToIntBits, so both treat it by its bit pattern.
     */
    private float fullFrameMaxImageHeight;
    private boolean returnWSQ;
    /**
     * Defaults to NONE, but may hold null if a caller sets it so through
     * setReturnFingerprintTemplate or the builder; equals and hashCode both accept null here.
     */
    private FingerprintTemplateType returnFingerprintTemplate;
    /**
     * OpenCV Size with a default of width 300 and height 512. The object is held by reference:
     * getCropSize returns it as is, so writes to its width or height change this configuration
     * directly.
     */
    private Size cropSize;
    /**
     * Defaults to 0.8, the same number as the captureQualityThreshold default; the two are stored
     * and set independently.
     */
    private double cropFactor;
    private boolean showLoadingSpinner;
    private boolean useManualCapture;
    private String manualCaptureText;
    private boolean useOnyxLive;
    private boolean useFlash;
    private Reticle.Orientation reticleOrientation;
    /**
     * No default exists for the eight reference fields from here through captureAnimationCallback
     * (two activities, the Onyx, the license key and four callbacks), so both the no-argument
     * constructor and a builder that never sets them leave them null.
     */
    private Activity configActivity;
    private Activity activityForRunningConfiguredOnyx;
    private Onyx configuredOnyx;
    private String licenseKey;
    private SuccessCallback successCallback;
    private ErrorCallback errorCallback;
    private OnyxCallback onyxCallback;
    private OnyxFragment.CaptureAnimationCallback captureAnimationCallback;
    /**
     * The ten fields from here on are public, so callers may assign them directly instead of using
     * the accessors; a direct write cannot be told apart afterwards from one made through a
     * setter, and equals and hashCode read the same value either way.
     */
    public boolean computeNfiqMetrics;
    public double targetPixelsPerInch;
    public String subjectId;
    public boolean uploadMetrics;
    public float lensFocusDistanceCamera2;
    public boolean returnOnyxErrorOnLowQuality;
    public boolean enableShutterSound;
    public boolean useCamera2PreviewStreaming;
    /**
     * An array of ranges rather than a single one. equals, hashCode and toString go through
     * Arrays.deepEquals, deepHashCode and deepToString, so two different arrays holding equal
     * elements count as equal and print their contents.
     */
    public Range<Integer>[] camera2PreviewStreamingFpsRange;
    public double captureQualityThreshold;

    /**
     * Each default sits in its own private static method so the no-argument constructor and
     * OnyxConfigurationBuilder.build read one shared source; changing a value here changes both
     * ways of creating a configuration. Being static, they can be called from the nested builder
     * without an instance.
     */
    private static FingerprintTemplateType defaultReturnFingerprintTemplate() {
        return FingerprintTemplateType.NONE;
    }

    private static Reticle.Orientation defaultReticleOrientation() {
        return Reticle.Orientation.LEFT;
    }

    private static boolean defaultReturnRawImage() {
        return false;
    }

    private static boolean defaultReturnProcessedImage() {
        return false;
    }

    private static double defaultCropFactor() {
        return 0.8;
    }

    private static float defaultFullFrameMaxImageHeight() {
        return 1920f;
    }

    private static float defaultLensFocusDistanceCamera2() {
        return 0f;
    }

    /**
     * Builds a new Size on every call, so configurations created with the default never share one
     * Size object and changing one's width or height cannot affect another.
     */
    private static Size defaultCropSize() {
        return new Size(300, 512);
    }

    private static boolean defaultReturnWSQ() {
        return false;
    }

    private static boolean defaultReturnEnhancedImage() {
        return false;
    }

    private static boolean defaultReturnSlapImage() {
        return false;
    }

    private static boolean defaultShouldBinarizeProcessedImage() {
        return false;
    }

    private static boolean defaultReturnFullFrameImage() {
        return false;
    }

    /**
     * One of four boolean defaults that are true, with uploadMetrics, returnOnyxErrorOnLowQuality
     * and enableShutterSound. For these a builder value of false differs from the default, which
     * is why the builder tracks whether each option was set.
     */
    private static boolean defaultUseFlash() {
        return true;
    }

    private static boolean defaultShowLoadingSpinner() {
        return false;
    }

    private static boolean defaultUseManualCapture() {
        return false;
    }

    private static String defaultSubjectId() {
        return "";
    }

    private static boolean defaultUploadMetrics() {
        return true;
    }

    private static boolean defaultReturnOnyxErrorOnLowQuality() {
        return true;
    }

    private static boolean defaultEnableShutterSound() {
        return true;
    }

    private static boolean defaultUseCamera2PreviewStreaming() {
        return false;
    }

    /**
     * Returns a new array of length one whose single element is null, not an empty array.
     * Arrays.deepToString prints it as [null], and two such defaults compare equal under
     * Arrays.deepEquals. Code iterating the array sees one null element.
     */
    private static Range<Integer>[] defaultCamera2PreviewStreamingFpsRange() {
        return new Range[1];
    }

    private static double defaultCaptureQualityThreshold() {
        return 0.8;
    }

    private static String defaultManualCaptureText() {
        return "";
    }

    private static boolean defaultUseOnyxLive() {
        return false;
    }

    /**
     * A negative default; it is stored, compared and hashed like any other double.
     */
    private static double defaultTargetPixelsPerInch() {
        return -1;
    }

    private static boolean defaultComputeNfiqMetrics() {
        return false;
    }

    /**
     * Applies every default method, while the two activities, configuredOnyx, licenseKey and the
     * four callbacks stay null until set through the void setters.
     */
    public OnyxConfiguration() {
        this.returnRawImage = defaultReturnRawImage();
        this.returnProcessedImage = defaultReturnProcessedImage();
        this.returnEnhancedImage = defaultReturnEnhancedImage();
        this.returnSlapImage = defaultReturnSlapImage();
        this.shouldBinarizeProcessedImage = defaultShouldBinarizeProcessedImage();
        this.returnFullFrameImage = defaultReturnFullFrameImage();
        this.fullFrameMaxImageHeight = defaultFullFrameMaxImageHeight();
        this.returnWSQ = defaultReturnWSQ();
        this.returnFingerprintTemplate = defaultReturnFingerprintTemplate();
        this.cropSize = defaultCropSize();
        this.cropFactor = defaultCropFactor();
        this.showLoadingSpinner = defaultShowLoadingSpinner();
        this.useManualCapture = defaultUseManualCapture();
        this.manualCaptureText = defaultManualCaptureText();
        this.useOnyxLive = defaultUseOnyxLive();
        this.useFlash = defaultUseFlash();
        this.reticleOrientation = defaultReticleOrientation();
        this.computeNfiqMetrics = defaultComputeNfiqMetrics();
        this.targetPixelsPerInch = defaultTargetPixelsPerInch();
        this.subjectId = defaultSubjectId();
        this.uploadMetrics = defaultUploadMetrics();
        this.lensFocusDistanceCamera2 = defaultLensFocusDistanceCamera2();
        this.returnOnyxErrorOnLowQuality = defaultReturnOnyxErrorOnLowQuality();
        this.enableShutterSound = defaultEnableShutterSound();
        this.useCamera2PreviewStreaming = defaultUseCamera2PreviewStreaming();
        this.camera2PreviewStreamingFpsRange = defaultCamera2PreviewStreamingFpsRange();
        this.captureQualityThreshold = defaultCaptureQualityThreshold();
    }

    /**
     * Stores each argument as given, with no null checks, defaults or copies: the Size and Range
     * array passed in are the very objects this configuration then holds, so later changes to them
     * show through. OnyxConfigurationBuilder.build calls it after resolving defaults; argument
     * order must match the parameter list exactly, since many adjacent parameters share the type
     * boolean and a swap would still compile.
     */
    public OnyxConfiguration(final Activity configActivity, final Activity activityForRunningConfiguredOnyx,
            final Onyx configuredOnyx, final String licenseKey, final SuccessCallback successCallback,
            final ErrorCallback errorCallback, final OnyxCallback onyxCallback,
            final OnyxFragment.CaptureAnimationCallback captureAnimationCallback, final boolean returnRawImage,
            final boolean returnProcessedImage, final boolean returnEnhancedImage, final boolean returnSlapImage,
            final boolean shouldBinarizeProcessedImage, final boolean returnFullFrameImage,
            final float fullFrameMaxImageHeight, final boolean returnWSQ,
            final FingerprintTemplateType returnFingerprintTemplate, final Size cropSize, final double cropFactor,
            final boolean showLoadingSpinner, final boolean useManualCapture, final String manualCaptureText,
            final boolean useOnyxLive, final boolean useFlash, final Reticle.Orientation reticleOrientation,
            final boolean computeNfiqMetrics, final double targetPixelsPerInch, final String subjectId,
            final boolean uploadMetrics, final float lensFocusDistanceCamera2,
            final boolean returnOnyxErrorOnLowQuality, final boolean enableShutterSound,
            final boolean useCamera2PreviewStreaming, final Range<Integer>[] camera2PreviewStreamingFpsRange,
            final double captureQualityThreshold) {
        this.configActivity = configActivity;
        this.activityForRunningConfiguredOnyx = activityForRunningConfiguredOnyx;
        this.configuredOnyx = configuredOnyx;
        this.licenseKey = licenseKey;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.onyxCallback = onyxCallback;
        this.captureAnimationCallback = captureAnimationCallback;
        this.returnRawImage = returnRawImage;
        this.returnProcessedImage = returnProcessedImage;
        this.returnEnhancedImage = returnEnhancedImage;
        this.returnSlapImage = returnSlapImage;
        this.shouldBinarizeProcessedImage = shouldBinarizeProcessedImage;
        this.returnFullFrameImage = returnFullFrameImage;
        this.fullFrameMaxImageHeight = fullFrameMaxImageHeight;
        this.returnWSQ = returnWSQ;
        this.returnFingerprintTemplate = returnFingerprintTemplate;
        this.cropSize = cropSize;
        this.cropFactor = cropFactor;
        this.showLoadingSpinner = showLoadingSpinner;
        this.useManualCapture = useManualCapture;
        this.manualCaptureText = manualCaptureText;
        this.useOnyxLive = useOnyxLive;
        this.useFlash = useFlash;
        this.reticleOrientation = reticleOrientation;
        this.computeNfiqMetrics = computeNfiqMetrics;
        this.targetPixelsPerInch = targetPixelsPerInch;
        this.subjectId = subjectId;
        this.uploadMetrics = uploadMetrics;
        this.lensFocusDistanceCamera2 = lensFocusDistanceCamera2;
        this.returnOnyxErrorOnLowQuality = returnOnyxErrorOnLowQuality;
        this.enableShutterSound = enableShutterSound;
        this.useCamera2PreviewStreaming = useCamera2PreviewStreaming;
        this.camera2PreviewStreamingFpsRange = camera2PreviewStreamingFpsRange;
        this.captureQualityThreshold = captureQualityThreshold;
    }

    /**
     * Each call returns a new, independent builder, so settings made on one chain never reach
     * another.
     */
    public static OnyxConfigurationBuilder builder() {
        return new OnyxConfigurationBuilder();
    }

    /**
     * Getters for the reference fields return the stored objects themselves, null when the value
     * was never set.
     */
    public Activity getConfigActivity() {
        return configActivity;
    }

    public Activity getActivityForRunningConfiguredOnyx() {
        return activityForRunningConfiguredOnyx;
    }

    public Onyx getConfiguredOnyx() {
        return configuredOnyx;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public SuccessCallback getSuccessCallback() {
        return successCallback;
    }

    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public OnyxCallback getOnyxCallback() {
        return onyxCallback;
    }

    public OnyxFragment.CaptureAnimationCallback getCaptureAnimationCallback() {
        return captureAnimationCallback;
    }

    /**
     * Boolean accessors share their names with the chainable setters further down; which one runs
     * depends only on whether a boolean argument is passed.
     */
    public boolean returnRawImage() {
        return returnRawImage;
    }

    public boolean returnProcessedImage() {
        return returnProcessedImage;
    }

    public boolean returnEnhancedImage() {
        return returnEnhancedImage;
    }

    public boolean returnSlapImage() {
        return returnSlapImage;
    }

    public boolean shouldBinarizeProcessedImage() {
        return shouldBinarizeProcessedImage;
    }

    public boolean returnFullFrameImage() {
        return returnFullFrameImage;
    }

    public float getFullFrameMaxImageHeight() {
        return fullFrameMaxImageHeight;
    }

    public boolean returnWSQ() {
        return returnWSQ;
    }

    public FingerprintTemplateType getReturnFingerprintTemplate() {
        return returnFingerprintTemplate;
    }

    /**
     * Returns the held Size itself; changing its fields alters this configuration and its hash
     * code.
     */
    public Size getCropSize() {
        return cropSize;
    }

    public double getCropFactor() {
        return cropFactor;
    }

    public boolean showLoadingSpinner() {
        return showLoadingSpinner;
    }

    public boolean useManualCapture() {
        return useManualCapture;
    }

    public String getManualCaptureText() {
        return manualCaptureText;
    }

    public boolean useOnyxLive() {
        return useOnyxLive;
    }

    public boolean useFlash() {
        return useFlash;
    }

    public Reticle.Orientation getReticleOrientation() {
        return reticleOrientation;
    }

    public boolean computeNfiqMetrics() {
        return computeNfiqMetrics;
    }

    public double getTargetPixelsPerInch() {
        return targetPixelsPerInch;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public boolean uploadMetrics() {
        return uploadMetrics;
    }

    public float getLensFocusDistanceCamera2() {
        return lensFocusDistanceCamera2;
    }

    public boolean returnOnyxErrorOnLowQuality() {
        return returnOnyxErrorOnLowQuality;
    }

    public boolean enableShutterSound() {
        return enableShutterSound;
    }

    public boolean useCamera2PreviewStreaming() {
        return useCamera2PreviewStreaming;
    }

    /**
     * Returns the held array itself, so writing into it changes this configuration's state and
     * hash code; with the default it is a one-element array holding null.
     */
    public Range<Integer>[] getCamera2PreviewStreamingFpsRange() {
        return camera2PreviewStreamingFpsRange;
    }

    public double getCaptureQualityThreshold() {
        return captureQualityThreshold;
    }

    /**
     * Each of the sixteen boolean options has a setter like this one that returns this, so calls
     * chain, as in config.useFlash(false).returnWSQ(true). They act on an existing configuration,
     * so no builder default logic applies.
     */
    public OnyxConfiguration computeNfiqMetrics(final boolean computeNfiqMetrics) {
        this.computeNfiqMetrics = computeNfiqMetrics;
        return this;
    }

    public OnyxConfiguration enableShutterSound(final boolean enableShutterSound) {
        this.enableShutterSound = enableShutterSound;
        return this;
    }

    public OnyxConfiguration returnEnhancedImage(final boolean returnEnhancedImage) {
        this.returnEnhancedImage = returnEnhancedImage;
        return this;
    }

    public OnyxConfiguration returnFullFrameImage(final boolean returnFullFrameImage) {
        this.returnFullFrameImage = returnFullFrameImage;
        return this;
    }

    public OnyxConfiguration returnOnyxErrorOnLowQuality(final boolean returnOnyxErrorOnLowQuality) {
        this.returnOnyxErrorOnLowQuality = returnOnyxErrorOnLowQuality;
        return this;
    }

    public OnyxConfiguration returnProcessedImage(final boolean returnProcessedImage) {
        this.returnProcessedImage = returnProcessedImage;
        return this;
    }

    public OnyxConfiguration returnRawImage(final boolean returnRawImage) {
        this.returnRawImage = returnRawImage;
        return this;
    }

    public OnyxConfiguration returnSlapImage(final boolean returnSlapImage) {
        this.returnSlapImage = returnSlapImage;
        return this;
    }

    public OnyxConfiguration returnWSQ(final boolean returnWSQ) {
        this.returnWSQ = returnWSQ;
        return this;
    }

    public OnyxConfiguration shouldBinarizeProcessedImage(final boolean shouldBinarizeProcessedImage) {
        this.shouldBinarizeProcessedImage = shouldBinarizeProcessedImage;
        return this;
    }

    public OnyxConfiguration showLoadingSpinner(final boolean showLoadingSpinner) {
        this.showLoadingSpinner = showLoadingSpinner;
        return this;
    }

    public OnyxConfiguration uploadMetrics(final boolean uploadMetrics) {
        this.uploadMetrics = uploadMetrics;
        return this;
    }

    public OnyxConfiguration useCamera2PreviewStreaming(final boolean useCamera2PreviewStreaming) {
        this.useCamera2PreviewStreaming = useCamera2PreviewStreaming;
        return this;
    }

    public OnyxConfiguration useFlash(final boolean useFlash) {
        this.useFlash = useFlash;
        return this;
    }

    public OnyxConfiguration useManualCapture(final boolean useManualCapture) {
        this.useManualCapture = useManualCapture;
        return this;
    }

    public OnyxConfiguration useOnyxLive(final boolean useOnyxLive) {
        this.useOnyxLive = useOnyxLive;
        return this;
    }

    /**
     * Each non-boolean option, including the activities and callbacks, is written through a void
     * setter like this one; these return nothing, so each needs its own statement rather than a
     * chain.
     */
    public void setActivityForRunningConfiguredOnyx(final Activity activityForRunningConfiguredOnyx) {
        this.activityForRunningConfiguredOnyx = activityForRunningConfiguredOnyx;
    }

    /**
     * Keeps the caller's array without copying. A null array is accepted: Arrays.deepEquals treats
     * two nulls as equal, deepHashCode adds 0 for it, and deepToString prints null.
     */
    public void setCamera2PreviewStreamingFpsRange(final Range<Integer>[] camera2PreviewStreamingFpsRange) {
        this.camera2PreviewStreamingFpsRange = camera2PreviewStreamingFpsRange;
    }

    public void setCaptureAnimationCallback(final OnyxFragment.CaptureAnimationCallback captureAnimationCallback) {
        this.captureAnimationCallback = captureAnimationCallback;
    }

    public void setCaptureQualityThreshold(final double captureQualityThreshold) {
        this.captureQualityThreshold = captureQualityThreshold;
    }

    public void setConfigActivity(final Activity configActivity) {
        this.configActivity = configActivity;
    }

    public void setConfiguredOnyx(final Onyx configuredOnyx) {
        this.configuredOnyx = configuredOnyx;
    }

    public void setCropFactor(final double cropFactor) {
        this.cropFactor = cropFactor;
    }

    public void setCropSize(final Size cropSize) {
        this.cropSize = cropSize;
    }

    public void setErrorCallback(final ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setFullFrameMaxImageHeight(final float fullFrameMaxImageHeight) {
        this.fullFrameMaxImageHeight = fullFrameMaxImageHeight;
    }

    public void setLensFocusDistanceCamera2(final float lensFocusDistanceCamera2) {
        this.lensFocusDistanceCamera2 = lensFocusDistanceCamera2;
    }

    public void setLicenseKey(final String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setManualCaptureText(final String manualCaptureText) {
        this.manualCaptureText = manualCaptureText;
    }

    public void setOnyxCallback(final OnyxCallback onyxCallback) {
        this.onyxCallback = onyxCallback;
    }

    public void setReticleOrientation(final Reticle.Orientation reticleOrientation) {
        this.reticleOrientation = reticleOrientation;
    }

    public void setReturnFingerprintTemplate(final FingerprintTemplateType returnFingerprintTemplate) {
        this.returnFingerprintTemplate = returnFingerprintTemplate;
    }

    public void setSubjectId(final String subjectId) {
        this.subjectId = subjectId;
    }

    public void setSuccessCallback(final SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    public void setTargetPixelsPerInch(final double targetPixelsPerInch) {
        this.targetPixelsPerInch = targetPixelsPerInch;
    }

    /**
     * Keeps equals symmetric when subclasses exist: equals asks the other object's canEqual about
     * this one, so a subclass that overrides canEqual to require its own type is unequal to a
     * plain OnyxConfiguration whichever side the call starts from.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OnyxConfiguration;
    }

    /**
     * Returns at the first mismatch, checking identity, type and canEqual, then primitive fields,
     * then reference fields with a null-safe equals, and last the range array; no field object's
     * equals runs unless all primitives already match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OnyxConfiguration)) {
            return false;
        }
        OnyxConfiguration other = (OnyxConfiguration) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (returnRawImage() != other.returnRawImage()) {
            return false;
        }
        if (returnProcessedImage() != other.returnProcessedImage()) {
            return false;
        }
        if (returnEnhancedImage() != other.returnEnhancedImage()) {
            return false;
        }
        if (returnSlapImage() != other.returnSlapImage()) {
            return false;
        }
        if (shouldBinarizeProcessedImage() != other.shouldBinarizeProcessedImage()) {
            return false;
        }
        if (returnFullFrameImage() != other.returnFullFrameImage()) {
            return false;
        }
        // Float.compare rather than != makes NaN equal to NaN and 0.0f unequal to -0.0f, which
        // matches Float.floatToIntBits in hashCode and keeps equal objects hashing alike.
        if (Float.compare(getFullFrameMaxImageHeight(), other.getFullFrameMaxImageHeight()) != 0) {
            return false;
        }
        if (returnWSQ() != other.returnWSQ()) {
            return false;
        }
        // Double.compare gives the same NaN and signed-zero behaviour for doubles, in step with
        // Double.doubleToLongBits in hashCode; the same holds for the other double fields below.
        if (Double.compare(getCropFactor(), other.getCropFactor()) != 0) {
            return false;
        }
        if (showLoadingSpinner() != other.showLoadingSpinner()) {
            return false;
        }
        if (useManualCapture() != other.useManualCapture()) {
            return false;
        }
        if (useOnyxLive() != other.useOnyxLive()) {
            return false;
        }
        if (useFlash() != other.useFlash()) {
            return false;
        }
        if (computeNfiqMetrics() != other.computeNfiqMetrics()) {
            return false;
        }
        if (Double.compare(getTargetPixelsPerInch(), other.getTargetPixelsPerInch()) != 0) {
            return false;
        }
        if (uploadMetrics() != other.uploadMetrics()) {
            return false;
        }
        if (Float.compare(getLensFocusDistanceCamera2(), other.getLensFocusDistanceCamera2()) != 0) {
            return false;
        }
        if (returnOnyxErrorOnLowQuality() != other.returnOnyxErrorOnLowQuality()) {
            return false;
        }
        if (enableShutterSound() != other.enableShutterSound()) {
            return false;
        }
        if (useCamera2PreviewStreaming() != other.useCamera2PreviewStreaming()) {
            return false;
        }
        if (Double.compare(getCaptureQualityThreshold(), other.getCaptureQualityThreshold()) != 0) {
            return false;
        }
        // Activities and callbacks are compared by their own equals; for classes that keep
        // Object.equals this means the same instance, so an equal-looking but separate callback
        // object makes the configurations unequal.
        Activity thisConfigActivity = getConfigActivity();
        Activity otherConfigActivity = other.getConfigActivity();
        // Pattern used for every reference field: both null counts as equal, exactly one null as
        // unequal, otherwise the left object's equals decides.
        if (thisConfigActivity == null ? otherConfigActivity != null : !thisConfigActivity.equals(otherConfigActivity)) {
            return false;
        }
        Activity thisRunningActivity = getActivityForRunningConfiguredOnyx();
        Activity otherRunningActivity = other.getActivityForRunningConfiguredOnyx();
        if (thisRunningActivity == null ? otherRunningActivity != null : !thisRunningActivity.equals(otherRunningActivity)) {
            return false;
        }
        Onyx thisConfiguredOnyx = getConfiguredOnyx();
        Onyx otherConfiguredOnyx = other.getConfiguredOnyx();
        if (thisConfiguredOnyx == null ? otherConfiguredOnyx != null : !thisConfiguredOnyx.equals(otherConfiguredOnyx)) {
            return false;
        }
        // The license key and the two other strings are compared by content through String.equals,
        // not by identity.
        String thisLicenseKey = getLicenseKey();
        String otherLicenseKey = other.getLicenseKey();
        if (thisLicenseKey == null ? otherLicenseKey != null : !thisLicenseKey.equals(otherLicenseKey)) {
            return false;
        }
        SuccessCallback thisSuccessCallback = getSuccessCallback();
        SuccessCallback otherSuccessCallback = other.getSuccessCallback();
        if (thisSuccessCallback == null ? otherSuccessCallback != null : !thisSuccessCallback.equals(otherSuccessCallback)) {
            return false;
        }
        ErrorCallback thisErrorCallback = getErrorCallback();
        ErrorCallback otherErrorCallback = other.getErrorCallback();
        if (thisErrorCallback == null ? otherErrorCallback != null : !thisErrorCallback.equals(otherErrorCallback)) {
            return false;
        }
        OnyxCallback thisOnyxCallback = getOnyxCallback();
        OnyxCallback otherOnyxCallback = other.getOnyxCallback();
        if (thisOnyxCallback == null ? otherOnyxCallback != null : !thisOnyxCallback.equals(otherOnyxCallback)) {
            return false;
        }
        OnyxFragment.CaptureAnimationCallback thisAnimationCallback = getCaptureAnimationCallback();
        OnyxFragment.CaptureAnimationCallback otherAnimationCallback = other.getCaptureAnimationCallback();
        if (thisAnimationCallback == null ? otherAnimationCallback != null
                : !thisAnimationCallback.equals(otherAnimationCallback)) {
            return false;
        }
        FingerprintTemplateType thisTemplateType = getReturnFingerprintTemplate();
        FingerprintTemplateType otherTemplateType = other.getReturnFingerprintTemplate();
        // Enum constants have one instance each, so equals here is an identity check.
        if (thisTemplateType == null ? otherTemplateType != null : !thisTemplateType.equals(otherTemplateType)) {
            return false;
        }
        Size thisCropSize = getCropSize();
        Size otherCropSize = other.getCropSize();
        if (thisCropSize == null ? otherCropSize != null : !thisCropSize.equals(otherCropSize)) {
            return false;
        }
        String thisManualCaptureText = getManualCaptureText();
        String otherManualCaptureText = other.getManualCaptureText();
        if (thisManualCaptureText == null ? otherManualCaptureText != null
                : !thisManualCaptureText.equals(otherManualCaptureText)) {
            return false;
        }
        Reticle.Orientation thisOrientation = getReticleOrientation();
        Reticle.Orientation otherOrientation = other.getReticleOrientation();
        if (thisOrientation == null ? otherOrientation != null : !thisOrientation.equals(otherOrientation)) {
            return false;
        }
        String thisSubjectId = getSubjectId();
        String otherSubjectId = other.getSubjectId();
        if (thisSubjectId == null ? otherSubjectId != null : !thisSubjectId.equals(otherSubjectId)) {
            return false;
        }
        // Arrays.deepEquals checks length, then each Range by its equals, so separately created
        // arrays with equal ranges match; two default arrays, each holding one null, also match.
        if (!Arrays.deepEquals(getCamera2PreviewStreamingFpsRange(), other.getCamera2PreviewStreamingFpsRange())) {
            return false;
        }
        return true;
    }

    /**
     * Mixes fields in the same order equals checks them, as result = result * 59 + fieldHash, and
     * every field equals compares also feeds the hash, so equal objects produce equal hash codes.
     * Intermediate products overflow int and wrap around, which does not affect hashing.
     */
    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        // Booleans add 79 for true and 97 for false. Starting at 1 with returnRawImage false gives
        // 1 * 59 + 97 = 156; with returnProcessedImage also false the next line gives 156 * 59 +
        // 97 = 9301.
        result = result * prime + (returnRawImage() ? 79 : 97);
        result = result * prime + (returnProcessedImage() ? 79 : 97);
        result = result * prime + (returnEnhancedImage() ? 79 : 97);
        result = result * prime + (returnSlapImage() ? 79 : 97);
        result = result * prime + (shouldBinarizeProcessedImage() ? 79 : 97);
        result = result * prime + (returnFullFrameImage() ? 79 : 97);
        // Float.floatToIntBits turns the float into its raw 32-bit pattern, which is then added
        // like any int.
        result = result * prime + Float.floatToIntBits(getFullFrameMaxImageHeight());
        result = result * prime + (returnWSQ() ? 79 : 97);
        // Folds the 64-bit pattern into 32 bits by XORing the high half onto the low half, so both
        // halves affect the hash; for example, bits 0x0000000100000002 fold to 1 ^ 2 = 3 after the
        // cast to int.
        long cropFactorBits = Double.doubleToLongBits(getCropFactor());
        result = result * prime + (int) (cropFactorBits ^ (cropFactorBits >>> 32));
        result = result * prime + (showLoadingSpinner() ? 79 : 97);
        result = result * prime + (useManualCapture() ? 79 : 97);
        result = result * prime + (useOnyxLive() ? 79 : 97);
        result = result * prime + (useFlash() ? 79 : 97);
        result = result * prime + (computeNfiqMetrics() ? 79 : 97);
        long targetPixelsPerInchBits = Double.doubleToLongBits(getTargetPixelsPerInch());
        result = result * prime + (int) (targetPixelsPerInchBits ^ (targetPixelsPerInchBits >>> 32));
        result = result * prime + (uploadMetrics() ? 79 : 97);
        result = result * prime + Float.floatToIntBits(getLensFocusDistanceCamera2());
        result = result * prime + (returnOnyxErrorOnLowQuality() ? 79 : 97);
        result = result * prime + (enableShutterSound() ? 79 : 97);
        result = result * prime + (useCamera2PreviewStreaming() ? 79 : 97);
        long captureQualityThresholdBits = Double.doubleToLongBits(getCaptureQualityThreshold());
        result = result * prime + (int) (captureQualityThresholdBits ^ (captureQualityThresholdBits >>> 32));
        Activity configActivity = getConfigActivity();
        // A null reference adds 43 so a null still moves the hash; a non-null one adds its own
        // hashCode.
        result = result * prime + (configActivity == null ? 43 : configActivity.hashCode());
        Activity activityForRunningConfiguredOnyx = getActivityForRunningConfiguredOnyx();
        result = result * prime
                + (activityForRunningConfiguredOnyx == null ? 43 : activityForRunningConfiguredOnyx.hashCode());
        Onyx configuredOnyx = getConfiguredOnyx();
        result = result * prime + (configuredOnyx == null ? 43 : configuredOnyx.hashCode());
        // String hashes depend only on content, so this term is the same for equal keys in every
        // run.
        String licenseKey = getLicenseKey();
        result = result * prime + (licenseKey == null ? 43 : licenseKey.hashCode());
        SuccessCallback successCallback = getSuccessCallback();
        result = result * prime + (successCallback == null ? 43 : successCallback.hashCode());
        ErrorCallback errorCallback = getErrorCallback();
        result = result * prime + (errorCallback == null ? 43 : errorCallback.hashCode());
        OnyxCallback onyxCallback = getOnyxCallback();
        result = result * prime + (onyxCallback == null ? 43 : onyxCallback.hashCode());
        OnyxFragment.CaptureAnimationCallback captureAnimationCallback = getCaptureAnimationCallback();
        result = result * prime + (captureAnimationCallback == null ? 43 : captureAnimationCallback.hashCode());
        FingerprintTemplateType returnFingerprintTemplate = getReturnFingerprintTemplate();
        // Enum hashCode is identity-based, so this term, and with it the whole hash, can differ
        // between two runs of the program even for the same settings.
        result = result * prime + (returnFingerprintTemplate == null ? 43 : returnFingerprintTemplate.hashCode());
        Size cropSize = getCropSize();
        result = result * prime + (cropSize == null ? 43 : cropSize.hashCode());
        String manualCaptureText = getManualCaptureText();
        result = result * prime + (manualCaptureText == null ? 43 : manualCaptureText.hashCode());
        Reticle.Orientation reticleOrientation = getReticleOrientation();
        result = result * prime + (reticleOrientation == null ? 43 : reticleOrientation.hashCode());
        String subjectId = getSubjectId();
        result = result * prime + (subjectId == null ? 43 : subjectId.hashCode());
        // Arrays.deepHashCode hashes element by element, matching the deepEquals check in equals;
        // a null array adds 0, and a null element contributes 0 at its position.
        result = result * prime + Arrays.deepHashCode(getCamera2PreviewStreamingFpsRange());
        return result;
    }

    /**
     * Lists every field in the order of the all-argument constructor's parameters; the range array
     * goes through Arrays.deepToString so its elements print instead of an array identity, and
     * null fields print as null.
     */
    @Override
    public String toString() {
        return "OnyxConfiguration(configActivity=" + getConfigActivity() + ", activityForRunningConfiguredOnyx="
                + getActivityForRunningConfiguredOnyx() + ", configuredOnyx=" + getConfiguredOnyx() + ", licenseKey="
                + getLicenseKey() + ", successCallback=" + getSuccessCallback() + ", errorCallback="
                + getErrorCallback() + ", onyxCallback=" + getOnyxCallback() + ", captureAnimationCallback="
                + getCaptureAnimationCallback() + ", returnRawImage=" + returnRawImage() + ", returnProcessedImage="
                + returnProcessedImage() + ", returnEnhancedImage=" + returnEnhancedImage() + ", returnSlapImage="
                + returnSlapImage() + ", shouldBinarizeProcessedImage=" + shouldBinarizeProcessedImage()
                + ", returnFullFrameImage=" + returnFullFrameImage() + ", fullFrameMaxImageHeight="
                + getFullFrameMaxImageHeight() + ", returnWSQ=" + returnWSQ() + ", returnFingerprintTemplate="
                + getReturnFingerprintTemplate() + ", cropSize=" + getCropSize() + ", cropFactor=" + getCropFactor()
                + ", showLoadingSpinner=" + showLoadingSpinner() + ", useManualCapture=" + useManualCapture()
                + ", manualCaptureText=" + getManualCaptureText() + ", useOnyxLive=" + useOnyxLive() + ", useFlash="
                + useFlash() + ", reticleOrientation=" + getReticleOrientation() + ", computeNfiqMetrics="
                + computeNfiqMetrics() + ", targetPixelsPerInch=" + getTargetPixelsPerInch() + ", subjectId="
                + getSubjectId() + ", uploadMetrics=" + uploadMetrics() + ", lensFocusDistanceCamera2="
                + getLensFocusDistanceCamera2() + ", returnOnyxErrorOnLowQuality=" + returnOnyxErrorOnLowQuality()
                + ", enableShutterSound=" + enableShutterSound() + ", useCamera2PreviewStreaming="
                + useCamera2PreviewStreaming() + ", camera2PreviewStreamingFpsRange="
                + Arrays.deepToString(getCamera2PreviewStreamingFpsRange()) + ", captureQualityThreshold="
                + getCaptureQualityThreshold() + ")";
    }

    /**
     * Collects options before any OnyxConfiguration exists. The twenty-seven options that have a
     * default are each held as a value field plus a Set flag; the eight with no default are held
     * alone and reach the configuration as null when never set. build reads but never resets these
     * fields, so one builder can produce several configurations with the same settings.
     */
    public static class OnyxConfigurationBuilder {
        private Activity configActivity;
        private Activity activityForRunningConfiguredOnyx;
        private Onyx configuredOnyx;
        private String licenseKey;
        private SuccessCallback successCallback;
        private ErrorCallback errorCallback;
        private OnyxCallback onyxCallback;
        private OnyxFragment.CaptureAnimationCallback captureAnimationCallback;
        /**
         * The Set flag lets build tell "never called" apart from "called with Java's default
         * value": without it, useFlash(false) would look the same as an untouched builder and
         * build would replace false with the default true.
         */
        private boolean returnRawImageValue;
        private boolean returnRawImageSet;
        private boolean returnProcessedImageValue;
        private boolean returnProcessedImageSet;
        private boolean returnEnhancedImageValue;
        private boolean returnEnhancedImageSet;
        private boolean returnSlapImageValue;
        private boolean returnSlapImageSet;
        private boolean shouldBinarizeProcessedImageValue;
        private boolean shouldBinarizeProcessedImageSet;
        private boolean returnFullFrameImageValue;
        private boolean returnFullFrameImageSet;
        private float fullFrameMaxImageHeightValue;
        private boolean fullFrameMaxImageHeightSet;
        private boolean returnWSQValue;
        private boolean returnWSQSet;
        private FingerprintTemplateType returnFingerprintTemplateValue;
        private boolean returnFingerprintTemplateSet;
        private Size cropSizeValue;
        private boolean cropSizeSet;
        private double cropFactorValue;
        private boolean cropFactorSet;
        private boolean showLoadingSpinnerValue;
        private boolean showLoadingSpinnerSet;
        private boolean useManualCaptureValue;
        private boolean useManualCaptureSet;
        private String manualCaptureTextValue;
        private boolean manualCaptureTextSet;
        private boolean useOnyxLiveValue;
        private boolean useOnyxLiveSet;
        private boolean useFlashValue;
        private boolean useFlashSet;
        private Reticle.Orientation reticleOrientationValue;
        private boolean reticleOrientationSet;
        private boolean computeNfiqMetricsValue;
        private boolean computeNfiqMetricsSet;
        private double targetPixelsPerInchValue;
        private boolean targetPixelsPerInchSet;
        private String subjectIdValue;
        private boolean subjectIdSet;
        private boolean uploadMetricsValue;
        private boolean uploadMetricsSet;
        private float lensFocusDistanceCamera2Value;
        private boolean lensFocusDistanceCamera2Set;
        private boolean returnOnyxErrorOnLowQualityValue;
        private boolean returnOnyxErrorOnLowQualitySet;
        private boolean enableShutterSoundValue;
        private boolean enableShutterSoundSet;
        private boolean useCamera2PreviewStreamingValue;
        private boolean useCamera2PreviewStreamingSet;
        private Range<Integer>[] camera2PreviewStreamingFpsRangeValue;
        private boolean camera2PreviewStreamingFpsRangeSet;
        private double captureQualityThresholdValue;
        private boolean captureQualityThresholdSet;

        /**
         * Package-private, so code outside this package gets a builder only through
         * OnyxConfiguration.builder().
         */
        OnyxConfigurationBuilder() {
        }

        /**
         * The android.app.Activity used to configure the Onyx Context.
         */
        public OnyxConfigurationBuilder configActivity(Activity configActivity) {
            this.configActivity = configActivity;
            return this;
        }

        /**
         * The android.app.Activity in which the configured Onyx runs.
         */
        public OnyxConfigurationBuilder activityForRunningConfiguredOnyx(
                Activity activityForRunningConfiguredOnyx) {
            this.activityForRunningConfiguredOnyx = activityForRunningConfiguredOnyx;
            return this;
        }

        /**
         * Has no Set flag, like the other reference options, so passing null and never calling
         * this give the same configuration.
         */
        public OnyxConfigurationBuilder configuredOnyx(Onyx configuredOnyx) {
            this.configuredOnyx = configuredOnyx;
            return this;
        }

        /**
         * The Onyx license key.
         */
        public OnyxConfigurationBuilder licenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        /**
         * The successCallback that will get called if fingerprint capture succeeds.
         */
        public OnyxConfigurationBuilder successCallback(
                SuccessCallback successCallback) {
            this.successCallback = successCallback;
            return this;
        }

        /**
         * The errorCallback that will get called if fingerprint capture doesn't succeed.
         */
        public OnyxConfigurationBuilder errorCallback(
                ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        /**
         * See {@link OnyxCallback#onConfigured(Onyx)}
         */
        public OnyxConfigurationBuilder onyxCallback(OnyxCallback onyxCallback) {
            this.onyxCallback = onyxCallback;
            return this;
        }

        /**
         *  See {@link OnyxFragment.CaptureAnimationCallback} for details
         */
        public OnyxConfigurationBuilder captureAnimationCallback(
                OnyxFragment.CaptureAnimationCallback captureAnimationCallback) {
            this.captureAnimationCallback = captureAnimationCallback;
            return this;
        }

        /**
         * Whether or not to return the raw image.
         */
        public OnyxConfigurationBuilder returnRawImage(boolean returnRawImage) {
            this.returnRawImageValue = returnRawImage;
            this.returnRawImageSet = true;
            return this;
        }

        /**
         * Whether or not to return the processed fingerprint image.
         */
        public OnyxConfigurationBuilder returnProcessedImage(boolean returnProcessedImage) {
            this.returnProcessedImageValue = returnProcessedImage;
            this.returnProcessedImageSet = true;
            return this;
        }

        /**
         * Whether or not to return the enhanced fingerprint image.
         */
        public OnyxConfigurationBuilder returnEnhancedImage(boolean returnEnhancedImage) {
            this.returnEnhancedImageValue = returnEnhancedImage;
            this.returnEnhancedImageSet = true;
            return this;
        }

        /**
         * Whether or not to return the slap image.
         */
        public OnyxConfigurationBuilder returnSlapImage(boolean returnSlapImage) {
            this.returnSlapImageValue = returnSlapImage;
            this.returnSlapImageSet = true;
            return this;
        }

        /**
         * Whether or not to binarize the processed image.
         */
        public OnyxConfigurationBuilder shouldBinarizeProcessedImage(
                boolean shouldBinarizeProcessedImage) {
            this.shouldBinarizeProcessedImageValue = shouldBinarizeProcessedImage;
            this.shouldBinarizeProcessedImageSet = true;
            return this;
        }

        /**
         * Whether or not to return the full frame image.
         */
        public OnyxConfigurationBuilder returnFullFrameImage(boolean returnFullFrameImage) {
            this.returnFullFrameImageValue = returnFullFrameImage;
            this.returnFullFrameImageSet = true;
            return this;
        }

        /**
         * The maximum height of the full frame image (default 1920f).
         */
        public OnyxConfigurationBuilder fullFrameMaxImageHeight(
                float fullFrameMaxImageHeight) {
            this.fullFrameMaxImageHeightValue = fullFrameMaxImageHeight;
            this.fullFrameMaxImageHeightSet = true;
            return this;
        }

        /**
         * Whether or not to return the WSQ image.
         */
        public OnyxConfigurationBuilder returnWSQ(boolean returnWSQ) {
            this.returnWSQValue = returnWSQ;
            this.returnWSQSet = true;
            return this;
        }

        /**
         * One of "NONE", "ISO", or "INNOVATRICS" (default NONE).
         */
        public OnyxConfigurationBuilder returnFingerprintTemplate(
                FingerprintTemplateType returnFingerprintTemplate) {
            // Setting null still marks the option as set, so build keeps null instead of
            // substituting NONE.
            this.returnFingerprintTemplateValue = returnFingerprintTemplate;
            this.returnFingerprintTemplateSet = true;
            return this;
        }

        /**
         * The cropSize (default (300, 512)).
         */
        public OnyxConfigurationBuilder cropSize(Size cropSize) {
            // The Size passed here is kept by reference and handed to every configuration built
            // afterwards; a null Size is kept as null rather than replaced by the default.
            this.cropSizeValue = cropSize;
            this.cropSizeSet = true;
            return this;
        }

        /**
         * Any double is stored; build substitutes the default 0.8 only when this was never called.
         */
        public OnyxConfigurationBuilder cropFactor(double cropFactor) {
            this.cropFactorValue = cropFactor;
            this.cropFactorSet = true;
            return this;
        }

        /**
         * Whether or not to display a loading spinner after final capture occurs.
         */
        public OnyxConfigurationBuilder showLoadingSpinner(boolean showLoadingSpinner) {
            this.showLoadingSpinnerValue = showLoadingSpinner;
            this.showLoadingSpinnerSet = true;
            return this;
        }

        /**
         * Whether or not to use manual capture mode.
         */
        public OnyxConfigurationBuilder useManualCapture(boolean useManualCapture) {
            this.useManualCaptureValue = useManualCapture;
            this.useManualCaptureSet = true;
            return this;
        }

        /**
         * The manual capture notification text.
         */
        public OnyxConfigurationBuilder manualCaptureText(String manualCaptureText) {
            // A null text still counts as set and stays null in the built configuration.
            this.manualCaptureTextValue = manualCaptureText;
            this.manualCaptureTextSet = true;
            return this;
        }

        /**
         * Whether or not to use Onyx Live.
         */
        public OnyxConfigurationBuilder useOnyxLive(boolean useOnyxLive) {
            this.useOnyxLiveValue = useOnyxLive;
            this.useOnyxLiveSet = true;
            return this;
        }

        /**
         * Whether or not to use the device flash during fingerprint capture (default true).
         */
        public OnyxConfigurationBuilder useFlash(boolean useFlash) {
            this.useFlashValue = useFlash;
            // This matters most for options whose default is true: without this flag, a deliberate
            // false would be overwritten by the default in build. The same applies to
            // uploadMetrics, returnOnyxErrorOnLowQuality and enableShutterSound below.
            this.useFlashSet = true;
            return this;
        }

        /**
         * Reticle orientation
         */
        public OnyxConfigurationBuilder reticleOrientation(
                Reticle.Orientation reticleOrientation) {
            // A null orientation counts as set, so build keeps null rather than LEFT.
            this.reticleOrientationValue = reticleOrientation;
            this.reticleOrientationSet = true;
            return this;
        }

        /**
         * Whether or not to compute NFIQ metrics.
         */
        public OnyxConfigurationBuilder computeNfiqMetrics(boolean computeNfiqMetrics) {
            this.computeNfiqMetricsValue = computeNfiqMetrics;
            this.computeNfiqMetricsSet = true;
            return this;
        }

        /**
         * The target pixels per inch of the fingerprint images (default -1).
         */
        public OnyxConfigurationBuilder targetPixelsPerInch(double targetPixelsPerInch) {
            this.targetPixelsPerInchValue = targetPixelsPerInch;
            this.targetPixelsPerInchSet = true;
            return this;
        }

        /**
         * A unique identifier for the subject (default empty).
         */
        public OnyxConfigurationBuilder subjectId(String subjectId) {
            // A null id still counts as set, so build passes null through instead of the default.
            this.subjectIdValue = subjectId;
            this.subjectIdSet = true;
            return this;
        }

        /**
         * Whether or not to upload the resulting metrics (default true).
         */
        public OnyxConfigurationBuilder uploadMetrics(boolean uploadMetrics) {
            this.uploadMetricsValue = uploadMetrics;
            this.uploadMetricsSet = true;
            return this;
        }

        /**
         * The camera2 lens focus distance. Defaults to 0.
         */
        public OnyxConfigurationBuilder lensFocusDistanceCamera2(
                float lensFocusDistanceCamera2) {
            this.lensFocusDistanceCamera2Value = lensFocusDistanceCamera2;
            this.lensFocusDistanceCamera2Set = true;
            return this;
        }

        /**
         * If true, will return an OnyxError instead of a low quality capture (default true).
         */
        public OnyxConfigurationBuilder returnOnyxErrorOnLowQuality(
                boolean returnOnyxErrorOnLowQuality) {
            this.returnOnyxErrorOnLowQualityValue = returnOnyxErrorOnLowQuality;
            this.returnOnyxErrorOnLowQualitySet = true;
            return this;
        }

        /**
         * Enable or disable the shutter sound on capture.
         * True by default
         */
        public OnyxConfigurationBuilder enableShutterSound(boolean enableShutterSound) {
            this.enableShutterSoundValue = enableShutterSound;
            this.enableShutterSoundSet = true;
            return this;
        }

        /**
         * Whether or not to use the camera2 preview streaming pipeline to acquire images.
         * Defaults to false.
         */
        public OnyxConfigurationBuilder useCamera2PreviewStreaming(
                boolean useCamera2PreviewStreaming) {
            this.useCamera2PreviewStreamingValue = useCamera2PreviewStreaming;
            this.useCamera2PreviewStreamingSet = true;
            return this;
        }

        /**
         * Optional parameter specifying the camera2 preview streaming fps range
         */
        public OnyxConfigurationBuilder camera2PreviewStreamingFpsRange(
                Range<Integer>[] camera2PreviewStreamingFpsRange) {
            // Stores the caller's array itself; every configuration built afterwards shares it,
            // and a null array counts as set and stays null.
            this.camera2PreviewStreamingFpsRangeValue = camera2PreviewStreamingFpsRange;
            this.camera2PreviewStreamingFpsRangeSet = true;
            return this;
        }

        /**
         * The capture quality threshold (default 0.8)
         */
        public OnyxConfigurationBuilder captureQualityThreshold(
                double captureQualityThreshold) {
            this.captureQualityThresholdValue = captureQualityThreshold;
            this.captureQualityThresholdSet = true;
            return this;
        }

        /**
         * For each defaulted option, starts from the builder's value and swaps in the matching
         * default method's result only when its Set flag is false. It then passes all thirty-five
         * values, the eight reference ones unchanged, to the all-argument constructor.
         */
        public OnyxConfiguration build() {
            // For example, after builder().returnRawImage(true).build(), returnRawImageSet is true
            // so true is kept, while returnProcessedImageSet is false and
            // defaultReturnProcessedImage supplies false.
            boolean returnRawImageValue = this.returnRawImageValue;
            if (!this.returnRawImageSet) {
                returnRawImageValue = OnyxConfiguration.defaultReturnRawImage();
            }
            boolean returnProcessedImageValue = this.returnProcessedImageValue;
            if (!this.returnProcessedImageSet) {
                returnProcessedImageValue = OnyxConfiguration.defaultReturnProcessedImage();
            }
            boolean returnEnhancedImageValue = this.returnEnhancedImageValue;
            if (!this.returnEnhancedImageSet) {
                returnEnhancedImageValue = OnyxConfiguration.defaultReturnEnhancedImage();
            }
            boolean returnSlapImageValue = this.returnSlapImageValue;
            if (!this.returnSlapImageSet) {
                returnSlapImageValue = OnyxConfiguration.defaultReturnSlapImage();
            }
            boolean shouldBinarizeProcessedImageValue = this.shouldBinarizeProcessedImageValue;
            if (!this.shouldBinarizeProcessedImageSet) {
                shouldBinarizeProcessedImageValue = OnyxConfiguration.defaultShouldBinarizeProcessedImage();
            }
            boolean returnFullFrameImageValue = this.returnFullFrameImageValue;
            if (!this.returnFullFrameImageSet) {
                returnFullFrameImageValue = OnyxConfiguration.defaultReturnFullFrameImage();
            }
            // An explicit 0f stays 0f here; only a height that was never set becomes 1920f.
            float fullFrameMaxImageHeightValue = this.fullFrameMaxImageHeightValue;
            if (!this.fullFrameMaxImageHeightSet) {
                fullFrameMaxImageHeightValue = OnyxConfiguration.defaultFullFrameMaxImageHeight();
            }
            boolean returnWSQValue = this.returnWSQValue;
            if (!this.returnWSQSet) {
                returnWSQValue = OnyxConfiguration.defaultReturnWSQ();
            }
            FingerprintTemplateType returnFingerprintTemplateValue = this.returnFingerprintTemplateValue;
            if (!this.returnFingerprintTemplateSet) {
                returnFingerprintTemplateValue = OnyxConfiguration.defaultReturnFingerprintTemplate();
            }
            // An unset crop size gets a new default Size on each build call, so two configurations
            // from one untouched builder hold separate Size objects.
            Size cropSizeValue = this.cropSizeValue;
            if (!this.cropSizeSet) {
                cropSizeValue = OnyxConfiguration.defaultCropSize();
            }
            double cropFactorValue = this.cropFactorValue;
            if (!this.cropFactorSet) {
                cropFactorValue = OnyxConfiguration.defaultCropFactor();
            }
            boolean showLoadingSpinnerValue = this.showLoadingSpinnerValue;
            if (!this.showLoadingSpinnerSet) {
                showLoadingSpinnerValue = OnyxConfiguration.defaultShowLoadingSpinner();
            }
            boolean useManualCaptureValue = this.useManualCaptureValue;
            if (!this.useManualCaptureSet) {
                useManualCaptureValue = OnyxConfiguration.defaultUseManualCapture();
            }
            String manualCaptureTextValue = this.manualCaptureTextValue;
            if (!this.manualCaptureTextSet) {
                manualCaptureTextValue = OnyxConfiguration.defaultManualCaptureText();
            }
            boolean useOnyxLiveValue = this.useOnyxLiveValue;
            if (!this.useOnyxLiveSet) {
                useOnyxLiveValue = OnyxConfiguration.defaultUseOnyxLive();
            }
            boolean useFlashValue = this.useFlashValue;
            if (!this.useFlashSet) {
                useFlashValue = OnyxConfiguration.defaultUseFlash();
            }
            Reticle.Orientation reticleOrientationValue = this.reticleOrientationValue;
            if (!this.reticleOrientationSet) {
                reticleOrientationValue = OnyxConfiguration.defaultReticleOrientation();
            }
            boolean computeNfiqMetricsValue = this.computeNfiqMetricsValue;
            if (!this.computeNfiqMetricsSet) {
                computeNfiqMetricsValue = OnyxConfiguration.defaultComputeNfiqMetrics();
            }
            double targetPixelsPerInchValue = this.targetPixelsPerInchValue;
            if (!this.targetPixelsPerInchSet) {
                targetPixelsPerInchValue = OnyxConfiguration.defaultTargetPixelsPerInch();
            }
            String subjectIdValue = this.subjectIdValue;
            if (!this.subjectIdSet) {
                subjectIdValue = OnyxConfiguration.defaultSubjectId();
            }
            boolean uploadMetricsValue = this.uploadMetricsValue;
            if (!this.uploadMetricsSet) {
                uploadMetricsValue = OnyxConfiguration.defaultUploadMetrics();
            }
            // The default 0f equals the field's Java default, so an unset option and an explicit
            // 0f give the same result; the same is true for every boolean option whose default is
            // false.
            float lensFocusDistanceCamera2Value = this.lensFocusDistanceCamera2Value;
            if (!this.lensFocusDistanceCamera2Set) {
                lensFocusDistanceCamera2Value = OnyxConfiguration.defaultLensFocusDistanceCamera2();
            }
            boolean returnOnyxErrorOnLowQualityValue = this.returnOnyxErrorOnLowQualityValue;
            if (!this.returnOnyxErrorOnLowQualitySet) {
                returnOnyxErrorOnLowQualityValue = OnyxConfiguration.defaultReturnOnyxErrorOnLowQuality();
            }
            boolean enableShutterSoundValue = this.enableShutterSoundValue;
            if (!this.enableShutterSoundSet) {
                enableShutterSoundValue = OnyxConfiguration.defaultEnableShutterSound();
            }
            boolean useCamera2PreviewStreamingValue = this.useCamera2PreviewStreamingValue;
            if (!this.useCamera2PreviewStreamingSet) {
                useCamera2PreviewStreamingValue = OnyxConfiguration.defaultUseCamera2PreviewStreaming();
            }
            // When unset, each build call makes its own one-element array; when set, every build
            // from this builder hands out the same caller array.
            Range<Integer>[] camera2PreviewStreamingFpsRangeValue = this.camera2PreviewStreamingFpsRangeValue;
            if (!this.camera2PreviewStreamingFpsRangeSet) {
                camera2PreviewStreamingFpsRangeValue = OnyxConfiguration.defaultCamera2PreviewStreamingFpsRange();
            }
            double captureQualityThresholdValue = this.captureQualityThresholdValue;
            if (!this.captureQualityThresholdSet) {
                captureQualityThresholdValue = OnyxConfiguration.defaultCaptureQualityThreshold();
            }
            // Arguments must stay in the constructor's parameter order; many neighbours are
            // booleans, so a swap would compile and quietly exchange two options.
            return new OnyxConfiguration(
                    this.configActivity,
                    this.activityForRunningConfiguredOnyx,
                    this.configuredOnyx,
                    this.licenseKey,
                    this.successCallback,
                    this.errorCallback,
                    this.onyxCallback,
                    this.captureAnimationCallback,
                    returnRawImageValue,
                    returnProcessedImageValue,
                    returnEnhancedImageValue,
                    returnSlapImageValue,
                    shouldBinarizeProcessedImageValue,
                    returnFullFrameImageValue,
                    fullFrameMaxImageHeightValue,
                    returnWSQValue,
                    returnFingerprintTemplateValue,
                    cropSizeValue,
                    cropFactorValue,
                    showLoadingSpinnerValue,
                    useManualCaptureValue,
                    manualCaptureTextValue,
                    useOnyxLiveValue,
                    useFlashValue,
                    reticleOrientationValue,
                    computeNfiqMetricsValue,
                    targetPixelsPerInchValue,
                    subjectIdValue,
                    uploadMetricsValue,
                    lensFocusDistanceCamera2Value,
                    returnOnyxErrorOnLowQualityValue,
                    enableShutterSoundValue,
                    useCamera2PreviewStreamingValue,
                    camera2PreviewStreamingFpsRangeValue,
                    captureQualityThresholdValue
            );
        }

        /**
         * Prints the raw value fields, not the resolved results: an untouched builder shows
         * useFlash$value=false although build would produce useFlash true, and the Set flags are
         * not shown at all.
         */
        @Override
        public String toString() {
            return "OnyxConfiguration.OnyxConfigurationBuilder(configActivity=" + configActivity
                    + ", activityForRunningConfiguredOnyx=" + activityForRunningConfiguredOnyx + ", configuredOnyx="
                    + configuredOnyx + ", licenseKey=" + licenseKey + ", successCallback=" + successCallback
                    + ", errorCallback=" + errorCallback + ", onyxCallback=" + onyxCallback
                    + ", captureAnimationCallback=" + captureAnimationCallback + ", returnRawImage$value="
                    + returnRawImageValue + ", returnProcessedImage$value=" + returnProcessedImageValue
                    + ", returnEnhancedImage$value=" + returnEnhancedImageValue + ", returnSlapImage$value="
                    + returnSlapImageValue + ", shouldBinarizeProcessedImage$value="
                    + shouldBinarizeProcessedImageValue + ", returnFullFrameImage$value=" + returnFullFrameImageValue
                    + ", fullFrameMaxImageHeight$value=" + fullFrameMaxImageHeightValue + ", returnWSQ$value="
                    + returnWSQValue + ", returnFingerprintTemplate$value=" + returnFingerprintTemplateValue
                    + ", cropSize$value=" + cropSizeValue + ", cropFactor$value=" + cropFactorValue
                    + ", showLoadingSpinner$value=" + showLoadingSpinnerValue + ", useManualCapture$value="
                    + useManualCaptureValue + ", manualCaptureText$value=" + manualCaptureTextValue
                    + ", useOnyxLive$value=" + useOnyxLiveValue + ", useFlash$value=" + useFlashValue
                    + ", reticleOrientation$value=" + reticleOrientationValue + ", computeNfiqMetrics$value="
                    + computeNfiqMetricsValue + ", targetPixelsPerInch$value=" + targetPixelsPerInchValue
                    + ", subjectId$value=" + subjectIdValue + ", uploadMetrics$value=" + uploadMetricsValue
                    + ", lensFocusDistanceCamera2$value=" + lensFocusDistanceCamera2Value
                    + ", returnOnyxErrorOnLowQuality$value=" + returnOnyxErrorOnLowQualityValue
                    + ", enableShutterSound$value=" + enableShutterSoundValue + ", useCamera2PreviewStreaming$value="
                    + useCamera2PreviewStreamingValue + ", camera2PreviewStreamingFpsRange$value="
                    + Arrays.deepToString(camera2PreviewStreamingFpsRangeValue) + ", captureQualityThreshold$value="
                    + captureQualityThresholdValue + ")";
        }
    }

    /**
     * Has one abstract method, onError, so a lambda can implement it; the nested Error enum is a
     * member type, not a method. onError receives an OnyxError rather than an Error constant.
     */
    public interface ErrorCallback {
        /**
         * Eleven constants. As a member of an interface it is implicitly public and static,
         * referred to from outside as OnyxConfiguration.ErrorCallback.Error.
         */
        enum Error {
            AUTOFOCUS_FAILURE,
            CAMERA_FAILURE,
            LICENSING_FAILURE,
            PERMISSIONS_FAILURE,
            FINGERPRINT_CAPTURE_FAILURE,
            FINGERPRINT_TOO_LOW_QUALITY,
            NO_FINGERS_DETECTED,
            LIVENESS_FAILURE,
            ONYX_CONFIGURATION_FAILURE,
            FINGERPRINT_TEMPLATE_IO_ERROR,
            UNIQUE_USER_ID_NOT_SPECIFIED
        }

        void onError(OnyxError error);
    }

    /**
     * Single-method interface, so a lambda can implement it; onConfigured receives an Onyx
     * instance.
     */
    public interface OnyxCallback {
        void onConfigured(Onyx onyx);
    }

    /**
     * Single-method interface usable as a lambda. The final on the parameter is not part of the
     * signature, so implementations may declare the parameter without it.
     */
    public interface SuccessCallback {
        void onSuccess(final OnyxResult onyxResult);
    }

    /**
     * Three constants; NONE is what defaultReturnFingerprintTemplate returns.
     */
    public enum FingerprintTemplateType {
        NONE, ISO, INNOVATRICS
    }

    /**
     * Four constants. A nested enum is implicitly static, so it is used as OnyxConfiguration.Flip
     * without any OnyxConfiguration instance.
     */
    public enum Flip {
        HORIZONTAL, VERTICAL, BOTH, NONE
    }
}
