package com.solteno.model;

import com.solteno.util.AlternateHost;

import java.util.ArrayList;

/**
 * State of the running session, shared by the screens.
 */
public class Model {
    public enum SessionState {
        WithoutOrder, Ordering, SearchingForTaxi, WaitingForTaxi, Driving
    }

    /**
     * Static, so the state lasts for the whole process and every screen sees the same value.
     */
    public static SessionState currentState = SessionState.WithoutOrder;
    // the company servers known in Ekstra mode
    public static ArrayList<AlternateHost> alternateHosts;
    public static String estimatedPrice = "";
    /**
     * An int field, so it is 0 until something sets it.
     */
    public static int ekstraIdAppUser;
}
