/*
 * Wraps the Google Play fused location provider. The constructor builds a success listener and a
 * callback, which both feed pushLocationChange. It then configures a request for updates every 10
 * seconds and after 5 metres of movement, and calls getLocation. getLocation creates the client,
 * asks for the last known fix and starts periodic updates, but only when fine location permission
 * is granted. Each non-null fix is cached in this object, copied into the static GPSCoordinates
 * store with a timestamp, and passed to the listener. stopUsingGPS removes the update callback.
 */
package com.solteno;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.solteno.dialogs.HapticDialog;
import com.solteno.permission.Permission;

public class FusedLocationTracker {

    private String TAG = "FusedLocationTracker";

    HapticDialog hapticDialog ;
    /**
     * Last non-null fix from pushLocationChange; it stays null until the first fix arrives.
     */
    Location location; // location


    private double latitude; // latitute
    private double longitude; // longitude

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // 5 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 10; // 10 seconds

    private final Context mContext;

    /**
     * Null until getLocation runs. getLastKnownLocation and the update methods do nothing while it
     * is null.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    // Flag for GPS status
    private boolean canGetLocation = false;

    private LocationCallback mLocationCallback;

    private LocationRequest mLocationRequest;

    private OnSuccessListener mSuccessListener;

    private FusedLocationTrackerInterface listener;

    private View backgroundView;

    private Permission permission;

    /**
     * The context must be an Activity, because it is cast for the haptic dialog; any other Context
     * throws ClassCastException here.
     */
    public FusedLocationTracker(Context context, FusedLocationTrackerInterface listener, View backgroundView) {
        Log.i(TAG, "FusedLocationTracker constructor");
        hapticDialog = new HapticDialog((Activity) context);
        this.mContext = context;

        permission = new Permission(mContext);

        this.backgroundView = backgroundView;
        this.listener = listener;
        mSuccessListener = (OnSuccessListener<Location>) location -> pushLocationChange(location);
        // One result can carry several locations; each one is pushed in order, so the last one
        // ends up cached.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    pushLocationChange(location);
                }
            }
        };
        // Create the location request to start receiving updates
        mLocationRequest = LocationRequest.create();
        // Interval, fastest interval and max wait are all 10 seconds, so results are not batched
        // beyond one interval. Updates also need at least 5 metres of movement.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(MIN_TIME_BW_UPDATES);
        mLocationRequest.setFastestInterval(MIN_TIME_BW_UPDATES);
        mLocationRequest.setMaxWaitTime(MIN_TIME_BW_UPDATES);
        mLocationRequest.setSmallestDisplacement(MIN_DISTANCE_CHANGE_FOR_UPDATES);
        // This is called last, because the callbacks and the request it uses must already be
        // assigned.
        getLocation();
    }

    public LocationRequest getLocationRequest() {
        return mLocationRequest;
    }


    /**
     * Both requests answer asynchronously. The returned value is whatever was cached before, which
     * is null on the first call from the constructor.
     */
    public Location getLocation() {
        try {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            if (permission.checkFineLocationPermission()) {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(mSuccessListener);
                startLocationUpdates();


            }
        } catch (Exception e) {
            // Any exception is only printed, and the cached location is still returned.
            e.printStackTrace();
        }

        return location;
    }

    /**
     * The provider gets the raw last location, which can be null, and it bypasses
     * pushLocationChange, so nothing is cached or stored globally.
     */
    public void getLastKnownLocation(FusedLocationTrackerInterface provider) {
        if(permission.checkFineLocationPermission()){
            if(mFusedLocationClient != null)
                mFusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                   provider.onLocationReceived(location);
                });
        }
    }


    /**
     * Null fixes are dropped, so neither the cache nor the listener ever sees null from here.
     */
    private void pushLocationChange(Location location) {
        if (location != null) {
            this.location = location;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Log.i(TAG, "pushLocationChange: " + latitude + ", " + longitude);
            GPSCoordinates.setGpsLat(latitude);
            GPSCoordinates.setGpsLon(longitude);
            GPSCoordinates.setGpsTime(System.currentTimeMillis());
            listener.onLocationReceived(location);
        }
    }

    /**
     * canGetLocation is cleared only when the client exists; before getLocation runs, this does
     * nothing.
     */
    public void stopUsingGPS() {
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            canGetLocation = false;
        }
    }

    /**
     * The lint warning is suppressed because permission is checked through the Permission helper,
     * not the platform check that lint recognises.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (mFusedLocationClient != null) {
            if (permission.checkFineLocationPermission()) {
                // Looper.myLooper() sends the callbacks to the looper of the calling thread, which
                // is the constructor's thread when called from there.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                canGetLocation = true;
            }
        }
    }

    /**
     * Returns 0.0 until a fix has been received.
     */
    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }


    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    /**
     * Receives every non-null fix from pushLocationChange, and raw last-known results from
     * getLastKnownLocation.
     */
    public interface FusedLocationTrackerInterface {

        public void onLocationReceived(Location location);
    }
}
