/*
 * Sends chat text to the driver of a ride, named by its int target id, and reads an object reply
 * into a new SendMessageToDriverResponse; an array reply gives null. Set the id and the message
 * through the chained setters before toJson.
 */
package com.solteno.requests;

import com.solteno.responses.SendMessageToDriverResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message to the driver of the current ride.
 */
public class SendMessageToCurrentDriver implements TaxiMessage {
    private String mType = "SendMessageToCurrentDriver";
    private String mIdTargetTag = "idTarget";
    private String mMessageTag = "message";
    /**
     * An int that is 0 unless set, so it is always present in the body.
     */
    private int idTarget;
    private String message;

    public SendMessageToCurrentDriver setIdTarget(int idTarget) {
        this.idTarget = idTarget;
        return this;
    }

    public SendMessageToCurrentDriver setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(mIdTargetTag, idTarget);
        // A null message is dropped by org.json, which leaves only idTarget in the body.
        jo.put(mMessageTag, message);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Each reply gets a new response object, so no state carries over between calls.
        SendMessageToDriverResponse resp = new SendMessageToDriverResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }
}
