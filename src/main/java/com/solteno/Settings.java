/*
 * Reads and writes each account and ride field under its own key in one private SharedPreferences
 * file named Settings. Setters use apply, so a new value is visible to reads in this process at
 * once while the disk write happens in the background. Coordinates are stored as text, not as
 * numbers, and callers must parse them.
 */
package com.solteno;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's account and the booked ride (pickup, address, destination), kept in
 * SharedPreferences so they survive restarts. Strings are never null: unset values read as "",
 * coordinates as "0.0".
 */
public class Settings {
    private final SharedPreferences prefs;

    private Settings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /** SharedPreferences are shared process-wide, so every instance sees the same values. */
    public static Settings getInstance(Context context) {
        return new Settings(context);
    }

    private String get(String key, String def) {
        // Returns def only when the key is absent. Passing null to a setter removes the key, so
        // after setEmail(null) a read gives "" again.
        return prefs.getString(key, def);
    }

    private void put(String key, String value) {
        // apply returns before the write reaches disk. If the process dies before the write
        // finishes, the last change can be lost.
        prefs.edit().putString(key, value).apply();
    }

    public boolean getLoginActive() {
        // loginActive is the one boolean key among the account fields. It reads false until
        // ActivityLogin.storeLogin or another caller sets it.
        return prefs.getBoolean("loginActive", false);
    }

    public void setLoginActive(boolean loginActive) {
        prefs.edit().putBoolean("loginActive", loginActive).apply();
    }

    public String getEmail() { return get("email", ""); }

    public void setEmail(String email) { put("email", email); }

    public String getPassword() { return get("password", ""); }

    public void setPassword(String password) { put("password", password); }

    public String getName() { return get("name", ""); }

    public void setName(String name) { put("name", name); }

    public String getSurname() { return get("surname", ""); }

    public void setSurname(String surname) { put("surname", surname); }

    public String getMobile() { return get("mobile", ""); }

    public void setMobile(String mobile) { put("mobile", mobile); }

    /**
     * Unset coordinates read "0.0", so a parse gives 0.0 degrees rather than failing.
     */
    public String getLat() { return get("lat", "0.0"); }

    public void setLat(String lat) { put("lat", lat); }

    public String getLon() { return get("lon", "0.0"); }

    public void setLon(String lon) { put("lon", lon); }

    public String getLocation() { return get("location", ""); }

    public void setLocation(String location) { put("location", location); }

    /** "0.0" means the booked ride has no destination. */
    public String getDestinationLat() { return get("destinationLat", "0.0"); }

    public void setDestinationLat(String destinationLat) { put("destinationLat", destinationLat); }

    public String getDestinationLon() { return get("destinationLon", "0.0"); }

    public void setDestinationLon(String destinationLon) { put("destinationLon", destinationLon); }

    public int getEkstraIdAppUser() {
        // This value is stored as an int rather than as text. It reads 0 until an id has been
        // saved.
        return prefs.getInt("ekstraIdAppUser", 0);
    }

    public void setEkstraIdAppUser(int ekstraIdAppUser) {
        prefs.edit().putInt("ekstraIdAppUser", ekstraIdAppUser).apply();
    }
}
