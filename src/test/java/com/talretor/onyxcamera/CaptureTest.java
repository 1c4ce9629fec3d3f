/*
 * Drives the capture screen end to end under Robolectric. A shadowed Camera1 device hands back a
 * chosen JPEG whenever a picture is taken, and helpers register Camera2 characteristics, start the
 * screen and push synthetic YUV finger frames into preview callbacks. Each test builds a
 * configuration and waits for it to appear in onyx.configured. It then creates the screen on the
 * test activity and reaches the fragment's private layout controller and camera by reflection.
 * Results and errors land in onyx.results and onyx.errors, and the waits stop on either, so every
 * test asserts on these lists afterwards.
 */
package com.talretor.onyxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxConfigurationBuilder;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.ui.Camera2LayoutController;
import com.talretor.onyxcamera.ui.CameraLayoutController;
import com.talretor.onyxcamera.ui.OnyxCamera1Fragment;
import com.talretor.onyxcamera.ui.OnyxCamera2Fragment;
import com.talretor.onyxcamera.ui.OnyxFragment;
import com.talretor.onyxcamera.ui.reticles.FingerReticleView;
import com.talretor.onyxcamera.ui.reticles.Reticle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.Consumer;

import standins.LivenessServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.ShadowPictureCamera.class)
public class CaptureTest {

    /** The device's camera takes the picture that the test gives it. */
    @Implements(Camera.class)
    public static class ShadowPictureCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow itself; tests set it before a picture is
         * taken, and setUp puts a finger back before each test, so a replaced picture never
         * carries over.
         */
        static byte[] picture;
        /**
         * Robolectric fills this with the Camera being shadowed, so the callback receives the same
         * camera object the code under test opened.
         */
        @RealObject
        private Camera camera;

