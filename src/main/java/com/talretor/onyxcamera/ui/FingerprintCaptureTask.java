/*
 * Turns one captured camera frame into fingerprint results: the frame arrives as I420 YUV preview
 * bytes or as a JPEG, fingers are found with a capture network and scored with a quality network,
 * and then either a slap image or per-finger raw, processed, enhanced, WSQ, NFIQ and template
 * outputs are produced, each as OnyxConfiguration asks. doInBackground does the image work and
 * keeps any exception, and onPostExecute either maps that exception to an OnyxError or builds an
 * OnyxResult. Success is reported only from areAllAsyncsComplete, once the license, liveness and
 * metrics flags are all true; each asynchronous callback sets its flag and then calls that gate.
 * setCaptureConfiguration must run before the task executes, because doInBackground reads
 * mOnyxConfig, and the preview width and height setters must be called before a Camera2 streamed
 * frame is processed.
 */
package com.talretor.onyxcamera.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.TimingLogger;

import com.talretor.onyx.Finger;
import com.talretor.onyx.FingerVector;
import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyx.NfiqMetrics;
import com.talretor.onyx.core;
import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.licensing.AsyncLicenseRequest;
import com.talretor.onyxcamera.licensing.LicenseSharedPrefs;
import com.talretor.onyxcamera.liveness.AsyncLivenessRequest;
import com.talretor.onyxcamera.tracking.TrackingUtil;
import com.talretor.onyxcamera.ui.fingerprintcapture.FingerprintCaptureMetrics;
import com.talretor.onyxcamera.ui.fingerprintcapture.FingerprintCaptureMetricsResult;
import com.talretor.onyxcamera.ui.reticles.Reticle;
import com.talretor.onyxcamera.ui.util.Camera2Util;
import com.talretor.onyxcamera.ui.util.Util;
import com.talretor.onyxcamera.util.CaptureAnimationCallbackUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import timber.log.Timber;

/**
 * Acts as its own listener for the liveness, license and capture metrics requests, so each reply
 * comes back here and feeds the shared completion gate.
 */
public class FingerprintCaptureTask extends AsyncTask<byte[], Void, Void> implements AsyncLivenessRequest.LivenessCallback, AsyncLicenseRequest.LicenseValidationCallback, FingerprintCaptureMetrics.FingerprintCaptureMetricsCallback
{
    /**
     * Supplies the Android context for strings and preferences, the display orientation, and the
     * capture and quality networks.
     */
    private final CameraLayoutController mLayoutController;

    private OnyxConfiguration.ErrorCallback mErrorCallback;

    /**
     * Built only on the success path in setOnyxResult; onOnyxSuccess skips delivery while it is
     * still null.
     */
    private OnyxResult mOnyxResult;

    /**
     * These lists are filled in finger detection order, one entry per finger, and only when the
     * matching configuration flag is on; they are handed to OnyxResult as they are.
     */
    private final ArrayList<FingerprintTemplate> mFingerprintTemplates = new ArrayList<>();
    private final ArrayList<Bitmap> mRawFingerprintBitmaps = new ArrayList<>();
    private final ArrayList<Bitmap> mProcessedFingerprintBitmaps = new ArrayList<>();
    private final ArrayList<Bitmap> mEnhancedFingerprintBitmaps = new ArrayList<>();
    private Bitmap mSlapImage = null;
    private Bitmap mFullFrameBitmap = null;

    /**
     * Holds a single entry for a slap capture, or one entry per finger otherwise.
     */
    private final ArrayList<byte[]> mWsqData = new ArrayList<>();

    /**
     * Replaced near the end of doInBackground; the liveness confidence is written into it later by
     * onLivenessResult.
     */
    private CaptureMetrics mMetrics = new CaptureMetrics();

    /**
     * Any exception from doInBackground lands here and is read in onPostExecute; it is also passed
     * as the cause of later license and liveness errors.
     */
    private Exception mException = null;

    /**
     * volatile, so a write made on one thread is visible to whichever thread next runs the
     * completion check.
     */
    private volatile boolean mLicenseResultReceived;

    /**
     * Set in setCaptureConfiguration to true when OnyxLive is off, so the gate does not wait for a
     * liveness reply that will never be requested.
     */
    private volatile boolean mLivenessResultReceived;

    private OnyxConfiguration mOnyxConfig = null;

