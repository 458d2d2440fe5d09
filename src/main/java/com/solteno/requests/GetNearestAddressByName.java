/*
 * Sends a search text with a latitude and longitude and reads the array reply into a new
 * GetNearestAddressByNameResponseArray, a type taken from the model package rather than from
 * responses. An object reply gives null. The setters return this, so a request can be built in one
 * chain, e.g. new GetNearestAddressByName().setName(text).setLat(lat).setLon(lon).
 */
package com.solteno.requests;

import com.solteno.model.GetNearestAddressByNameResponseArray;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The addresses whose street name contains the typed text, nearest to the given point first; the
 * reply is an array.
 */
public class GetNearestAddressByName implements TaxiMessage {
    private String mType = "GetNearestAddressByName";
    private String mNameTag = "name";
    private String mLatTag = "lat";
    private String mLonTag = "lon";
    private String name;
    private double lat;
    private double lon;

    public GetNearestAddressByName setName(String name) {
        this.name = name;
        return this;
    }

    public GetNearestAddressByName setLat(double lat) {
        this.lat = lat;
        return this;
    }

    public GetNearestAddressByName setLon(double lon) {
        this.lon = lon;
        return this;
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        // A null name is left out of the body by org.json, while lat and lon are always sent, as
        // 0.0 when unset.
        jo.put(mNameTag, name);
        jo.put(mLatTag, lat);
        jo.put(mLonTag, lon);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Object replies are not parsed for this message, and the caller gets null.
        return null;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        GetNearestAddressByNameResponseArray resp = new GetNearestAddressByNameResponseArray();
        resp.fromJsonArray(jsonArray);
        return resp;
    }
}
