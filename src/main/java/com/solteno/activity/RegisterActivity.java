/*
 * Collects a mobile number, e-mail and password for a new account and sends a Register request
 * once the user accepts the terms. onRegister checks the fields in a fixed order and reports only
 * the first that fails. It normalises the phone number with libphonenumber and stores it in
 * Settings, then opens the terms dialog. Accepting the terms leads through acceptTerm, which
 * checks connectivity, to actionDone, which needs the read-phone-state permission before it builds
 * the request and runs SendMessageTask on the thread pool. The response listener hides the loading
 * dialog; on success it saves e-mail and password, sets the GDPR preference and finishes with
 * RESULT_OK, and otherwise it shows a message.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.solteno.ConnectionDetector;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.dialogs.PhoneNumberArrayAdapter;
import com.solteno.dialogs.TermsDialog;
import com.solteno.permission.Permission;
import com.solteno.requests.Register;
import com.solteno.responses.RegisterResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AndroidId;
import com.solteno.util.CountryCodeDetector;
import com.galdavex.crveni.R;

import java.util.Locale;

public class RegisterActivity extends ActivityConnected
{
    private EditText etEmail;
    private EditText etPasswordMin;
    private EditText etPasswordRepeat;
    private EditText etMobile;
    private Spinner spMobile;
    /**
     * Phone number as "+", country code and national number, built by onRegister, and set back to
     * empty when validation fails; actionDone reads the copy saved in Settings rather than this
     * field.
     */
    private String outPhoneNumber;
    /**
     * These helpers are created with this activity as context while the object is constructed,
     * which is before onCreate runs, and each is reused for every dialog the screen shows.
     */
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);
    TermsDialog termsDialog = new TermsDialog(this);
    Permission permission = new Permission(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar actionBar = new CustomActionBar(this, toolbar);
        actionBar.build(true);

        etEmail = findViewById(R.id.etEmail);
        etPasswordMin = findViewById(R.id.etPasswordMin);
        etPasswordRepeat = findViewById(R.id.etPasswordRepeat);
        etMobile = findViewById(R.id.etMobile);
        spMobile = findViewById(R.id.spMobile);
        PhoneNumberArrayAdapter phoneNumberArrayAdapter = new PhoneNumberArrayAdapter(this);
        spMobile.setAdapter(phoneNumberArrayAdapter);

        // The detected code s is mapped to its position in the adapter and selected, and the
        // update is posted through runOnUiThread so the spinner is only touched on the UI thread.
        new CountryCodeDetector(s -> runOnUiThread(() -> {
            int position = phoneNumberArrayAdapter.getItemPosition(s);
            spMobile.setSelection(position, true);
        }));
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        this.finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Button handler. It checks the phone number, then whether the e-mail is present, then the
     * e-mail format, then whether the password is present, then its length, then whether the two
     * passwords match. Only the first failure is reported, with a dialog plus an inline error on
     * that field.
     */
    public void onRegister(View view)
    {
        boolean theResult = false;
        // Each spinner item is a String array; its first entry is passed to parse as the default
        // region, which libphonenumber uses when the typed number has no leading +.
        String[] selectedCountry = (String[]) spMobile.getSelectedItem();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try
        {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(etMobile.getText().toString(), selectedCountry[0]);
            // Plain concatenation, so country code 385 with national number 912345678 gives
            // +385912345678.
            outPhoneNumber = "+" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
            // A number counts as valid only when it passes both the length-based possibility check
            // and the full validity check for its region.
            theResult = phoneUtil.isPossibleNumber(phoneNumber) && phoneUtil.isValidNumber(phoneNumber);
            if (!theResult)
            {
                // Second attempt: if the first parse is not valid and the text starts with 0, that
                // single digit is dropped and the rest is parsed again, overwriting both
                // outPhoneNumber and theResult.
                if (etMobile.getText().toString().startsWith("0"))
                {
                    String out = etMobile.getText().toString().substring(1);
                    phoneNumber = phoneUtil.parse(out, selectedCountry[0]);
                    outPhoneNumber = "+" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
                    theResult = phoneUtil.isPossibleNumber(phoneNumber) && phoneUtil.isValidNumber(phoneNumber);
                }
            }
        }
        catch (NumberParseException e)
        {
            // A parse failure on either attempt leaves theResult false, so the missing-mobile
            // branch below runs.
            Log.e("ActivityRegisterFirst", "NumberParseException was thrown: " + e.toString());
        }

        if (!theResult)
        {
            // Cleared so that a number built from input that failed validation is not kept in the
            // field.
            outPhoneNumber = "";
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_mobile_missing),
                    HapticDialog.HapticDialogButtonType.Close
                    , (response, type, context) -> {

                    }, HapticDialog.HapticDialogType.DoNothing);
            etMobile.setError(getResources().getString(R.string.dialog_register_mobile_missing));
        }
        else if (etEmail.getText().length() == 0)
        {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_wrong_email),
                    HapticDialog.HapticDialogButtonType.Close
                    , (response, type, context) -> {

                    }, HapticDialog.HapticDialogType.DoNothing);
            etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
            etEmail.requestFocus();
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches())
        {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_wrong_email),
                    HapticDialog.HapticDialogButtonType.Close
                    , (response, type, context) -> {

                    }, HapticDialog.HapticDialogType.DoNothing);
            etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
            etEmail.requestFocus();
        }
        else if (etPasswordMin.getText().length() == 0)
        {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_wrong_password),
                    HapticDialog.HapticDialogButtonType.Close
                    , (response, type, context) -> {

                    }, HapticDialog.HapticDialogType.DoNothing);
            etPasswordMin.setError(getResources().getString(R.string.dialog_register_wrong_password));
            etPasswordMin.requestFocus();
        }
        //ako ima manje od 6 znakova
        else if (etPasswordMin.getText().length() < 6)
        {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_password_too_short),
                    HapticDialog.HapticDialogButtonType.Close
                    , (response, type, context) -> {

                    }, HapticDialog.HapticDialogType.DoNothing);
            etPasswordMin.setError(getResources().getString(R.string.dialog_register_password_too_short));
            etPasswordMin.requestFocus();
        }
        else if (!etPasswordMin.getText().toString().equals(etPasswordRepeat.getText().toString()) ||
                etPasswordMin.getText().length() == 0)
        {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_password_mismatch),
                    HapticDialog.HapticDialogButtonType.Close
                    , (response, type, context) -> {

                    }, HapticDialog.HapticDialogType.DoNothing);
            etPasswordRepeat.setError(getResources().getString(R.string.dialog_register_password_mismatch));
            etPasswordRepeat.requestFocus();
        }
        else
        {
            // Saved before the terms dialog opens so that actionDone can read the number back from
            // Settings when it builds the request.
            Settings.getInstance(this).setMobile(outPhoneNumber.length() > 0 ? outPhoneNumber : etMobile.getText().toString());
            // Cancelling the terms does nothing and leaves the form as filled; accepting goes
            // straight to acceptTerm with a null view.
            termsDialog.showTermsDialog(new TermsDialog.TermsInterface()
            {
                @Override
                public void onTermsAccepted()
                {
                    acceptTerm(null);
                }

                @Override
                public void onTermsCanceled()
                {
                }
            });
        }
    }

    /**
     * Sends only when ConnectionDetector reports a connection; otherwise it shows the connectivity
     * dialog and nothing is sent.
     */
    public void acceptTerm(View view)
    {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

        Boolean isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent)
        {
            actionDone();
        }
        else
        {
            showAlertDialog(getResources().getString(R.string.dialog_connectivity_error_title),
                    getResources().getString(R.string.dialog_connectivity_error));
        }
    }

    /**
     * Its Close button has an empty callback, so dismissing the dialog has no further effect.
     */
    public void showAlertDialog(String title, String description)
    {
        hapticDialog.showHapticDialog(title, description
                , HapticDialog.HapticDialogButtonType.Close
                , (response, type, context) -> {

                }, HapticDialog.HapticDialogType.DoNothing);
    }


    private void actionDone()
    {
        // Without the read-phone-state permission this call only asks for it and sends nothing.
        if (!permission.checkReadPhoneStatePermission())
        {
            permission.requestPermissionReadPhoneState();
        }
        else
        {
            AndroidId id = new AndroidId(this);
            // The Android ID obtained here goes into the request's imei field.
            String androidId = id.getAndroidId();
            // The default locale's three-letter ISO 639-2 language code, for example "eng" for
            // English.
            String iso = Locale.getDefault().getISO3Language();

            // Handles the task's reply. The status code is read only when the reply is a
            // RegisterResponse with RESPONSE_OK; status 0 is the only success, and codes other
            // than 0, 1 and 2 show the connectivity message.
            SendMessageTask.OnTaxiServiceResponseListener OnTaxiServiceResponseListener = (request, response) -> {
                if (loadingDialog != null)
                    loadingDialog.hideLoading();

                String message;
                boolean result = false;

                if (response instanceof RegisterResponse && response.getResponse() == TaxiMessageResponse.RESPONSE_OK)
                {
                    RegisterResponse registerResponse = (RegisterResponse) response;
                    if (registerResponse.getRegisterStatus() == 0)
                    {
                        result = true;
                        // The request handed back to the listener is the Register built below, so
                        // the saved e-mail and password are exactly what was sent.
                        Register register = (Register)request;

                        Settings settings = Settings.getInstance(this);
                        settings.setEmail(register.getEmail());
                        settings.setPassword(register.getPassword());

                        message = getResources().getString(R.string.dialog_account_created_message);
                    }
                    //Account validation failed.
                    else if (registerResponse.getRegisterStatus() == 1)
                    {
                        message = getResources().getString(R.string.dialog_account_validation_failed_message);
                    }
                    //An account already exists on our platform with the same e-mail address. Cannot register user.
                    else if (registerResponse.getRegisterStatus() == 2)
                    {
                        message = getResources().getString(R.string.dialog_account_user_exist_message);
                    }
                    else
                    {
                        message = getResources().getString(R.string.dialog_connectivity_error);
                    }
                }
                else if (response.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION)
                {
                    message = getResources().getString(R.string.dialog_connectivity_error);
                }
                else
                {
                    message = getResources().getString(R.string.dialog_error_message);
                }
                // On any failure the dialog is shown and the activity stays open so the form can
                // be corrected.
                if (!result)
                {
                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                            message
                            , HapticDialog.HapticDialogButtonType.Close
                            , (response12, type, context1) -> {

                            }, HapticDialog.HapticDialogType.DoNothing);
                }
                else
                {
                    // On success the "GDPR" preferences file (mode 0, private) gets neverShowAgain
                    // set to true before the activity finishes with RESULT_OK for its caller.
                    setResult(Activity.RESULT_OK);
                    SharedPreferences dialoggdpr = getApplicationContext().getSharedPreferences("GDPR", 0); // 0 - for private mode
                    SharedPreferences.Editor editor1 = dialoggdpr.edit();
                    if (editor1 != null)
                    {
                        editor1.putBoolean("neverShowAgain", true);
                        editor1.apply();
                    }

                    finish();

                }
            };

            SendMessageTask task = new SendMessageTask(OnTaxiServiceResponseListener, RegisterActivity.this);
            Settings settings = Settings.getInstance(this);

            final Register request = new Register();
            // Name, surname and device token are sent empty; the phone comes from Settings, where
            // onRegister stored it.
            request.setName("")
                    .setSurname("")
                    .setPhone(settings.getMobile())
                    .setEmail(etEmail.getText().toString())
                    .setPassword(etPasswordMin.getText().toString())
                    .setDeviceToken("")
                    .setDeviceType("android")
                    .setImei(androidId)
                    .setIso3Language(iso);
            // Shown just before the task starts, and hidden first thing in the response listener.
            loadingDialog.showLoading("", null);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }
}
