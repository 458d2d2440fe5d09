/*
 * Sends the order id, picks the reply class from the reply itself, then lets that class read the
 * whole reply.
 */
package com.solteno.requests;

import com.solteno.responses.GetCanceledTargetStatusResponse;
import com.solteno.responses.MobileAppTargetHasNoTaxiResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks why an order ended without a ride. The reply's "d" object holds either HasNoTarget (the
 * order never got a taxi) or TargetCancelType.
 */
public class GetCanceledTargetStatus implements TaxiMessage {
    private String mType = "GetCanceledTargetStatus";
    private String mIdTargetTag = "idTarget";
    private int idTarget;

    /**
     * The id is fixed at construction; there is no setter.
     */
    public GetCanceledTargetStatus(int idTarget) {
        this.idTarget = idTarget;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(mIdTargetTag, idTarget);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // A missing or non-object d gives null, which selects GetCanceledTargetStatusResponse.
        JSONObject d = json.optJSONObject("d");
        // Example: {"d":{"HasNoTarget":true}} yields MobileAppTargetHasNoTaxiResponse, while
        // {"d":{"TargetCancelType":2}} yields GetCanceledTargetStatusResponse; only the key's
        // presence matters, not its value.
        TaxiMessageResponse resp = d != null && d.has("HasNoTarget")
                ? new MobileAppTargetHasNoTaxiResponse() : new GetCanceledTargetStatusResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // Array replies are not handled and give null.
        return null;
    }
}
