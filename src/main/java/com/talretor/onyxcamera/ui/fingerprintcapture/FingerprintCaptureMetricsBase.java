/*
 * Scores a preprocessed fingerprint image with NFIQ, saves and reloads its template in app-private
 * storage, verifies it against a stored template, and can send a metrics record to DynamoDB.
 * process() creates a fresh result object and stores the NFIQ score. When the configuration
 * enables uploads, it then checks connectivity, initializes the AWS mobile client from a raw
 * resource, builds a DynamoDB mapper and saves the record on a new thread. The callback gets the
 * shared result when there is no connection, when AWS setup fails, or once the save has been
 * started. matchFingerprintTemplate writes into that result object, so process() must run before
 * it.
 */
package com.talretor.onyxcamera.ui.fingerprintcapture;

import android.content.Context;
import android.os.Build;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.models.nosql.CaptureMetricsDO;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyx.core;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.ui.util.Camera2CharacteristicsUtil;
import com.talretor.onyxcamera.util.NetworkUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opencv.core.Mat;

import timber.log.Timber;

/**
 * Computes, saves and optionally uploads fingerprint capture metrics.
 */
public class FingerprintCaptureMetricsBase implements FingerprintCaptureMetrics {

    /* class attributes */
    private final Mat fingerprintNormalized;
    /**
     * Activity taken from the configuration, used for private file access, resources and the
     * device locale.
     */
    private final Context context;
    private final OnyxConfiguration onyxConfig;

    /* NFIQ metric */
    private int nfiqScore = 0;

    /* callback */
    private FingerprintCaptureMetricsCallback fingerprintCaptureMetricsCallback;

    /* AWS */
    private FingerprintCaptureMetricsResult fingerprintCaptureMetricsResult;
    /**
     * Built in initializeDatabase from the raw resource and passed to the AWS mobile client.
     */
    private AWSConfiguration awsConfiguration;
    /**
     * Assigned in createDynamoDBClient before the upload thread starts, then read on that thread
     * by createCaptureMetricsDO.
     */
    private DynamoDBMapper dynamoDBMapper;

    /**
     * Only stores its inputs; no metrics are computed until process() is called.
     */
    public FingerprintCaptureMetricsBase(OnyxConfiguration onyxConfig,
                                         Mat fingerprintPreprocessed,
                                         FingerprintCaptureMetricsCallback fingerprintCaptureMetricsCallback) {
        this.context = onyxConfig.getActivityForRunningConfiguredOnyx();
        this.onyxConfig = onyxConfig;
        this.fingerprintNormalized = fingerprintPreprocessed;
        this.setFingerprintCaptureMetricsCallback(fingerprintCaptureMetricsCallback);
    }

    @Override
    public void process() {
        // A new object on each call, so a match result from an earlier run is discarded.
        fingerprintCaptureMetricsResult = new FingerprintCaptureMetricsResult();
        // Kept in a field so the record built later on the upload thread includes it.
        nfiqScore = computeNfiq();
        // With uploads disabled, process returns without calling the callback, because only the
        // upload chain invokes it.
        if (onyxConfig.uploadMetrics()) uploadMetrics();
    }

    @Override
    public int computeNfiq() {
        // The fixed argument 500 is passed through as is, and only the score is taken from the
        // returned object.
        return core.computeNfiq(fingerprintNormalized, 500).getNfiqScore();
    }

