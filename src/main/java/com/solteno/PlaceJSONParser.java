/*
 * Converts an autocomplete JSON reply into a list of string maps, one for each entry of its
 * predictions array, kept in the array's order.
 */
package com.solteno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns a Google Places autocomplete reply into one map per prediction, with the keys
 * description, place_id, main_text and secondary_text.
 */
public class PlaceJSONParser {

    public List<HashMap<String, String>> parse(JSONObject json) throws JSONException {
        JSONArray predictions = json.getJSONArray("predictions");
        List<HashMap<String, String>> places = new ArrayList<>();
        for (int i = 0; i < predictions.length(); i++) {
            JSONObject prediction = predictions.getJSONObject(i);
            // The description, place_id, structured_formatting and main_text fields are required,
            // because a missing one makes getJSONObject or getString throw JSONException and the
            // whole parse fails. A missing secondary_text becomes an empty string through
            // optString.
            JSONObject formatting = prediction.getJSONObject("structured_formatting");
            HashMap<String, String> place = new HashMap<>();
            place.put("description", prediction.getString("description"));
            place.put("place_id", prediction.getString("place_id"));
            place.put("main_text", formatting.getString("main_text"));
            place.put("secondary_text", formatting.optString("secondary_text"));
            places.add(place);
        }
        return places;
    }
}
