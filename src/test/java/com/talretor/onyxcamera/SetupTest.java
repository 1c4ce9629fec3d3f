/*
 * Robolectric tests of Onyx setup. Each test builds a configuration from OnyxTestSupport's builder
 * against a local LicenseServer whose URL sits in the remote config. It then runs the main looper
 * until a callback list changes, and checks the errors, the configured Onyx, the stored license
 * prefs, the scheduled jobs or the screen. setUp must store the licensing URL, grant the camera
 * and bind the license service before any build. tearDown closes the server after each test.
 */
package com.talretor.onyxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.licensing.LicenseSharedPrefs;
import com.talretor.onyxcamera.licensing.scheduling.NetworkSchedulerService;
import com.talretor.onyxcamera.ui.util.RequestCameraPermissionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standins.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private OnyxTestSupport onyx;
    private LicenseServer licenseServer;

    @Before
    public void setUp() throws Exception {
        onyx = new OnyxTestSupport();
        licenseServer = new LicenseServer();
        // The URL is written before any build so that the library's license check queries this
        // server, which the queries() assertions below rely on.
        OnyxTestSupport.setRemoteConfig(onyx.activity, "licensingUrl", licenseServer.url());
        OnyxTestSupport.hostGrantsCameraAndServices();
    }

    @After
    public void tearDown() {
        licenseServer.close();
    }

    @Test
    public void newKeyIsCheckedWithTheLicenseServerWhichRefusesIt() {
        onyx.builder().buildOnyxConfiguration();
        // buildOnyxConfiguration returns before the license check ends, and the answer comes from
        // a background thread, so the test idles until an error is recorded.
        OnyxTestSupport.idleUntil(() -> !onyx.errors.isEmpty());

        assertEquals(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE, onyx.errors.get(0).getError());
        assertEquals(onyx.activity.getString(R.string.license_is_not_valid), onyx.errors.get(0).getErrorMessage());
        assertTrue(onyx.configured.isEmpty());
        // The value after udid= is not fixed by the test, so only the prefix with the key is
        // compared.
        assertTrue(licenseServer.queries().get(0).startsWith("key=" + OnyxTestSupport.LICENSE_KEY + "&udid="));
        LicenseSharedPrefs licensePrefs = new LicenseSharedPrefs();
        // The refused key is still stored, and the stored status reads as invalid rather than
        // absent.
        assertEquals(OnyxTestSupport.LICENSE_KEY, licensePrefs.getLicenseKey(onyx.activity));
        assertTrue(licensePrefs.lastResponseStatusWasInvalid(onyx.activity));
        // The refusal leaves a pending job for NetworkSchedulerService that needs only some
        // network, so the check can run again later.
        List<JobInfo> jobs = ((JobScheduler) onyx.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(NetworkSchedulerService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
    }

    @Test
    public void failedCheckLeavesTheKeyToBeCheckedAgain() {
        // With the server closed, every check fails without an answer. Two setups in a row show
        // that the first failure did not leave a state that lets the second one through.
        licenseServer.close();
        for (int setup = 1; setup <= 2; setup++) {
            int errorsBefore = onyx.errors.size();
            onyx.builder().buildOnyxConfiguration();
            // The wait also ends if Onyx gets configured, so a wrongly passing second setup fails
            // on the assertion instead of timing out.
            OnyxTestSupport.idleUntil(() -> onyx.errors.size() > errorsBefore || !onyx.configured.isEmpty());
            assertEquals(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE, onyx.errors.get(errorsBefore).getError());
        }
        assertTrue(onyx.configured.isEmpty());
    }

    @Test
    public void keyValidatedBeforeConfiguresOnyx() {
        // The prefs hold the same key, a valid last result and a next sync time of
        // Integer.MAX_VALUE, so setup can finish without querying the server, as the check at the
        // end of this test shows.
        OnyxTestSupport.licenseValidatedBefore(onyx.activity);
        onyx.builder().buildOnyxConfiguration();
        OnyxTestSupport.idleUntil(() -> !onyx.configured.isEmpty());

        assertTrue(onyx.errors.isEmpty());
        assertTrue(licenseServer.queries().isEmpty());
    }

    @Test
    public void refusedCameraPermissionShowsWhyTheCameraIsNeeded() {
        // This overrides the grant made in setUp for this test only.
        shadowOf(onyx.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        onyx.builder().buildOnyxConfiguration();
        FragmentManager fragments = onyx.activity.getFragmentManager();
        // The library asks for the permission through a fragment tagged PermissionsFragment, and
        // Robolectric records that request as a started activity with ACTION_REQUEST_PERMISSIONS.
        OnyxTestSupport.idleUntil(() -> fragments.findFragmentByTag("PermissionsFragment") != null);
        Fragment permissions = fragments.findFragmentByTag("PermissionsFragment");
        Intent request = shadowOf(onyx.activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());

        // This acts as the user refusing: the fragment's result callback is called directly with a
        // denied CAMERA result, and it answers by showing an ErrorDialog tagged "dialog".
        permissions.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        OnyxTestSupport.idleUntil(() -> fragments.findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag("dialog");
        assertTrue(dialog instanceof RequestCameraPermissionUtil.ErrorDialog);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void loadingSpinnerShowsWhileSetupRuns() {
        OnyxTestSupport.licenseValidatedBefore(onyx.activity);
        ViewGroup content = onyx.activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        onyx.builder().showLoadingSpinner(true).buildOnyxConfiguration();
        // The spinner is checked right after the build, so it must be added to the content view
        // synchronously, before any idling.
        assertTrue(content.findViewWithTag("onyxLoadingSpinner") instanceof ProgressBar);

        OnyxTestSupport.idleUntil(() -> !onyx.configured.isEmpty());
        // One more idle runs anything the library posted to the main looper after the callback,
        // such as hiding the spinner, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(content.findViewWithTag("onyxLoadingSpinner"));
        // Showing and hiding the spinner put one container layout on the screen, not one each.
        assertEquals(views + 1, content.getChildCount());
    }

    @Test
    public void malformedKeyIsALicensingFailure() {
        // Two groups instead of the five in LICENSE_KEY give the malformed-key message, not the
        // refused-license one.
        onyx.builder().licenseKey("1234-5678").buildOnyxConfiguration();
        OnyxTestSupport.idleUntil(() -> !onyx.errors.isEmpty());

        assertEquals(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE, onyx.errors.get(0).getError());
        assertEquals(onyx.activity.getString(R.string.license_key_malformed), onyx.errors.get(0).getErrorMessage());
    }

    @Test
    public void missingKeyOrCallbackThrowsWithItsMessage() {
        // A missing key or error callback throws synchronously from buildOnyxConfiguration, and
        // its message is the matching string resource.
        RuntimeException noKey = assertThrows(RuntimeException.class,
                () -> onyx.builder().licenseKey(null).buildOnyxConfiguration());
        assertEquals(onyx.activity.getString(R.string.license_key_not_set), noKey.getMessage());
        RuntimeException noErrorCallback = assertThrows(RuntimeException.class,
                () -> onyx.builder().errorCallback(null).buildOnyxConfiguration());
        assertEquals(onyx.activity.getString(R.string.errorcallback_not_set), noErrorCallback.getMessage());
    }
}
