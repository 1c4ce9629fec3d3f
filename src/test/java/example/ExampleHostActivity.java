package example;

import android.app.Activity;
import android.os.Bundle;

import com.talretor.onyxcamera.config.OnyxConfigurationBuilder;

/**
 * A host app's capture screen: it configures Onyx, puts the capture screen up once Onyx is
 * configured, and shows what the callbacks receive.
 */
public class ExampleHostActivity extends Activity {

    private volatile String outcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new OnyxConfigurationBuilder()
                .configActivity(this)
                .licenseKey("1234-5678-9012-3-4")
                .returnRawImage(true)
                .successCallback(result -> report("Captured " + result.getRawFingerprintImages().size() + " fingerprint image(s)."))
                .errorCallback(error -> report(error.getError() + ": " + error.getErrorMessage()))
                .onyxCallback(onyx -> runOnUiThread(() -> onyx.create(this)))
                .buildOnyxConfiguration();
    }

    private void report(String outcome) {
        System.out.println("Onyx: " + outcome);
        this.outcome = outcome;
    }

    public String getOutcome() {
        return outcome;
    }
}
