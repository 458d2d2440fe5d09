/*
 * Reads RegisterStatus from an object reply once the base class has accepted it; a missing value
 * marks the reply invalid.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegisterStatus: 0 account created, 1 validation failed, 2 the email is already registered.
 */
public class RegisterResponse extends TaxiMessageResponse {
    private static final String mRegisterStatusTag = "RegisterStatus";

    /**
     * Defaults to 0, the same value as "account created", so a failed request can only be told
     * apart through getResponse.
     */
    private int registerStatus;

    public int getRegisterStatus() {
        return registerStatus;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                registerStatus = json.getInt(mRegisterStatusTag);
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
