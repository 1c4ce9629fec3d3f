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
        onyxFragment.setErrorCallback(onyxConfig.getErrorCallback());
        return onyxFragment;
    }
}
