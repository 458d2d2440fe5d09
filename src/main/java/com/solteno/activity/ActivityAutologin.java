/*
 * Decides the start state. With a stored e-mail and password it sends a Login request and waits;
 * without them it opens MainActivity as not logged in straight away. An OK login reply both
 * updates Settings and picks the state: a logged-in status stores the account again through
 * ActivityLogin.storeLogin, and any other status clears loginActive.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.solteno.Globals;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;

/**
 * The launcher (also opened from notifications): checks the stored login with the server, then
 * opens MainActivity with the outcome in Globals.EXTRA_CONNECTION_STATE (REGISTERED, NOT_VERIFIED
 * or NOT_LOGGED_IN) and finishes. Without an answer the stored login state stands.
 */
public class ActivityAutologin extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings settings = Settings.getInstance(this);
        // Both values must be non-empty. Settings returns "" for unset keys, so a fresh install
        // goes straight to NOT_LOGGED_IN without a request.
        if (settings.getEmail().length() > 0 && settings.getPassword().length() > 0) {
            Login login = new Login().setEmail(settings.getEmail()).setPassword(settings.getPassword());
            new SendMessageTask(this, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, login);
        } else {
            openMain(Globals.NOT_LOGGED_IN);
        }
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        Settings settings = Settings.getInstance(this);
        if (response instanceof LoginResponse && response.getResponse() == TaxiMessageResponse.RESPONSE_OK) {
            int loginStatus = ((LoginResponse) response).getLoginStatus();
            if (loginStatus == LoginResponse.LOGIN_STATUS_LOGGED_IN) {
                ActivityLogin.storeLogin(this, (Login) request, (LoginResponse) response);
            } else {
                settings.setLoginActive(false);
            }
            // For example, a not-verified status opens Globals.NOT_VERIFIED with loginActive
            // already set to false. Any status other than logged in or not verified maps to
            // NOT_LOGGED_IN.
            openMain(loginStatus == LoginResponse.LOGIN_STATUS_LOGGED_IN ? Globals.REGISTERED
                    : loginStatus == LoginResponse.LOGIN_STATUS_NOT_VERIFIED ? Globals.NOT_VERIFIED : Globals.NOT_LOGGED_IN);
        } else {
            // A failed reply, such as RESPONSE_NO_CONNECTION, changes nothing in Settings. A login
            // that was active before therefore still opens as REGISTERED.
            openMain(settings.getLoginActive() ? Globals.REGISTERED : Globals.NOT_LOGGED_IN);
        }
    }

    private void openMain(int connectionState) {
        startActivity(new Intent(this, MainActivity.class).putExtra(Globals.EXTRA_CONNECTION_STATE, connectionState));
        // Finishing removes this screen, so pressing Back in MainActivity does not return here.
        finish();
    }
}