    /**
     * Starts true, so the gate waits on a metrics result only if something sets it false;
     * onMetricsResult sets it true again.
     */
    private volatile boolean mFingerprintCaptureMetricsReceived = true;

    private OnyxFragment.CaptureAnimationCallback captureAnimationCallback;

    public FingerprintCaptureTask(CameraLayoutController layoutController)
    {
        mLayoutController = layoutController;
    }

    /**
     * Must be called before execute. It sets the liveness flag, builds the animation callback from
     * the configured activity and starts the capturing animation.
     */
    public void setCaptureConfiguration(OnyxConfiguration onyxConfig)
    {
        mOnyxConfig = onyxConfig;
        mLivenessResultReceived = !mOnyxConfig.useOnyxLive();
        captureAnimationCallback = new CaptureAnimationCallbackUtil().createCaptureAnimationCallback(mOnyxConfig.getActivityForRunningConfiguredOnyx());
        // The capturing animation is turned off in Onyx.onOnyxSuccess and Onyx.onOnyxError.
        captureAnimationCallback.onCapturing(true);
    }

    public void setErrorCallback(OnyxConfiguration.ErrorCallback errorCallback)
    {
        mErrorCallback = errorCallback;
    }

    /**
     * Only byteArray[0] is read. Errors are never thrown from here; they are stored in mException
     * for onPostExecute.
     */
    @Override
    protected Void doInBackground(byte[]... byteArray)
    {
        TimingLogger timer = new TimingLogger("FingerprintCaptureTask", "doInBackground");
        try
        {
            timer.addSplit("licensing");

            Mat finalFullResImage;
            // The raw YUV path is used only when Camera2 preview streaming is on and the
            // configured activity hosts a Camera2 fragment; every other case decodes the bytes as
            // JPEG.
            if (mOnyxConfig.useCamera2PreviewStreaming && Camera2Util.isCamera2Fragment(mOnyxConfig.getActivityForRunningConfiguredOnyx()))
            {
                // Convert YUV to BGR color
                int width = largestPreviewWidth;
                // Both dimensions come from the preview setters and stay 0 if those were never
                // called.
                int height = largestPreviewHeight;
                Mat bgrMatFull = new Mat(height, width, CvType.CV_8UC3);

                // YUV byte array
                Mat inputMat = Mat.zeros(height + (height / 2), width, CvType.CV_8UC1);
                inputMat.put(0, 0, byteArray[0]);

                Imgproc.cvtColor(inputMat, bgrMatFull, Imgproc.COLOR_YUV2BGR_I420);
                // Rotating to the display orientation makes the frame match the orientation the
                // user saw on screen.
                finalFullResImage = Util.fastRotate(bgrMatFull, mLayoutController.getDisplayOrientation());

                inputMat.release();
            }
            else
            {
                finalFullResImage = Util.jpegByteArrayToMat(byteArray[0]);
            }

            // -1 means no pixels-per-inch rescaling, and transformFinger then falls back to the
            // configured crop factor; 500 is the default resolution passed to NFIQ and WSQ.
            double fullToQualityNetScale = -1;
            int pixelsPerInchTarget = 500;
            if(mOnyxConfig.getTargetPixelsPerInch() > 0) {
                Mat gray = new Mat();
                Imgproc.cvtColor(finalFullResImage, gray, Imgproc.COLOR_BGR2GRAY);
                double ppi = core.findPixelsPerInch(gray);
                if(ppi>0) {
                    // For example, a target of 500 and a measured 1000 ppi give a scale of 0.5,
                    // halving each finger image. A measured ppi of 0 or less leaves both defaults
                    // in place.
                    fullToQualityNetScale = mOnyxConfig.getTargetPixelsPerInch()/ppi;
                    pixelsPerInchTarget = (int) mOnyxConfig.getTargetPixelsPerInch();
                }
                Timber.d("PPI = %f", ppi);
            }

            timer.addSplit("jpegByteArrayToMat");

            Timber.d("initial fullRes.size(): %s", finalFullResImage.size());
            // Cropping to 16:9 first ensures the later resize to the fixed network sizes does not
            // distort the aspect ratio.
            Mat fullRes = Util.cropTo16x9(finalFullResImage);

            // Converted in place, so from here on fullRes is RGB, including where
            // extractFingerprints receives it as bgrMat.
            Imgproc.cvtColor(fullRes, fullRes, Imgproc.COLOR_BGR2RGB);
            Timber.d("cropTo16x9 fullRes.size(): " + fullRes.size());
            Size captureNetNativeSize = Util.PREVIEW_16x9_SIZE;
            Size qualityNetNativeSize = Util.QUALITYNET_16x9_SIZE;

            // A portrait frame switches both networks to their 9:16 input sizes.
            if (fullRes.size().height > fullRes.size().width)
            {
                captureNetNativeSize = Util.PREVIEW_9x16_SIZE;
                qualityNetNativeSize = Util.QUALITYNET_9x16_SIZE;
            }

            Mat regionNetInput = new Mat();
            // INTER_AREA is the OpenCV interpolation suited to shrinking, averaging source pixels
            // rather than sampling them.
            Imgproc.resize(fullRes, regionNetInput, captureNetNativeSize, 0, 0, Imgproc.INTER_AREA);

            FingerVector fingerVector = TrackingUtil.getFingersFromCaptureNet(regionNetInput, TrackingUtil.getCaptureNetOutputs(mLayoutController.getCaptureNet(), regionNetInput));

            // Ratio of the quality network's input height to the capture network's input height,
            // used to carry finger positions from one input to the other.
            double fullScale = qualityNetNativeSize.height / regionNetInput.size().height;

            Mat qualityNetInput = TrackingUtil.resizeMatToTargetSize(fullRes, qualityNetNativeSize, TrackingUtil.ResizeMode.COPY);
            double[] fingerQualities = TrackingUtil.getFingerQualities(fingerVector, (float) fullScale, qualityNetInput, mLayoutController.getQualityNet());

            List<NfiqMetrics> nfiqMetrics = new ArrayList<>();
            // An empty detection throws a localized message that onPostExecute matches by text to
            // NO_FINGERS_DETECTED.
            if (fingerVector.size() > 0)
            {
                if(mOnyxConfig.returnFullFrameImage()) {
                    float fullFrameMaxImageHeight = mOnyxConfig.getFullFrameMaxImageHeight();
                    Mat fullFrameImage;
                    // A configured height of exactly 1.0 is passed straight to smartResize as the
                    // scale; otherwise the scale is the limit over the longest side, so a limit of
                    // 1920 on a 2160x3840 frame gives 0.5.
                    if (fullFrameMaxImageHeight != 1.0f) {
                        double scale = (float) (fullFrameMaxImageHeight / Math.max(fullRes.size().height, fullRes.size().width));
                        fullFrameImage = Util.smartResize(fullRes, scale);
                    } else {
                        fullFrameImage = Util.smartResize(fullRes, fullFrameMaxImageHeight);
                    }
                    processFullFrameImage(fullFrameImage);
                }

                // Ratio of the full-resolution height to the quality network's height; for
                // instance 2160 over 540 would give 4. It is used to map finger geometry onto
                // fullRes.
                double scale = fullRes.size().height / qualityNetNativeSize.height;
                // A slap image is produced only when more than one finger is found. In that case
                // no per-finger images, NFIQ metrics or templates are produced, and liveness is
                // checked on the slap.
                if (mOnyxConfig.returnSlapImage() && fingerVector.size() > 1)
                {
                    Mat slapImage = core.extractSlapImage(fullRes, fingerVector, (float) scale);
                    mSlapImage = Util.convertMatToBitmap(slapImage);
                    imageLiveness(slapImage, regionNetInput);
                    if (mOnyxConfig.returnWSQ())
                    {
                        // WSQ is encoded from the slap image itself, so the list holds exactly one
                        // entry.
                        mWsqData.add(core.matToWsq(slapImage));
                    }
                }
                else
                {
                    nfiqMetrics = extractFingerprints(fullRes, regionNetInput, fingerVector, fullToQualityNetScale, pixelsPerInchTarget, (float) scale);
                }
            }
            else
            {
                throw new Exception(mLayoutController.getContext().getString(R.string.no_fingers_detected));
            }

            // The liveness confidence starts at 0.0 here and is overwritten by onLivenessResult;
            // the quality value is the best score among all detected fingers.
            mMetrics = new CaptureMetrics(nfiqMetrics, 0.0, TrackingUtil.getBestFingerQuality(fingerQualities));

            //free memory
            fullRes.release();
            // Requests a garbage collection after releasing the large native frame, as each
            // capture allocates several full-resolution buffers.
            System.gc();
        }
        catch (Exception e)
        {
            // Catches every failure, including the deliberate no-fingers and low-quality
            // exceptions. Partial bitmaps already added to the lists remain, but onPostExecute
            // builds no result when an exception is stored.
            mException = e;
        }

        return null;
    }

