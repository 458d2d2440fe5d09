/*
 * Asks for the booking categories with an empty body and reads an object reply into a new
 * RequestCategoriesResponse; an array reply gives null.
 */
package com.solteno.requests;

import com.solteno.responses.RequestCategoriesResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver and vehicle categories a booking can ask for.
 */
public class RequestCategories implements TaxiMessage {
    private String mType = "RequestCategories";

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // No parameters are needed, so the body is always {}.
        JSONObject jo = new JSONObject();
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        RequestCategoriesResponse resp = new RequestCategoriesResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Array replies are not parsed for this message, and the caller gets null.
        return null;
    }
}
