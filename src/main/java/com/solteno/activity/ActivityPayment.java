package com.solteno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.solteno.model.Model;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.Braintree;
import com.galdavex.crveni.R;

/**
 * Card payment of the finished ride (Braintree): shows the card and the estimated price, reports the
 * payment's answer and hands the ride's extras back, so MainActivity opens the rating with them.
 */
public class ActivityPayment extends ActivityConnected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        new CustomActionBar(this, findViewById(R.id.toolbar)).build(true);
        // With no stored card a placeholder text is shown, and Pay stays available.
        String card = Braintree.getStoredCard();
        ((TextView) findViewById(R.id.tvCard)).setText(card != null ? card : getString(R.string.no_card_stored));
        ((TextView) findViewById(R.id.tvAmount)).setText(Model.estimatedPrice);
        findViewById(R.id.btnPay).setOnClickListener(v -> {
            // The toast reports whether the payment went through.
            Toast.makeText(this, Braintree.pay(Model.estimatedPrice) ? R.string.payment_done : R.string.payment_unpaid, Toast.LENGTH_LONG).show();
            // Returns RESULT_OK with the incoming extras either way, so the rating opens after a
            // failed payment too.
            setResult(RESULT_OK, new Intent().putExtras(getIntent()));
            finish();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
