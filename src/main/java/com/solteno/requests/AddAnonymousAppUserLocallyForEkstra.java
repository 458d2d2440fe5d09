/*
 * Builds the request that registers this device anonymously: setters fill device type and imei,
 * toJson sends them under deviceType and imei, and an object reply is parsed into
 * AddAnonymousAppUserLocallyForEkstraResponse.
 */
package com.solteno.requests;

import com.solteno.responses.AddAnonymousAppUserLocallyForEkstraResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device as an anonymous user for Ekstra mode; the reply carries its Ekstra id.
 */
public class AddAnonymousAppUserLocallyForEkstra implements TaxiMessage {
    private String mType = "AddAnonymousAppUserLocallyForEkstra";
    private String mDeviceTypeTag = "deviceType";
    private String mImeiTag = "imei";
    private String deviceType;
    private String imei;

    public AddAnonymousAppUserLocallyForEkstra setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public AddAnonymousAppUserLocallyForEkstra setImei(String imei) {
        this.imei = imei;
        return this;
    }

    /**
     * The signalr flag is ignored; the same method name is returned either way.
     */
    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(mDeviceTypeTag, deviceType);
        // A field never set stays null, and org.json drops a key whose value is null, so it is
        // left out of the body rather than sent as null.
        jo.put(mImeiTag, imei);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        AddAnonymousAppUserLocallyForEkstraResponse resp = new AddAnonymousAppUserLocallyForEkstraResponse();
        resp.fromJson(json);
        return resp;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }
}
