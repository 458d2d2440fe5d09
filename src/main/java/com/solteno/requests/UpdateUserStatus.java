/*
 * Builds the account-update request and reads the reply as an object into
 * UpdateUserStatusResponse, whose UserStatus tells whether the change was saved. A caller chains
 * the setters for the fields it wants to send, in any order, and the last value set for a field
 * wins. toJson then writes all eight values under fixed keys.
 */
package com.solteno.requests;

import com.solteno.responses.UpdateUserStatusResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the account data; the old email and password identify the account.
 */
public class UpdateUserStatus implements TaxiMessage {
    private String mType = "UpdateUserStatus";
    private String mOldEmailTag = "oldEmail";
    private String mOldPasswordTag = "oldPassword";
    private String mNameTag = "name";
    private String mSurnameTag = "surname";
    private String mPhoneTag = "phone";
    private String mNewEmailTag = "newEmail";
    private String mNewPasswordTag = "newPassword";
    private String mIso3LanguageTag = "iso3Language";
    private String oldEmail;
    private String oldPassword;
    private String name;
    private String surname;
    private String phone;
    private String newEmail;
    private String newPassword;
    private String iso3Language;

    /**
     * Each setter returns this so calls can be chained, e.g. new
     * UpdateUserStatus().setOldEmail(a).setOldPassword(p).setPhone(n).
     */
    public UpdateUserStatus setOldEmail(String oldEmail) {
        this.oldEmail = oldEmail;
        return this;
    }

    public UpdateUserStatus setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
        return this;
    }

    public UpdateUserStatus setName(String name) {
        this.name = name;
        return this;
    }

    public UpdateUserStatus setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    public UpdateUserStatus setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public UpdateUserStatus setNewEmail(String newEmail) {
        this.newEmail = newEmail;
        return this;
    }

    public UpdateUserStatus setNewPassword(String newPassword) {
        this.newPassword = newPassword;
        return this;
    }

    public UpdateUserStatus setIso3Language(String iso3Language) {
        this.iso3Language = iso3Language;
        return this;
    }

    /**
     * signalr is not consulted; the method name is the same on either transport.
     */
    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // Fields never set stay null and, because org.json removes a key put with null, are left
        // out of the body; with the chain above the body holds only oldEmail, oldPassword and
        // phone.
        JSONObject jo = new JSONObject();
        jo.put(mOldEmailTag, oldEmail);
        jo.put(mOldPasswordTag, oldPassword);
        jo.put(mNameTag, name);
        jo.put(mSurnameTag, surname);
        jo.put(mPhoneTag, phone);
        jo.put(mNewEmailTag, newEmail);
        jo.put(mNewPasswordTag, newPassword);
        jo.put(mIso3LanguageTag, iso3Language);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        UpdateUserStatusResponse resp = new UpdateUserStatusResponse();
        resp.fromJson(json);
        return resp;
    }

    /**
     * Array replies are not parsed for this request and yield null.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }
}
