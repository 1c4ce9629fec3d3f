package com.talretor.onyxcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talretor.onyxcamera.config.Onyx;
import com.talretor.onyxcamera.config.OnyxConfigurationBuilder;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.config.remoteconfig.RemoteConfigSharedPrefs;
import com.talretor.onyxcamera.licensing.LicenseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a host activity, the callbacks' records, the settings that point the
 * library at the stand-in servers, and waiting for the library's background work.
 */
public class OnyxTestSupport {

    public static final String LICENSE_KEY = "1234-5678-9012-3-4";

    public final List<OnyxError> errors = new CopyOnWriteArrayList<>();
    public final List<OnyxResult> results = new CopyOnWriteArrayList<>();
    public final List<Onyx> configured = new CopyOnWriteArrayList<>();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public OnyxConfigurationBuilder builder() {
        return new OnyxConfigurationBuilder()
                .configActivity(activity)
                .licenseKey(LICENSE_KEY)
                .successCallback(results::add)
                .errorCallback(errors::add)
                .onyxCallback(configured::add);
    }

    /** As the host app would: the license service binds, and the camera may be used. */
    public static void hostGrantsCameraAndServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LicenseService service = Robolectric.setupService(LicenseService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LicenseService.class),
                service.onBind(new Intent(app, LicenseService.class)));
    }

    public static void setRemoteConfig(Context context, String key, String value) {
        new RemoteConfigSharedPrefs().setKeyValuePair(context, key, value);
    }

    /** A key that the license server accepted before, and whose sync is not yet due. */
    public static void licenseValidatedBefore(Context context) {
        context.getSharedPreferences("shared_prefs_license", 0).edit()
                .putString("onyx_license_key_pref", LICENSE_KEY)
                .putString("last_license_status_result", "true")
                .putString("pref_license_next_sync_time", String.valueOf(Integer.MAX_VALUE))
                .commit();
    }

    /** Runs the main looper until the condition holds, while background threads go on. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
