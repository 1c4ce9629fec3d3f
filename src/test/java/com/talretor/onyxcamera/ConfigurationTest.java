/*
 * Checks the configuration builder's defaults and the value equality of configurations, without
 * any camera or screen.
 */
package com.talretor.onyxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.ui.reticles.Reticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Values set to false stay false instead of falling back to defaults. Everything left unset
     * takes its default: shutter sound and low-quality errors on, a 300 by 512 crop, a 0.8 quality
     * threshold and no template.
     */
    @Test
    public void builderKeepsWhatWasSetEvenFalseAndFillsTheRest() {
        OnyxConfiguration config = OnyxConfiguration.builder().useFlash(false).uploadMetrics(false)
                .cropFactor(0.5).reticleOrientation(Reticle.Orientation.RIGHT).build();

        assertFalse(config.useFlash());
        assertFalse(config.uploadMetrics());
        assertEquals(0.5, config.getCropFactor(), 0);
        assertEquals(Reticle.Orientation.RIGHT, config.getReticleOrientation());
        assertTrue(config.enableShutterSound());
        assertTrue(config.returnOnyxErrorOnLowQuality());
        assertEquals(new Size(300, 512), config.getCropSize());
        assertEquals(0.8, config.getCaptureQualityThreshold(), 0);
        assertEquals(OnyxConfiguration.FingerprintTemplateType.NONE, config.getReturnFingerprintTemplate());
    }

    /**
     * A configuration from the no-argument constructor equals one from an empty builder and has
     * the same hash code; changing one flag breaks equality.
     */
    @Test
    public void configurationsAreEqualByValue() {
        OnyxConfiguration defaults = new OnyxConfiguration();
        OnyxConfiguration built = OnyxConfiguration.builder().build();

        assertEquals(defaults, built);
        assertEquals(defaults.hashCode(), built.hashCode());
        assertNotEquals(defaults, OnyxConfiguration.builder().useFlash(false).build());
    }
}
