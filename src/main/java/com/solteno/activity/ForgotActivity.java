/*
 * Lets a user ask for a password reset by email. submitpass checks the typed address against the
 * platform email pattern and checks the network state. It then sends a ResetPassword request with
 * the address and the device language on the thread pool, and shows a loading view. onResponse
 * closes that view and picks a dialog from the reply's reset status; only status 0 returns a
 * result to the caller and closes the screen. Every path shares the hapticDialog and loadingDialog
 * instances.
 */
package com.solteno.activity;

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
import com.solteno.dialogs.LoadingDialog;
import com.solteno.requests.ResetPassword;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.ResetPasswordResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

import java.util.Locale;

public class ForgotActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
    View llForgotPasswordLayout;
    HapticDialog hapticDialog=new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);
    EditText etEmailInput;

    private EditText etEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar cusActionBar = new CustomActionBar(this, toolbar);
        cusActionBar.build(true);

        llForgotPasswordLayout=findViewById(R.id.llForgotPasswordLayout);
        // Runs after every layout pass, so the system UI is hidden again whenever the layout of
        // this screen changes.
        llForgotPasswordLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> hideSystemUIWithDelay()
        );
        etEmail = findViewById(R.id.changeetEmail);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen without setting a result, so the caller gets the default cancelled
        // result.
        finish();
        return super.onSupportNavigateUp();
    }

    private boolean validateForm() {
        // True only if the whole field matches the email pattern; an empty field fails, so it
        // never reaches the network check.
        return Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches();
    }

    /**
     * Shown for an address that fails validation; the close callback does nothing, so the user
     * stays on the form to correct it.
     */
    private void showDialog(){
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                getResources().getString(R.string.dialog_register_second_message),
                HapticDialog.HapticDialogButtonType.Close,
                (hapticDialogResponse, hapticDialogResponseType, o) -> {

                }, HapticDialog.HapticDialogType.DoNothing);
    }

    public void submitpass(View v) {
        if (validateForm()) {
            ConnectionDetector cdForgot = new ConnectionDetector(getApplicationContext());
            Boolean isHereAvailableForgot = cdForgot.isConnectingToInternet();

            if (isHereAvailableForgot) {
                // Three-letter code of the default locale's language, such as "eng" for English,
                // sent along with the address.
                String iso3Language = Locale.getDefault().getISO3Language();
                SendMessageTask task = new SendMessageTask(this, getApplicationContext());
                ResetPassword message = new ResetPassword();
                message.setEmail(etEmail.getText().toString())
                        .setIso3Language(iso3Language);
                // Runs on the shared thread pool instead of the serial default executor, so it is
                // not queued behind other AsyncTasks; the reply comes back through onResponse
                // because this activity is the listener.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
                // The loading view is hidden only in onResponse, so every reply path passes
                // through that method first.
                loadingDialog.showLoading("", llForgotPasswordLayout);
            } else {
                // No request is sent while offline, and the loading view is never shown.
                showAlertDialog(
                        getResources().getString(R.string.dialog_connectivity_error_title),
                        getResources().getString(R.string.dialog_connectivity_error));
            }
        } else {
            showDialog();
        }
    }

    public void showAlertDialog(String title, String message) {
        hapticDialog.showHapticDialog(title, message,
                HapticDialog.HapticDialogButtonType.Close,
                (hapticDialogResponse, hapticDialogResponseType, o) -> {

                }, HapticDialog.HapticDialogType.DoNothing);
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        // Hidden before any branch, so the loading view never outlives the reply, whatever its
        // kind.
        loadingDialog.hideLoading();
        // Status 0: the close button returns RESULT_OK with resetpwd set to the string "true" and
        // finishes. Statuses 1 and 2 only show their own message and leave the form open.
        if (response instanceof ResetPasswordResponse
                &&((ResetPasswordResponse) response).getResetStatus() == 0) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.resetpasswordmsg1),
                    HapticDialog.HapticDialogButtonType.Close,
                    (hapticDialogResponse, hapticDialogResponseType, o) -> {
                        // The intent names ActivityLogin but is passed only to setResult, so it
                        // serves as result data for the caller and is not started.
                        Intent returnIntent = new Intent(getApplicationContext(),ActivityLogin.class);
                        Bundle b = new Bundle();
                        b.putString("resetpwd", "true");
                        returnIntent.putExtras(b);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }, HapticDialog.HapticDialogType.DoNothing);
        }else if(response instanceof ResetPasswordResponse
                &&((ResetPasswordResponse) response).getResetStatus() == 1){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.resetpasswordmsg2),
                    HapticDialog.HapticDialogButtonType.Close,
                    (hapticDialogResponse, hapticDialogResponseType, o) -> {
                    }, HapticDialog.HapticDialogType.DoNothing);
        }else if(response instanceof ResetPasswordResponse
                &&((ResetPasswordResponse) response).getResetStatus() == 2){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.resetpasswordmsg3),
                    HapticDialog.HapticDialogButtonType.Close,
                    (hapticDialogResponse, hapticDialogResponseType, o) -> {
                    }, HapticDialog.HapticDialogType.DoNothing);
        }else if (response.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_connectivity_error),
                    HapticDialog.HapticDialogButtonType.Close,
                    (hapticDialogResponse, hapticDialogResponseType, o) -> {

                    }, HapticDialog.HapticDialogType.DoNothing);
        } else {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_error_message),
                    HapticDialog.HapticDialogButtonType.Close,
                    (hapticDialogResponse, hapticDialogResponseType, o) -> {

                    }, HapticDialog.HapticDialogType.DoNothing);
        }
    }
}
