/*
 * Sends an email and password to end a session and parses an object reply into a new
 * LogOffResponse; an array reply gives null. Set both values through the chained setters before
 * toJson.
 */
package com.solteno.requests;

import com.solteno.responses.LogOffResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogOff implements TaxiMessage {
    private String mType = "LogOff";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String email;
    private String password;

    public LogOff setEmail(String email) {
        this.email = email;
        return this;
    }

    public LogOff setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // A null email or password is dropped by org.json instead of being sent as a JSON null.
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Each reply gets a new response object, so the request holds no reply state.
        LogOffResponse resp = new LogOffResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Array replies are not parsed for this message, and the caller gets null.
        return null;
    }
}