    /**
     * For each detected finger it cuts out the finger, aligns it to an axis, masks off the
     * background, rescales, inverts and boosts the contrast, then fills the output lists the
     * configuration enables and returns the NFIQ metrics in finger order.
     */
    private List<NfiqMetrics> extractFingerprints(Mat bgrMat, Mat regionNetInput, FingerVector fingerVector, double fullToQualityNetScale, int pixelsPerInch, float scale) throws Exception
    {
        List<NfiqMetrics> nfiqMetrics = new ArrayList<>();
        TimingLogger timer = new TimingLogger("FingerprintCaptureTask", "extractFingerprints");

        for (int i = 0; i < fingerVector.size(); ++i)
        {
            Finger fingerModel = fingerVector.get(i);
            boolean rotateClockwise = fingerModel.rotateClockwise();
            // When either tip coordinate is negative, the rotation direction comes from the
            // reticle orientation instead: RIGHT gives clockwise and any other orientation gives
            // counterclockwise.
            if(fingerModel.tip().x < 0 || fingerModel.tip().y < 0) {
                if(mOnyxConfig.getReticleOrientation() == Reticle.Orientation.RIGHT) {
                    rotateClockwise = true;
                } else {
                    rotateClockwise = false;
                }
            }
            // After scaling, the finger geometry is measured against bgrMat's size for both the
            // clamped crop rectangle and the mask.
            fingerModel.scaleFinger(scale);

            Rect clampedRect = fingerModel.getClampedRect(bgrMat.size());
            // An OpenCV Mat built from a Mat and a Rect is a view into the parent image, not a
            // copy.
            Mat fingerprint = new Mat(bgrMat, clampedRect);
            Mat fingerMask = fingerModel.getBoundedFingerMask(bgrMat.size());

            Mat preprocessedFingerprint = new Mat();
            core.preprocessFingerprint(fingerprint, preprocessedFingerprint);

            // The finger is re-expressed in crop-local coordinates by subtracting the crop's
            // top-left corner; a center at (1200, 800) with top-left (1000, 600) becomes (200,
            // 200). The tip is shifted the same way.
            Finger croppedFingerModel = new Finger(
                    new RotatedRect(
                            new Point(fingerModel.center().x - clampedRect.tl().x, fingerModel.center().y - clampedRect.tl().y),
                            fingerModel.size(),
                            fingerModel.angle()),
                    new Point(fingerModel.tip().x - clampedRect.tl().x, fingerModel.tip().y - clampedRect.tl().y));

            Mat rotatedFingerprint = new Mat();
            core.axisAlign(fingerprint, rotatedFingerprint, croppedFingerModel, rotateClockwise, Imgproc.INTER_CUBIC);

            Mat preprocessedRotatedFingerprint = new Mat();
            core.axisAlign(preprocessedFingerprint, preprocessedRotatedFingerprint, croppedFingerModel, rotateClockwise, Imgproc.INTER_CUBIC);

            Mat rotatedFingerMask = new Mat();
            // The same alignment is applied to the image, its preprocessed copy and the mask so
            // they stay pixel-aligned; nearest-neighbour keeps the mask values from being blended
            // at its edges.
            core.axisAlign(fingerMask, rotatedFingerMask, croppedFingerModel, rotateClockwise, Imgproc.INTER_NEAREST);

            Mat alignedFingerprint = new Mat();
            // Copying through the mask leaves every pixel outside the finger at zero.
            rotatedFingerprint.copyTo(alignedFingerprint, rotatedFingerMask);

            Mat preprocessedAlignedFingerprint = new Mat();
            preprocessedRotatedFingerprint.copyTo(preprocessedAlignedFingerprint, rotatedFingerMask);

            alignedFingerprint = transformFinger(alignedFingerprint, fullToQualityNetScale);

            Mat preprocessedTransformedFingerprint = transformFinger(preprocessedAlignedFingerprint, fullToQualityNetScale);

            Bitmap rawFingerprintBitmap = Util.convertMatToBitmap(alignedFingerprint);

            if (mOnyxConfig.returnRawImage())
            {
                mRawFingerprintBitmaps.add(rawFingerprintBitmap);
            }

            // Liveness is checked only for the first finger, paired with the capture network
            // input.
            if (i == 0) imageLiveness(alignedFingerprint, regionNetInput);

            invertImage(preprocessedTransformedFingerprint);
            // Scales each pixel by 1.4 after inversion to raise the contrast; a value of 100
            // becomes 140.
            preprocessedTransformedFingerprint.convertTo(preprocessedTransformedFingerprint, preprocessedTransformedFingerprint.type(), 1.4);
            if(mOnyxConfig.computeNfiqMetrics()) {
                NfiqMetrics nfiqMetricsSmall = core.computeNfiq(preprocessedTransformedFingerprint, pixelsPerInch);
                nfiqMetrics.add(nfiqMetricsSmall);
                timer.addSplit("computeNfiq");

                int nfiqScore = nfiqMetricsSmall.getNfiqScore();
                // Only the first finger can abort the capture, and only when its NFIQ score is 5,
                // the poorest on the NFIQ 1 to 5 scale.
                if (mOnyxConfig.returnOnyxErrorOnLowQuality() && i == 0 && nfiqScore == 5)
                {
                    throw new Exception(mLayoutController.getContext().getString(R.string.image_is_too_low_quality));
                }
            }

            if(mOnyxConfig.shouldBinarizeProcessedImage()) {
                // Binarization runs after NFIQ, so the NFIQ score is computed on grayscale, while
                // the processed bitmap, the WSQ data, the enhancement and the templates all see
                // the binary image.
                Imgproc.threshold(preprocessedTransformedFingerprint, preprocessedTransformedFingerprint, 128, 255, Imgproc.THRESH_BINARY);
            }
            if (mOnyxConfig.returnProcessedImage())
            {
                Bitmap processedFingerprintBitmap = Util.convertMatToBitmap(preprocessedTransformedFingerprint);
                mProcessedFingerprintBitmaps.add(processedFingerprintBitmap);
            }

            if (mOnyxConfig.returnWSQ())
            {
                mWsqData.add(core.matToWsq(preprocessedTransformedFingerprint, "Sample Vendor Corp.", pixelsPerInch));
            }

            Mat rgb = new Mat();
            Mat gray = new Mat();
            if (mOnyxConfig.returnEnhancedImage())
            {
                // When enhancement is off, rgb and gray stay empty, and the templates below are
                // built from the processed image instead.
                core.enhanceFingerprint(preprocessedTransformedFingerprint, rgb, gray);
                Bitmap enhancedFingerprintBitmap = Util.convertMatToBitmap(rgb);
                mEnhancedFingerprintBitmaps.add(enhancedFingerprintBitmap);
            }

            // Any other template setting adds no template for this finger.
            switch(mOnyxConfig.getReturnFingerprintTemplate()) {
                case INNOVATRICS:
                    if (mOnyxConfig.returnEnhancedImage())
                    {
                        FingerprintTemplate fingerprintTemplate = core.generateFingerprintTemplate(rgb);
                        mFingerprintTemplates.add(fingerprintTemplate);
                    } else {
                        FingerprintTemplate fingerprintTemplate = core.generateFingerprintTemplate(preprocessedTransformedFingerprint);
                        mFingerprintTemplates.add(fingerprintTemplate);
                    }
                    break;
                case ISO:
                    if (mOnyxConfig.returnEnhancedImage())
                    {
                        FingerprintTemplate fingerprintTemplate = core.generateIsoFingerprintTemplate(rgb);
                        mFingerprintTemplates.add(fingerprintTemplate);
                    } else {
                        FingerprintTemplate fingerprintTemplate = core.generateIsoFingerprintTemplate(preprocessedTransformedFingerprint);
                        mFingerprintTemplates.add(fingerprintTemplate);
                    }
                    break;
            }

            alignedFingerprint.release();
            fingerprint.release();
            rotatedFingerMask.release();
            preprocessedFingerprint.release();
            preprocessedTransformedFingerprint.release();
            rgb.release();
            gray.release();
        }
        return nfiqMetrics;
    }

