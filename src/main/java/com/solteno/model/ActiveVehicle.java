package com.solteno.model;

/**
 * A vehicle on duty, as the admin list shows it; Status runs from -1 to 3.
 */
public class ActiveVehicle {
    /**
     * IdVehicle and VehicleNumber are separate fields; one need not equal the other.
     */
    public int IdVehicle;
    public int VehicleNumber;
    public int IdDriver;
    public String DriverName;
    public String ZoneName;
    public String CurrentAddress;
    public String CurrentDestination;
    public int TargetsInProcessCount;
    public int Status;
}
