package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ValidationStatus: 0 mail sent (the screen goes back to login), 1 and 2 refusals with their own
 * messages. It stays -1 until a reply is read, so a failed request never looks like 0.
 */
public class ResendValidationResponse extends TaxiMessageResponse {
    private static final String mValidationStatusTag = "ValidationStatus";

    private int validationStatus = -1;

    public int getValidationStatus() {
        return validationStatus;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                // A missing or non-numeric ValidationStatus marks the reply invalid and leaves -1.
                // A number sent as a string such as "0" is still accepted by getInt.
                validationStatus = json.getInt(mValidationStatusTag);
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
