/*
 * Acts as both the request and its reply for the dispatcher's vehicle list: toJson sends email and
 * password, and an array reply fills ActiveVehicleList on this same object, which both parse
 * methods return. Each array element becomes one ActiveVehicle, with missing number fields read as
 * 0 and missing text as an empty string.
 */
package com.solteno.requests;

import com.solteno.model.ActiveVehicle;
import com.solteno.responses.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company's vehicles on duty, for the dispatcher; request and parsed reply in one.
 */
public class GetActiveVehicles extends TaxiMessageResponse implements TaxiMessage {
    private String mType = "GetActiveVehicles";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String email;
    private String password;
    /**
     * Never cleared, so parsing a second reply into the same object appends to the first list.
     */
    public ArrayList<ActiveVehicle> ActiveVehicleList = new ArrayList<ActiveVehicle>();

    public GetActiveVehicles setEmail(String email) {
        this.email = email;
        return this;
    }

    public GetActiveVehicles setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            ActiveVehicle vehicle = new ActiveVehicle();
            vehicle.IdVehicle = json.optInt("IdVehicle");
            vehicle.VehicleNumber = json.optInt("VehicleNumber");
            vehicle.IdDriver = json.optInt("IdDriver");
            vehicle.DriverName = json.optString("DriverName", "");
            vehicle.ZoneName = json.optString("ZoneName", "");
            vehicle.CurrentAddress = json.optString("CurrentAddress", "");
            vehicle.CurrentDestination = json.optString("CurrentDestination", "");
            vehicle.TargetsInProcessCount = json.optInt("TargetsInProcessCount");
            // Defaults to -1, not 0, so a vehicle with no Status can be told apart from status 0.
            vehicle.Status = json.optInt("Status", -1);
            ActiveVehicleList.add(vehicle);
        }
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Object replies only go through fromJson, which this class does not override, so no
        // vehicles are added.
        fromJson(json);
        return this;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Returns this, so the caller gets the request object back with the list filled.
        fromJsonArray(jsonArray);
        return this;
    }
}
