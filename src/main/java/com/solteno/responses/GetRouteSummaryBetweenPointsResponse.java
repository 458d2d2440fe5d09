/*
 * Reads the route's total time and total distance from an object reply, using 0 for absent or
 * non-numeric values.
 */
package com.solteno.responses;

import org.json.JSONObject;

public class GetRouteSummaryBetweenPointsResponse extends TaxiMessageResponse {
    private int totalTime;
    private int totalDistance;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // A null reply keeps the previous values.
        if (json != null) {
            totalTime = json.optInt("TotalTime", 0);
            totalDistance = json.optInt("TotalDistance", 0);
        }
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getTotalDistance() {
        return totalDistance;
    }
}
