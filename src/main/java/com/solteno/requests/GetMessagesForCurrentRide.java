/*
 * Requests the chat messages of a ride by its target id and parses either an object or an array
 * reply into a new GetMessagesForCurrentRideResponse. Call setIdTarget before toJson.
 */
package com.solteno.requests;

import com.solteno.responses.GetMessagesForCurrentRideResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesForCurrentRide implements TaxiMessage {
    private String mType = "GetMessagesForCurrentRide";
    private String mIdTargetTag = "idTarget";
    /**
     * Held and sent as a string, while SendMessageToCurrentDriver sends its idTarget as an int.
     */
    private String idTarget;

    public GetMessagesForCurrentRide setIdTarget(String idTarget) {
        this.idTarget = idTarget;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // A null idTarget is dropped by org.json, which leaves an empty body.
        jo.put(mIdTargetTag, idTarget);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Both reply shapes go to the same response type, and each call builds a new one.
        GetMessagesForCurrentRideResponse resp = new GetMessagesForCurrentRideResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        GetMessagesForCurrentRideResponse resp = new GetMessagesForCurrentRideResponse();
        resp.fromJsonArray(jsonArray);
        return resp;
    }
}
