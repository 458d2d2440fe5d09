/*
 * Robolectric test that initializes AppSettings from the app's shipped resources and checks the
 * host, map defaults, feature flags and refresh time it then reports.
 */
package com.solteno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void initializeReadsTheShippedResources() {
        AppSettings.initialize(RuntimeEnvironment.getApplication());

        assertTrue(AppSettings.getHost().startsWith("localhost:"));
        // parseDouble throws unless the default coordinates are numbers, so these two lines check
        // only their format, not their values.
        Double.parseDouble(AppSettings.getDefaultLat());
        Double.parseDouble(AppSettings.getDefaultLon());
        assertFalse(AppSettings.getEnableEkstraMode());
        assertFalse(AppSettings.getEnableAnonymousOrders());
        assertTrue(AppSettings.getEnablePreorders());
        // The location refresh time is read as 20000.
        assertEquals(20000, AppSettings.getLocationUpdateAllowRefreshTime());
        // the build type is release, so the admin screens stay hidden
        assertFalse(AppSettings.getEnableAdminMode());
    }
}
