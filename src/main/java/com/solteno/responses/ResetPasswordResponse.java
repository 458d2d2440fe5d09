package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ResetStatus: 0 done (the screen goes back to login), 1 and 2 refusals with their own messages.
 * It stays -1 until a reply is read, so a failed request never looks like 0.
 */
public class ResetPasswordResponse extends TaxiMessageResponse {
    private static final String mResetStatusTag = "ResetStatus";

    private int resetStatus = -1;

    public int getResetStatus() {
        return resetStatus;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                // A missing or non-numeric ResetStatus marks the reply invalid and leaves -1. A
                // number sent as a string such as "0" is still accepted.
                resetStatus = json.getInt(mResetStatusTag);
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
