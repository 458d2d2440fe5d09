/*
 * Shows and sends chat messages for the current ride. onCreate copies the ride id from
 * MainActivity.idTarget into the static id_target, and every request uses it. Sending clears the
 * input, hides the keyboard and posts the text. The full message list is reloaded in onCreate,
 * after a successful send, and on a broadcast while the screen is resumed; each reload also sets
 * the stored unread count to zero.
 */
package com.solteno.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.itemadapter.MessagingAdapter;
import com.solteno.requests.GetMessagesForCurrentRide;
import com.solteno.requests.SendMessageToCurrentDriver;
import com.solteno.responses.GetMessagesForCurrentRideResponse;
import com.solteno.responses.SendMessageToDriverResponse;
import com.galdavex.crveni.R;

public class MessagingActivity extends ActivityConnected {

    /**
     * Static, so it keeps the last opened ride id after this screen closes; it is stored as text
     * and parsed back to int when sending.
     */
    public static String id_target;
    private EditText txbMessage;
    private ListView lstMessages;
    MessagingAdapter adapter=null;
    // A push message to the customer (MyFirebaseMessagingService) reloads the chat
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            retrieveMessagesForCurrentRide();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id_target=String.valueOf(MainActivity.idTarget);
        setContentView(R.layout.activity_messaging);
        lstMessages = findViewById(R.id.lst_messages);
        txbMessage = findViewById(R.id.txb_message);
        retrieveMessagesForCurrentRide();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is removed on pause and added back on resume, so broadcast-driven reloads
        // happen only while the chat is in front.
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerAppReceiver(messageReceiver, "MESSAGE_TO_CUSTOMER");
    }

    public void onSendClick(View view) {
        // The text is read before the field is cleared, and it is sent as typed, including an
        // empty string.
        String messageContent = txbMessage.getText().toString();
        txbMessage.setText("");
        txbMessage.clearFocus();

        //Hide virtual keyboard
        InputMethodManager imm =
                (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, hence the check before hiding the keyboard.
        if (imm != null)
            imm.hideSoftInputFromWindow(txbMessage.getWindowToken(), 0);

        sendTextToDriver(messageContent);
    }

    private void sendTextToDriver(String value) {
        SendMessageTask task = new SendMessageTask((request, response) -> {
            if (response instanceof SendMessageToDriverResponse) {
                // Only a reply with Success set triggers a reload; a failed send leaves the list
                // as it was and shows nothing.
                if(((SendMessageToDriverResponse)response).Success)
                    retrieveMessagesForCurrentRide();
            }
        }, getApplicationContext());
        SendMessageToCurrentDriver message = new SendMessageToCurrentDriver();
        message.setIdTarget(Integer.parseInt(id_target));
        message.setMessage(value);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }

    public void retrieveMessagesForCurrentRide() {
        SendMessageTask task = new SendMessageTask((request, response) -> {
            if (response instanceof GetMessagesForCurrentRideResponse) {
                GetMessagesForCurrentRideResponse msgResponse =(GetMessagesForCurrentRideResponse)response;
                // A null list leaves the current adapter and the unread count untouched.
                if(msgResponse.MessagingList!=null){
                    // Each reload builds a fresh adapter, so the whole list is replaced rather
                    // than appended to.
                    adapter = new MessagingAdapter(getApplicationContext(),msgResponse.MessagingList);
                    // The adapter is attached on the UI thread, whatever thread this callback runs
                    // on.
                    runOnUiThread(() -> {
                        lstMessages.setAdapter(adapter);
                        scrollMyListViewToBottom();
                    });
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Loaded messages count as read, so the stored unread count goes to zero.
                    editor.putInt("msgs_unread",0);
                    editor.apply();
                    Intent intent = new Intent();
                    // Local broadcast with action NOW whose extra is an empty string and "0", so
                    // local listeners see the new unread count of zero.
                    intent.putExtra("messageReceived", new String[] { "", String.valueOf(0) });
                    intent.setAction("NOW");
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(intent);
                }
            }
        }, getApplicationContext());
        GetMessagesForCurrentRide message = new GetMessagesForCurrentRide();
        message.setIdTarget(id_target);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,message);
    }

    private void scrollMyListViewToBottom() {
        if (lstMessages != null && adapter!=null) {
            // Posted so the selection runs after the list has taken the new adapter. The last
            // index is the count minus one, so 12 messages select position 11.
            lstMessages.post(() -> lstMessages.setSelection(adapter.getCount() - 1));
        }
    }
}
