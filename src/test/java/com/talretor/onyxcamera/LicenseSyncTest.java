/*
 * Points the license sync at a local server through the remote configuration and stores a license
 * key and a usage count of 3. Both the scheduled job and the connectivity receiver must then send
 * that count. Each test waits until the server has recorded a matching query.
 */
package com.talretor.onyxcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talretor.onyxcamera.licensing.LicenseSharedPrefs;
import com.talretor.onyxcamera.licensing.NetworkChangeReceiver;
import com.talretor.onyxcamera.licensing.scheduling.NetworkSchedulerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.LicenseServer;

/**
 * The background license sync reports the usage counted since the last sync.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LicenseServer licenseServer;

    @Before
    public void setUp() throws Exception {
        licenseServer = new LicenseServer();
        OnyxTestSupport.setRemoteConfig(app, "licensingUrl", licenseServer.url());
        LicenseSharedPrefs licensePrefs = new LicenseSharedPrefs();
        licensePrefs.setLicenseKey(app, OnyxTestSupport.LICENSE_KEY);
        // The count is stored as the string "3", which is what the query must carry.
        licensePrefs.setCurrentUsageCount(app, "3");
    }

    @After
    public void tearDown() {
        // Closed after each test, so every test starts with its own server.
        licenseServer.close();
    }

    /**
     * The query must start with the key and hold use_count=3 between ampersands, so a count such
     * as 30 would not match.
     */
    private boolean usageReported() {
        return licenseServer.queries().stream().anyMatch(query ->
                query.startsWith("key=" + OnyxTestSupport.LICENSE_KEY) && query.contains("&use_count=3&"));
    }

    @Test
    public void syncJobReportsTheUsageAndFinishes() {
        NetworkSchedulerService service = Robolectric.setupService(NetworkSchedulerService.class);
        // A true return from onStartJob means the work continues in the background, so the finish
        // is checked only after the usage arrives.
        assertTrue(service.onStartJob(null));
        OnyxTestSupport.idleUntil(this::usageReported);

        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void networkChangeReportsTheUsage() {
        // Only the connectivity action is delivered, with no network state attached.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        OnyxTestSupport.idleUntil(this::usageReported);
    }
}
