/*
 * Lets a logged-in user change the password. The three fields are checked locally first, then an
 * UpdateUserStatus request resends the stored profile with only the password replaced.
 * onChangePasswordClick runs its checks in a fixed order and stops at the first failure.
 * showAlertDialog reports that failure in a dialog and, where one input is at fault, also as that
 * field's error with focus moved to it. onResponse stores the new password in Settings only for
 * user status 0, and after the success dialog closes it reopens ActivitySetting.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UpdateUserStatus;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateUserStatusResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.crveni.R;

import java.util.Locale;

/**
 * Changes the password of the stored account (opened from ActivitySetting, extra
 * "settingtopassword" = logged in); on success the new password is stored in Settings and
 * ActivitySetting opens afresh, so that it works with the new password.
 */
public class ActivityPassword extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
    /**
     * Read from the "settingtopassword" extra. It is false when the extra is missing, which makes
     * every change attempt stop at the first check.
     */
    private boolean loggedIn;
    private EditText etOldPassword, etNewPassword, etRepeatPassword;
    /**
     * Built in the field initialiser with the activity itself, so it exists before onCreate runs.
     */
    HapticDialog hapticDialog = new HapticDialog(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loggedIn = getIntent().getBooleanExtra("settingtopassword", false);
        setContentView(R.layout.activity_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        new CustomActionBar(this, toolbar).build(true);

        etOldPassword = findViewById(R.id.etOldPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etRepeatPassword = findViewById(R.id.etRepeatPassword);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * The Close callback is empty, so closing the dialog only dismisses it. A null field means the
     * problem belongs to no single input, so only the dialog is shown.
     */
    private void showAlertDialog(String title, String message, EditText field) {
        hapticDialog.showHapticDialog(title, message, HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {
        }, HapticDialog.HapticDialogType.DoNothing);
        if (field != null) {
            field.setError(message);
            field.requestFocus();
        }
    }

    public void onChangePasswordClick(View view) {
        Settings settings = Settings.getInstance(this);
        String newPassword = etNewPassword.getText().toString();
        // The checks run top to bottom. Example: stored old password "abc", fields "abc", "abc12",
        // "abc12". The old password matches and the new one is not empty, but its length 5 is
        // below 6, so the too-short dialog appears and the repeat field is never compared.
        if (!loggedIn) {
            showAlertDialog(getString(R.string.enotifytitle), getString(R.string.enotifylogin), null);
        } else if (!etOldPassword.getText().toString().equals(settings.getPassword())) {
            showAlertDialog(getString(R.string.dialog_title), getString(R.string.dialog_password_old_wrong), etOldPassword);
        } else if (newPassword.length() == 0) {
            showAlertDialog(getString(R.string.dialog_title), getString(R.string.dialog_register_wrong_password), etNewPassword);
        } else if (newPassword.length() < 6) {
            showAlertDialog(getString(R.string.dialog_title), getString(R.string.dialog_register_password_too_short), etNewPassword);
        } else if (!newPassword.equals(etRepeatPassword.getText().toString())) {
            showAlertDialog(getString(R.string.dialog_title), getString(R.string.dialog_register_password_mismatch), etRepeatPassword);
        } else {
            UpdateUserStatus update = new UpdateUserStatus();
            // Old and new email are both the stored email, and name, surname and phone come from
            // Settings, so the request changes only the password. The language is the three-letter
            // ISO code of the device's default locale.
            update.setOldEmail(settings.getEmail()).setOldPassword(settings.getPassword()).setName(settings.getName())
                    .setSurname(settings.getSurname()).setPhone(settings.getMobile()).setNewEmail(settings.getEmail())
                    .setNewPassword(newPassword).setIso3Language(Locale.getDefault().getISO3Language());
            new SendMessageTask(this, getApplicationContext()).execute(update);
        }
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        // Any reply that is not an UpdateUserStatusResponse maps to -1. It then falls through to
        // the no-connection or generic error branch.
        int status = response instanceof UpdateUserStatusResponse ? ((UpdateUserStatusResponse) response).getUserStatus() : -1;
        if (status == 0) {
            // Settings is updated before the dialog opens, so the stored password already matches
            // the server when ActivitySetting is started. The value is read again from the field,
            // which still holds the checked text.
            Settings.getInstance(this).setPassword(etNewPassword.getText().toString());
            hapticDialog.showHapticDialog(getString(R.string.dialog_title), getString(R.string.tresponce),
                    HapticDialog.HapticDialogButtonType.Close, (response1, type, o) -> {
                        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                        // ActivitySetting in the task. "maintosetting" carries the logged-in state
                        // across.
                        startActivity(new Intent(this, ActivitySetting.class).putExtra("maintosetting", loggedIn)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    }, HapticDialog.HapticDialogType.DoNothing);
        } else if (status == 1) {
            // Status 1 has its own message. Other statuses are told apart only by the response
            // code, as no connection or a generic error.
            showAlertDialog(getString(R.string.dialog_title), getString(R.string.tresponce1), null);
        } else if (response.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION) {
            showAlertDialog(getString(R.string.dialog_title), getString(R.string.dialog_connectivity_error), null);
        } else {
            showAlertDialog(getString(R.string.dialog_title), getString(R.string.dialog_error_message), null);
        }
    }
}
