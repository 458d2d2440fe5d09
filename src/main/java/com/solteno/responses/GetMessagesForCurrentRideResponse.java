/*
 * Builds the list of messages for the current ride from either reply shape: an object whose "d"
 * key holds the array, or a bare array. Both paths read the same two fields per element into a
 * MessagingListItem and replace MessagingList with a fresh list.
 */
package com.solteno.responses;

import com.solteno.model.MessagingListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesForCurrentRideResponse extends TaxiMessageResponse {

    public ArrayList<MessagingListItem> MessagingList;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null) {
            // The list is replaced before parsing, so a failed parse leaves only the messages read
            // before the failing element.
            MessagingList = new ArrayList<MessagingListItem>();
            try {
                // A reply without a "d" array throws, which leaves MessagingList empty but not
                // null.
                JSONArray array = json.getJSONArray("d");
                for (int i = 0 ; i < array.length(); i++) {
                    JSONObject object = (JSONObject)array.get(i);
                    // Each element needs a string SmsMessage and an integer SmsType; a missing one
                    // throws and ends the loop.
                    String message = object.getString("SmsMessage");
                    int type = object.getInt("SmsType");

                    MessagingListItem mess = new MessagingListItem();
                    mess.setMessageText(message);
                    mess.setMessageType(type);

                    MessagingList.add(mess);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void fromJsonArray(JSONArray array) {
        super.fromJsonArray(array);
        // A null array leaves MessagingList unchanged.
        if (array != null) {
            MessagingList = new ArrayList<MessagingListItem>();
            try {
                for (int i = 0 ; i < array.length(); i++) {
                    JSONObject object = (JSONObject)array.get(i);
                    String message = object.getString("SmsMessage");
                    int type = object.getInt("SmsType");

                    MessagingListItem mess = new MessagingListItem();
                    mess.setMessageText(message);
                    mess.setMessageType(type);

                    MessagingList.add(mess);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
