/*
 * Turns an array reply into osmdroid GeoPoints, one per element, in array order; an object reply
 * goes through the inherited fromJson and leaves the list empty.
 */
package com.solteno.responses;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The road as an array of points {Lat, Lon}, in driving order.
 */
public class GetRouteBetweenPointsResponse extends TaxiMessageResponse {
    private ArrayList<GeoPoint> points = new ArrayList<>();

    public ArrayList<GeoPoint> getPoints() {
        return points;
    }

    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        if (response == RESPONSE_OK) {
            try {
                // An empty array is a valid reply with no points; if element i lacks Lat or Lon
                // the reply turns invalid, but points before i stay in the list.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject point = jsonArray.getJSONObject(i);
                    points.add(new GeoPoint(point.getDouble("Lat"), point.getDouble("Lon")));
                }
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
