/*
 * Shows the orders still waiting for a taxi. The list is loaded when the screen opens and again
 * whenever a broadcast reports a change. Each load is an independent GetWaitingTargets request
 * using the stored credentials. Replies reach onResponse in whatever order they finish, and each
 * successful one replaces the list's adapter. The receiver is registered in onCreate after the
 * first load and unregistered in onDestroy.
 */
package com.solteno.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.itemadapter.WaitingTargetsAdapter;
import com.solteno.requests.GetWaitingTargets;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.service.MyFirebaseMessagingService;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

/**
 * Dispatcher screen: the orders no taxi has taken yet; each row is handled through
 * WaitingTargetsAdapter, which needs this screen as its context.
 */
public class WaitingTargetsActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
    private RecyclerView rvWaitingTargets;
    // New or changed waiting orders pushed by MyFirebaseMessagingService reload the list
    private final BroadcastReceiver waitingTargetsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadWaitingTargets();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_targets);
        new CustomActionBar(this, findViewById(R.id.toolbar)).build(true);

        rvWaitingTargets = findViewById(R.id.rvWaitingTargets);
        rvWaitingTargets.setLayoutManager(new LinearLayoutManager(this));
        loadWaitingTargets();
        // Listens for both "NEW_WAITING_TARGET" and the service's UPDATE_WAITING_TARGET, so either
        // notice triggers a full reload.
        registerAppReceiver(waitingTargetsReceiver, "NEW_WAITING_TARGET", MyFirebaseMessagingService.UPDATE_WAITING_TARGET);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so broadcasts stop starting reloads for a
        // destroyed screen.
        unregisterReceiver(waitingTargetsReceiver);
        super.onDestroy();
    }

    private void loadWaitingTargets() {
        Settings settings = Settings.getInstance(this);
        new SendMessageTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new GetWaitingTargets().setEmail(settings.getEmail()).setPassword(settings.getPassword()));
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        if (response instanceof GetWaitingTargets) {
            // A fresh adapter per reply replaces the whole list. The adapter also receives the
            // RecyclerView itself.
            rvWaitingTargets.setAdapter(new WaitingTargetsAdapter(this, ((GetWaitingTargets) response).WaitingTargets, rvWaitingTargets));
        } else {
            // Any other reply, including a lost connection, shows the toast and leaves the
            // previous list in place.
            Toast.makeText(this, R.string.dialog_connectivity_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
