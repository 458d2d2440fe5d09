package com.solteno.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @Test
    public void locationIsAskedForOnlyWhileMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Permission permission = new Permission(activity);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};

        assertFalse(permission.hasPermissions(location));
        permission.requestMultiplePermissions(location, 1340);
        assertEquals(1340, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        assertTrue(permission.hasPermissions(location));
        assertTrue(permission.checkFineLocationPermission());
    }
}
