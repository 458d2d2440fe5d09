/*
 * Builds the GetStatus polling request. Chained setters fill the credentials, isnotify, language,
 * imei and anonymous-orders flag. toJson writes all six fields, then passes the object and the
 * stored context to HelperMethods.mangleJSONWithEkstraCredentials before serialising. An object
 * reply becomes a GetStatusResponse, and an array reply gives null.
 */
package com.solteno.model;

import android.content.Context;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetStatusResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the state of the active order of this user, or of this device when it ordered anonymously.
 */
public class GetStatus implements TaxiMessage {
    private String mType = "GetStatus";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    /**
     * isnotify and language are held as strings and sent exactly as given.
     */
    private String mIsnotifyTag = "isnotify";
    private String mLanguageTag = "language";
    private String mImeiTag = "imei";
    private String mEnableAnonymousOrdersTag = "enableAnonymousOrders";
    private Context context;
    private String email;
    private String password;
    private String isnotify;
    private String language;
    private String imei;
    private boolean enableAnonymousOrders;

    /**
     * The context is kept only for the credential step in toJson.
     */
    public GetStatus(Context context) {
        this.context = context;
    }

    public GetStatus setEmail(String email) {
        this.email = email;
        return this;
    }

    public GetStatus setPassword(String password) {
        this.password = password;
        return this;
    }

    public GetStatus setIsnotify(String isnotify) {
        this.isnotify = isnotify;
        return this;
    }

    public GetStatus setLanguage(String language) {
        this.language = language;
        return this;
    }

    public GetStatus setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public GetStatus setEnableAnonymousOrders(boolean enableAnonymousOrders) {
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
        // Any of the five string fields left null is omitted by JSONObject.put.
        // enableAnonymousOrders is always written and is false unless set.
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        jo.put(mIsnotifyTag, isnotify);
        jo.put(mLanguageTag, language);
        jo.put(mImeiTag, imei);
        jo.put(mEnableAnonymousOrdersTag, enableAnonymousOrders);
        // Called after all six fields are written, so whatever it adds or changes ends up in the
        // returned string.
        HelperMethods.mangleJSONWithEkstraCredentials(jo, context);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetStatusResponse resp = new GetStatusResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Only object replies are understood; an array reply gives null.
        return null;
    }
}
