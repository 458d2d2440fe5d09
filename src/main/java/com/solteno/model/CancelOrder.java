/*
 * Builds the CancelOrder request. Setters chain by returning this. toJson writes the email,
 * password, imei and anonymous-orders flag, then hands the object and the stored context to
 * HelperMethods.mangleJSONWithEkstraCredentials before turning it into a string. An object reply
 * from the server becomes a CancelOrderResponse. Array replies are not handled and yield null.
 */
package com.solteno.model;

import android.content.Context;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.CancelOrderResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancels the active order of this user, or of this device when it ordered anonymously.
 */
public class CancelOrder implements TaxiMessage {
    /**
     * The same type name is returned whatever the signalr flag says.
     */
    private String mType = "CancelOrder";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String mImeiTag = "imei";
    private String mEnableAnonymousOrdersTag = "enableAnonymousOrders";
    private Context context;
    private String email;
    private String password;
    private String imei;
    private boolean enableAnonymousOrders;

    /**
     * The context is kept only for the credential step in toJson.
     */
    public CancelOrder(Context context) {
        this.context = context;
    }

    public CancelOrder setEmail(String email) {
        this.email = email;
        return this;
    }

    public CancelOrder setPassword(String password) {
        this.password = password;
        return this;
    }

    public CancelOrder setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public CancelOrder setEnableAnonymousOrders(boolean enableAnonymousOrders) {
        this.enableAnonymousOrders = enableAnonymousOrders;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // JSONObject.put with a null value leaves the key out, so an unset email, password or imei
        // is simply not sent. The boolean is always written and is false unless set.
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        jo.put(mImeiTag, imei);
        jo.put(mEnableAnonymousOrdersTag, enableAnonymousOrders);
        // Called after the four fields are written, so whatever it adds or changes ends up in the
        // returned string.
        HelperMethods.mangleJSONWithEkstraCredentials(jo, context);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        CancelOrderResponse resp = new CancelOrderResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Only object replies are understood; an array reply gives null.
        return null;
    }
}
