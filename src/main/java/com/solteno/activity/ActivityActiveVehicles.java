/*
 * Shows two lists, the vehicles on duty and the rides of one chosen vehicle, and each list is
 * filled from a server reply. onCreate requests the vehicles with the stored login. Tapping a
 * vehicle opens an ActionDialog, and its statistics action requests the rides for that vehicle's
 * id. Every reply comes back through onResponse on the UI thread, which hands the list to the
 * adapter chosen by the reply's runtime type.
 */
package com.solteno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.ActionDialog;
import com.solteno.itemadapter.ActiveRidesAdapter;
import com.solteno.itemadapter.ActiveVehicleAdapter;
import com.solteno.model.ActiveRide;
import com.solteno.model.ActiveVehicle;
import com.solteno.requests.GetActiveTargetsByVehicle;
import com.solteno.requests.GetActiveVehicles;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetActiveTargetsByVehicleResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

import java.util.ArrayList;

/**
 * Dispatcher screen: the vehicles on duty; a tapped vehicle offers the driver actions, and its
 * statistics list the rides it is working on (a tapped ride opens its details).
 */
public class ActivityActiveVehicles extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        ActiveVehicleAdapter.ActiveVehicleInterface {
    private ActiveVehicleAdapter vehicleAdapter;
    private ActiveRidesAdapter ridesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_vehicles);
        new CustomActionBar(this, findViewById(R.id.toolbar)).build(true);

        // Both adapters start with empty lists and are refilled through updateItems, so the lists
        // show nothing until the first reply arrives.
        vehicleAdapter = new ActiveVehicleAdapter(this, new ArrayList<ActiveVehicle>(), this);
        ((ListView) findViewById(R.id.lvActiveVehicles)).setAdapter(vehicleAdapter);
        ridesAdapter = new ActiveRidesAdapter(this, new ArrayList<ActiveRide>());
        ((ListView) findViewById(R.id.lvActiveRides)).setAdapter(ridesAdapter);

        Settings settings = Settings.getInstance(this);
        // The credentials are read from Settings for each request. With no stored login they are
        // empty strings, and the server's reply decides what is shown.
        send(new GetActiveVehicles().setEmail(settings.getEmail()).setPassword(settings.getPassword()));
    }

    @Override
    public void onActiveVehicleSelected(int idVehicle, int vehicleNumber, String driverName, int idDriver) {
        // The dialog is titled with the driver's name. The statistics action captures idVehicle
        // and reads the credentials fresh when it is tapped.
        new ActionDialog(this, driverName).show(new ActionDialog.IAction() {
            @Override
            public void onStatisticsClicked() {
                Settings settings = Settings.getInstance(ActivityActiveVehicles.this);
                send(new GetActiveTargetsByVehicle().setEmail(settings.getEmail())
                        .setPassword(settings.getPassword()).setIdVehicle(idVehicle));
            }

            // no request exists for writing to or blocking a driver: these buttons do nothing
            @Override
            public void onMessagingClicked() {
            }

            @Override
            public void onBlockClicked() {
            }
        });
    }

    private void send(TaxiMessage message) {
        // Each request runs on the shared thread pool, so the vehicle and ride requests can
        // overlap and their replies can arrive in any order. onResponse therefore routes replies
        // by type, not by the order they arrive.
        new SendMessageTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        if (response instanceof GetActiveVehicles) {
            vehicleAdapter.updateItems(((GetActiveVehicles) response).ActiveVehicleList);
        } else if (response instanceof GetActiveTargetsByVehicleResponse) {
            ridesAdapter.updateItems(((GetActiveTargetsByVehicleResponse) response).ActiveRideList);
        } else {
            // Any other reply, including the plain TaxiMessageResponse that SendMessageTask
            // returns on failure, leaves both lists unchanged and shows the connectivity error.
            Toast.makeText(this, R.string.dialog_connectivity_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
