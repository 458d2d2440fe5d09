/*
 * Sends a latitude and longitude and reads the array reply into a new
 * GetNearestAddressResponseArray; an object reply gives null. Both coordinates default to 0.0 when
 * their setters are not called, so such a request still goes out with lat 0 and lon 0.
 */
package com.solteno.requests;

import com.solteno.responses.GetNearestAddressResponseArray;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The addresses nearest to a point, nearest first; the reply is an array.
 */
public class GetNearestAddress implements TaxiMessage {
    private String mType = "GetNearestAddress";
    private String mLatTag = "lat";
    private String mLonTag = "lon";
    private double lat;
    private double lon;

    public GetNearestAddress setLat(double lat) {
        this.lat = lat;
        return this;
    }

    public GetNearestAddress setLon(double lon) {
        this.lon = lon;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // The doubles go into the body as JSON numbers, not as the strings that
        // GetRouteBetweenPoints sends.
        jo.put(mLatTag, lat);
        jo.put(mLonTag, lon);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Only array replies are parsed here, so an object reply gives null.
        return null;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        GetNearestAddressResponseArray resp = new GetNearestAddressResponseArray();
        resp.fromJsonArray(jsonArray);
        return resp;
    }
}
