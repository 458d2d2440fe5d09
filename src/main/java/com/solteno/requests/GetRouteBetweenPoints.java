/*
 * Sends a start and an end point and reads the array reply into a new
 * GetRouteBetweenPointsResponse; an object reply gives null. The coordinates are kept and sent as
 * strings, so the caller formats them before calling the setters. All four setters should run
 * before toJson.
 */
package com.solteno.requests;

import com.solteno.responses.GetRouteBetweenPointsResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The road between two points as a list of points; the map draws it when OSRM routing fails. The
 * reply is an array of points.
 */
public class GetRouteBetweenPoints implements TaxiMessage {
    private String mType = "GetRouteBetweenPoints";
    private String mStartLatTag = "startLat";
    private String mStartLonTag = "startLon";
    private String mEndLatTag = "endLat";
    private String mEndLonTag = "endLon";
    /**
     * Because these are strings, the body holds JSON strings such as "46.05" rather than numbers.
     */
    private String startLat;
    private String startLon;
    private String endLat;
    private String endLon;

    public GetRouteBetweenPoints setStartLat(String startLat) {
        this.startLat = startLat;
        return this;
    }

    public GetRouteBetweenPoints setStartLon(String startLon) {
        this.startLon = startLon;
        return this;
    }

    public GetRouteBetweenPoints setEndLat(String endLat) {
        this.endLat = endLat;
        return this;
    }

    public GetRouteBetweenPoints setEndLon(String endLon) {
        this.endLon = endLon;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // Any coordinate left null is dropped by org.json, so the body then has fewer than four
        // keys.
        jo.put(mStartLatTag, startLat);
        jo.put(mStartLonTag, startLon);
        jo.put(mEndLatTag, endLat);
        jo.put(mEndLonTag, endLon);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Object replies are not parsed for this message, and the caller gets null.
        return null;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        GetRouteBetweenPointsResponse resp = new GetRouteBetweenPointsResponse();
        // Each reply gets a new response object, so no state carries over between calls.
        resp.fromJsonArray(jsonArray);
        return resp;
    }
}
