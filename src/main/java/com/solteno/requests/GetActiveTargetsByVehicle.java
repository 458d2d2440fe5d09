/*
 * Builds the request for one vehicle's active rides: email, password and vehicle id are set by
 * chained setters and sent as a three-key JSON object, and only an array reply is parsed.
 */
package com.solteno.requests;

import com.solteno.responses.GetActiveTargetsByVehicleResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rides one vehicle is working on; the reply is read by GetActiveTargetsByVehicleResponse.
 */
public class GetActiveTargetsByVehicle implements TaxiMessage {
    private String mType = "GetActiveTargetsByVehicle";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String mIdVehicleTag = "idVehicle";
    private String email;
    private String password;
    /**
     * Defaults to 0 and is always sent, so a forgotten setIdVehicle asks about vehicle 0.
     */
    private int idVehicle;

    public GetActiveTargetsByVehicle setEmail(String email) {
        this.email = email;
        return this;
    }

    public GetActiveTargetsByVehicle setPassword(String password) {
        this.password = password;
        return this;
    }

    public GetActiveTargetsByVehicle setIdVehicle(int idVehicle) {
        this.idVehicle = idVehicle;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        // Same name regardless of the signalr flag.
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        jo.put(mIdVehicleTag, idVehicle);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // An object reply gives null; callers must check before use.
        return null;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Every array reply, empty or not, goes to
        // GetActiveTargetsByVehicleResponse.fromJsonArray.
        GetActiveTargetsByVehicleResponse resp = new GetActiveTargetsByVehicleResponse();
        resp.fromJsonArray(jsonArray);
        return resp;
    }
}
