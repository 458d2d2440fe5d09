/*
 * Fetches the stored account's order history from the server when the screen is created and fills
 * the list once the reply arrives. onCreate sends a single GetOrderHistory request, built from the
 * email and password held in Settings. The reply comes back to onResponse through SendMessageTask.
 * onResponse either binds a HistoryAdapter to the list or shows a connectivity toast.
 */
package com.solteno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.itemadapter.HistoryAdapter;
import com.solteno.requests.GetOrderHistory;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

/**
 * The logged-in user's past orders, as the server's order history lists them.
 */
public class ActivityOrderHistory extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
    private ListView lvHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        new CustomActionBar(this, findViewById(R.id.toolbar)).build(true);

        // The list is looked up before the request is sent, because onResponse writes into it.
        lvHistory = findViewById(R.id.lvHistory);

        Settings settings = Settings.getInstance(this);
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        new SendMessageTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new GetOrderHistory().setEmail(settings.getEmail()).setPassword(settings.getPassword()));
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        // A reply of any other type and a history reply with a null array both end in the toast.
        // An empty array still gets an adapter.
        if (response instanceof GetOrderHistory && ((GetOrderHistory) response).OrderHistoryArray != null) {
            lvHistory.setAdapter(new HistoryAdapter(this, ((GetOrderHistory) response).OrderHistoryArray));
            // The empty view is attached only after a successful reply, possibly an empty one.
            lvHistory.setEmptyView(findViewById(R.id.tvNoHistory));
        } else {
            Toast.makeText(this, R.string.dialog_connectivity_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
