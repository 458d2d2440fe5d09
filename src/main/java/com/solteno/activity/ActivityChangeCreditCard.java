/*
 * Displays the card text from Braintree.getStoredCard, or a no-card message when that returns
 * null. The change button checks whether Braintree has a client token before anything else.
 */
package com.solteno.activity;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.solteno.ui.CustomActionBar;
import com.solteno.util.Braintree;
import com.galdavex.crveni.R;

/**
 * The card that pays the rides (Braintree): shows the stored card; changing it needs the billing
 * service's client token.
 */
public class ActivityChangeCreditCard extends ActivityConnected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_credit_card);
        new CustomActionBar(this, findViewById(R.id.toolbar)).build(true);
        String card = Braintree.getStoredCard();
        ((TextView) findViewById(R.id.tvCard)).setText(card != null ? card : getString(R.string.no_card_stored));
        findViewById(R.id.btnChangeCard).setOnClickListener(v -> {
            // A null client token means card payment can't be set up right now, and a long toast
            // tells the user so.
            if (Braintree.getClientToken() == null)
                Toast.makeText(this, R.string.card_payment_unavailable, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
