/*
 * Follows a booked ride end to end under Robolectric against an in-process DispatchServer and its
 * State. The covered steps are the main screen's status timer, the user's cancel and the server's
 * cancel, the call to the driver, the chat, payment and rating, plus the restart with an order
 * still pending. setUp logs in a verified user, and book() walks MainActivity, BookingOverview and
 * BookingComplete by hand, passing each result back in reverse order. The tests then either step
 * or cancel the order directly in State, or simply wait for the timer's next reply. settle() waits
 * until the app's AsyncTasks have gone quiet, and await() runs the looper until a condition holds.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdavex.crveni.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solteno.activity.ActivityChangeCreditCard;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.ActivityPayment;
import com.solteno.activity.BookingComplete;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.MessagingActivity;
import com.solteno.activity.RateRideActivity;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.MessagingListItem;
import com.solteno.model.Model;
import com.solteno.util.AppSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

/** Following the ride: the main screen's status poll, cancel, server cancel, call, chat, payment and rating, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh user is registered for each test, and book() and the chat test rely on this user
     * being logged in.
     */
    private State.User user;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        AppSettings.initialize(app);
        DispatchServer.start(app);
        user = State.addUser("ride@example.com", "pw", "Ana", "A", "+38160");
        user.verified = true;
        Settings s = Settings.getInstance(app);
        s.setEmail(user.email);
        s.setPassword("pw");
        // The credentials are stored as an active login before any activity starts, so the main
        // screen sends its requests as this user.
        s.setLoginActive(true);
        app.getSharedPreferences("GDPR", 0).edit().putBoolean("neverShowAgain", true).commit(); // consent given before
        Model.currentState = Model.SessionState.WithoutOrder;
        // Switches off the rating alert flag, so that only the alerts the tests wait for appear.
        MainActivity.alertOnRateRide = false;
        Field open = HapticDialog.class.getDeclaredField("alertOn");
        open.setAccessible(true);
        open.set(null, false);
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never call book() or start MainActivity.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Lets the app's requests finish (its AsyncTasks; the Facebook SDK's never do here) and their answers reach the main looper. */
    private static void settle() throws InterruptedException {
        // A hard 20 s limit turns a request that never ends into a failing assert instead of a
        // hung test.
        long end = System.currentTimeMillis() + 20000;
        // Quiet has to be seen in two rounds in a row, because a reply handled on the looper can
        // queue a new request.
        for (int quiet = 0; quiet < 2; ) {
            assertTrue("requests still running after 20 s", System.currentTimeMillis() < end);
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            // Work still waiting in the AsyncTask pool counts as busy.
            boolean busy = !((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getQueue().isEmpty();
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                busy |= t.getKey().getName().startsWith("AsyncTask") && Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().startsWith("com.solteno"));
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Lets the app run (its timers, requests and main looper) until done holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Unlike settle(), this also moves the looper clock forward 20 ms each round, so the app's
        // timers fire.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("not reached in 20 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Books the address under the map centre as a user does: Book now on the main screen, Book on
     * BookingOverview (later: tomorrow), Done on BookingComplete; the main screen's own timer then
     * follows the order.
     */
    private State.Order book(boolean later) throws Exception {
        // The main screen is built on the first booking only; later bookings in the same test
        // reuse it together with its status timer.
        if (main == null) {
            main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
            main.repeatInterval = 2000; // the status timer's period (10 s in the app), so a ride takes seconds
        }
        shadowOf(main).clearNextStartedActivities(); // the permission request
        // Book now is only pressed once the address under the centre has arrived, as the booking
        // screen is opened with that address.
        await(() -> text(R.id.tvCenter).equals("Terazije 27")); // the stand-in's nearest named point
        main.findViewById(R.id.book_now_button).performClick();
        ShadowActivity.IntentForResult toOverview = shadowOf(main).getNextStartedActivityForResult();
        // Pausing the main screen lets it react on resume, as it would after returning from the
        // booking screens.
        controller.pause(); // the booking screens are on top
        BookingOverview bo = Robolectric.buildActivity(BookingOverview.class, toOverview.intent).setup().get();
        if (later) {
            bo.findViewById(R.id.rbLater).performClick();
            bo.findViewById(R.id.llDate).performClick();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Moving the date one day ahead makes the booking a later one; the idle afterwards
            // lets the picker's OK click run.
            date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        bo.findViewById(R.id.btnBookNow).performClick();
        // The booking is answered on a background thread, and BookingComplete only starts once the
        // answer has come back.
        await(() -> shadowOf(bo).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult complete = shadowOf(bo).getNextStartedActivityForResult();
        BookingComplete bc = Robolectric.buildActivity(BookingComplete.class, complete.intent).setup().get();
        bc.findViewById(R.id.btnBookingComplete).performClick();
        // Results go back in reverse order: BookingComplete's to BookingOverview, then
        // BookingOverview's to the main screen, which is how it learns of the order.
        shadowOf(bo).receiveResult(complete.intent, shadowOf(bc).getResultCode(), shadowOf(bc).getResultIntent());
        shadowOf(main).receiveResult(toOverview.intent, shadowOf(bo).getResultCode(), shadowOf(bo).getResultIntent());
        controller.resume();
        // The new order is the last one appended to State.orders.
        return State.orders.get(State.orders.size() - 1);
    }

    /** Waits for the status timer's reply that shows the order searching for a taxi. */
    private void awaitSearching() throws InterruptedException {
        await(() -> text(R.id.tvStatusDisplay).equals(app.getString(R.string.waiting_on_driver_acceptance)));
    }

    @Test
    public void aPendingOrderIsFollowedAgainAfterARestart() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etPassword)).setText("pw");
        login.onLoginClick(null);
        long end = System.currentTimeMillis() + 20000;
        while (!login.isFinishing() && System.currentTimeMillis() < end) settle();
        assertTrue(login.isFinishing());
        book(false);
        controller.pause().stop().destroy(); // left before the first status reply
        main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // This is checked right after setup with no wait, so the cancel button has to come from
        // what the app kept of the order, not from a status reply.
        assertTrue(main.findViewById(R.id.cancel_taxi_button).isShown());
    }

    private String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty string when no dialog is showing, so await() just keeps polling until the
        // expected alert appears.
        return d != null && d.isShowing() ? String.valueOf(d.<TextView>findViewById(android.R.id.message).getText()) : "";
    }

    /** Presses a button of the alert on top and lets what it sends be answered. */
    private void press(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Whatever the button sends is answered before the caller reads the next dialog or State.
        settle();
    }

    private String text(int id) {
        return main.<TextView>findViewById(id).getText().toString();
    }

    @Test
    public void rideIsFollowedToPaymentAndRating() throws Exception {
        State.Order missed = book(false); // a first ride the customer reports as "didn't get a taxi"
        // While the timer polls, the server moves the order on until the taxi-arrived alert
        // appears.
        await(() -> dialog().equals(app.getString(R.string.taxi_arrived))); // searching, taxi coming, at the pickup
        press(DialogInterface.BUTTON_NEUTRAL);
        await(() -> dialog().equals(app.getString(R.string.drive_taxi_msg))); // in the car
        press(DialogInterface.BUTTON_NEUTRAL);
        main.findViewById(R.id.didnt_get_taxi_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.mresponce2), dialog());
        // The server records cancelType 4 for the order reported as not served.
        assertEquals(4, missed.cancelType);
        press(DialogInterface.BUTTON_NEUTRAL);

        State.Order o = book(false);
        awaitSearching();
        assertTrue(main.findViewById(R.id.llBookingCancelButton).isShown());
        // The driver fields are filled only once the state reaches WaitingForTaxi, so they are
        // read after this wait.
        await(() -> Model.currentState == Model.SessionState.WaitingForTaxi);
        assertEquals(o.unit.driver, text(R.id.tvDriverName));
        assertEquals(String.valueOf(o.unit.id), text(R.id.tvUnitId));
        assertTrue(main.findViewById(R.id.llDriverMain).isShown());
        assertTrue(main.mMapView.getOverlays().contains(main.taxiDrivingToMeOverlay));
        assertTrue(main.mMapView.getOverlays().stream().anyMatch(ov -> ov instanceof Polyline));
        assertTrue(main.<ImageView>findViewById(R.id.ivDriverImage).getDrawable() instanceof BitmapDrawable);
        // Two seconds of looper time let the countdown tick, so the status line reads "arrives in"
        // followed by two-digit mm:ss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(R.id.myalertCenter), text(R.id.myalertCenter).matches(".*arrives in \\d\\d:\\d\\d"));

        // With CALL_PHONE granted before the tap, the call button starts ACTION_CALL to the
        // driver's number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.ibCallDriver).performClick();
        Intent call = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + o.unit.phone, call.getDataString());

        await(() -> dialog().equals(app.getString(R.string.taxi_arrived)));
        press(DialogInterface.BUTTON_NEUTRAL);
        await(() -> dialog().equals(app.getString(R.string.drive_taxi_msg)));
        press(DialogInterface.BUTTON_NEUTRAL);
        // complete: payment first (estimated_price_shown_after_ride), then the rating
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // After the ride completes, payment opens before the rating.
        ShadowActivity.IntentForResult payment = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityPayment.class.getName(), payment.intent.getComponent().getClassName());
        ActivityPayment pay = Robolectric.buildActivity(ActivityPayment.class, payment.intent).setup().get();
        pay.findViewById(R.id.btnPay).performClick();
        // The toast shows that payment did not go through, and the payment screen's result is then
        // passed back to the main screen all the same.
        assertEquals(app.getString(R.string.payment_unpaid), ShadowToast.getTextOfLatestToast());
        shadowOf(main).receiveResult(payment.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());

        ShadowActivity.IntentForResult rating = shadowOf(main).getNextStartedActivityForResult();
        // The rating screen is started for a result with request code 5.
        assertEquals(5, rating.requestCode);
        // Back while the rating is open closes the rating, not the app
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back is sent as a full down and up pair, so the key is handled as a complete press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(!main.isFinishing());
        RateRideActivity rate = Robolectric.buildActivity(RateRideActivity.class, rating.intent).setup().get();
        assertEquals(o.unit.id + " - " + o.unit.driver, rate.<TextView>findViewById(R.id.tvDriverName).getText().toString());
        rate.<RatingBar>findViewById(R.id.ratingBarRide).setRating(4);
        rate.<EditText>findViewById(R.id.etNote).setText("Quick");
        rate.findViewById(R.id.btnConfirmRateRide).performClick();
        settle();
        // The rating and the note reach the server's order only after the confirm request has been
        // answered, hence the settle() just before.
        assertEquals(4f, o.rating, 0);
        assertEquals("Quick", o.ratingNote);
    }

    @Test
    public void cancelIsAnswered() throws Exception {
        // A later booking, still searching for a taxi when the cancel is pressed.
        State.Order o = book(true);
        awaitSearching();
        main.findViewById(R.id.btnCancel).performClick();
        assertEquals(app.getString(R.string.cancel_taxi_msg), dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.mresponce), dialog());
        // Here too the server records cancelType 4 for the cancelled order.
        assertEquals(4, o.cancelType);
        assertTrue(!main.findViewById(R.id.llStatusDisplay).isShown());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Model.SessionState.WithoutOrder, Model.currentState);

        // book() waits for the address under the map, looked up again after the cancel
        State.Order over = book(false); // the ride ends before the app hears of it: nothing left to cancel
        synchronized (State.class) {
            while (over.step != State.NO_ORDER) State.step(over);
        }
        main.findViewById(R.id.btnCancel).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.mresponce1), dialog());
        press(DialogInterface.BUTTON_NEUTRAL);

        book(false); // cancelled with the taxi on its way: its status line, countdown and path go
        await(() -> text(R.id.myalertCenter).contains("arrives in"));
        main.findViewById(R.id.btnCancel).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.mresponce2), dialog());
        // A cancel while the taxi is on its way has to stop the countdown and hide the status
        // line.
        assertTrue(!main.refreshCountdown && !main.findViewById(R.id.llStatusDisplay).isShown());
        assertTrue(main.mMapView.getOverlays().stream().noneMatch(ov -> ov instanceof Polyline));
    }

    @Test
    public void serverCancelShowsItsReasonAndNotifies() throws Exception {
        State.Order o = book(true);
        awaitSearching();
        synchronized (State.class) {
            // A cancel made on the server side with reason 3; the next status poll turns it into
            // the order_unhandled alert and a notification.
            State.cancel(o, 3); // the dispatcher gave it up: no taxi
        }
        await(() -> dialog().equals(app.getString(R.string.order_unhandled)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cancel notification is posted with id 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.order_canceled), n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(nm.getNotificationChannel(n.getChannelId()) != null); // else Android 8+ drops it
        press(DialogInterface.BUTTON_NEUTRAL);
        // Dismissing the alert also removes the notification.
        assertEquals(0, shadowOf(nm).size());

        State.Order taken = book(false);
        await(() -> Model.currentState == Model.SessionState.WaitingForTaxi);
        synchronized (State.class) {
            // Reason 2 on a taken order leads to the order_no_customer alert.
            State.cancel(taken, 2); // the driver did not find the customer
        }
        await(() -> dialog().equals(app.getString(R.string.order_no_customer)));
    }

    @Test
    public void chatWithTheDriver() throws Exception {
        State.Order o = State.addOrder(user, "", 44.8130, 20.4600, "Terazije 27");
        // One step gives the order a unit, whose driver answers in the chat.
        State.step(o);
        // idTarget is set before the chat opens, so the chat knows which order it belongs to.
        MainActivity.idTarget = o.id;
        MessagingActivity chat = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        chat.<EditText>findViewById(R.id.txb_message).setText("I am at the gate");
        chat.onSendClick(null);
        settle();
        ListView list = chat.findViewById(R.id.lst_messages);
        // The adapter then holds two items: the sent message, followed by the driver's reply.
        assertEquals(2, list.getAdapter().getCount());
        MessagingListItem mine = (MessagingListItem) list.getAdapter().getItem(0);
        assertEquals("I am at the gate", mine.getMessageText());
        // Messages the user sends have type 3.
        assertEquals(3, mine.getMessageType());
        assertEquals("OK - " + o.unit.driver, ((MessagingListItem) list.getAdapter().getItem(1)).getMessageText());
    }

    @Test
    public void cardScreenShowsNoCardAndReportsIt() {
        ActivityChangeCreditCard card = Robolectric.buildActivity(ActivityChangeCreditCard.class).setup().get();
        // A user with no stored card sees no_card_stored, and pressing Change card only shows the
        // card_payment_unavailable toast.
        assertEquals(app.getString(R.string.no_card_stored), card.<TextView>findViewById(R.id.tvCard).getText().toString());
        card.findViewById(R.id.btnChangeCard).performClick();
        assertEquals(app.getString(R.string.card_payment_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