    /**
     * The scale is the ppi-derived factor when one was found and the configured crop factor
     * otherwise; the finger is then cropped if a crop size is set and mirrored horizontally.
     */
    private Mat transformFinger(Mat finger, double fullToQualityNetScale)
    {
        double scale;
        if(fullToQualityNetScale > 0) {
            scale = fullToQualityNetScale;
        } else {
            scale = mOnyxConfig.getCropFactor();
        }
        finger = Util.smartResize(finger, scale);

        // A crop size with zero area disables cropping.
        if (mOnyxConfig.getCropSize().area() > 0)
        {
            Size cropSize = mOnyxConfig.getCropSize();
            finger = Util.cropFingerprint(finger, cropSize);
        }

        // Flip code 1 mirrors the image around the vertical axis.
        Core.flip(finger, finger, 1);

        return finger;
    }

    /**
     * When OnyxLive is on, the finger and region images are each resized to 224x224 and joined
     * side by side into one 448x224 image for the liveness request.
     */
    private void imageLiveness(Mat finger, Mat region)
    {
        if (mOnyxConfig.useOnyxLive())
        {
            Mat fingerprintResizedForOnyxLiveness = new Mat();
            Imgproc.resize(finger, fingerprintResizedForOnyxLiveness, new Size(224, 224), 0, 0, Imgproc.INTER_AREA);

            Mat regionResizedForOnyxLiveness = new Mat();
            Imgproc.resize(region, regionResizedForOnyxLiveness, new Size(224, 224), 0, 0, Imgproc.INTER_AREA);

            List<Mat> src = Arrays.asList(fingerprintResizedForOnyxLiveness, regionResizedForOnyxLiveness);
            Mat dst = new Mat();
            Core.hconcat(src, dst);

            doLivenessCheck(Util.convertMatToBitmap(dst));
        }
    }

