package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply to a new order, with the login fields of LoginResponse. TargetStatus: 0 added, 2
 * outside the service area, 3 only the time of arrival is given (TargetTimeOfArrival).
 */
public class AddTargetResponse extends LoginResponse {
    private static final String mTargetStatusTag = "TargetStatus";
    private static final String mIdTargetTag = "IdTarget";
    private static final String mTargetTimeOfArrivalTag = "TargetTimeOfArrival";

    private int targetStatus;
    private int idTarget;
    private String targetTimeOfArrival;

    public int getTargetStatus() {
        return targetStatus;
    }

    public int getIdTarget() {
        return idTarget;
    }

    public String getTargetTimeOfArrival() {
        return targetTimeOfArrival;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            try {
                // TargetStatus is required: without it the whole reply is marked invalid. IdTarget
                // and TargetTimeOfArrival are optional and fall back to 0 and "".
                targetStatus = json.getInt(mTargetStatusTag);
                idTarget = json.optInt(mIdTargetTag, 0);
                targetTimeOfArrival = json.optString(mTargetTimeOfArrivalTag, "");
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
