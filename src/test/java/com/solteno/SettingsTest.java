package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void freshInstallReadsSafeDefaultsAndTheLoginOutlivesTheInstance() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance(app);
        assertFalse(settings.getLoginActive());
        assertEquals("", settings.getEmail());
        // the screens compare these without null checks
        assertEquals("false", UnregisterSettings.getInstance(app).getStatus());
        assertEquals("false", NotificationSettings.getInstance(app).getDrivingStatus());
        assertEquals("0", NotificationSettings.getInstance(app).getTaxiOnWay());

        settings.setLoginAtive(true);
        settings.setEmail("ana@example.com");
        UnregisterSettings.getInstance(app).setTime(1700000000123L);
        assertTrue(Settings.getInstance(app).getLoginActive());
        assertEquals("ana@example.com", Settings.getInstance(app).getEmail());
        // a booking kept for after the login restores its pickup time
        assertEquals(1700000000123L, UnregisterSettings.getInstance(app).getTime());
    }
}
