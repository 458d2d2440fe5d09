/*
 * A full-screen dialog that shows the details of one ride from a GetTarget. The constructor stores
 * the target and shows the dialog at once. The first show runs onCreate, which inflates the
 * layout, hides any action bar, fills each text view from the target and wires the close button.
 */
package com.solteno.dialogs;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solteno.requests.GetTarget;
import com.galdavex.crveni.R;

public class RideDetailsDialog extends Dialog {
    private TextView tvAddress, tvDestination, tvNumberOfCustomers,
            tvDispatchedAt, tvPickedUpAt, tvDropOffAt, tvRideTime, tvDriveFare, tvRemark;
    private Button btnClose;

    private GetTarget mTarget;

    public RideDetailsDialog(@NonNull Context context, GetTarget mTarget) {
        super(context, R.style.AppTheme);
        // Must be set before show below, because show triggers onCreate, which reads it.
        this.mTarget = mTarget;
        // Back dismisses the dialog as well as the close button does.
        this.setCancelable(true);
        this.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ride_details);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.hide();
        }

        tvAddress = findViewById(R.id.tvAddress);
        tvDestination = findViewById(R.id.tvDestination);
        tvNumberOfCustomers = findViewById(R.id.tvNumberOfCustomers);
        tvDispatchedAt = findViewById(R.id.tvDispatchedAt);
        tvPickedUpAt = findViewById(R.id.tvPickedUpAt);
        tvDropOffAt = findViewById(R.id.tvDropOffAt);
        tvRideTime = findViewById(R.id.tvRideTime);
        tvDriveFare = findViewById(R.id.tvDriveFare);
        tvRemark = findViewById(R.id.tvRemark);

        btnClose = findViewById(R.id.btnClose);


        btnClose.setOnClickListener(v -> {
            this.dismiss();
        });

        // With a null target, the layout's own text stays in place. The numeric fields are turned
        // into strings so that setText takes them as text and not as resource ids.
        if (mTarget != null) {
            tvAddress.setText(mTarget.Address);
            tvDestination.setText(mTarget.Destination);
            tvNumberOfCustomers.setText(String.valueOf(mTarget.NumberOfCustomers));
            tvDispatchedAt.setText(mTarget.DispatchAt);
            tvPickedUpAt.setText(mTarget.PickedUpAt);
            tvDropOffAt.setText(mTarget.DropOffAt);
            tvRideTime.setText(mTarget.RideTime);
            tvDriveFare.setText(String.valueOf(mTarget.DriverFare));
            tvRemark.setText(mTarget.Remark);
        }
    }
}
