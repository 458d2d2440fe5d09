package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserStatus: 0 saved, 1 and 2 refusals with their own messages. It stays -1 until a reply is
 * read, so a failed request never looks like 0.
 */
public class UpdateUserStatusResponse extends TaxiMessageResponse {
    private static final String mUserStatusTag = "UserStatus";

    private int userStatus = -1;

    public int getUserStatus() {
        return userStatus;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                // A missing or non-numeric UserStatus marks the reply invalid and leaves -1, so 0
                // is only seen when the reply carried it.
                userStatus = json.getInt(mUserStatusTag);
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
