/*
 * Sends a customer's rating of a ride, with the device identifier, a note and a score, and reads
 * an object reply into a new plain TaxiMessageResponse; an array reply gives null. The type string
 * sent is RateDriverRideCustomerApp, without the Request suffix of the class name.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer's rating of a finished ride; only the response code of the reply is used.
 */
public class RateDriverRideCustomerAppRequest implements TaxiMessage {
    /**
     * getType returns this string as it is, without the class name's Request suffix.
     */
    private String mType = "RateDriverRideCustomerApp";
    private String mIdTargetTag = "idTarget";
    private String mImeiTag = "imei";
    private String mNoteTag = "note";
    private String mRatingTag = "rating";
    private int idTarget;
    private String imei;
    private String note;
    /**
     * org.json writes the float as a JSON number; put throws JSONException for NaN or an infinite
     * value, and toJson passes that on.
     */
    private float rating;

    public RateDriverRideCustomerAppRequest setIdTarget(int idTarget) {
        this.idTarget = idTarget;
        return this;
    }

    public RateDriverRideCustomerAppRequest setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public RateDriverRideCustomerAppRequest setNote(String note) {
        this.note = note;
        return this;
    }

    public RateDriverRideCustomerAppRequest setRating(float rating) {
        this.rating = rating;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(mIdTargetTag, idTarget);
        jo.put(mImeiTag, imei);
        // A null note is dropped by org.json, while idTarget and rating are always present.
        jo.put(mNoteTag, note);
        jo.put(mRatingTag, rating);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // The base response type is enough here because only the response code is read.
        TaxiMessageResponse resp = new TaxiMessageResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }
}
