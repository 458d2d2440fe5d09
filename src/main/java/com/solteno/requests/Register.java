/*
 * Carries every field of a new account, from name and contact data to the device's push token,
 * type, identifier and language, and parses an object reply into a new RegisterResponse; an array
 * reply gives null. Each setter returns this, so the request can be built in one chain. getEmail
 * and getPassword read the credentials back afterwards. toJson writes all nine fields under their
 * own keys.
 */
package com.solteno.requests;

import com.solteno.responses.RegisterResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register implements TaxiMessage {
    private String mType = "Register";
    private String mNameTag = "name";
    private String mSurnameTag = "surname";
    private String mPhoneTag = "phone";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String mDeviceTokenTag = "deviceToken";
    private String mDeviceTypeTag = "deviceType";
    private String mImeiTag = "imei";
    /**
     * The language value is sent exactly as given; nothing here checks it.
     */
    private String mIso3LanguageTag = "iso3Language";
    private String name;
    private String surname;
    private String phone;
    private String email;
    private String password;
    private String deviceToken;
    private String deviceType;
    private String imei;
    private String iso3Language;

    public Register setName(String name) {
        this.name = name;
        return this;
    }

    public Register setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    public Register setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public Register setEmail(String email) {
        this.email = email;
        return this;
    }

    public Register setPassword(String password) {
        this.password = password;
        return this;
    }

    public Register setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        return this;
    }

    public Register setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public Register setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public Register setIso3Language(String iso3Language) {
        this.iso3Language = iso3Language;
        return this;
    }

    /**
     * The getters return the values as they were set, so each is null until its setter runs.
     */
    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // Fields that were never set are null, and org.json leaves their keys out, so a partly
        // built request sends fewer than nine keys rather than failing.
        JSONObject jo = new JSONObject();
        jo.put(mNameTag, name);
        jo.put(mSurnameTag, surname);
        jo.put(mPhoneTag, phone);
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        jo.put(mDeviceTokenTag, deviceToken);
        jo.put(mDeviceTypeTag, deviceType);
        jo.put(mImeiTag, imei);
        jo.put(mIso3LanguageTag, iso3Language);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Each reply gets a new response object, so the request holds no reply state.
        RegisterResponse resp = new RegisterResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Array replies are not parsed for this message, and the caller gets null.
        return null;
    }
}
