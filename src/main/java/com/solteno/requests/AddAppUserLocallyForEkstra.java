/*
 * Builds the request that copies a user's account to the Ekstra server: chained setters fill name,
 * surname, phone, email, password, device token, device type, imei and Ekstra user id, toJson
 * writes each under its own key, and an object reply is read as a plain TaxiMessageResponse.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the account data of this device's user to the Ekstra server; only the response code of
 * the reply is used.
 */
public class AddAppUserLocallyForEkstra implements TaxiMessage {
    private String mType = "AddAppUserLocallyForEkstra";
    private String mNameTag = "name";
    private String mSurnameTag = "surname";
    private String mPhoneTag = "phone";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String mDeviceTokenTag = "deviceToken";
    private String mDeviceTypeTag = "deviceType";
    private String mImeiTag = "imei";
    private String mEkstraIdAppUserTag = "ekstraIdAppUser";
    private String name;
    private String surname;
    private String phone;
    private String email;
    private String password;
    private String deviceToken;
    private String deviceType;
    private String imei;
    /**
     * An int, so it defaults to 0 and is always sent, unlike the String fields, which are dropped
     * when null.
     */
    private int ekstraIdAppUser;

    /**
     * Each setter returns this so the request can be built in one chained expression.
     */
    public AddAppUserLocallyForEkstra setName(String name) {
        this.name = name;
        return this;
    }

    public AddAppUserLocallyForEkstra setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    public AddAppUserLocallyForEkstra setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public AddAppUserLocallyForEkstra setEmail(String email) {
        this.email = email;
        return this;
    }

    public AddAppUserLocallyForEkstra setPassword(String password) {
        this.password = password;
        return this;
    }

    public AddAppUserLocallyForEkstra setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        return this;
    }

    public AddAppUserLocallyForEkstra setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public AddAppUserLocallyForEkstra setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public AddAppUserLocallyForEkstra setEkstraIdAppUser(int ekstraIdAppUser) {
        this.ekstraIdAppUser = ekstraIdAppUser;
        return this;
    }

    /**
     * The signalr flag does not change the method name.
     */
    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(mNameTag, name);
        jo.put(mSurnameTag, surname);
        jo.put(mPhoneTag, phone);
        jo.put(mEmailTag, email);
        // The password goes into the body as given; nothing here hashes or encrypts it.
        jo.put(mPasswordTag, password);
        jo.put(mDeviceTokenTag, deviceToken);
        jo.put(mDeviceTypeTag, deviceType);
        jo.put(mImeiTag, imei);
        // Example: calling only setEkstraIdAppUser(57) gives {"ekstraIdAppUser":57}, since the
        // other, null fields are dropped by org.json.
        jo.put(mEkstraIdAppUserTag, ekstraIdAppUser);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // A plain TaxiMessageResponse is built, so nothing beyond what the base fromJson reads is
        // kept.
        TaxiMessageResponse resp = new TaxiMessageResponse();
        resp.fromJson(json);
        return resp;
    }

    /**
     * Array replies give null, so callers must check before using the result.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }
}