    @Override
    public boolean saveFingerprintTemplate(int nfiqScore) {
        boolean result = false;
        try {
            // The template comes from the same normalized image; the score is whatever the caller
            // passes, for example the value from computeNfiq.
            FingerprintTemplate fingerprintTemplate = core.generateFingerprintTemplate(fingerprintNormalized);
            fingerprintTemplate.setNfiqScore(nfiqScore);
            // MODE_PRIVATE replaces any existing file of this name, so only the latest saved
            // template is kept.
            FileOutputStream fileOutputStream = context.openFileOutput(ENROLL_FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(fingerprintTemplate);
            objectOutputStream.close();
            result = true;
        } catch (Exception exception) {
            // A failure while generating, opening or writing is reported as
            // FINGERPRINT_TEMPLATE_IO_ERROR, and false is returned.
            onyxConfig.getConfiguredOnyx().onOnyxError(
                    OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_TEMPLATE_IO_ERROR, exception.getMessage(), exception);
        }
        return result;

    }

    @Override
    public FingerprintTemplate loadFingerprintTemplate() {
        FingerprintTemplate fingerprintTemplate = null;
        // A missing file returns null without reporting an error.
        if (context.getFileStreamPath(ENROLL_FILENAME).exists()) {
            try (FileInputStream fileInputStream = context.openFileInput(ENROLL_FILENAME);
                 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                fingerprintTemplate = (FingerprintTemplate) objectInputStream.readObject();
            } catch (IOException | ClassNotFoundException exception) {
                // A read or class-resolution failure is reported, and null is returned.
                onyxConfig.getConfiguredOnyx().onOnyxError(
                        OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_TEMPLATE_IO_ERROR, exception.getMessage(), exception);
            }
        }
        return fingerprintTemplate;
    }

    @Override
    public boolean matchFingerprintTemplate(FingerprintTemplate fingerprintTemplate) {
        boolean result = false;
        double matchScore = core.pyramidVerify(fingerprintTemplate, fingerprintNormalized);
        // A score of 0.05 gives FAIL and false, while 0.1 or higher gives SUCCESS and true; the
        // score itself is not stored in the result.
        if (matchScore < 0.1) {
            fingerprintCaptureMetricsResult.setMatchResult("FAIL");
        } else {
            result = true;
            fingerprintCaptureMetricsResult.setMatchResult("SUCCESS");
        }
        return result;
    }

    @Override
    public void uploadMetrics() {
        NetworkUtil networkUtil = new NetworkUtil();
        // The check completes asynchronously, so uploadMetrics returns before either branch runs.
        networkUtil.isInternetAvailable(new NetworkUtil.InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean isInternetAvailable, Exception exception) {
                if (isInternetAvailable) {
                    initializeDatabase();
                } else {
                    // Without a connection the result is delivered with no transaction UUID.
                    fingerprintCaptureMetricsCallback.onMetricsResult(fingerprintCaptureMetricsResult);
                }
            }
        });
    }

    @Override
    public void setFingerprintCaptureMetricsCallback(FingerprintCaptureMetricsCallback fingerprintCaptureMetricsCallback) {
        this.fingerprintCaptureMetricsCallback = fingerprintCaptureMetricsCallback;
    }

    private void initializeDatabase() {
        // The identifier is looked up by name at runtime; getIdentifier returns 0 when no such raw
        // resource exists.
        int awsCloudConfigId = context.getResources()
                .getIdentifier("onyx_camera_awsconfiguration", "raw", context.getPackageName());
        awsConfiguration = new AWSConfiguration(context, awsCloudConfigId);
        // Initialization is asynchronous; success continues to client creation, and failure
        // delivers the result without a UUID.
        AWSMobileClient.getInstance().initialize(context, awsConfiguration, new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails result) {
                createDynamoDBClient();
            }

            @Override
            public void onError(Exception e) {
                fingerprintCaptureMetricsCallback.onMetricsResult(fingerprintCaptureMetricsResult);
            }
        });

    }

    private void createDynamoDBClient() {
        try {
            AmazonDynamoDBClient amazonDynamoDBClient =
                    new AmazonDynamoDBClient(AWSMobileClient.getInstance().getAWSCredentials());
            dynamoDBMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(amazonDynamoDBClient)
                    .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                    .build();
            // A fresh random UUID for each upload serves both as the record's user id and as the
            // transaction id returned to the caller.
            String uid = UUID.randomUUID().toString();
            // The save runs on its own thread and the callback below does not wait for it, so a
            // UUID in the result does not mean the record was stored.
            uploadToAWS(uid);
            fingerprintCaptureMetricsResult.setTransactionUUID(uid);
            fingerprintCaptureMetricsCallback.onMetricsResult(fingerprintCaptureMetricsResult);
        } catch (Exception e) {
            // If building the client or mapper throws, the result is still delivered, without a
            // UUID.
            fingerprintCaptureMetricsCallback.onMetricsResult(fingerprintCaptureMetricsResult);
            Timber.e(e.getMessage());
        }
    }

    /**
     * Runs on the thread started by uploadToAWS.
     */
    private void createCaptureMetricsDO(String uniqueUserId) {
        CaptureMetricsDO captureMetricsDO = new CaptureMetricsDO();
        // The generated transaction UUID goes to setUserId, while the configured subject id goes
        // to setUniqueUserId.
        captureMetricsDO.setUserId(uniqueUserId);
        captureMetricsDO.setUniqueUserId(onyxConfig.getSubjectId());
        captureMetricsDO.setOnyxLicenseKey(onyxConfig.getLicenseKey());
        captureMetricsDO.setBuildModel(Build.MODEL);
        captureMetricsDO.setCropFactor(onyxConfig.getCropFactor());
        captureMetricsDO.setCropSize(onyxConfig.getCropSize().toString());
        captureMetricsDO.setNfiqScore((double) nfiqScore);
        captureMetricsDO.setThresholded(onyxConfig.shouldBinarizeProcessedImage());
        captureMetricsDO.setSdkInt((double) Build.VERSION.SDK_INT);
        captureMetricsDO.setCountry(getCountry());
        // The Camera2 API exists only from Lollipop on, so older devices record 0.0.
        captureMetricsDO.setMinLensFocusDist(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP  ? 0.0 : (double) new Camera2CharacteristicsUtil()
                .getMinLensDistance(onyxConfig.getActivityForRunningConfiguredOnyx()));
        DateTime loggingTime = new DateTime(); //gets current time
        // Both timestamps hold the same UTC instant, written as an ISO-8601 string by
        // DateTime.toString.
        loggingTime = loggingTime.toDateTime(DateTimeZone.UTC); //converts the time to UTC
        captureMetricsDO.setCreatedAt(loggingTime.toString()); // saves DateTime type to database as string
        captureMetricsDO.setUpdatedAt(loggingTime.toString());
        // DynamoDBMapper.save is a synchronous network call, which is why this method runs off the
        // caller's thread.
        dynamoDBMapper.save(captureMetricsDO);
    }

    private String getCountry() {
        // From Android N on, the country comes from the first configured locale; earlier versions
        // read the single locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                context.getResources().getConfiguration().getLocales().get(0).getCountry() :
                context.getResources().getConfiguration().locale.getCountry();
    }

    private void uploadToAWS(final String transactionId) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    createCaptureMetricsDO(transactionId);
                } catch (Exception e) {
                    // Upload exceptions are only printed, and the metrics callback has already
                    // been called by then.
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

}
