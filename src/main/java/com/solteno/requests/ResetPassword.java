/*
 * Sends an account's email and a language code and parses an object reply into a new
 * ResetPasswordResponse; an array reply gives null. Set both values through the chained setters
 * before toJson.
 */
package com.solteno.requests;

import com.solteno.responses.ResetPasswordResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword implements TaxiMessage {
    private String mType = "ResetPassword";
    private String mEmailTag = "email";
    private String mIso3LanguageTag = "iso3Language";
    private String email;
    private String iso3Language;

    public ResetPassword setEmail(String email) {
        this.email = email;
        return this;
    }

    public ResetPassword setIso3Language(String iso3Language) {
        this.iso3Language = iso3Language;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // The keys are the same as in ResendValidation, so only the type string returned by
        // getType tells the two requests apart.
        jo.put(mEmailTag, email);
        jo.put(mIso3LanguageTag, iso3Language);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        ResetPasswordResponse resp = new ResetPasswordResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Array replies are not parsed for this message, and the caller gets null.
        return null;
    }
}
