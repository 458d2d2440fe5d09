package com.solteno;

/**
 * Result of a reverse-geocoding lookup by GetLocationByCoordinates.
 */
public interface IGetLocationByCoordinates {
    void onLocationFound(String address, double latitude, double longitude);

    /**
     * Called instead of onLocationFound when the lookup yields no address.
     */
    void onNoLocation();
}
