package com.solteno.model;

/**
 * A ride a vehicle is working on, as GetActiveTargetsByVehicleResponse reads it.
 */
public class ActiveRide {
    /**
     * Fields are public and written directly; nothing here checks them or gives defaults.
     */
    public String Address;
    public String Destination;
    public int NumberOfCustomers;
    public int Status;
    public double Price;
    public int IdTarget;
}
