package com.solteno.util;

import android.app.Activity;

// placeholder so that its callers compile; written by its own issue
public class ApplicationUpdater {
    public ApplicationUpdater(Activity activity) {
    }

    public void checkForUpdate() {
    }
}
