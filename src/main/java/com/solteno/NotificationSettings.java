package com.solteno;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which ride-progress notices were already given for the current ride, kept in SharedPreferences.
 * The steps read "0" until set, the driving status "false".
 */
public class NotificationSettings {
    private final SharedPreferences prefs;

    /**
     * The same file name is used by every instance, so all of them read and write one store.
     */
    private NotificationSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("NotificationSettings", Context.MODE_PRIVATE);
    }

    /** SharedPreferences are shared process-wide, so every instance sees the same values. */
    public static NotificationSettings getInstance(Context context) {
        return new NotificationSettings(context);
    }

    private String get(String key, String def) {
        return prefs.getString(key, def);
    }

    private void put(String key, String value) {
        // apply() writes to disk asynchronously, but a get right after already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Values are stored as text, so callers compare strings like "0", not numbers.
     */
    public String getTaxiOnWay() { return get("taxiOnWay", "0"); }

    public void setTaxiOnWay(String taxiOnWay) { put("taxiOnWay", taxiOnWay); }

    public String getCustomerInCar() { return get("customerInCar", "0"); }

    public void setCustomerInCar(String customerInCar) { put("customerInCar", customerInCar); }

    public String getBookComplete() { return get("bookComplete", "0"); }

    public void setBookComplete(String bookComplete) { put("bookComplete", bookComplete); }

    public String getDrivingStatus() { return get("drivingStatus", "false"); }

    public void setDrivingStatus(String drivingStatus) { put("drivingStatus", drivingStatus); }
}