    private void processFullFrameImage(Mat fullFrameImage) {
        mFullFrameBitmap = Util.convertMatToBitmap(fullFrameImage);
    }

    private void invertImage(Mat finger) {
        Core.bitwise_not(finger, finger);
    }

    /**
     * Runs after doInBackground. Errors are classified by comparing the stored message with the
     * same localized strings the exceptions were built from, ignoring case, and anything unmatched
     * becomes FINGERPRINT_CAPTURE_FAILURE.
     */
    @Override
    protected void onPostExecute(Void result)
    {
        if (mException != null)
        {
            String message = mException.getMessage();
            OnyxError onyxError;

            if (mLayoutController.getContext().getString(R.string.no_fingers_detected).equalsIgnoreCase(message))
            {
                onyxError = new OnyxError(OnyxConfiguration.ErrorCallback.Error.NO_FINGERS_DETECTED, message, mException);
            }
            else if (mLayoutController.getContext().getString(R.string.image_is_too_low_quality).equalsIgnoreCase(message))
            {
                onyxError = new OnyxError(OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_TOO_LOW_QUALITY, message, mException);
            }
            else
            {
                onyxError = new OnyxError(OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_CAPTURE_FAILURE, message, mException);
            }

            mErrorCallback.onError(onyxError);
        }
        else
        {
            setOnyxResult();
        }
    }

