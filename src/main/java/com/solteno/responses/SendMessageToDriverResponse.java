package com.solteno.responses;

import org.json.JSONObject;

/**
 * Success tells whether the message reached the driver.
 */
public class SendMessageToDriverResponse extends TaxiMessageResponse {
    public boolean Success;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            // A missing Success reads as false, and the reply itself stays OK.
            Success = json.optBoolean("Success", false);
        }
    }
}
