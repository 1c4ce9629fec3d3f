/*
 * Runs remote configuration loading, match result upload, capture metrics upload and sync setup
 * against a local AWS server on port 48443. Each test starts its own server and stopAws closes it
 * afterwards. Tables and items are seeded with createTable and putItem. A test then waits with
 * OnyxTestSupport.idleUntil until a callback has fired or an item appears, and asserts on the
 * saved item's typed attribute maps, where "S" holds a string and "N" a number.
 */
package com.talretor.onyxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.google.gson.JsonObject;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.awsmobile.AWSCognito;
import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigClient;
import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigHelper;
import com.talretor.onyxcamera.ui.fingerprintcapture.FingerprintCaptureMetricsFactory;
import com.talretor.onyxcamera.ui.fingerprintcapture.FingerprintCaptureMetricsResult;
import com.talretor.onyxcamera.util.UploadMatchResult;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import standins.AwsServer;

/**
 * The AWS jobs against the AWS stand-in, which the regions override in the build's test settings
 * puts at 127.0.0.1:48443.
 */
@RunWith(RobolectricTestRunner.class)
public class AwsTest {

    /**
     * These names must match the tables the code under test reads and writes, or the seeded and
     * checked items miss each other.
     */
    private static final String REMOTE_CONFIG_TABLE = "onyxcamerarelease-mobilehub-1699835068-RemoteConfig";
    private static final String CAPTURE_METRICS_TABLE = "onyxcamerarelease-mobilehub-1699835068-CaptureMetrics";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects messages from RemoteConfigClient's error callback; a CopyOnWriteArrayList copes
     * with that callback running on another thread.
     */
    private final List<String> setupErrors = new CopyOnWriteArrayList<>();
    private AwsServer aws;

    /** The SDK speaks HTTPS only; the stand-in is plain HTTP, so https URLs are opened as http. */
    @BeforeClass
    public static void openHttpsAsHttp() {
        try {
            // Returning null for other protocols lets URL keep its default handlers. The rebuilt
            // URL keeps host, port and getFile, which holds both path and query.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySetInThisJvm) {
            // Set once per JVM; another test class's run set it already.
        }
    }

    private void startAws() throws IOException {
        aws = new AwsServer(48443);
    }

    @After
    public void stopAws() {
        // The null check covers a test whose startAws threw before assigning the server.
        if (aws != null) {
            aws.close();
        }
    }

    private void loadRemoteConfig() {
        // Set by the constructor's last callback; the wait ends once it fires, whether or not the
        // load succeeded.
        AtomicBoolean requested = new AtomicBoolean();
        OnyxConfiguration config = OnyxConfiguration.builder().licenseKey(OnyxTestSupport.LICENSE_KEY).build();
        // The client is kept in no variable; its constructor starts the request on its own.
        new RemoteConfigClient(app, config, (error, message, e) -> setupErrors.add(message), () -> requested.set(true));
        OnyxTestSupport.idleUntil(requested::get);
    }

    @Test
    public void remoteConfigAppliesDeviceThenLicenseEntries() throws IOException {
        startAws();
        // Worked case: the "robolectric" model entry gives a reticle scale of 2.0, beating the
        // "all" entry's 1.5. The license entry's brightness of 60 beats the "all" entry's 40.
        // cam2Blacklist appears only in the license entry, and no entry has a liveness URL, so
        // that lookup is expected to be null.
        aws.putItem(REMOTE_CONFIG_TABLE, "userId", "{\"userId\":{\"S\":\"remoteConfig\"},"
                + "\"buildModels\":{\"M\":{\"robolectric\":{\"M\":{\"reticleScaleMultiplier\":{\"S\":\"2.0\"}}},"
                + "\"all\":{\"M\":{\"reticleScaleMultiplier\":{\"S\":\"1.5\"},\"brightness\":{\"S\":\"40\"}}}}},"
                + "\"licenseKeys\":{\"M\":{\"1234-5678\":{\"M\":{\"brightness\":{\"S\":\"60\"},\"cam2Blacklist\":{\"S\":\"true\"}}}}}}");
        loadRemoteConfig();

        assertTrue(setupErrors.isEmpty());
        assertEquals(2.0f, RemoteConfigHelper.getReticleScaleMultiplier(app), 0f);
        assertEquals(60, RemoteConfigHelper.getBrightness(app));
        assertTrue(RemoteConfigHelper.isCam2Blacklist(app));
        assertNull(RemoteConfigHelper.getLivenessUrl(app));
    }

