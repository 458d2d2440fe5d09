/*
 * Decodes the server's nearest-address search reply into parallel arrays, one slot per JSON
 * element, and turns them into the Object[] rows that the suggestion adapter shows. fromJsonArray
 * runs the base parse first and reads the elements only when response then equals RESPONSE_OK.
 */
package com.solteno.model;

import com.solteno.responses.LoginResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddressByNameResponseArray extends LoginResponse {
    /**
     * Keys read from each element object.
     */
    private static final String mIdTag = "Id";
    private static final String mLatTag = "Lat";
    private static final String mLonTag = "Lon";
    private static final String mStreetTag = "Street";
    private static final String mDistanceTag = "Distance";

    private int[] id;
    private double[] lat;
    private double[] lon;
    private String[] street;
    private int[] distance;

    public int[] getId() {
        return id;
    }

    public double[] getLat() {
        return lat;
    }

    public double[] getLon() {
        return lon;
    }

    /**
     * Returns an empty array rather than null before any parse.
     */
    public String[] getStreet() {
        return street == null ? new String[0] : street;
    }

    public int[] getDistance() {
        return distance;
    }

    @Override
    public void fromJsonArray(JSONArray jArr) {
        super.fromJsonArray(jArr);

        // The arrays are sized to the input before the status check, so they keep its length even
        // when parsing is skipped or stops partway; unread slots stay 0 or null.
        id = new int[jArr.length()];
        lat = new double[jArr.length()];
        lon = new double[jArr.length()];
        street = new String[jArr.length()];
        distance = new int[jArr.length()];

        if (response == RESPONSE_OK) {
            try {
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jObj = jArr.getJSONObject(i);
                    id[i] = jObj.getInt(mIdTag);
                    lat[i] = jObj.getDouble(mLatTag);
                    lon[i] = jObj.getDouble(mLonTag);
                    street[i] = jObj.getString(mStreetTag);
                    distance[i] = jObj.getInt(mDistanceTag);
                }
            } catch (JSONException e) {
                // A missing or mistyped key marks the whole reply invalid; slots read before the
                // failure stay filled.
                response = RESPONSE_INVALID;
            }
        } else {
            response = RESPONSE_INVALID;
        }
    }

    // 0 - int id
    // 1 - double lat
    // 2 - double lon
    // 3 - string street
    // 4 - int distance
    List<Object[]> getResultList(){
        // Gives an empty list if fromJsonArray has not run; the other arrays are read at id's
        // length.
        List<Object[]> result = new ArrayList<>();
        if (this.id != null) {
            for (int i = 0; i < id.length; i++) {
                result.add(new Object[]{
                        id[i],
                        lat[i],
                        lon[i],
                        street[i],
                        distance[i]
                });
            }
        }
        return result;
    }

}
