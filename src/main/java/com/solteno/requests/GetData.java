/*
 * Asks for map units and parses the reply into this same object; the constructor can swap the
 * method name, the body is always an empty JSON object, and the getters' arrays share one index
 * per unit.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The units to show on the map; request and parsed reply in one, like GetOrderHistory. The reply
 * is an array of units, held as parallel arrays with one index per unit.
 */
public class GetData extends TaxiMessageResponse implements TaxiMessage {
    private String mType = "GetData";
    /**
     * All arrays stay null until an OK array reply arrives; getters return the arrays themselves,
     * not copies.
     */
    private double[] lat;
    private double[] lon;
    private String[] title;
    private String[] imsi;
    private int[] status;
    private int[] idAlternateHost;
    private float[] bearing;

    public GetData() {
    }

    /**
     * @param type the server method to ask instead, e.g. "GetAdminData"
     */
    public GetData(String type) {
        mType = type;
    }

    public double[] getLat() {
        return lat;
    }

    public double[] getLon() {
        return lon;
    }

    public String[] getTitle() {
        return title;
    }

    public String[] getImsi() {
        return imsi;
    }

    public int[] getStatus() {
        return status;
    }

    public int[] getIdAlternateHost() {
        return idAlternateHost;
    }

    public float[] getBearing() {
        return bearing;
    }

    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        // Other response codes leave the arrays as they were, null on a fresh object.
        if (response == RESPONSE_OK) {
            int n = jsonArray.length();
            lat = new double[n];
            lon = new double[n];
            title = new String[n];
            imsi = new String[n];
            status = new int[n];
            idAlternateHost = new int[n];
            bearing = new float[n];
            // Lat, Lon, Title, Imsi and Status are required: a missing or wrong-typed one throws,
            // stops the loop and marks the reply invalid. Example: with three units and no Title
            // in the second, unit 0 is filled, unit 1 has only Lat and Lon, unit 2 keeps zeros and
            // nulls, and response becomes RESPONSE_INVALID.
            try {
                for (int i = 0; i < n; i++) {
                    JSONObject unit = jsonArray.getJSONObject(i);
                    lat[i] = unit.getDouble("Lat");
                    lon[i] = unit.getDouble("Lon");
                    title[i] = unit.getString("Title");
                    imsi[i] = unit.getString("Imsi");
                    status[i] = unit.getInt("Status");
                    // 0 means the unit belongs to no alternate host
                    idAlternateHost[i] = unit.optInt("IdAlternateHost", 0);
                    // A missing Bearing reads as 0.
                    bearing[i] = (float) unit.optDouble("Bearing", 0);
                }
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }

    @Override
    public String getType(boolean signalr) {
        // Returns the name chosen in the constructor, ignoring signalr.
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        return new JSONObject().toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        fromJson(json);
        return this;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        fromJsonArray(jsonArray);
        return this;
    }
}
