package com.solteno;

/**
 * The last GPS fix, shared app-wide (written by FusedLocationTracker).
 */
public class GPSCoordinates {
    /**
     * Static fields hold one shared fix per process; each reads zero until its setter is first
     * called.
     */
    private static double gpsLat;
    private static double gpsLon;
    private static long gpsTime;

    public static void setGpsLat(double lat) {
        gpsLat = lat;
    }

    public static void setGpsLon(double lon) {
        gpsLon = lon;
    }

    public static void setGpsTime(long time) {
        gpsTime = time;
    }
}
