/*
 * Reads EkstraIdAppUser from an object reply after the base null check; if it is missing or not an
 * integer, the reply is marked invalid.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAnonymousAppUserLocallyForEkstraResponse extends TaxiMessageResponse {
    private static final String mEkstraIdAppUserTag = "EkstraIdAppUser";

    /**
     * Stays 0 when the reply is missing or invalid, so check getResponse first.
     */
    private int ekstraIdAppUser;

    public int getEkstraIdAppUser() {
        return ekstraIdAppUser;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                ekstraIdAppUser = json.getInt(mEkstraIdAppUserTag);
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
