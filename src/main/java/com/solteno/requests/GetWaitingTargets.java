/*
 * Sends the dispatcher's email and password and reads the array reply, one object per waiting
 * order, into the WaitingTargets list on this same instance. parseResponseFromJsonArray returns
 * this, so the caller reads the list from the object it sent. An object reply goes only through
 * the inherited fromJson and leaves the list untouched.
 */
package com.solteno.requests;

import com.solteno.model.WaitingTargetItem;
import com.solteno.responses.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The orders waiting for a dispatcher; request and parsed reply in one.
 */
public class GetWaitingTargets extends TaxiMessageResponse implements TaxiMessage {
    private String mType = "GetWaitingTargets";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String email;
    private String password;
    /**
     * The list is created once and is only ever appended to, so a second reply parsed into the
     * same instance adds its orders after the first ones.
     */
    public ArrayList<WaitingTargetItem> WaitingTargets = new ArrayList<WaitingTargetItem>();

    public GetWaitingTargets setEmail(String email) {
        this.email = email;
        return this;
    }

    public GetWaitingTargets setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        // The inherited parse runs first, which sets the base response state before the items are
        // read.
        super.fromJsonArray(jsonArray);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            // Each item takes IdTarget, 0 if missing, plus Street, Remark and Phone, "" if
            // missing; e.g. {"IdTarget":7,"Street":"Main"} gives id 7, street "Main" and an empty
            // remark and phone.
            WaitingTargets.add(new WaitingTargetItem(json.optInt("IdTarget"), json.optString("Street", ""),
                    json.optString("Remark", ""), json.optString("Phone", "")));
        }
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // A null email or password is dropped by org.json.
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        fromJson(json);
        return this;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        fromJsonArray(jsonArray);
        return this;
    }
}
