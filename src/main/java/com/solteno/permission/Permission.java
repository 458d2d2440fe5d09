package com.solteno.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks runtime permissions for the given context and asks for them; asking needs the context
 * to be an Activity (the answer comes to its onRequestPermissionsResult).
 */
public class Permission {
    /**
     * onRequestPermissionsResult receives this code for the phone-state request, so it must differ
     * from the Activity's other request codes.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1342;
    private final Context context;

    public Permission(Context context) {
        this.context = context;
    }

    /**
     * Checked at call time; the answer can change later if the user revokes the permission.
     */
    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkFineLocationPermission() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean checkReadPhoneStatePermission() {
        return granted(Manifest.permission.READ_PHONE_STATE);
    }

    public void requestPermissionReadPhoneState() {
        requestMultiplePermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
    }

    /** True when every one of the permissions is granted. */
    public boolean hasPermissions(String[] permissions) {
        // An empty array returns true.
        for (String permission : permissions) {
            if (!granted(permission)) {
                return false;
            }
        }
        return true;
    }

    public void requestMultiplePermissions(String[] permissions, int requestCode) {
        // Throws ClassCastException when the context is not an Activity.
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }
}
