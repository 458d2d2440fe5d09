package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CancelOrderStatus: 0 cancelled, 1 to 3 not cancelled, each with its own message. A reply without
 * LoginStatus is marked invalid by LoginResponse, but its CancelOrderStatus is still read: the
 * main screen takes such a reply with status 0 as a cancellation.
 */
public class CancelOrderResponse extends LoginResponse {
    private static final String mCancelOrderStatusTag = "CancelOrderStatus";

    /**
     * Stays -1 until read, so a reply without CancelOrderStatus never looks like 0, which means
     * cancelled.
     */
    private int cancelOrderStatus = -1;

    public int getCancelOrderStatus() {
        return cancelOrderStatus;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // Tests json, not response, so the status is read even after LoginResponse marked the
        // reply invalid.
        if (json != null) {
            try {
                cancelOrderStatus = json.getInt(mCancelOrderStatusTag);
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }
}
