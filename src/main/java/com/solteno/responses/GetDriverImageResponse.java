/*
 * Pulls the Base64Image string out of an object reply once the base class has accepted it; without
 * that key the reply becomes invalid.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base64Image is the driver's picture, Base64-encoded.
 */
public class GetDriverImageResponse extends TaxiMessageResponse {
    private static final String mBase64ImageTag = "Base64Image";

    /**
     * null until a valid reply is parsed.
     */
    private String base64Image;

    public String getBase64Image() {
        return base64Image;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                base64Image = json.getString(mBase64ImageTag);
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
