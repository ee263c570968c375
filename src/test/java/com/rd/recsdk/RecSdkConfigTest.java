/*
 * Checks RecSdkConfig's defaults, and that five settings survive a save to the app's shared
 * preferences followed by a load.
 */
package com.rd.recsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecSdkConfigTest {

    @Test
    public void aNewConfigHasTheDefaults() {
        RecSdkConfig config = new RecSdkConfig();
        assertEquals(RecSdkConfig.VIDEO_DEFINITION_NORMAL, config.getRecVideoDefinition());
        assertEquals(RecSdkConfig.ENCODER_HARD, config.getRecEncodeMode());
        assertEquals(RecSdkConfig.CAPTURE_LL_HIGH, config.getCapMode());
        assertTrue(config.isRecAudio());
        assertFalse(config.isSwapColor());
    }

    @Test
    public void savedSettingsLoadIntoANewConfig() {
        Application app = RuntimeEnvironment.getApplication();
        // Every saved value differs from its default, so each assertion on the loaded config
        // proves that the value was read back and not left at its default.
        RecSdkConfig saved = new RecSdkConfig();
        saved.setRecVideoDefinition(RecSdkConfig.VIDEO_DEFINITION_HIGH);
        saved.setRecEncodeMode(RecSdkConfig.ENCODER_SOFT);
        saved.setCapMode(RecSdkConfig.CAPTURE_VIRTUAL);
        saved.setRecAudio(false);
        saved.setSwapColor(true);
        saved.saveToSharedPreferences(app);

        // The load uses a separate instance, so nothing carries over in memory from saved.
        RecSdkConfig loaded = new RecSdkConfig();
        loaded.loadFromSharedPreferences(app);
        assertEquals(RecSdkConfig.VIDEO_DEFINITION_HIGH, loaded.getRecVideoDefinition());
        assertEquals(RecSdkConfig.ENCODER_SOFT, loaded.getRecEncodeMode());
        assertEquals(RecSdkConfig.CAPTURE_VIRTUAL, loaded.getCapMode());
        assertFalse(loaded.isRecAudio());
        assertTrue(loaded.isSwapColor());
    }
}
