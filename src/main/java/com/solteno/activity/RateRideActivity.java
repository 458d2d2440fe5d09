/*
 * Lets the user rate a finished ride and leave a note. The caller supplies device, ride, position,
 * driver and connection details as extras. The header shows the unit id, plus the driver name when
 * one is usable. Confirming sends a rating request and goes straight back without waiting for a
 * reply, since onResponse does nothing. A share button opens a web page from resources unless a
 * resource flag hides it.
 */
package com.solteno.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.model.Model;
import com.solteno.requests.RateDriverRideCustomerAppRequest;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

public class RateRideActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    String DeviceId;
    int idTarget;
    double lat;
    double lon;
    private EditText etNote;
    private RatingBar ratingBarRide;
    boolean loginActive;
    String DriverName;
    TextView tvDriverName;

    float rating;
    String note;
    String forcedConnectionUrl;
    String unitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_custom_dialog_rate_ride);
        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar cusActionBar = new CustomActionBar(this, toolbar);
        cusActionBar.build(true);

        Intent callerin = getIntent();
        // Every value comes from the extras bundle, which the caller must supply.
        DeviceId = callerin.getExtras().getString("DeviceId");
        idTarget = callerin.getExtras().getInt("IdTarget");
        lat = callerin.getExtras().getDouble("latitude");
        lon = callerin.getExtras().getDouble("longitude");
        loginActive = callerin.getExtras().getBoolean("loginactive");
        forcedConnectionUrl = callerin.getExtras().getString("forcedConnectionUrl");
        DriverName = callerin.getExtras().getString("DriverName");
        unitId = callerin.getExtras().getString("UnitId");
        etNote = findViewById(R.id.etNote);
        ratingBarRide = findViewById(R.id.ratingBarRide);

        tvDriverName = findViewById(R.id.tvDriverName);

        final StringBuilder driverNamePlusUnitId = new StringBuilder();
        // StringBuilder writes a null unitId as the text null.
        driverNamePlusUnitId.append(unitId);

        // The name is added only if it is not blank and does not contain the text null; with unit
        // 12 and a name of "null", the header reads just "12".
        if (DriverName != null && DriverName.trim().length() > 0 && !DriverName.trim().contains("null")) {
            driverNamePlusUnitId.append(" - ");
            driverNamePlusUnitId.append(DriverName);
        }


        tvDriverName.setText(driverNamePlusUnitId.toString());


        // Empty listener; the rating is read only when the confirm button is pressed.
        ratingBarRide.setOnRatingBarChangeListener((ratingBar, v, b) -> {

        });

        final Button btnConfirmRateRide = findViewById(R.id.btnConfirmRateRide);
        btnConfirmRateRide.setOnClickListener(v -> {
            try {
                rating = ratingBarRide.getRating();
                note = etNote.getText().toString();
                SendMessageTask task = new SendMessageTask(this, this, forcedConnectionUrl, false);
                RateDriverRideCustomerAppRequest message = new RateDriverRideCustomerAppRequest();
                message.setIdTarget(idTarget);
                message.setImei(DeviceId);
                message.setNote(note);
                message.setRating(rating);
                // The request runs in the background and the screen returns at once, so the rating
                // outcome is never shown to the user.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
                returnToMainActivity();
            } catch (Exception er) {

                // Any failure while building or starting the request still returns to the main
                // screen.
                returnToMainActivity();
            }

        });
        Button buttonShareTA = findViewById(R.id.btnShareTA);
        if (!getResources().getBoolean(R.bool.enable_share_ta)) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            buttonShareTA.setVisibility(View.INVISIBLE);
        }
        buttonShareTA.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.trip_advisor_url)));
            startActivity(intent);

        });

        // Clears the shared estimated price in Model each time this screen opens.
        com.solteno.model.Model.estimatedPrice="";
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
    private void returnToMainActivity() {
        // Reset before leaving, on both the normal and the failure path.
        MainActivity.alertOnRateRide = false;

        // This intent is handed to setResult rather than started, so the caller receives these
        // extras and the flag only as result data.
        Intent intent = new Intent(RateRideActivity.this, MainActivity.class);
        intent.putExtra("completetomain", true);
        intent.putExtra("enableLoginLogout", false);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lon);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Activity finished ok, return the data
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onResponse(TaxiMessage request, final TaxiMessageResponse response) {
    }
}
