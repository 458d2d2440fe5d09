package com.solteno.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id sent to the server as "imei": Settings.Secure.ANDROID_ID, "" when the device has
 * none.
 */
public class AndroidId {
    private final Context context;

    public AndroidId(Context context) {
        this.context = context;
    }

    public String getAndroidId() {
        // On Android 8 and later the value differs per app signing key and per user, and it
        // changes after a factory reset.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
