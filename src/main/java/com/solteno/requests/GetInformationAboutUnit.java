/*
 * Asks for the details of one unit by id and reads the reply into this same object, which serves
 * as both request and response. The constructor fixes the unit id, and toJson sends it.
 * parseResponseFromJson runs fromJson on this instance and returns it, so the getters hold values
 * only after a reply has been parsed. A later OK reply overwrites the earlier fields.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one unit tapped on the map; request and parsed reply in one. A unit without a
 * picture has Base64EncodedImage null, read as the string "null".
 */
public class GetInformationAboutUnit extends TaxiMessageResponse implements TaxiMessage {
    private String mType = "GetInformationAboutUnit";
    private String mUnitIdTag = "unitId";
    private String unitId;
    private String unitCode;
    private String driverName;
    private String carPlate;
    private String base64EncodedImage;
    private double averageRating;

    public GetInformationAboutUnit(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getCarPlate() {
        return carPlate;
    }

    public String getBase64EncodedImage() {
        return base64EncodedImage;
    }

    public double getAverageRating() {
        return averageRating;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // Fields are read only when the inherited parse marked the reply OK; otherwise they keep
        // their earlier values, which are null and 0 on a new object.
        if (response == RESPONSE_OK) {
            try {
                // getString throws if any of these four keys is missing, and the catch marks the
                // whole reply RESPONSE_INVALID; fields read before the failing key stay set.
                unitCode = json.getString("UnitCode");
                driverName = json.getString("DriverName");
                carPlate = json.getString("CarPlate");
                base64EncodedImage = json.getString("Base64EncodedImage");
                // A missing or non-numeric rating falls back to 0 rather than failing the reply.
                averageRating = json.optDouble("AverageRating", 0);
            } catch (JSONException e) {
                response = RESPONSE_INVALID;
            }
        }
    }

    @Override
    public String getType(boolean signalr) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(mUnitIdTag, unitId);
        return jo.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Returns this instance, so the caller reads the result from the same object it sent.
        fromJson(json);
        return this;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // fromJsonArray is not overridden here, so an array reply goes only through the inherited
        // parse and the unit fields stay unset.
        fromJsonArray(jsonArray);
        return this;
    }
}
