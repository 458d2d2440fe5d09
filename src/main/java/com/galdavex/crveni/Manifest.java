package com.galdavex.crveni;

/**
 * Permission names here use the application ID prefix, not this class's package, so each flavor
 * gets distinct strings.
 */
public final class Manifest {
  public static final class permission {
    /**
     * This app has permission to register and receive message for Google Cloud Messaging.
     */
    public static final String C2D_MESSAGE = "com.galdavex.crveni.permission.C2D_MESSAGE";
    /**
     * This app has permission to receive Google Maps data.
     */
    public static final String MAPS_RECEIVE = "com.galdavex.crveni.permission.MAPS_RECEIVE";
  }
}
