/*
 * Fills a camera2 CaptureRequest.Builder with default capture settings: auto white balance, auto
 * exposure, the chosen flash mode, top JPEG quality, a target frame-rate range, a focus mode, an
 * optional brightness offset, high-quality edge enhancement when the camera offers it, and AE/AWB
 * metering regions. Its inputs come from fields set through the nested fluent builder or the
 * setters, plus values read from CameraCharacteristics and a remote config helper.
 * modifyCaptureRequestBuilder is the entry point: it stores the given builder in a field that the
 * private helpers write into, then runs them in a fixed order. That order matters because the
 * exposure compensation range must be read before brightness is turned into steps. Other private
 * methods read an earlier CaptureResult to derive an exposure compensation step or to log its AE
 * and flash modes.
 */
package com.talretor.onyxcamera.ui.capturerequestbuilders;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Build;
import android.util.Range;
import android.util.Rational;

import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Most inputs are public fields, so callers can change them between calls to
 * modifyCaptureRequestBuilder and the next call uses the new values.
 */
public class DefaultCaptureRequestBuilder implements CaptureRequestBuilder {

    public Activity activity;
    public CameraCharacteristics characteristics;
    public List<MeteringRectangle> afMeteringRectList;
    public List<MeteringRectangle> aeMeteringRectList;
    public int flashMode;
    public float lensFocusDistance;
    public Range<Integer>[] camera2PreviewStreamingFpsRange;
    /**
     * Replaced on every modifyCaptureRequestBuilder call, because the private helpers write their
     * keys into this field rather than into a parameter.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Result of an earlier capture. It is only read for the current compensation and AE state, and
     * may be null.
     */
    private CaptureResult captureResult;
    /**
     * Size of one compensation step in EV. setupAECompensation overwrites it from the camera
     * characteristics when the camera reports a step.
     */
    private double compensationStep;
    private Integer minCompensationRange;
    private Integer maxCompensationRange;
    /**
     * Compensation value that getNextLowestCompensationStep moves down one step at a time and
     * wraps back to the maximum.
     */
    private double targetCompensationSteps;
    private RggbChannelVector mAutoColorCorrectionGains;

    /**
     * The constructor is package-private, so code outside the package creates instances through
     * builder() and the nested DefaultCaptureRequestBuilderBuilder.
     */
    DefaultCaptureRequestBuilder(Activity activity, CameraCharacteristics characteristics,
                                 List<MeteringRectangle> afMeteringRectList, List<MeteringRectangle> aeMeteringRectList,
                                 int flashMode, float lensFocusDistance,
                                 Range<Integer>[] camera2PreviewStreamingFpsRange,
                                 CaptureRequest.Builder captureRequestBuilder, CaptureResult captureResult,
                                 double compensationStep, Integer minCompensationRange,
                                 Integer maxCompensationRange, double targetCompensationSteps,
                                 RggbChannelVector mAutoColorCorrectionGains) {
        this.activity = activity;
        this.characteristics = characteristics;
        this.afMeteringRectList = afMeteringRectList;
        this.aeMeteringRectList = aeMeteringRectList;
        this.flashMode = flashMode;
        this.lensFocusDistance = lensFocusDistance;
        this.camera2PreviewStreamingFpsRange = camera2PreviewStreamingFpsRange;
        this.captureRequestBuilder = captureRequestBuilder;
        this.captureResult = captureResult;
        this.compensationStep = compensationStep;
        this.minCompensationRange = minCompensationRange;
        this.maxCompensationRange = maxCompensationRange;
        this.targetCompensationSteps = targetCompensationSteps;
        this.mAutoColorCorrectionGains = mAutoColorCorrectionGains;
    }