    /**
     * The result is assembled before the license check, so it is ready when the completion gate
     * fires from either the direct path or the license callback.
     */
    private void setOnyxResult()
    {
        mOnyxResult = new OnyxResult();
        mOnyxResult.setRawFingerprintImages(mRawFingerprintBitmaps);
        mOnyxResult.setProcessedFingerprintImages(mProcessedFingerprintBitmaps);
        mOnyxResult.setSlapImage(mSlapImage);
        mOnyxResult.setFullFrameImage(mFullFrameBitmap);
        mOnyxResult.setEnhancedFingerprintImages(mEnhancedFingerprintBitmaps);
        mOnyxResult.setWsqData(mWsqData);
        mOnyxResult.setFingerprintTemplates(mFingerprintTemplates);

        checkLicenseSyncStatus();
    }

    private void doLivenessCheck(Bitmap bitmap)
    {
        AsyncLivenessRequest asyncLivenessRequest = new AsyncLivenessRequest(this);
        asyncLivenessRequest.doLivenessCheck(mLayoutController.getContext(), bitmap);
    }

    /**
     * When a sync is due, the server request answers through onLicenseValidated; otherwise the
     * license flag is set immediately and the gate is checked.
     */
    private void checkLicenseSyncStatus()
    {
        if (licenseInfoNeedsSynced())
        {
            incrementUseCountOnLicenseServer();
        }
        else
        {
            mLicenseResultReceived = true;
            areAllAsyncsComplete();
        }
    }

