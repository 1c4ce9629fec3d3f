package com.talretor.onyxcamera.config;

import com.talretor.onyxcamera.ui.OnyxFragment;
import com.talretor.onyxcamera.ui.OnyxFragmentFactory;

/**
 * Builds the capture fragment that suits the device's camera and joins it to the configuration.
 */
public class OnyxFragmentBuilder {

    private final OnyxConfiguration onyxConfig;

    public OnyxFragmentBuilder(OnyxConfiguration onyxConfig) {
        this.onyxConfig = onyxConfig;
    }

    public OnyxFragment build() {
        OnyxFragment onyxFragment = new OnyxFragmentFactory().getOnyxFragment(onyxConfig.getActivityForRunningConfiguredOnyx());
        onyxFragment.setOnyxConfig(onyxConfig);
        // Capture errors go through the configured Onyx, which stops the spinner and hands them on
        // to the app's error callback.
        onyxFragment.setErrorCallback(new OnyxConfiguration.ErrorCallback() {
            @Override
            public void onError(OnyxError error) {
                onyxConfig.getConfiguredOnyx().onOnyxError(error.getError(), error.getErrorMessage(), error.getException());
            }
        });
        return onyxFragment;
    }
}
