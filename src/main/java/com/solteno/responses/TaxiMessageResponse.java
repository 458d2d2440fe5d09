package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every reply. response is 0 when the reply was parsed, 1 when the server could not be
 * reached and 3 when the reply is invalid; subclasses read their fields after super.fromJson.
 */
public class TaxiMessageResponse {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_NO_CONNECTION = 1;
    public static final int RESPONSE_INVALID = 3;

    /**
     * Starts as OK, so a response that is never parsed or given a code counts as OK.
     */
    protected int response = RESPONSE_OK;

    public TaxiMessageResponse() {
    }

    public TaxiMessageResponse(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    /**
     * Only null is invalid here. Subclasses lower the code to RESPONSE_INVALID when their own
     * fields fail.
     */
    public void fromJson(JSONObject json) {
        response = json == null ? RESPONSE_INVALID : RESPONSE_OK;
    }

    public void fromJsonArray(JSONArray jsonArray) {
        response = jsonArray == null ? RESPONSE_INVALID : RESPONSE_OK;
    }
}
