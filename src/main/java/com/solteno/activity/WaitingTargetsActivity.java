package com.solteno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.itemadapter.WaitingTargetsAdapter;
import com.solteno.requests.GetWaitingTargets;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

/**
 * Dispatcher screen: the orders no taxi has taken yet; each row is handled through
 * WaitingTargetsAdapter, which needs this screen as its context.
 */
public class WaitingTargetsActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
    private RecyclerView rvWaitingTargets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_targets);
        new CustomActionBar(this, (Toolbar) findViewById(R.id.toolbar)).build(true);

        rvWaitingTargets = findViewById(R.id.rvWaitingTargets);
        rvWaitingTargets.setLayoutManager(new LinearLayoutManager(this));

        Settings settings = Settings.getInstance(this);
        new SendMessageTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new GetWaitingTargets().setEmail(settings.getEmail()).setPassword(settings.getPassword()));
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        if (response instanceof GetWaitingTargets) {
            rvWaitingTargets.setAdapter(new WaitingTargetsAdapter(this, ((GetWaitingTargets) response).WaitingTargets, rvWaitingTargets));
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