        /**
         * Answers at once on the calling thread and skips the shutter and raw callbacks; only the
         * JPEG callback receives the bytes.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    private OnyxTestSupport onyx;
    private OnyxFragment fragment;
    private CameraLayoutController controller;
    private Camera camera;

    @Before
    public void setUp() {
        // A fresh support object per test, so the configured, results and errors lists start
        // empty.
        onyx = new OnyxTestSupport();
        OnyxTestSupport.licenseValidatedBefore(RuntimeEnvironment.getApplication());
        OnyxTestSupport.hostGrantsCameraAndServices();
        // Camera id 0 is registered as a back camera with sensor orientation 90; the first test
        // expects its display orientation of 90 to follow from this.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // A 720 by 1280 portrait finger, print 1, with ridges at 30 degrees, encoded as the JPEG
        // every takePicture returns unless a test replaces it.
        ShadowPictureCamera.picture = FingerImages.jpeg(FingerImages.finger(720, 1280, 30, 1));
    }

    /**
     * Order matters: the configuration is built before waiting for it to reach onyx.configured,
     * create must run before the fragment can be found by its tag, and the controller and camera
     * fields are read only once the fragment exists.
     */
    private void startCaptureScreen(OnyxConfigurationBuilder builder) {
        builder.buildOnyxConfiguration();
        OnyxTestSupport.idleUntil(() -> !onyx.configured.isEmpty());
        onyx.configured.get(0).create(onyx.activity);
        fragment = (OnyxFragment) onyx.activity.getFragmentManager().findFragmentByTag("onyxFragment");
        controller = ReflectionHelpers.getField(fragment, "cameraLayoutController");
        camera = ReflectionHelpers.getField(controller, "camera");
        // Adds 640 by 360 to the camera's supported preview sizes; the first test expects the
        // resulting preview height of 360.
        shadowOf(camera.getParameters()).addSupportedPreviewSize(640, 360);
        TextureView preview = controller.getOnyxPreviewState().getTextureView();
        // The preview's surface listener is called directly with a 1080 by 1920 surface, which is
        // what starts the camera preview in these tests.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    /** A back camera that Camera2 reports at the given hardware level with the given capability. */
    private void addCamera2(int hardwareLevel, int capability) {
        // The characteristics carry only the keys set here: back lens, orientation 90, a 1280 by
        // 720 active array, one auto white balance region and a single capability. Registering
        // them as camera "0" lets the screen choose Camera1 or Camera2 from the level and
        // capability.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 720));
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{capability});
        // Two output sizes are listed: YUV_420_888 at 640 by 360 and format 0x21 at 1280 by 720.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 360))
                .addOutputSize(0x21, new Size(1280, 720))
                .build());
        CameraManager cameraManager = (CameraManager) onyx.activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics);
    }

    /** Shows the camera a finger, frame after frame, until the given number of results is in. */
    private void showFinger(int results, Consumer<byte[]> camera) {
        // A 360 by 640 portrait finger is turned a quarter turn into the sensor's 640 by 360
        // landscape, then packed as a 4:2:0 frame of 640*360*3/2 = 345600 bytes; the same frame is
        // sent every time.
        byte[] frame = FingerImages.yuv(FingerImages.sensor(FingerImages.finger(360, 640, 30, 1)));
        // Stops on the wanted number of results, on the first error, or after 400 frames. With the
        // 25 ms pause that allows at least ten seconds before giving up, and the loop asserts
        // nothing, so callers check the lists afterwards.
        for (int i = 0; i < 400 && onyx.results.size() < results && onyx.errors.isEmpty(); i++) {
            camera.accept(frame);
            // Idling the main looper runs whatever the frame posted there, so results and errors
            // can reach the lists between frames.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts a manual capture, focuses, and waits for its outcome. */
    private void captureManually() {
        // capture() must ask the camera to focus; reporting focus success then lets the flow reach
        // takePicture, which the shadow answers with the current picture.
        onyx.configured.get(0).capture();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Waits for either outcome, so a test that expects a result must still check that the
        // errors list stayed empty.
        OnyxTestSupport.idleUntil(() -> !onyx.results.isEmpty() || !onyx.errors.isEmpty());
    }

    @Test
    public void captureScreenShowsThePreviewUnderTheReticle() {
        // A legacy-level Camera2 device, which lists only backward compatibility, stays on Camera1.
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
        // RIGHT is passed here so that the reticle's own orientation can be compared with it
        // below.
        startCaptureScreen(onyx.builder().useManualCapture(true).reticleOrientation(Reticle.Orientation.RIGHT));

        assertTrue(fragment instanceof OnyxCamera1Fragment);
        assertTrue(fragment.isResumed());
        assertNotNull(onyx.activity.findViewById(R.id.fragment_container));
        FingerReticleView reticle = (FingerReticleView) controller.getReticle();
        assertEquals(Reticle.Orientation.RIGHT, reticle.getOrientation());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // 360 is the height of the 640 by 360 size that startCaptureScreen added to the supported
        // preview sizes.
        assertEquals(360, camera.getParameters().getPreviewSize().height);

        // Creating the screen again replaces its fragment.
        onyx.configured.get(0).create(onyx.activity);
        // Only fragments of the capture type are counted, so other fragments on the activity do
        // not affect the expected total of one.
        assertEquals(1, onyx.activity.getFragmentManager().getFragments().stream()
                .filter(shown -> shown instanceof OnyxFragment).count());
    }

    @Test
    public void autoCaptureOfAFingerReturnsTheImagesAndDataAskedFor() {
        // Every optional output is asked for, so each list in the result should hold one entry for
        // the single finger in the frame.
        startCaptureScreen(onyx.builder().returnRawImage(true).returnProcessedImage(true).returnEnhancedImage(true)
                .returnWSQ(true).returnFingerprintTemplate(OnyxConfiguration.FingerprintTemplateType.ISO)
                .computeNfiqMetrics(true));
        // The first result comes from preview frames alone, with no capture() call.
        showFinger(1, shadowOf(camera)::invokePreviewCallback);
        assertTrue(onyx.errors.isEmpty());
        OnyxResult result = onyx.results.get(0);
        assertEquals(1, result.getRawFingerprintImages().size());
        assertEquals(1, result.getProcessedFingerprintImages().size());
        assertEquals(1, result.getEnhancedFingerprintImages().size());
        assertEquals(1, result.getWsqData().size());
        FingerprintTemplate template = result.getFingerprintTemplates().get(0);
        assertFalse(template.isEmpty());
        int nfiq = result.getMetrics().getNfiqMetrics().get(0).getNfiqScore();
        assertTrue(nfiq >= 1 && nfiq <= 5);
        // 0.8 is the default capture quality threshold shown in ConfigurationTest; the captured
        // frame must score above it.
        assertTrue(result.getMetrics().getQualityMetric() > 0.8);

        // capture() starts another round on the same screen, and showFinger then waits until the
        // total reaches two results.
        onyx.configured.get(0).capture();
        showFinger(2, shadowOf(camera)::invokePreviewCallback);
        assertEquals(2, onyx.results.size());
    }

    @Test
    public void manualCaptureTakesThePictureOnceFocusedEachTime() {
        // An all-black three-channel picture, 1280 rows by 720 columns, holds no finger, so
        // processing ends in NO_FINGERS_DETECTED.
        ShadowPictureCamera.picture = FingerImages.jpeg(Mat.zeros(1280, 720, CvType.CV_8UC3));
        startCaptureScreen(onyx.builder().useManualCapture(true).returnRawImage(true));
        captureManually();
        assertEquals(OnyxConfiguration.ErrorCallback.Error.NO_FINGERS_DETECTED, onyx.errors.get(0).getError());
        // The error path must also remove the loading spinner, looked up by its tag under the
        // content view.
        assertNull(onyx.activity.findViewById(android.R.id.content).findViewWithTag("onyxLoadingSpinner"));

        // The same screen captures again, this time a finger.
        onyx.errors.clear();
        ShadowPictureCamera.picture = FingerImages.jpeg(FingerImages.finger(720, 1280, 30, 1));
        captureManually();
        assertTrue(onyx.errors.isEmpty());
        assertEquals(1, onyx.results.get(0).getRawFingerprintImages().size());
    }

    @Test
    public void manualCaptureThatCannotFocusIsAnAutofocusFailure() {
        startCaptureScreen(onyx.builder().useManualCapture(true));
        onyx.configured.get(0).capture();
        // Focus is reported as failed, so the only outcome expected is AUTOFOCUS_FAILURE with no
        // result.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        OnyxTestSupport.idleUntil(() -> !onyx.errors.isEmpty());

        assertEquals(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE, onyx.errors.get(0).getError());
        assertTrue(onyx.results.isEmpty());
    }

    @Test
    public void livenessConfidenceFromTheServerIsInTheMetrics() throws IOException {
        // The server stays open only inside the try block, so the whole capture finishes before it
        // closes.
        try (LivenessServer liveness = new LivenessServer()) {
            // The remote configuration's livenessUrl points liveness checks at this server.
            OnyxTestSupport.setRemoteConfig(onyx.activity, "livenessUrl", liveness.url());
            startCaptureScreen(onyx.builder().useManualCapture(true).useOnyxLive(true));
            captureManually();
        }

        assertTrue(onyx.errors.isEmpty());
        double confidence = onyx.results.get(0).getMetrics().getLivenessConfidence();
        assertTrue(confidence > 0 && confidence <= 1);
    }

    @Test
    public void livenessIsCheckedOnASlapImage() throws IOException {
        try (LivenessServer liveness = new LivenessServer()) {
            OnyxTestSupport.setRemoteConfig(onyx.activity, "livenessUrl", liveness.url());
            // Two prints side by side, 720 by 1280 overall, so the slap image holds more than one
            // finger.
            ShadowPictureCamera.picture = FingerImages.jpeg(FingerImages.twoFingers());
            startCaptureScreen(onyx.builder().useManualCapture(true).useOnyxLive(true).returnSlapImage(true));
            captureManually();
        }

        assertTrue(onyx.errors.isEmpty());
        assertNotNull(onyx.results.get(0).getSlapImage());
        assertTrue(onyx.results.get(0).getMetrics().getLivenessConfidence() > 0);
    }

    @Test
    public void unreachableLivenessServerIsALivenessFailure() throws IOException {
        // Opening and then closing the server gives a url of a server no longer running, and the
        // capture must end in LIVENESS_FAILURE with no result.
        LivenessServer stopped = new LivenessServer();
        stopped.close();
        OnyxTestSupport.setRemoteConfig(onyx.activity, "livenessUrl", stopped.url());
        startCaptureScreen(onyx.builder().useManualCapture(true).useOnyxLive(true));
        captureManually();

        assertEquals(OnyxConfiguration.ErrorCallback.Error.LIVENESS_FAILURE, onyx.errors.get(0).getError());
        assertTrue(onyx.results.isEmpty());
    }

    @Test
    public void camera2StreamingCapturesFromThePreviewFrame() {
        // A FULL level device with the manual sensor capability makes the screen choose the
        // Camera2 fragment, unlike the legacy device in the first test.
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
        // startCaptureScreen is not used here, since it reads a Camera1 camera field from the
        // controller and adds Camera1 preview sizes.
        onyx.builder().useCamera2PreviewStreaming(true, 15, 30).returnRawImage(true).buildOnyxConfiguration();
        OnyxTestSupport.idleUntil(() -> !onyx.configured.isEmpty());
        onyx.configured.get(0).create(onyx.activity);
        fragment = (OnyxFragment) onyx.activity.getFragmentManager().findFragmentByTag("onyxFragment");
        assertTrue(fragment instanceof OnyxCamera2Fragment);
        Camera2LayoutController controller = ReflectionHelpers.getField(fragment, "cameraLayoutController");
        controller.getOnyxPreviewState().getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        // Frames are handed straight to the controller's onPreviewFrame instead of going through a
        // camera shadow.
        showFinger(1, controller::onPreviewFrame);

        assertTrue(onyx.errors.isEmpty());
        assertEquals(1, onyx.results.get(0).getRawFingerprintImages().size());

        // As with Camera1, capture() starts a second round, and two results are expected in total.
        onyx.configured.get(0).capture();
        showFinger(2, controller::onPreviewFrame);
        assertEquals(2, onyx.results.size());
    }
}
