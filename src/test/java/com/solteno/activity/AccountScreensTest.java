/*
 * Drives the account screens through Robolectric against DispatchServer: login, registration,
 * forgotten password, resending the confirmation mail, and profile and password changes. Each test
 * asserts what the user is shown and what State and Settings hold afterwards. Tests build real
 * activities, type into their fields, call their click handlers and then wait, because the
 * handlers send requests off the main thread and post the outcome back. waitFor polls by draining
 * the main looper, and dialog builds on it to click, wait for a new AlertDialog, press a button
 * and return its message. The static dialog flags are reset in setUp because they outlive a single
 * test in the same process.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdavex.crveni.R;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.TermsDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DispatchServer.start(app);
        // Granted before any screen is built, so code that checks this permission finds it already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the dialogs' app-wide "one open" flags start clear, as in a new process
        for (Class<?> c : new Class<?>[]{HapticDialog.class, TermsDialog.class}) {
            // alertOn is a private static field, reachable only by reflection; left set by an
            // earlier test it would still report a dialog as open.
            Field open = c.getDeclaredField("alertOn");
            open.setAccessible(true);
            open.set(null, false);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of about 10 ms, roughly 15 s before giving up; the real sleep gives
        // the background request threads time while the main looper is drained.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop so a timeout fails here instead of letting the test go on
        // in the wrong state.
        assertTrue(done.getAsBoolean());
    }

    /** Runs the click, waits for the dialog it brings, answers it with the button and returns its text. */
    private static String dialog(Runnable click, int button) throws InterruptedException {
        // The latest dialog before the click is remembered, so the wait can tell a newly shown
        // dialog from one that is already recorded.
        Dialog before = ShadowDialog.getLatestDialog();
        click.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        // The new dialog is assumed to be an androidx AlertDialog; any other dialog type fails
        // this cast.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(button).performClick();
        // Lets the button's handler and anything it posts run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private ActivityLogin login(String email, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // anything is typed.
        ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(a, R.id.etEmail, email);
        type(a, R.id.etPassword, password);
        return a;
    }

    @Test
    public void registerFromTheLoginScreen() throws Exception {
        ActivityLogin login = login("", "");
        // The handlers take the clicked view; the tests call them directly, so null is passed.
        login.onRegisterClick(null);
        Intent started = shadowOf(login).getNextStartedActivity();
        // Built from the intent the login screen started, so the registration screen receives the
        // same extras.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        type(reg, R.id.etEmail, "new.rider@example.com");
        type(reg, R.id.etPasswordMin, "secret1");
        type(reg, R.id.etPasswordRepeat, "secret1");
        type(reg, R.id.etMobile, "2015550123");
        // Remembered so the wait can spot the first dialog that registration brings up.
        Dialog first = ShadowDialog.getLatestDialog();
        reg.onRegister(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        // Idles once more so the dialog has finished showing before it is cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel(); // back: the terms go, and come again on the next try
        // On the second try the terms come again; the positive button accepts them and
        // registration goes ahead.
        dialog(() -> reg.onRegister(null), DialogInterface.BUTTON_POSITIVE); // the terms
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // The new account starts unverified in State.
        assertFalse(State.user("new.rider@example.com").verified);
        assertEquals("+12015550123", State.user("new.rider@example.com").phone); // the number with the prefix of the device's country

        // Hands RESULT_OK back with no data intent, yet the login fields are filled with the
        // registered e-mail and password.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("new.rider@example.com", ((EditText) login.findViewById(R.id.etEmail)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());

        // the same e-mail a second time: the server says the account exists, and the form stays open
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        type(again, R.id.etEmail, "new.rider@example.com");
        type(again, R.id.etPasswordMin, "other12");
        type(again, R.id.etPasswordRepeat, "other12");
        type(again, R.id.etMobile, "2015550124");
        dialog(() -> again.onRegister(null), DialogInterface.BUTTON_POSITIVE); // the terms
        // Read from the activity's resources, so the check follows the current string table.
        String exists = again.getString(R.string.dialog_account_user_exist_message);
        // Waits on the message text rather than on a new dialog, because the account-exists alert
        // follows the terms dialog.
        waitFor(() -> exists.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // Not finishing sets this refusal apart from the first registration, which ended with
        // RESULT_OK.
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginStoresTheAccount() throws Exception {
        // addUser returns the stored record, so verified is set on the account the login is
        // checked against.
        State.addUser("ana@example.com", "secret1", "Ana", "Ilic", "+381601234").verified = true;
        ActivityLogin a = login("ana@example.com", "secret1");
        a.onLoginClick(null);
        // The wait fails after its timeout unless the login succeeds and the activity finishes.
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Settings s = Settings.getInstance(app);
        assertTrue(s.getLoginActive());
        // The name, surname and phone must match the State record, and the password must match
        // what was typed.
        assertEquals("Ana Ilic +381601234 secret1", s.getName() + " " + s.getSurname() + " " + s.getMobile() + " " + s.getPassword());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        ActivityLogin a = login("demo@example.com", "wrong12");
        assertEquals(a.getString(R.string.dialog_login_wrong_password), dialog(() -> a.onLoginClick(null), DialogInterface.BUTTON_NEUTRAL));
        assertFalse(a.isFinishing());
        assertFalse(Settings.getInstance(app).getLoginActive());
    }

    @Test
    public void notVerifiedOffersANewConfirmationMail() throws Exception {
        ActivityLogin a = login("unconfirmed@example.com", "demo123");
        // The positive button accepts the offer, which starts ResendValidationActivity, checked
        // two lines below.
        String text = dialog(() -> a.onLoginClick(null), DialogInterface.BUTTON_POSITIVE);
        // startsWith, because the message has more text after this fixed part.
        assertTrue(text.startsWith(a.getString(R.string.dialog_login_not_verified_error)));
        assertEquals(ResendValidationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Settings.getInstance(app).getLoginActive());
    }

    @Test
    public void malformedOrEmptyEmailStopsAtTheForm() throws Exception {
        // An address with no dot after the at-sign is rejected on the form itself.
        ActivityLogin a = login("rider@example", "secret1");
        assertEquals(a.getString(R.string.dialog_register_wrong_email), dialog(() -> a.onLoginClick(null), DialogInterface.BUTTON_NEUTRAL));
        // A registration with only a phone number typed shows that an empty e-mail gets the same
        // message.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.etMobile, "2015550123");
        assertEquals(a.getString(R.string.dialog_register_wrong_email), dialog(() -> reg.onRegister(null), DialogInterface.BUTTON_NEUTRAL));
        // Neither refusal started another activity from the login screen.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        State.addUser("forgot@example.com", "secret1", "Ivo", "Pap", "+381602").verified = true;
        ForgotActivity a = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        type(a, R.id.changeetEmail, "forgot@example.com");
        assertEquals(a.getString(R.string.resetpasswordmsg1), dialog(() -> a.submitpass(null), DialogInterface.BUTTON_NEUTRAL));
        // The new password is not known to the test, so it only checks that the stored one
        // changed.
        assertFalse("secret1".equals(State.user("forgot@example.com").password));
        // The result extra is the string true, not a boolean.
        assertEquals("true", shadowOf(a).getResultIntent().getStringExtra("resetpwd"));
    }

    @Test
    public void resendValidation() throws Exception {
        State.addUser("pending@example.com", "secret1", "Eva", "Pap", "+381603");
        ResendValidationActivity a = Robolectric.buildActivity(ResendValidationActivity.class).setup().get();
        type(a, R.id.changeetEmail, "pending@example.com");
        assertEquals(a.getString(R.string.resendValidationMsg1), dialog(() -> a.submit(null), DialogInterface.BUTTON_NEUTRAL));
        // Success also sets RESULT_OK for the calling screen.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /**
     * Creates a verified account and writes matching credentials into Settings, as after a login,
     * without going through the login screen.
     */
    private State.User loggedIn(String email) {
        State.User u = State.addUser(email, "secret1", "Old", "Name", "+381604");
        u.verified = true;
        Settings s = Settings.getInstance(app);
        s.setEmail(email);
        s.setPassword("secret1");
        s.setLoginActive(true);
        return u;
    }

    @Test
    public void changeTheProfile() throws Exception {
        State.User u = loggedIn("profile@example.com");
        ActivitySetting a = Robolectric.buildActivity(ActivitySetting.class,
                new Intent(app, ActivitySetting.class).putExtra("maintosetting", true)).setup().get();
        type(a, R.id.nameUser, "Mila");
        type(a, R.id.phUser, "+381641112223");
        // an e-mail another account has: refused, and nothing is stored
        State.addUser("taken@example.com", "pw", "Tea", "T", "+381600");
        type(a, R.id.oldEmail, "taken@example.com");
        // tresponce2 is the refusal shown when the new e-mail already belongs to another account.
        assertEquals(a.getString(R.string.tresponce2), dialog(() -> a.onUpdateUserClick(null), DialogInterface.BUTTON_NEUTRAL));
        // The e-mail stored in Settings is unchanged after the refusal.
        assertEquals("profile@example.com", Settings.getInstance(app).getEmail());
        type(a, R.id.oldEmail, "profile@example.com");
        // With the account's own e-mail back in the field, the same name and phone are accepted.
        assertEquals(a.getString(R.string.tresponce), dialog(() -> a.onUpdateUserClick(null), DialogInterface.BUTTON_NEUTRAL));
        // Checks the State record, not Settings.
        assertEquals("Mila +381641112223", u.name + " " + u.phone);
    }

    @Test
    public void changeThePassword() throws Exception {
        State.User u = loggedIn("password@example.com");
        ActivityPassword a = Robolectric.buildActivity(ActivityPassword.class,
                new Intent(app, ActivityPassword.class).putExtra("settingtopassword", true)).setup().get();
        type(a, R.id.etOldPassword, "wrong12");
        type(a, R.id.etNewPassword, "better1");
        type(a, R.id.etRepeatPassword, "better1");
        // A wrong old password is refused.
        assertEquals(a.getString(R.string.dialog_password_old_wrong), dialog(() -> a.onChangePasswordClick(null), DialogInterface.BUTTON_NEUTRAL));
        type(a, R.id.etOldPassword, "secret1");
        assertEquals(a.getString(R.string.tresponce), dialog(() -> a.onChangePasswordClick(null), DialogInterface.BUTTON_NEUTRAL));
        // Both the State record and Settings now hold the new password.
        assertEquals("better1 better1", u.password + " " + Settings.getInstance(app).getPassword());
        // Success finishes this screen and starts the settings screen, whose intent is read below.
        assertTrue(a.isFinishing());
        // the settings screen opened afresh saves the profile with the new password; the next start logs in
        ActivitySetting s = Robolectric.buildActivity(ActivitySetting.class, shadowOf(a).getNextStartedActivity()).setup().get();
        type(s, R.id.phUser, "+381641112223");
        // Saving the profile from that fresh settings screen must not bring back the old password;
        // both copies still read better1.
        assertEquals(a.getString(R.string.tresponce), dialog(() -> s.onUpdateUserClick(null), DialogInterface.BUTTON_NEUTRAL));
        assertEquals("better1 better1", u.password + " " + Settings.getInstance(app).getPassword());
        // ActivityAutologin finishes once it has an answer; the login then still being active
        // shows the new password was accepted.
        waitFor(Robolectric.buildActivity(ActivityAutologin.class).setup().get()::isFinishing);
        assertTrue(Settings.getInstance(app).getLoginActive());
    }
}
