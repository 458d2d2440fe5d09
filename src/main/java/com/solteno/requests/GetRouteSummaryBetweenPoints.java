/*
 * Sends the same four string coordinates as GetRouteBetweenPoints and reads an object reply into a
 * new GetRouteSummaryBetweenPointsResponse; an array reply gives null. Set the coordinates with
 * the chained setters before toJson; their text is sent unchanged.
 */
package com.solteno.requests;

import com.solteno.responses.GetRouteSummaryBetweenPointsResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Travel time and distance between two points. The server answers inside a "d" object, as it does
 * for HelperMethods.getRouteSummaryBetweenPoints, and the response reads the inner object.
 */
public class GetRouteSummaryBetweenPoints implements TaxiMessage {
    private String mType = "GetRouteSummaryBetweenPoints";
    private String mStartLatTag = "startLat";
    private String mStartLonTag = "startLon";
    private String mEndLatTag = "endLat";
    private String mEndLonTag = "endLon";
    private String startLat;
    private String startLon;
    private String endLat;
    private String endLon;

    public GetRouteSummaryBetweenPoints setStartLat(String startLat) {
        this.startLat = startLat;
        return this;
    }

    public GetRouteSummaryBetweenPoints setStartLon(String startLon) {
        this.startLon = startLon;
        return this;
    }

    public GetRouteSummaryBetweenPoints setEndLat(String endLat) {
        this.endLat = endLat;
        return this;
    }

    public GetRouteSummaryBetweenPoints setEndLon(String endLon) {
        this.endLon = endLon;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // The keys match those of GetRouteBetweenPoints, so both requests can be built from the
        // same four values.
        JSONObject jo = new JSONObject();
        jo.put(mStartLatTag, startLat);
        jo.put(mStartLonTag, startLon);
        jo.put(mEndLatTag, endLat);
        jo.put(mEndLonTag, endLon);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetRouteSummaryBetweenPointsResponse resp = new GetRouteSummaryBetweenPointsResponse();
        // For {"d":{...}} the response reads the inner object; optJSONObject gives null when "d"
        // is missing or is not an object, and in that case fromJson receives null.
        resp.fromJson(json.optJSONObject("d"));
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Array replies are not parsed for this message, and the caller gets null.
        return null;
    }
}
