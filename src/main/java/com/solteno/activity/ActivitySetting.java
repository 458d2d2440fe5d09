/*
 * Shows and edits the user's profile. onCreate copies the e-mail, name, surname and mobile from
 * Settings into the fields and keeps the stored e-mail and password as the old credentials.
 * onUpdateUserClick checks the phone length and, when the maintosetting extra is true, sends an
 * UpdateUserStatus request through SendMessageTask; the reply arrives in onResponse, and only
 * status 0 writes the edits to Settings. layoutPassClicked saves the edits to Settings straight
 * away and opens ActivityPassword, passing the same flag on.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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

public class ActivitySetting extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    LinearLayout llSettingLayout;
    String sName;
    String name;
    String phn;
    /**
     * Read from the maintosetting extra. It decides whether onUpdateUserClick sends a request, and
     * it is forwarded to ActivityPassword.
     */
    private Boolean loginBoolForSetting;
    private EditText oldEmail, rName, rSurname, rPhone;
    EditText editText;
    Button doneBtn;
    HapticDialog hapticDialog = new HapticDialog(this);
    /**
     * The e-mail stored when the screen opened, sent as the old e-mail to identify the account; it
     * is refreshed after a successful update.
     */
    String oldemail;
    /**
     * Never changed on this screen; sent as both the old and the new password.
     */
    String oldPass;


    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Bundle eData = getIntent().getExtras();
        // A missing maintosetting key reads as false. The extras bundle itself has to be present,
        // since getExtras returns null when the intent has none.
        loginBoolForSetting = eData.getBoolean("maintosetting");
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar customActionBar = new CustomActionBar(this, toolbar);
        customActionBar.build(true);

        llSettingLayout = findViewById(R.id.llSettingLayout);
        llSettingLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

        oldEmail = findViewById(R.id.oldEmail);
        rName = findViewById(R.id.nameUser);
        rSurname = findViewById(R.id.surnameUser);
        rPhone = findViewById(R.id.phUser);
        doneBtn = findViewById(R.id.btnUserUpdate);

        Settings settings = Settings.getInstance(this);
        oldemail = settings.getEmail();
        oldPass = settings.getPassword();
        name = settings.getName();
        sName = settings.getSurname();
        phn = settings.getMobile();

        // Each field is filled only when its stored value is non-empty, and every check calls
        // length() on the Settings value directly.
        if (oldemail.length()>0){
            oldEmail.setText(oldemail);
        }
        if (name.length()>0){
            rName.setText(name);
        }
        if (sName.length()>0){
            rSurname.setText(sName);
        }
        if (phn.length()>0){
            rPhone.setText(phn);
        }

    }


    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen before the default up navigation runs.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Unlike onUpdateUserClick, this writes the edited values and the unchanged password to
     * Settings without contacting the server, whatever the flag is.
     */
    public void layoutPassClicked(View view) {

        String mail = oldEmail.getEditableText().toString();

        Settings settings = Settings.getInstance(this);
        settings.setName(rName.getText().toString());
        settings.setSurname(rSurname.getText().toString());
        settings.setMobile(rPhone.getText().toString());
        settings.setEmail(mail);
        settings.setPassword(oldPass);

        Intent passIntent = new Intent(this, ActivityPassword.class);
        if (loginBoolForSetting)
            passIntent.putExtra("settingtopassword", true);
        else
            passIntent.putExtra("settingtopassword", false);
        startActivity(passIntent);
    }

    public void onUpdateUserClick(View view) {

        String mail = oldEmail.getEditableText().toString();

        // Rejects phones shorter than 9 characters; for example, 8 digits shows the missing-mobile
        // dialog and nothing is sent.
        if (rPhone.getText().length() <9 ) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_mobile_missing), HapticDialog.HapticDialogButtonType.Confirm, (response, type, o) -> {}, HapticDialog.HapticDialogType.DoNothing);

        } else {
            if (loginBoolForSetting) {

                        SendMessageTask task = new SendMessageTask(this, this.getApplicationContext());
                        String name = rName.getEditableText().toString();
                        String surname = rSurname.getEditableText().toString();
                        String phone = rPhone.getEditableText().toString();
                        String language = Locale.getDefault().getISO3Language();
                        UpdateUserStatus updateUserStatus = new UpdateUserStatus();
                        // The password is not changed here, because oldPass is sent as both old
                        // and new password. The e-mail field supplies the new e-mail and oldemail
                        // the current one.
                        updateUserStatus.setOldEmail(oldemail).setOldPassword(oldPass).setName(name).setSurname(surname).setPhone(phone).setNewEmail(mail).setNewPassword(oldPass).setIso3Language(language);
                        // Runs on the default AsyncTask executor, and the reply comes back through
                        // onResponse.
                        task.execute(updateUserStatus);
            } else {
                // Without the flag, only a notice is shown and no request is sent.
                hapticDialog.showHapticDialog(getResources().getString(R.string.enotifytitle), getResources().getString(R.string.enotifylogin), HapticDialog.HapticDialogButtonType.Confirm, (response, type, o) -> {}, HapticDialog.HapticDialogType.DoNothing);
            }

        }
    }

    /**
     * The back key finishes the screen, and the default key handling still runs afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBPressed();
        return super.onKeyDown(keyCode, event);
    }

    public void onBPressed() {
        finish();
    }

    /**
     * Status 0 stores the edits, statuses 1 and 2 show their own messages, and any other reply
     * shows the connectivity or the generic error. A dialog is shown in every case and the screen
     * stays open.
     */
    public void onResponse(TaxiMessage tm, TaxiMessageResponse response) {
        String alertMessage;

        if ((response instanceof UpdateUserStatusResponse) && (((UpdateUserStatusResponse) response).getUserStatus() == 0)) {
            alertMessage = getResources().getString(R.string.tresponce);
            // Stored only once the server has taken them; the new e-mail is the old one from now.
            Settings settings = Settings.getInstance(this);
            settings.setName(rName.getText().toString());
            settings.setSurname(rSurname.getText().toString());
            settings.setMobile(rPhone.getText().toString());
            settings.setEmail(oldEmail.getEditableText().toString());
            settings.setPassword(oldPass);
            oldemail = settings.getEmail();

        } else if ((response instanceof UpdateUserStatusResponse) && (((UpdateUserStatusResponse) response).getUserStatus() == 1)) {
            alertMessage = getResources().getString(R.string.tresponce1);

        } else if ((response instanceof UpdateUserStatusResponse) && (((UpdateUserStatusResponse) response).getUserStatus() == 2)) {
            alertMessage = getResources().getString(R.string.tresponce2);

        } else if (response != null && response.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION) {
            alertMessage = getResources().getString(R.string.dialog_connectivity_error);
        } else {
            alertMessage = getResources().getString(R.string.dialog_error_message); //unknown error
        }
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), alertMessage, HapticDialog.HapticDialogButtonType.Confirm, (response1, type, o) -> {}, HapticDialog.HapticDialogType.DoNothing);
    }

}
