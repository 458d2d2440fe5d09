/*
 * Validates the e-mail and password fields locally, checks for a network, then sends a Login
 * request and shows a loading dialog until onResponse runs. onResponse maps the reply to one
 * outcome: logged in, not verified, wrong password, no connection, or any other error. A
 * successful login stores the account, adds a booking row and finishes with RESULT_OK. The
 * register, forgot-password and resend screens are started for a result, and onActivityResult
 * copies what they leave back into the fields.
 */
package com.solteno.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.solteno.Booking;
import com.solteno.ConnectionDetector;
import com.solteno.DatabaseHandler;
import com.solteno.Globals;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

/**
 * Logs the user in. On success the account is stored in Settings (login active) and the screen
 * finishes with RESULT_OK; its callers then read Settings. Links to registering, a forgotten
 * password and a new confirmation e-mail.
 */
public class ActivityLogin extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
    private EditText etEmail, etPassword;
    /**
     * Both dialogs are built with this activity as field initializers, before onCreate runs. They
     * are only shown later, from the click and reply handlers.
     */
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        new CustomActionBar(this, toolbar).build(true);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        // Prefills the last stored e-mail, which is "" when none has been saved.
        etEmail.setText(Settings.getInstance(this).getEmail());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /** Stores a logged-in account; also used by ActivityAutologin. */
    static void storeLogin(Context context, Login login, LoginResponse response) {
        // Stores the credentials from the request, which are the ones that just succeeded,
        // together with the name, surname and phone from the reply.
        Settings settings = Settings.getInstance(context);
        settings.setEmail(login.getEmail());
        settings.setPassword(login.getPassword());
        settings.setName(response.getName());
        settings.setSurname(response.getLastname());
        settings.setMobile(response.getPhone());
        settings.setLoginActive(true);
    }

    public void onLoginClick(View view) {
        if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()) {
            showAlertDialog(getString(R.string.dialog_register_wrong_email));
            etEmail.setError(getString(R.string.dialog_register_wrong_email));
        } else if (etPassword.getText().length() == 0) {
            showAlertDialog(getString(R.string.dialog_register_wrong_password));
            etPassword.setError(getString(R.string.dialog_register_wrong_password));
        } else if (!new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
            showAlertDialog(getString(R.string.dialog_connectivity_error));
        } else {
            Login login = new Login().setEmail(etEmail.getText().toString())
                    .setPassword(etPassword.getText().toString());
            // The loading dialog stays open until onResponse hides it. SendMessageTask calls
            // onResponse for success and failure alike.
            loadingDialog.showLoading("", null);
            new SendMessageTask(this, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, login);
        }
    }

    public void onRegisterClick(View view) {
        // The request code lets onActivityResult tell which child screen has returned.
        startActivityForResult(new Intent(this, RegisterActivity.class), Globals.REQUEST_REGISTER);
    }

    public void onForgotClick(View view) {
        startActivityForResult(new Intent(this, ForgotActivity.class), Globals.REQUEST_FORGOT_PASSWORD);
    }

    public void onResendClick(View view) {
        startActivityForResult(new Intent(this, ResendValidationActivity.class), Globals.REQUEST_RESEND_PASSWORD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen leaves both fields as they were.
        if (resultCode != RESULT_OK) return;
        if (requestCode == Globals.REQUEST_REGISTER) {
            // the new account, stored by the register screen
            Settings settings = Settings.getInstance(this);
            // After a successful registration both fields are filled from Settings, so a single
            // tap on login signs in the new account.
            etEmail.setText(settings.getEmail());
            etPassword.setText(settings.getPassword());
        } else if (requestCode == Globals.REQUEST_FORGOT_PASSWORD && data != null
                && "true".equals(data.getStringExtra("resetpwd"))) {
            // the new password comes by e-mail
            etPassword.setText("");
            // Focus moves to the cleared password field so the new password can be typed.
            etPassword.requestFocus();
        }
    }

    private void showAlertDialog(String message) {
        // The dialog has a single Close button and a callback that does nothing, so it only
        // informs the user.
        hapticDialog.showHapticDialog(getString(R.string.dialog_title), message,
                HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {
                }, HapticDialog.HapticDialogType.DoNothing);
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        loadingDialog.hideLoading();
        // A reply that is not an OK LoginResponse is never cast; its status is taken as -1
        // instead.
        int loginStatus = response instanceof LoginResponse && response.getResponse() == TaxiMessageResponse.RESPONSE_OK
                ? ((LoginResponse) response).getLoginStatus() : -1;
        if (loginStatus == LoginResponse.LOGIN_STATUS_LOGGED_IN) {
            // storeLogin writes Settings before setResult and finish, so a caller that reads
            // Settings on RESULT_OK sees the new account.
            storeLogin(this, (Login) request, (LoginResponse) response);
            // the one booking row that MainActivity marks while an order is pending
            new DatabaseHandler(this).addStatus(new Booking(((Login) request).getEmail(), ((Login) request).getPassword(), "false"));
            setResult(RESULT_OK);
            finish();
        } else if (loginStatus == LoginResponse.LOGIN_STATUS_NOT_VERIFIED) {
            // The not-verified text and the resend offer are joined by a newline. Answering Yes
            // opens the resend screen just as tapping its link would.
            hapticDialog.showHapticDialog(getString(R.string.dialog_title),
                    getString(R.string.dialog_login_not_verified_error) + "\n" + getString(R.string.dialog_login_resend_validation),
                    HapticDialog.HapticDialogButtonType.YesNo, (answer, type, o) -> {
                        if (answer == HapticDialog.HapticDialogResponse.Yes) {
                            // onResendClick does not read its view argument, so passing null
                            // works.
                            onResendClick(null);
                        }
                    }, HapticDialog.HapticDialogType.DoNothing);
        } else if (loginStatus == LoginResponse.LOGIN_STATUS_WRONG_PASSWORD) {
            showAlertDialog(getString(R.string.dialog_login_wrong_password));
            etPassword.setError(getString(R.string.dialog_login_wrong_password));
        } else if (response.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION) {
            // This branch is reached by the reply SendMessageTask returns when the server can't be
            // reached or answers with an error.
            showAlertDialog(getString(R.string.dialog_connectivity_error));
        } else {
            // Everything else ends here, for example an OK reply that carries a login status other
            // than the three handled above.
            showAlertDialog(getString(R.string.dialog_error_message));
        }
    }
}
