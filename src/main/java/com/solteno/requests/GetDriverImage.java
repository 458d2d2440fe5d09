/*
 * Builds a request for a driver's image by unit id and turns an object reply into a new
 * GetDriverImageResponse; an array reply gives null. Call setUnitId before toJson.
 */
package com.solteno.requests;

import com.solteno.responses.GetDriverImageResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDriverImage implements TaxiMessage {
    private String mType = "GetDriverImage";
    private String mUnitIdTag = "unitId";
    private String unitId;

    public GetDriverImage setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    /**
     * The same type name comes back whether signalr is true or false.
     */
    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // A null unitId is dropped by org.json, so the body is then just {}.
        jo.put(mUnitIdTag, unitId);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Each reply gets a new response object, so no state carries over between calls.
        GetDriverImageResponse resp = new GetDriverImageResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Array replies are not parsed for this message, and the caller gets null.
        return null;
    }
}
