/*
 * Parses the free-taxi count from an object reply after the base null check; a missing or
 * non-integer Free marks the reply invalid.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free is the number of free taxis.
 */
public class GetAvailableTaxiNumberResponse extends TaxiMessageResponse {
    private static final String mFreeTag = "Free";

    /**
     * Also 0 when parsing failed, so read getResponse before trusting it.
     */
    private int free;

    public int getFree() {
        return free;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                free = json.getInt(mFreeTag);
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
