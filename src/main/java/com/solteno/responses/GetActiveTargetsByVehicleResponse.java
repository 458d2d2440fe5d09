/*
 * Turns an array reply into a list of ActiveRide objects, one per JSON object element, filling
 * absent fields with defaults.
 */
package com.solteno.responses;

import com.solteno.model.ActiveRide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetActiveTargetsByVehicleResponse extends TaxiMessageResponse {
    public ArrayList<ActiveRide> ActiveRideList;

    /**
     * Парсим ответ
     *
     * @param jsonArray
     */
    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        // A null array leaves ActiveRideList as it was, which is null if no earlier array was
        // parsed.
        if (jsonArray != null) {
            ActiveRideList = new ArrayList<ActiveRide>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject gives null for elements that are not objects, so those are skipped
                // instead of failing the parse.
                JSONObject rideJson = jsonArray.optJSONObject(i);
                if (rideJson != null) {
                    ActiveRide ride = new ActiveRide();
                    ride.Address = rideJson.optString("Address", "");
                    ride.Destination = rideJson.optString("Destination", "");
                    // Defaults when absent: one customer, status -1, price 0 and target id 0. The
                    // price is read from the "Fare" key.
                    ride.NumberOfCustomers = rideJson.optInt("NumberOfCustomers", 1);
                    ride.Status = rideJson.optInt("Status", -1);
                    ride.Price = rideJson.optDouble("Fare", 0);
                    ride.IdTarget = rideJson.optInt("IdTarget", 0);
                    ActiveRideList.add(ride);
                }
            }
        }
    }
}
