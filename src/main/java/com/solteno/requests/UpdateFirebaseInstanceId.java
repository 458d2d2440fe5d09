/*
 * Builds the request that registers the device's push token. The constructor captures the id,
 * token and account credentials, toJson writes them as one flat object under fixed keys, and only
 * an object reply is read, into UpdateFirebaseInstanceIdResponse.
 */
package com.solteno.requests;

import com.solteno.responses.UpdateFirebaseInstanceIdResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server this device's Firebase token, so it can push ride news.
 */
public class UpdateFirebaseInstanceId implements TaxiMessage {
    private String mType = "UpdateFirebaseInstanceId";
    private String mImeiTag = "imei";
    private String mTokenTag = "token";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String imei;
    private String token;
    private String email;
    private String password;

    public UpdateFirebaseInstanceId(String imei, String token, String email, String password) {
        this.imei = imei;
        this.token = token;
        this.email = email;
        this.password = password;
    }

    /**
     * The signalr flag is ignored, so both transports call the same server method.
     */
    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // org.json drops a key whose value is null, so any null argument is simply absent from the
        // body.
        JSONObject jo = new JSONObject();
        jo.put(mImeiTag, imei);
        jo.put(mTokenTag, token);
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        UpdateFirebaseInstanceIdResponse resp = new UpdateFirebaseInstanceIdResponse();
        resp.fromJson(json);
        return resp;
    }

    /**
     * Only an object reply is parsed; an array reply yields null, not a response.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }
}