    @Test
    public void remoteConfigSkipsToItsCallbackWhenTheServerFails() throws IOException {
        startAws();
        // Nothing is seeded, so the lookup fails; the test expects no error message and the
        // default multiplier of 1.
        loadRemoteConfig();

        assertTrue(setupErrors.isEmpty());
        assertEquals(1f, RemoteConfigHelper.getReticleScaleMultiplier(app), 0f);
    }

    @Test
    public void matchResultIsSavedWithItsOutcomeAndTime() throws IOException {
        startAws();
        aws.createTable(CAPTURE_METRICS_TABLE);
        // The item is polled for rather than read at once, because the upload completes after this
        // call returns.
        new UploadMatchResult(app, "transaction-1", true, "enrolled").uploadMatchResult();
        OnyxTestSupport.idleUntil(() -> aws.getItem(CAPTURE_METRICS_TABLE, "userId", "transaction-1") != null);

        JsonObject saved = aws.getItem(CAPTURE_METRICS_TABLE, "userId", "transaction-1");
        assertEquals("enrolled", saved.getAsJsonObject("database").get("S").getAsString());
        // Only presence is checked; the item's JSON serves as the failure message.
        assertTrue(saved.toString(), saved.has("matchSuccess"));
        // Expects an ISO-8601 UTC timestamp: a four-digit year, month and day, then "T", ending in
        // "Z".
        assertTrue(saved.getAsJsonObject("updatedAt").get("S").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
    }

    @Test
    public void captureMetricsAreComputedAndUploaded() throws IOException {
        startAws();
        aws.createTable(CAPTURE_METRICS_TABLE);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(camera)).set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        // Camera "0" is registered with a minimum focus distance of 10, so the metrics can read
        // it; the later assertion expects 10.0 in minLensFocusDist.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        OnyxConfiguration config = OnyxConfiguration.builder().licenseKey(OnyxTestSupport.LICENSE_KEY).subjectId("subject-7")
                .activityForRunningConfiguredOnyx(Robolectric.buildActivity(Activity.class).setup().get()).build();
        List<FingerprintCaptureMetricsResult> results = new CopyOnWriteArrayList<>();
        new FingerprintCaptureMetricsFactory().getFingerprintCaptureMetrics(config, FingerImages.finger(300, 512, 30, 1), results::add).process();
        // There are two waits: first for the result callback that supplies the transaction id,
        // then for the item stored under that id.
        OnyxTestSupport.idleUntil(() -> !results.isEmpty());
        String transaction = results.get(0).getTransactionUUID();
        OnyxTestSupport.idleUntil(() -> aws.getItem(CAPTURE_METRICS_TABLE, "userId", transaction) != null);

        JsonObject saved = aws.getItem(CAPTURE_METRICS_TABLE, "userId", transaction);
        assertEquals("subject-7", saved.getAsJsonObject("uniqueUserId").get("S").getAsString());
        assertEquals(OnyxTestSupport.LICENSE_KEY, saved.getAsJsonObject("onyxLicenseKey").get("S").getAsString());
        assertEquals(10.0, saved.getAsJsonObject("minLensFocusDist").get("N").getAsDouble(), 0);
        double nfiq = saved.getAsJsonObject("nfiqScore").get("N").getAsDouble();
        // NFIQ scores run from 1 to 5, so only the range is checked, not an exact value.
        assertTrue(nfiq >= 1 && nfiq <= 5);
    }

    @Test
    public void cognitoSyncIsSetUp() throws IOException {
        startAws();
        // There are no assertions; the test passes as long as initializeSync does not throw.
        new AWSCognito().initializeSync(app);
    }
}
