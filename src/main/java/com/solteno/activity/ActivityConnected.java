package com.solteno.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.location.LocationManagerCompat;

import com.solteno.util.AppSettings;

/**
 * Base of every screen: loads AppSettings before the screen reads them, reports the location
 * services being switched on or off (onLocationStateChanged, on every resume and while resumed),
 * hides the navigation bar unless AppSettings.getShowNavigationBar(), and lets a screen refuse
 * action modes (onCreateActionMode returning false finishes them).
 */
public abstract class ActivityConnected extends AppCompatActivity {
    /**
     * The main-looper handler runs hideSystemUI on the UI thread, where window changes are made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * IMMERSIVE_STICKY lets a swipe show the bar briefly; it then hides again without any call
     * from the app.
     */
    private final Runnable hideSystemUI = () -> getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    private final BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocationStateChanged(isLocationEnabled());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null host is taken to mean the settings are not loaded yet, so initialize runs before
        // any screen reads them.
        if (AppSettings.getHost() == null) {
            AppSettings.initialize(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed. The immediate call covers switches made while paused,
        // which the receiver missed.
        registerReceiver(locationStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        onLocationStateChanged(isLocationEnabled());
    }

    @Override
    protected void onPause() {
        // Unregistering a receiver that is not registered throws, so this must stay paired with
        // the registration in onResume.
        unregisterReceiver(locationStateReceiver);
        // Drops a pending hide so it cannot run on the window after pause.
        handler.removeCallbacks(hideSystemUI);
        super.onPause();
    }

    private boolean isLocationEnabled() {
        return LocationManagerCompat.isLocationEnabled((LocationManager) getSystemService(Context.LOCATION_SERVICE));
    }

    /** Registers a receiver for this app's own broadcasts (e.g. the push messages), not exported. */
    protected void registerAppReceiver(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // From API 33 a receiver can be marked not exported, which keeps other apps from sending
        // to it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
    }

    /** Called with the current state on resume and whenever location services are switched. */
    protected void onLocationStateChanged(boolean isEnabled) {
    }

    /** Hides the navigation bar shortly after the call; repeated calls within the delay run once. */
    public void hideSystemUIWithDelay() {
        if (!AppSettings.getShowNavigationBar()) {
            // Removing first restarts the 300 ms delay, so a burst of calls hides the bar once,
            // 300 ms after the last call.
            handler.removeCallbacks(hideSystemUI);
            handler.postDelayed(hideSystemUI, 300);
        }
    }

    /** Return false to finish any action mode (e.g. the text-selection bar) as it starts. */
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // The mode's menu is passed so a screen can look at its items before deciding.
        if (!onCreateActionMode(mode, mode.getMenu())) {
            mode.finish();
        }
    }
}
