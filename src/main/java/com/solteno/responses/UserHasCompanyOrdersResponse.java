/*
 * Reads the UserHasCompanyOrders flag from an object reply; a missing flag counts as false and
 * never marks the reply invalid.
 */
package com.solteno.responses;

import org.json.JSONObject;

public class UserHasCompanyOrdersResponse extends TaxiMessageResponse {
    private boolean userHasCompanyOrders;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null) {
            userHasCompanyOrders = json.optBoolean("UserHasCompanyOrders", false);
        }
    }

    public boolean getUserHasCompanyOrders() {
        return userHasCompanyOrders;
    }
}
