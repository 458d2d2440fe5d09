/*
 * Builds the GetAvailableTaxiNumber request from an email and password set through chained
 * setters. An object reply from the server becomes a GetAvailableTaxiNumberResponse, and an array
 * reply gives null.
 */
package com.solteno.model;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetAvailableTaxiNumberResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * How many taxis are free now.
 */
public class GetAvailableTaxiNumber implements TaxiMessage {
    /**
     * The same type name is returned whatever the signalr flag says.
     */
    private String mType = "GetAvailableTaxiNumber";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String email;
    private String password;

    public GetAvailableTaxiNumber setEmail(String email) {
        this.email = email;
        return this;
    }

    public GetAvailableTaxiNumber setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // A null email or password is left out of the JSON, because JSONObject.put drops keys
        // whose value is null.
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        // Only the two credentials are sent: unlike CancelOrder and GetStatus, no context is held
        // and no extra credential step runs.
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetAvailableTaxiNumberResponse resp = new GetAvailableTaxiNumberResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Array replies are not handled, so the caller receives null.
        return null;
    }
}
