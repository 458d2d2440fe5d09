/*
 * Builds the login body from an email and password and passes either reply shape to a new
 * LoginResponse. The getters let a caller read back the credentials it set on this request.
 */
package com.solteno.requests;

import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the email and password with the server; the reply is a LoginResponse.
 */
public class Login implements TaxiMessage {
    private String mType = "Login";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String email;
    private String password;

    public Login setEmail(String email) {
        this.email = email;
        return this;
    }

    public Login setPassword(String password) {
        this.password = password;
        return this;
    }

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
        JSONObject jo = new JSONObject();
        // Uses the same email and password keys as LogOff and GetWaitingTargets.
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Each call builds a new LoginResponse, so this request keeps no reply state and can be
        // sent again.
        LoginResponse resp = new LoginResponse();
        resp.fromJson(json);
        return resp;
    }

    /**
     * LoginResponse reads an array reply as a wrong password.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        LoginResponse resp = new LoginResponse();
        resp.fromJsonArray(jsonArray);
        return resp;
    }
}
