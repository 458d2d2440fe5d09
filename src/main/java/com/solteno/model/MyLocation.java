/*
 * Reads a place from SharedPreferences when built and writes or removes it through save and clear,
 * which also keep Saved in step; with key "home" the entries are homeAddress, homeLatitude and
 * homeLongitude.
 */
package com.solteno.model;

import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * A saved place ("home" or "work"), kept in SharedPreferences under keys prefixed with its name.
 */
public class MyLocation implements Serializable {
    private final String key;
    public String Address;
    public float Latitude;
    public float Longitude;
    public boolean Saved;

    public MyLocation(String key, SharedPreferences prefs) {
        this.key = key;
        // Saved follows only the address key; a place never stored reads as an empty address at
        // 0,0.
        Saved = prefs.contains(key + "Address");
        Address = prefs.getString(key + "Address", "");
        Latitude = prefs.getFloat(key + "Latitude", 0);
        Longitude = prefs.getFloat(key + "Longitude", 0);
    }

    public void save(SharedPreferences prefs) {
        prefs.edit().putString(key + "Address", Address).putFloat(key + "Latitude", Latitude)
                .putFloat(key + "Longitude", Longitude).apply();
        Saved = true;
    }

    public void clear(SharedPreferences prefs) {
        prefs.edit().remove(key + "Address").remove(key + "Latitude").remove(key + "Longitude").apply();
        Saved = false;
    }
}
