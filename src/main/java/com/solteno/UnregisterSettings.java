/*
 * Stores each field of a pending booking under its own key in the private SharedPreferences file
 * UnregisterSettings. Almost every value is a string; v is stored as a boolean. The pickup time is
 * the only value that gets converted: setTime formats epoch milliseconds into zone-aware text and
 * getTime parses it back, so both methods must use the same pattern from timeFormat.
 */
package com.solteno;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ParseException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The unfinished booking of a user who was not logged in, kept in SharedPreferences so that
 * BookingOverview can restore it after login. Values are text as the screen hands them over;
 * status and the type flags read "false" until set, other texts "".
 */
public class UnregisterSettings {
    private final SharedPreferences prefs;

    private UnregisterSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("UnregisterSettings", Context.MODE_PRIVATE);
    }

    /** SharedPreferences are shared process-wide, so every instance sees the same values. */
    public static UnregisterSettings getInstance(Context context) {
        return new UnregisterSettings(context);
    }

    private String get(String key, String def) {
        return prefs.getString(key, def);
    }

    private void put(String key, String value) {
        // apply updates memory at once and writes to disk later. Passing null removes the key, so
        // the next read returns the default again.
        prefs.edit().putString(key, value).apply();
    }

    /** "true" while a booking waits for the login. */
    public String getStatus() { return get("status", "false"); }

    public void setStatus(String status) { put("status", status); }

    public String getAddress() { return get("address", ""); }

    public void setAddress(String address) { put("address", address); }

    public String getNote() { return get("note", ""); }

    public void setNote(String note) { put("note", note); }

    /**
     * latu and lonu are plain text that reads "" when unset, so a caller that parses them as
     * numbers must handle the empty case.
     */
    public String getLatu() { return get("latu", ""); }

    public void setLatu(String latu) { put("latu", latu); }

    public String getLonu() { return get("lonu", ""); }

    public void setLonu(String lonu) { put("lonu", lonu); }

    public String getPersons() { return get("persons", ""); }

    public void setPersons(String persons) { put("persons", persons); }

    /** The pickup time, stored as a date text; an unreadable one throws (unchecked) ParseException. */
    public long getTime() throws ParseException {
        try {
            // An unset time reads "", which fails to parse, so getTime throws until setTime has
            // run. For example, in a UTC default zone setTime(0) stores "1970-01-01 00:00:00.000
            // +0000", and parsing that text gives back 0.
            return timeFormat().parse(get("time", "")).getTime();
        } catch (java.text.ParseException e) {
            // The checked java.text.ParseException is rethrown as android.net.ParseException, with
            // the original exception kept as its cause.
            throw new ParseException(e.getMessage(), e);
        }
    }

    public void setTime(long time) { put("time", timeFormat().format(new Date(time))); }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. Locale.US
     * keeps the digits and the zone field in ASCII whatever language the device uses.
     */
    private static SimpleDateFormat timeFormat() {
        // The pattern keeps milliseconds and the Z offset, so a stored time reads back as the same
        // instant even if the device time zone changes between setTime and getTime.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
    }

    public void setTseek(String tseek) { put("tseek", tseek); }

    public void setDevicebook(String devicebook) { put("devicebook", devicebook); }

    /**
     * v is stored with putBoolean, so reading it with getString would throw ClassCastException.
     */
    public void setV(boolean v) { prefs.edit().putBoolean("v", v).apply(); }

    /**
     * type1 to type20 are twenty separate flag keys. Their setters accept any text without
     * checking it.
     */
    public String getType1() { return get("type1", "false"); }

    public void setType1(String type1) { put("type1", type1); }

    public String getType2() { return get("type2", "false"); }

    public void setType2(String type2) { put("type2", type2); }

    public String getType3() { return get("type3", "false"); }

    public void setType3(String type3) { put("type3", type3); }

    public String getType4() { return get("type4", "false"); }

    public void setType4(String type4) { put("type4", type4); }

    public String getType5() { return get("type5", "false"); }

    public void setType5(String type5) { put("type5", type5); }

    public String getType6() { return get("type6", "false"); }

    public void setType6(String type6) { put("type6", type6); }

    public String getType7() { return get("type7", "false"); }

    public void setType7(String type7) { put("type7", type7); }

    public String getType8() { return get("type8", "false"); }

    public void setType8(String type8) { put("type8", type8); }

    public String getType9() { return get("type9", "false"); }

    public void setType9(String type9) { put("type9", type9); }

    public String getType10() { return get("type10", "false"); }

    public void setType10(String type10) { put("type10", type10); }

    public String getType11() { return get("type11", "false"); }

    public void setType11(String type11) { put("type11", type11); }

    public String getType12() { return get("type12", "false"); }

    public void setType12(String type12) { put("type12", type12); }

    public String getType13() { return get("type13", "false"); }

    public void setType13(String type13) { put("type13", type13); }

    public String getType14() { return get("type14", "false"); }

    public void setType14(String type14) { put("type14", type14); }

    public String getType15() { return get("type15", "false"); }

    public void setType15(String type15) { put("type15", type15); }

    public String getType16() { return get("type16", "false"); }

    public void setType16(String type16) { put("type16", type16); }

    public String getType17() { return get("type17", "false"); }

    public void setType17(String type17) { put("type17", type17); }

    public String getType18() { return get("type18", "false"); }

    public void setType18(String type18) { put("type18", type18); }

    public String getType19() { return get("type19", "false"); }

    public void setType19(String type19) { put("type19", type19); }

    public String getType20() { return get("type20", "false"); }

    public void setType20(String type20) { put("type20", type20); }
}
