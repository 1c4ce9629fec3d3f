package example;

import com.talretor.onyxcamera.OnyxTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.LicenseServer;

/**
 * Runs the example host app under Robolectric, the library's host here, with the license server's
 * stand-in, and prints its outcome. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @Test
    public void run() throws Exception {
        try (LicenseServer licenseServer = new LicenseServer()) {
            OnyxTestSupport.setRemoteConfig(org.robolectric.RuntimeEnvironment.getApplication(), "licensingUrl", licenseServer.url());
            OnyxTestSupport.hostGrantsCameraAndServices();
            ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
            OnyxTestSupport.idleUntil(() -> activity.getOutcome() != null);
        }
    }
}
