/*
 * Fills two string lists from the DriverCategories and VehicleCategories arrays of an object
 * reply; both arrays must be present for the reply to stay valid.
 */
package com.solteno.responses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DriverCategories and VehicleCategories: the names of the categories a booking can ask for.
 */
public class RequestCategoriesResponse extends TaxiMessageResponse {
    /**
     * The lists start empty and are only appended to, so calling fromJson twice on one instance
     * repeats every entry.
     */
    private ArrayList<String> driverCategories = new ArrayList<>();
    private ArrayList<String> vehicleCategories = new ArrayList<>();

    public ArrayList<String> getDriverCategories() {
        return driverCategories;
    }

    public ArrayList<String> getVehicleCategories() {
        return vehicleCategories;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                JSONArray drivers = json.getJSONArray("DriverCategories");
                for (int i = 0; i < drivers.length(); i++) {
                    driverCategories.add(drivers.getString(i));
                }
                // If this array is missing, the reply turns invalid while driverCategories keeps
                // what was already added.
                JSONArray vehicles = json.getJSONArray("VehicleCategories");
                for (int i = 0; i < vehicles.length(); i++) {
                    vehicleCategories.add(vehicles.getString(i));
                }
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
