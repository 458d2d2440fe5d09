/*
 * Sends an empty JSON object and reads the reply back into the same object, which both parse
 * methods return; Version and Url come from an object reply.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest build of the app the server offers (its version code and download address); request
 * and parsed reply in one.
 */
public class GetApplicationVersion extends TaxiMessageResponse implements TaxiMessage {
    private String mType = "GetApplicationVersion";
    public int Version;
    public String Url;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // A reply without these keys leaves Version 0 and Url empty.
        Version = json.optInt("Version");
        Url = json.optString("Url", "");
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // The request carries no fields; the method name alone says what is asked.
        return new JSONObject().toString();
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