    public static DefaultCaptureRequestBuilderBuilder builder() {
        return new DefaultCaptureRequestBuilderBuilder();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAeMeteringRectList(List<MeteringRectangle> aeMeteringRectList) {
        this.aeMeteringRectList = aeMeteringRectList;
    }

    public void setAfMeteringRectList(List<MeteringRectangle> afMeteringRectList) {
        this.afMeteringRectList = afMeteringRectList;
    }

    public void setCamera2PreviewStreamingFpsRange(Range<Integer>[] camera2PreviewStreamingFpsRange) {
        this.camera2PreviewStreamingFpsRange = camera2PreviewStreamingFpsRange;
    }

    public void setCaptureRequestBuilder(CaptureRequest.Builder captureRequestBuilder) {
        this.captureRequestBuilder = captureRequestBuilder;
    }

    public void setCaptureResult(CaptureResult captureResult) {
        this.captureResult = captureResult;
    }

    public void setCharacteristics(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public void setCompensationStep(double compensationStep) {
        this.compensationStep = compensationStep;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public void setLensFocusDistance(float lensFocusDistance) {
        this.lensFocusDistance = lensFocusDistance;
    }

    public void setMAutoColorCorrectionGains(RggbChannelVector mAutoColorCorrectionGains) {
        this.mAutoColorCorrectionGains = mAutoColorCorrectionGains;
    }

    public void setMaxCompensationRange(Integer maxCompensationRange) {
        this.maxCompensationRange = maxCompensationRange;
    }

    public void setMinCompensationRange(Integer minCompensationRange) {
        this.minCompensationRange = minCompensationRange;
    }

    public void setTargetCompensationSteps(double targetCompensationSteps) {
        this.targetCompensationSteps = targetCompensationSteps;
    }

    @Override
    public CaptureRequest.Builder modifyCaptureRequestBuilder(CaptureRequest.Builder captureRequestBuilder) {
        // This must be assigned before the helpers run: setAeFpsRange, setAfMode and
        // setBrightnessCompensationSteps all write into the field, not the parameter.
        this.captureRequestBuilder = captureRequestBuilder;

        captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);

        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        //FLASH
        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
        // The JPEG quality key takes a byte, and 100 is the highest quality value.
        captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);

        // Focus mode is set after the fixed keys above. Only the focus helper adds
        // LENS_FOCUS_DISTANCE, and only in its fixed-focus branch.
        setAeFpsRange();
        setAfMode();

        // This has to run before setBrightnessCompensationSteps, which needs the min and max
        // compensation values it loads. Otherwise the values from the builder are used, and those
        // may be null.
        setupAECompensation();

        // BRIGHTNESS
        setBrightnessCompensationSteps();

        // Edge enhancement, if high quality mode is available.
        int[] edgeModes = characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
        // If the camera does not list HIGH_QUALITY, EDGE_MODE is left as the request template set
        // it.
        if (edgeModes != null) {
            for (int i = 0; i < edgeModes.length; i++) {
                if (edgeModes[i] == CameraMetadata.EDGE_MODE_HIGH_QUALITY) {
                    captureRequestBuilder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_HIGH_QUALITY);
                }
            }
        }

        // The AE list feeds both AE_REGIONS and AWB_REGIONS through one shared array. An empty
        // list sets a zero-length array, and afMeteringRectList is not used here.
        if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) >= 4) {
            MeteringRectangle[] meteringRecArray = new MeteringRectangle[aeMeteringRectList.size()];
            for (int i = 0; i < aeMeteringRectList.size(); i++) {
                meteringRecArray[i] = aeMeteringRectList.get(i);
            }
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRecArray);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, meteringRecArray);
        }
        return captureRequestBuilder;
    }

    /**
     * Only the first range in the array is used, so the array must have at least one element; a
     * null first element leaves the template's fps range in place.
     */
    private void setAeFpsRange() {
        if (camera2PreviewStreamingFpsRange[0] != null) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    camera2PreviewStreamingFpsRange[0]);
        }
    }

    /**
     * Continuous-picture autofocus is chosen when remote config asks for autofocus, when
     * lensFocusDistance is not positive, or when the device model string matches the checked
     * substring. Because of the negated comparison, 0, negative and NaN distances all take the
     * autofocus path. Example: with the builder's default distance of 0, autofocus stays on even
     * when remote config turns it off.
     */
    private void setAfMode() {
        boolean useAutofocus = RemoteConfigHelper.isUseAutofocus(activity);

        // The Pixel 2 always uses continuous autofocus.
        boolean buggyPixel2 = (Build.MODEL != null) && (Build.MODEL.contains("Pixel 2"));

        if (useAutofocus || !(lensFocusDistance > 0) || buggyPixel2) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        } else {
            // Fixed focus at the configured distance.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF);

            // With AF_MODE_OFF the lens holds this distance as set. Autofocus no longer moves it.
            captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, lensFocusDistance);
            log("minimumLensDistance = " + lensFocusDistance);
        }
    }

    /**
     * If the characteristics lack the step or the range, the values given through the builder or
     * setters are kept unchanged.
     */
    private void setupAECompensation() {
        // Compensation
        Rational compensationStepRational = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (compensationStepRational != null) {
            compensationStep = compensationStepRational.doubleValue();
        }
        Range<Integer> compensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (compensationRange != null) {
            minCompensationRange = compensationRange.getLower();
            maxCompensationRange = compensationRange.getUpper();
        }
    }

    /**
     * Returns the compensation reported by the last capture, or null when no result has been
     * supplied, so callers must check for null before unboxing.
     */
    private Integer getCurrentCompensationSteps() {
        if (captureResult != null) {
            return captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        } else {
            return null;
        }
    }

    /**
     * Maps a 0–100 percentage linearly onto the compensation range, and the int cast truncates
     * toward zero. Example: range -12..12 with 75 percent gives -12 + 24 × 0.75 = 6. With 10
     * percent it gives -12 + 2.4 = -9.6, which becomes -9.
     */
    private void setBrightnessCompensationSteps() {
        // Percentage of the compensation range; -1 means not set.
        float brightnessPercent = RemoteConfigHelper.getBrightness(activity);

        // The value -1 is the only one that skips the brightness setting. Every other value,
        // including ones outside 0–100, is applied as computed.
        if (brightnessPercent != -1) {
            int brightnessSteps = (int) (minCompensationRange + (maxCompensationRange - minCompensationRange) * (brightnessPercent / 100));

            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, brightnessSteps);

            logBrightnessPercent(brightnessSteps);
        }
    }

    /**
     * Returns 0 in every case that makes no change. These are: no compensation range, a range of
     * 0..0, no earlier result, AE still searching, or the next step would fall below the minimum.
     * In that last case the target wraps to the maximum. Otherwise it returns the current
     * compensation lowered by round(step + 0.5). Example: step 1/3 gives round(0.833) = 1, so a
     * current value of 2 yields 1 and the target becomes 1.
     */
    private int getNextLowestCompensationStep() {
        int exposureCompensation = 0;
        Range<Integer> compensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        //- Only iterate low if low is available.
        if (compensationRange != null
                && !(compensationRange.getLower() == 0 && compensationRange.getUpper() == 0)
                && getCurrentCompensationSteps() != null) {
            // Skip while AE is still searching.
            if (captureResult.get(CaptureResult.CONTROL_AE_STATE) != CaptureResult.CONTROL_AE_STATE_SEARCHING) {
                //-- LIMIT
                if ((targetCompensationSteps - compensationStep) < minCompensationRange) {
                    targetCompensationSteps = maxCompensationRange;
                } else {
                    // CHANGE
                    if (getCurrentCompensationSteps() != null) {
                        exposureCompensation = getCurrentCompensationSteps();
                    }
                    // Math.round on a double returns a long, so the value is cast back to int. A
                    // step of 1.0 gives round(1.5) = 2 and drops two units at once.
                    exposureCompensation -= (int) Math.round(compensationStep + 0.5);

                    // The target is recomputed from the current result, not from its own old
                    // value. The next call therefore follows what the camera actually applied.
                    targetCompensationSteps = getCurrentCompensationSteps() - (int) Math.round(compensationStep + 0.5);
                }
            }
        }
        return exposureCompensation;
    }

    private void logMinLensDistance(float minimumLensDist) {
        log("minimumLensDist = " + minimumLensDist);
    }

    private void logBrightnessPercent(int brightnessPercent) {
        log("brightnessPercent = " + brightnessPercent);
    }

    /**
     * Each key is read separately and skipped when absent. A value not listed in a switch falls to
     * the default message.
     */
    private void logCaptureResults(CaptureResult result) {
        if (result != null) {
            Integer currentAEmode = result.get(CaptureResult.CONTROL_AE_MODE);
            if (currentAEmode != null) {
                switch (currentAEmode) {
                    case CaptureResult.CONTROL_AE_MODE_OFF:
                        log("CONTROL_AE_MODE_OFF");
                        break;
                    case CaptureResult.CONTROL_AE_MODE_ON:
                        log("CONTROL_AE_MODE_ON");
                        break;
                    case CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                        log("CONTROL_AE_MODE_ON_ALWAYS_FLASH");
                        break;
                    case CaptureResult.CONTROL_AE_MODE_ON_AUTO_FLASH:
                        log("CONTROL_AE_MODE_ON_AUTO_FLASH");
                        break;
                    default:
                        log("Control AE mode not returned.");
                }
            }
            Integer currentFlashMode = result.get(CaptureResult.FLASH_MODE);
            if (currentFlashMode != null) {
                switch (currentFlashMode) {
                    case CaptureResult.FLASH_MODE_OFF:
                        log("FLASH_MODE_OFF");
                        break;
                    case CaptureResult.FLASH_MODE_SINGLE:
                        log("FLASH_MODE_SINGLE");
                        break;
                    case CaptureResult.FLASH_MODE_TORCH:
                        log("FLASH_MODE_TORCH");
                        break;
                    default:
                        log("Flash mode not returned.");
                }
            }
        }
    }

    private void log(String string) {
    }

    /**
     * Unset fields keep Java defaults when build() runs: null references, 0 for flashMode, 0.0 for
     * the compensation values and 0f for lensFocusDistance. The 0f distance sends setAfMode into
     * continuous autofocus.
     */
    public static class DefaultCaptureRequestBuilderBuilder {
        private Activity activity;
        private CameraCharacteristics characteristics;
        private List<MeteringRectangle> afMeteringRectList;
        private List<MeteringRectangle> aeMeteringRectList;
        private int flashMode;
        private float lensFocusDistance;
        private Range<Integer>[] camera2PreviewStreamingFpsRange;
        private CaptureRequest.Builder captureRequestBuilder;
        private CaptureResult captureResult;
        private double compensationStep;
        private Integer minCompensationRange;
        private Integer maxCompensationRange;
        private double targetCompensationSteps;
        private RggbChannelVector mAutoColorCorrectionGains;

        DefaultCaptureRequestBuilderBuilder() {
        }

        public DefaultCaptureRequestBuilderBuilder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder aeMeteringRectList(List<MeteringRectangle> aeMeteringRectList) {
            this.aeMeteringRectList = aeMeteringRectList;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder afMeteringRectList(List<MeteringRectangle> afMeteringRectList) {
            this.afMeteringRectList = afMeteringRectList;
            return this;
        }

        /**
         * Passes the current field values through in constructor order. Each call makes a new
         * instance that shares the same list, array and builder references.
         */
        public DefaultCaptureRequestBuilder build() {
            return new DefaultCaptureRequestBuilder(activity, characteristics, afMeteringRectList,
                    aeMeteringRectList, flashMode, lensFocusDistance, camera2PreviewStreamingFpsRange,
                    captureRequestBuilder, captureResult, compensationStep, minCompensationRange,
                    maxCompensationRange, targetCompensationSteps, mAutoColorCorrectionGains);
        }

        public DefaultCaptureRequestBuilderBuilder camera2PreviewStreamingFpsRange(Range<Integer>[] camera2PreviewStreamingFpsRange) {
            this.camera2PreviewStreamingFpsRange = camera2PreviewStreamingFpsRange;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder captureRequestBuilder(CaptureRequest.Builder captureRequestBuilder) {
            this.captureRequestBuilder = captureRequestBuilder;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder captureResult(CaptureResult captureResult) {
            this.captureResult = captureResult;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder characteristics(CameraCharacteristics characteristics) {
            this.characteristics = characteristics;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder compensationStep(double compensationStep) {
            this.compensationStep = compensationStep;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder flashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder lensFocusDistance(float lensFocusDistance) {
            this.lensFocusDistance = lensFocusDistance;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder mAutoColorCorrectionGains(RggbChannelVector mAutoColorCorrectionGains) {
            this.mAutoColorCorrectionGains = mAutoColorCorrectionGains;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder maxCompensationRange(Integer maxCompensationRange) {
            this.maxCompensationRange = maxCompensationRange;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder minCompensationRange(Integer minCompensationRange) {
            this.minCompensationRange = minCompensationRange;
            return this;
        }

        public DefaultCaptureRequestBuilderBuilder targetCompensationSteps(double targetCompensationSteps) {
            this.targetCompensationSteps = targetCompensationSteps;
            return this;
        }

        @Override
        public String toString() {
            // Arrays.deepToString prints the fps ranges themselves. A plain array toString would
            // only show the array's identity.
            return "DefaultCaptureRequestBuilder.DefaultCaptureRequestBuilderBuilder(activity=" + this.activity + ", characteristics=" + this.characteristics + ", afMeteringRectList=" + this.afMeteringRectList + ", aeMeteringRectList=" + this.aeMeteringRectList + ", flashMode=" + this.flashMode + ", lensFocusDistance=" + this.lensFocusDistance + ", camera2PreviewStreamingFpsRange=" + Arrays.deepToString(this.camera2PreviewStreamingFpsRange) + ", captureRequestBuilder=" + this.captureRequestBuilder + ", captureResult=" + this.captureResult + ", compensationStep=" + this.compensationStep + ", minCompensationRange=" + this.minCompensationRange + ", maxCompensationRange=" + this.maxCompensationRange + ", targetCompensationSteps=" + this.targetCompensationSteps + ", mAutoColorCorrectionGains=" + this.mAutoColorCorrectionGains + ")";
        }
    }
}
