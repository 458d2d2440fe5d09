/*
 * Asks for one ride by its numeric IdTarget and fills this same object's public fields from the
 * reply, so one instance is both request and response. The caller sets IdTarget directly, sends
 * toJson, and reads the fields after parseResponseFromJson has returned this.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one ride; request and parsed reply in one. The times come as text to show.
 */
public class GetTarget extends TaxiMessageResponse implements TaxiMessage {
    private String mType = "GetTarget";
    private String mIdTargetTag = "idTarget";
    /**
     * Only sent, never read back from the reply; it is 0 unless set.
     */
    public int IdTarget;
    public String Address;
    public String Destination;
    public int NumberOfCustomers;
    public String DispatchAt;
    public String PickedUpAt;
    public String DropOffAt;
    public String RideTime;
    public double DriverFare;
    public String Remark;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // Only an OK reply fills the fields. Each field has an opt default, so a missing key gives
        // empty text, a fare of 0 or one customer instead of an error.
        if (response == RESPONSE_OK) {
            Address = json.optString("Address", "");
            Destination = json.optString("Destination", "");
            // A missing passenger count reads as 1, not 0.
            NumberOfCustomers = json.optInt("NumberOfCustomers", 1);
            DispatchAt = json.optString("DispatchAt", "");
            PickedUpAt = json.optString("PickedUpAt", "");
            DropOffAt = json.optString("DropOffAt", "");
            RideTime = json.optString("RideTime", "");
            DriverFare = json.optDouble("DriverFare", 0);
            Remark = json.optString("Remark", "");
        }
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // IdTarget is an int, so it is always present in the body.
        jo.put(mIdTargetTag, IdTarget);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        fromJson(json);
        return this;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // An array reply goes only through the inherited parse and leaves the ride fields as they
        // were.
        fromJsonArray(jsonArray);
        return this;
    }
}
