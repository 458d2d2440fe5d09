package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message to the dispatch server: SendMessageTask posts toJson() to the server method named by
 * getType and hands the reply to the parser that fits its shape.
 */
public interface TaxiMessage {
    /**
     * Name of the server method to call. These requests return the same name whichever way signalr
     * is set.
     */
    String getType(boolean signalr);

    String toJson() throws JSONException;

    TaxiMessageResponse parseResponseFromJson(JSONObject json);

    TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray);
}
