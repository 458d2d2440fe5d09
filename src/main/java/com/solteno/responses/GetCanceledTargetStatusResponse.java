/*
 * Reads a target's cancel state from the "TargetCancelType" integer inside the reply's "d" object
 * and stores it as an enum.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCanceledTargetStatusResponse extends TaxiMessageResponse {
    public enum TargetCancelTypeEnum {
        TargetActive, Handled, NoCustomer, Unhandled, Deleted
    }

    public TargetCancelTypeEnum TargetCancelType;

    /**
     * Maps codes 0 to 4 onto the enum in declaration order, so 3 gives Unhandled. Any other code,
     * negative or above 4, falls back to TargetActive.
     */
    private TargetCancelTypeEnum enumFromInt(int type) {
        switch (type) {
            default:
                return TargetCancelTypeEnum.TargetActive;
            case 0:
                return TargetCancelTypeEnum.TargetActive;
            case 1:
                return TargetCancelTypeEnum.Handled;
            case 2:
                return TargetCancelTypeEnum.NoCustomer;
            case 3:
                return TargetCancelTypeEnum.Unhandled;
            case 4:
                return TargetCancelTypeEnum.Deleted;
        }
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null) {
            try {
                // A reply without a "d" object throws here. The exception is only printed, and
                // TargetCancelType keeps its previous value, null on a fresh instance.
                JSONObject data = json.getJSONObject("d");
                // An absent code counts as 0, which maps to TargetActive.
                int targetType = data.optInt("TargetCancelType", 0);
                TargetCancelType = enumFromInt(targetType);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
