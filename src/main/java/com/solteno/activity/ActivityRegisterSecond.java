/*
 * Collects the e-mail and password for the second registration step and sends them, with the name,
 * surname and mobile already held in Settings, as a Register request. finalRegClick checks the
 * fields and shows the terms dialog. Accepting the terms leads to acceptTerm, which checks
 * connectivity before actionDone builds the request and runs SendMessageTask. The task calls back
 * onResponse, which turns the server status into a message. On success it stores the credentials,
 * sets the GDPR flag, returns RESULT_OK and closes the screen.
 */
package com.solteno.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteno.ConnectionDetector;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.dialogs.TermsDialog;
import com.solteno.permission.Permission;
import com.solteno.requests.Register;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.RegisterResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AndroidId;
import com.galdavex.crveni.R;

import java.util.Locale;

public class ActivityRegisterSecond extends ActivityConnected implements TextView.OnEditorActionListener, SendMessageTask.OnTaxiServiceResponseListener {

    /**
     * Bound in onCreate; etPasswordMin supplies the password that is sent, while etPasswordRepeat
     * is only used for the match check.
     */
    private EditText etEmail, etPasswordMin, etPasswordRepeat;
    LinearLayout llRegisterSecondLayout;
    EditText editText;
    /**
     * The dialog helpers are built with this activity when the instance is created, before
     * onCreate runs, and are reused for every alert on this screen.
     */
    HapticDialog hapticDialog = new HapticDialog(this);
    final LoadingDialog loadingDialog = new LoadingDialog(this);
    final TermsDialog termsDialog = new TermsDialog(this);
    /**
     * actionDone uses this to check and request the phone-state permission before the device id is
     * read.
     */
    Permission permission = new Permission(this);


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_second);

        llRegisterSecondLayout = findViewById(R.id.llRegisterSecondLayout);
        // Calls the inherited hideSystemUIWithDelay on every global layout pass, such as when the
        // soft keyboard resizes the layout.
        llRegisterSecondLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

        etEmail = findViewById(R.id.etEmail);
        etPasswordMin = findViewById(R.id.etPasswordMin);
        etPasswordRepeat = findViewById(R.id.etPasswordRepeat);
        // Only the repeat-password field listens for the Enter or Done action.
        etPasswordRepeat.setOnEditorActionListener(this);
    }

    /**
     * Because && binds tighter than ||, a Done action matches even when event is null. A match
     * only hides the soft keyboard and returns true to consume the event; other actions return
     * false and are left to the system.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || actionId == EditorInfo.IME_ACTION_DONE) {
            // The focused view supplies the window token for hiding the keyboard; with nothing
            // focused the keyboard is left alone.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Reached from acceptTerm after the connectivity check. Without the phone-state permission it
     * only asks for it and returns without sending anything.
     */
    private void actionDone() {
        if (!permission.checkReadPhoneStatePermission()) {
            permission.requestPermissionReadPhoneState();
            return;
        }
        String imei = new AndroidId(this).getAndroidId();
        String iso3Language = Locale.getDefault().getISO3Language();

        SendMessageTask messageTask = new SendMessageTask(this, getApplicationContext());
        Settings settings = Settings.getInstance(this);
        Register register = new Register();
        // Name, surname and phone come from Settings and only e-mail and password come from this
        // screen; the device token is sent empty and the device type is fixed to android.
        register.setName(settings.getName())
                .setSurname(settings.getSurname())
                .setPhone(settings.getMobile())
                .setEmail(etEmail.getText().toString())
                .setPassword(etPasswordMin.getText().toString())
                .setDeviceToken("")
                .setDeviceType("android")
                .setImei(imei)
                .setIso3Language(iso3Language);
        // The loading overlay stays up until onResponse hides it.
        loadingDialog.showLoading("", llRegisterSecondLayout);
        // executeOnExecutor uses the shared thread pool rather than the default serial executor,
        // so the request is not queued behind other AsyncTasks.
        messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, register);
    }


    /**
     * Only a RegisterResponse with RESPONSE_OK is read for its register status: 0 means success, 1
     * validation failed, 2 user exists, and any other value shows the connectivity message. Other
     * replies show the connectivity message for RESPONSE_NO_CONNECTION and the generic error
     * otherwise.
     */
    public void onResponse(TaxiMessage tm, TaxiMessageResponse response) {
        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }
        boolean successState = false;
        String alertMessage = "";

        if ((response instanceof RegisterResponse) && response.getResponse() == TaxiMessageResponse.RESPONSE_OK) {
            RegisterResponse registerResponse = (RegisterResponse) response;
            if (registerResponse.getRegisterStatus() == 0) {

                successState = true;

                // The cast holds because this screen only sends the Register built in actionDone.
                // Storing its e-mail and password matches Settings to what the server accepted.
                Register r = (Register) tm;
                Settings settings = Settings.getInstance(this);
                settings.setEmail(r.getEmail());
                settings.setPassword(r.getPassword());
                alertMessage = getResources().getString(R.string.dialog_account_created_message);

            } else if (registerResponse.getRegisterStatus() == 1) {
                alertMessage = getResources().getString(R.string.dialog_account_validation_failed_message);

            } else if (registerResponse.getRegisterStatus() == 2) {
                alertMessage = getResources().getString(R.string.dialog_account_user_exist_message);

            } else {
                alertMessage = getResources().getString(R.string.dialog_connectivity_error);
            }
        } else {
            if (response.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION) {
                alertMessage = getResources().getString(R.string.dialog_connectivity_error);
            } else {
                alertMessage = getResources().getString(R.string.dialog_error_message);
            }
        }
        // A failure leaves the form open behind a close-only dialog, so the user can correct it
        // and submit again.
        if (!successState) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), alertMessage, HapticDialog.HapticDialogButtonType.Close, (response1, type, o) -> {
            }, HapticDialog.HapticDialogType.DoNothing);
        } else {
            // Lets a caller that started this screen for a result know that registration
            // succeeded.
            setResult(RESULT_OK);

            SharedPreferences gdprPref = getApplicationContext()
                    .getSharedPreferences("GDPR", 0); // 0 - for private mode
            // apply writes the preference asynchronously, so finish does not wait for the disk
            // write.
            SharedPreferences.Editor editor = gdprPref.edit();
            if (editor != null) {
                editor.putBoolean("neverShowAgain", true);
                editor.apply();
            }
            finish();
        }
    }


    /**
     * Stops at the first failing check, showing a dialog and setting an error on that field. The
     * checks run in this order: empty e-mail, e-mail not matching Patterns.EMAIL_ADDRESS, empty
     * password, password shorter than 6 characters, then the two passwords differing. For example,
     * "abcde" with a valid e-mail fails the length check and never reaches the match check.
     */
    public void finalRegClick(View v) {
            if (etEmail.getText().length() == 0){
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_wrong_email), HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {}, HapticDialog.HapticDialogType.DoNothing);
                etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
            } else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()) {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_wrong_email), HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {}, HapticDialog.HapticDialogType.DoNothing);
                etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
            } else if (etPasswordMin.getText().length() == 0 ) {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_wrong_password), HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {}, HapticDialog.HapticDialogType.DoNothing);
                etPasswordMin.setError(getResources().getString(R.string.dialog_register_wrong_password));
            } else if (etPasswordMin.getText().length() < 6) {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_password_too_short), HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {}, HapticDialog.HapticDialogType.DoNothing);
                etPasswordMin.setError(getResources().getString(R.string.dialog_register_password_too_short));
            } else if (!etPasswordMin.getText().toString().equals(etPasswordRepeat.getText().toString()) || etPasswordMin.getText().length() == 0) {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_password_mismatch), HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {}, HapticDialog.HapticDialogType.DoNothing);
                etPasswordRepeat.setError(getResources().getString(R.string.dialog_register_password_mismatch));
            } else {
                // Accepting continues to acceptTerm; cancelling leaves the form unchanged.
                termsDialog.showTermsDialog(new TermsDialog.TermsInterface() {
                    @Override
                    public void onTermsAccepted() { acceptTerm(null); }
                    @Override
                    public void onTermsCanceled() {}
                });
            }
    }

    /**
     * Only sends when ConnectionDetector reports a connection; otherwise it shows the connectivity
     * alert and nothing is sent.
     */
    public void acceptTerm(View v) {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.isConnectingToInternet()) {
            actionDone();
        } else {
            showAlertDialog(getResources().getString(R.string.dialog_connectivity_error_title), getResources().getString(R.string.dialog_connectivity_error));
        }
    }

    /**
     * Click handler that behaves the same as the system back button.
     */
    public void onBClick(View v){
        onBackPressed();
    }

    public void onBackPressed() {
        // in this case return to the previous activity
        super.onBackPressed();
    }


    public void showAlertDialog(String title, String message) {
        hapticDialog.showHapticDialog(title, message, HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {}, HapticDialog.HapticDialogType.DoNothing);
    }

}
