package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to GetCanceledTargetStatus for an order that got no taxi: "d" holds HasNoTarget, true
 * when the order was never served and false when it was cancelled.
 */
public class MobileAppTargetHasNoTaxiResponse extends TaxiMessageResponse {
    private boolean hasNoTarget;

    public boolean getHasNoTarget() {
        return hasNoTarget;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                // The flag is nested in the "d" object. If "d" or HasNoTarget is missing,
                // hasNoTarget stays false and the reply is invalid.
                hasNoTarget = json.getJSONObject("d").getBoolean("HasNoTarget");
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
