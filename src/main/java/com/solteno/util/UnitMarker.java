/*
 * Holds one unit's position and identity for the map as public fields; the shorter constructor
 * delegates to the full one with AlternateHostId 0.
 */
package com.solteno.util;

import org.osmdroid.util.GeoPoint;

/**
 * One taxi unit shown on the map; AlternateHostId is 0 for the own company's units.
 */
public class UnitMarker {
    public GeoPoint Location;
    public String UnitId;
    public String Imsi;
    public String CarPlate;
    public int Status;
    public int AlternateHostId;

    /**
     * Use this for the own company's units; units from another host need the six-argument form.
     */
    public UnitMarker(GeoPoint location, String unitId, String imsi, String carPlate, int status) {
        this(location, unitId, imsi, carPlate, status, 0);
    }

    public UnitMarker(GeoPoint location, String unitId, String imsi, String carPlate, int status, int alternateHostId) {
        Location = location;
        UnitId = unitId;
        Imsi = imsi;
        CarPlate = carPlate;
        Status = status;
        AlternateHostId = alternateHostId;
    }
}