    /**
     * A sync is needed when the next-sync interval has passed or the last stored server response
     * was invalid.
     */
    private boolean licenseInfoNeedsSynced()
    {
        LicenseSharedPrefs sharedPrefs = new LicenseSharedPrefs();
        return sharedPrefs.isNextSyncTimeIntervalExceeded(mLayoutController.getContext()) || sharedPrefs.lastResponseStatusWasInvalid(mLayoutController.getContext());
    }

    private void incrementUseCountOnLicenseServer()
    {
        AsyncLicenseRequest asyncLicenseRequest = new AsyncLicenseRequest(this);
        asyncLicenseRequest.incrementLicenseUsage(mLayoutController.getContext(), mOnyxConfig.getLicenseKey());
    }

    @Override
    public void onLicenseValidated(boolean valid, String statusMessage)
    {
        // An invalid license reports LICENSING_FAILURE and leaves the license flag false, so the
        // success gate cannot open.
        if (!valid)
        {
            OnyxError licensingFailure = new OnyxError(
                    OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE,
                    mLayoutController.getContext().getString(R.string.license_needs_synchronization),
                    mException
            );

            mErrorCallback.onError(licensingFailure);
        }
        else
        {
            mLicenseResultReceived = true;
            areAllAsyncsComplete();
        }
    }

    @Override
    public void onLivenessResult(double livenessScore)
    {
        // The flag is set before the score is checked; a score of -1 marks a failed check and
        // reports LIVENESS_FAILURE instead of reaching the gate.
        mLivenessResultReceived = true;

        if (livenessScore != -1)
        {
            // For example, a score of 0.873 is logged as 87.3% confidence.
            Timber.i("Live finger with %.1f%% confidence.", livenessScore * 100.0);
            mMetrics.setLivenessConfidence(livenessScore);
            areAllAsyncsComplete();
        }
        else
        {
            OnyxError livenessFailure = new OnyxError(
                    OnyxConfiguration.ErrorCallback.Error.LIVENESS_FAILURE,
                    mLayoutController.getContext().getString(R.string.liveness_detection_failed),
                    mException);
            mErrorCallback.onError(livenessFailure);
        }
    }

    @Override
    public void onMetricsResult(FingerprintCaptureMetricsResult fingerprintCaptureMetricsResult)
    {
        mFingerprintCaptureMetricsReceived = true;
        areAllAsyncsComplete();
    }

    /**
     * Each completion path calls this gate, and success is reported only once all three flags are
     * true, whatever order the replies arrive in.
     */
    private void areAllAsyncsComplete()
    {
        if (mLicenseResultReceived && mLivenessResultReceived && mFingerprintCaptureMetricsReceived)
        {
            incrementUsageCount();
            onOnyxSuccess();
        }
    }

    private void onOnyxSuccess()
    {
        // With no result or no configured Onyx instance, nothing is delivered, but the capturing
        // animation is still stopped below.
        if (mOnyxResult != null && mOnyxConfig.getConfiguredOnyx() != null)
        {
            mOnyxResult.setMetrics(mMetrics);
            mOnyxConfig.getConfiguredOnyx().onOnyxSuccess(mOnyxResult);
        }
        captureAnimationCallback.onCapturing(false);
    }

    /**
     * Adds one to the usage count kept in the license shared preferences each time the success
     * gate opens.
     */
    private void incrementUsageCount()
    {
        LicenseSharedPrefs licenseSharedPrefs = new LicenseSharedPrefs();
        licenseSharedPrefs.incrementUsageCount(mLayoutController.getContext());
    }

    /**
     * Used only on the Camera2 streaming path as the YUV frame width; it must match the bytes
     * passed to execute.
     */
    private int largestPreviewWidth = 0;

    public void setLargestPreviewWidth(int previewWidth) {
        this.largestPreviewWidth = previewWidth;
    }

    private int largestPreviewHeight = 0;
    public void setLargestPreviewHeight(int previewHeight) {
        this.largestPreviewHeight = previewHeight;
    }
}
