package com.solteno.activity;

// placeholder so that its callers compile; the screen is written by its own issue
public class ActivityActiveVehicles extends ActivityConnected {
}
