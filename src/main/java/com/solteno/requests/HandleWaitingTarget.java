/*
 * Sends a dispatcher's decision on one waiting order and reads back whether it took effect. The
 * caller sets the credentials, the order id, the unit id, the arrival minutes and the handled flag
 * through chained setters, and sends toJson. After parseResponseFromJson has returned this same
 * instance, the caller reads isHandledSuccessfully. That flag changes only when an OK reply is
 * parsed.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dispatcher takes a waiting order for a unit (handled) or gives it up (not handled); request
 * and parsed reply in one.
 */
public class HandleWaitingTarget extends TaxiMessageResponse implements TaxiMessage {
    private String mType = "HandleWaitingTarget";
    private String mEmailTag = "email";
    private String mPasswordTag = "password";
    private String mIdTargetTag = "idTarget";
    private String mUnitIdTag = "unitId";
    private String mArrivalMinutesTag = "arrivalMinutes";
    private String mHandledTag = "handled";
    private String email;
    private String password;
    private int idTarget;
    private String unitId;
    /**
     * A whole number of minutes, 0 unless set.
     */
    private int arrivalMinutes;
    /**
     * handled is what the request asks for. handledSuccessfully is the server's answer, and it is
     * kept in a separate field so the reply never overwrites the request.
     */
    private boolean handled;
    private boolean handledSuccessfully;

    public HandleWaitingTarget setEmail(String email) {
        this.email = email;
        return this;
    }

    public HandleWaitingTarget setPassword(String password) {
        this.password = password;
        return this;
    }

    public HandleWaitingTarget setIdTarget(int idTarget) {
        this.idTarget = idTarget;
        return this;
    }

    public HandleWaitingTarget setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    public HandleWaitingTarget setArrivalMinutes(int arrivalMinutes) {
        this.arrivalMinutes = arrivalMinutes;
        return this;
    }

    public HandleWaitingTarget setHandled(boolean handled) {
        this.handled = handled;
        return this;
    }

    public boolean isHandledSuccessfully() {
        return handledSuccessfully;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (response == RESPONSE_OK) {
            // A missing HandledSuccessfully key reads as false, so an OK reply without it counts
            // as not handled.
            handledSuccessfully = json.optBoolean("HandledSuccessfully", false);
        }
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // All six keys are written. A null email, password or unitId is dropped by org.json, while
        // the int and boolean values are always present.
        jo.put(mEmailTag, email);
        jo.put(mPasswordTag, password);
        jo.put(mIdTargetTag, idTarget);
        jo.put(mUnitIdTag, unitId);
        jo.put(mArrivalMinutesTag, arrivalMinutes);
        jo.put(mHandledTag, handled);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        fromJson(json);
        return this;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // An array reply goes only through the inherited parse and leaves handledSuccessfully as
        // it was.
        fromJsonArray(jsonArray);
        return this;
    }
}
