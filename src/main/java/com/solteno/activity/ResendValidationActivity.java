/*
 * Sends a request to resend the validation message for an e-mail address. submit checks the e-mail
 * format, then the network connection, then sends a ResendValidation request through
 * SendMessageTask with this activity as the listener. onResponse maps the returned validation
 * status to a dialog. Only status 0 ends the screen, when its Close button is pressed, returning
 * RESULT_OK with an intent naming ActivityLogin.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.solteno.ConnectionDetector;
import com.solteno.SendMessageTask;
import com.solteno.dialogs.HapticDialog;
import com.solteno.requests.ResendValidation;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.ResendValidationResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

import java.util.Locale;

public class ResendValidationActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener
{
    private EditText etEmail;
    EditText editText;
    HapticDialog hapticDialog = new HapticDialog(this);

    @Override

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resend_validation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar actionBar = new CustomActionBar(this, toolbar);
        actionBar.build(true);

        // etEmail is bound to the view with id changeetEmail.
        etEmail = findViewById(R.id.changeetEmail);

    }

    @Override
    public boolean onSupportNavigateUp()
    {
        this.finish();
        return super.onSupportNavigateUp();
    }

    /**
     * True only when the text matches Patterns.EMAIL_ADDRESS; empty text does not match, so it
     * needs no separate check.
     */
    private boolean validateForm()
    {
        if(!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches())
        {
            return false;
        }
        return true;
    }


    /**
     * Shows the invalid-address message as a dialog and also as the inline error on the e-mail
     * field.
     */
    private void showDialog()
    {
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_second_message)
                , HapticDialog.HapticDialogButtonType.Close
                , (response, type, context) -> {

                },HapticDialog.HapticDialogType.DoNothing);
        etEmail.setError(getResources().getString(R.string.dialog_register_second_message));
    }

    /**
     * Button handler. The format is checked before connectivity, so an offline user with a
     * malformed address sees the format error.
     */
    public void submit(View view)
    {
        if (validateForm())
        {
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

            Boolean isInternetPresent = cd.isConnectingToInternet();
            if (isInternetPresent)
            {
                String iso = Locale.getDefault().getISO3Language();
                SendMessageTask task = new SendMessageTask(ResendValidationActivity.this, getApplicationContext());
                final ResendValidation request = new ResendValidation();
                request.setEmail(etEmail.getText().toString());
                request.setIso3Language(iso);
                // Runs on AsyncTask's shared thread pool; the result comes back through onResponse
                // of this activity.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
            else
            {
                showAlertDialog(getResources().getString(R.string.dialog_connectivity_error), getResources().getString(R.string.dialog_connectivity_error));
            }
        }
        else
        {
            showDialog();
        }
    }

    public void showAlertDialog(String title, String description)
    {
        hapticDialog.showHapticDialog(title, description
                , HapticDialog.HapticDialogButtonType.Close
                , (response, type, context) -> {

                },HapticDialog.HapticDialogType.DoNothing);
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response)
    {
        if (response instanceof ResendValidationResponse && ((ResendValidationResponse) response).getValidationStatus() == 0)
        {

            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.resendValidationMsg1)
                    , HapticDialog.HapticDialogButtonType.Close
                    , (response2, type, context) -> {
                // This is the only dialog callback here that acts: closing the success dialog sets
                // RESULT_OK with an intent for ActivityLogin and finishes the activity.
                setResult(Activity.RESULT_OK, new Intent(getApplicationContext(), ActivityLogin.class));
                finish();
                    },HapticDialog.HapticDialogType.DoNothing);
        }
        else if (response instanceof ResendValidationResponse && ((ResendValidationResponse) response).getValidationStatus() == 1)
        {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.resendValidationMsg2)
                    , HapticDialog.HapticDialogButtonType.Close
                    , (response2, type, context) -> {

                    },HapticDialog.HapticDialogType.DoNothing);
        }
        else if (response instanceof ResendValidationResponse && ((ResendValidationResponse) response).getValidationStatus() == 2)
        {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.resetpasswordmsg3)
                    , HapticDialog.HapticDialogButtonType.Close
                    , (response2, type, context) -> {

                    },HapticDialog.HapticDialogType.DoNothing);
            etEmail.setError(getResources().getString(R.string.resetpasswordmsg3));
        }
        else if (response.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION)
        {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_connectivity_error)
                    , HapticDialog.HapticDialogButtonType.Close
                    , (response2, type, context) -> {

                    },HapticDialog.HapticDialogType.DoNothing);
        }
        else
        {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_error_message)
                    , HapticDialog.HapticDialogButtonType.Close
                    , (response2, type, context) -> {

                    },HapticDialog.HapticDialogType.DoNothing);
        }
    }
}
