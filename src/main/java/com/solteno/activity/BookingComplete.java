package com.solteno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.galdavex.crveni.R;

/**
 * The confirmation after an order was accepted (BookingOverview, request 3). Done or back hands the
 * booked pickup (latitude, longitude, location) with bookComplete back through BookingOverview to
 * the map, which then shows the searching state.
 */
public class BookingComplete extends ActivityConnected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_complete);
        TextView tvBookedAddress = findViewById(R.id.tvBookedAddress);
        tvBookedAddress.setText(getIntent().getStringExtra("location"));
        // Done goes through onBackPressed, so both ways out return the same result.
        findViewById(R.id.btnBookingComplete).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        // Copies the incoming pickup extras and adds the bookComplete flag for the map.
        Intent data = new Intent().putExtras(getIntent());
        data.putExtra("bookComplete", true);
        setResult(RESULT_OK, data);
        finish();
    }
}
