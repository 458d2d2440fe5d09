/*
 * Follows a booking from the overview screen to its completion against DispatchServer. It picks
 * pickup and destination through SearchActivity, checks the shown fixed price, and pre-orders for
 * a later time. It also orders a given unit and covers the error paths for an unserved area, no
 * connection and a logged-out user. setUp seeds a verified user, stores its login in Settings and
 * sets the map centre in SendMessageTask's static fields. Helpers make the round trips between
 * activities by hand: search runs the started SearchActivity and delivers its result, book presses
 * the button and waits for a started screen or an alert, and closeDialog answers the topmost
 * alert. Orders are checked through the last entry of State.orders.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.galdavex.crveni.R;
import com.solteno.dialogs.HapticDialog;
import com.solteno.util.AppSettings;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppSettings.initialize(app);
        DispatchServer.start(app);
        State.addUser("booker@example.com", "pw", "Ana", "A", "+38160").verified = true;
        // Logged in by default; the logged-out test switches this off before building its screen.
        logIn(true);
        SendMessageTask.locationLat = 44.8125; // the map centre, as MainActivity keeps it
        SendMessageTask.locationLon = 20.4612;
        // the dialogs' app-wide "one open" flag starts clear, as in a new process
        Field open = HapticDialog.class.getDeclaredField("alertOn");
        open.setAccessible(true);
        open.set(null, false);
    }

    private void logIn(boolean in) {
        Settings s = Settings.getInstance(app);
        s.setEmail(in ? "booker@example.com" : "");
        s.setPassword(in ? "pw" : "");
        s.setLoginActive(in);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms; the condition is checked before sleeping, so one that is
        // already true returns after a single idle.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The pickup as MainActivity hands over the map centre, after "Book now" or "Book later", with the unit code its panel shows. */
    private BookingOverview overview(double lat, double lon, boolean now, String unitId) throws Exception {
        // unitId may be null, meaning no unit was chosen from a panel.
        Intent i = new Intent(app, BookingOverview.class).putExtra("com.solteno.LOCATION", "Map centre")
                .putExtra("latitude", lat).putExtra("longitude", lon).putExtra("maintosearch", true)
                .putExtra("bookingNow", now).putExtra("unitId", unitId);
        return Robolectric.buildActivity(BookingOverview.class, i).setup().get();
    }

    /** Runs the search screen its caller started, picks the first suggestion and hands the result back. */
    private Intent search(Activity caller, String text) throws Exception {
        // Takes the started-for-result entry off the queue, so the next call sees the following
        // start.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        search.<EditText>findViewById(R.id.etSearch).setText(text);
        RecyclerView rv = search.findViewById(R.id.rvSuggestions);
        // Suggestions arrive asynchronously, so the list is polled until the adapter has at least
        // one item.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        // Measured and laid out by hand because no window does it; without a layout the
        // RecyclerView has no child views to click.
        rv.measure(0, 0);
        rv.layout(0, 0, 500, 1000);
        rv.getChildAt(0).performClick();
        Intent result = shadowOf(search).getResultIntent();
        assertTrue(search.isFinishing());
        // Delivers the search result to the caller as the system would after the search screen
        // finishes.
        shadowOf(caller).receiveResult(started.intent, shadowOf(search).getResultCode(), result);
        return result;
    }

    /** Presses a button of the alert on top and returns its message. */
    private static String closeDialog(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        // String.valueOf turns a null message into the text null instead of throwing.
        String message = String.valueOf(d.<TextView>findViewById(android.R.id.message).getText());
        ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Presses book; returns the screen it started, or null when it answered with an alert. */
    private ShadowActivity.IntentForResult book(BookingOverview bo) throws Exception {
        bo.findViewById(R.id.btnBookNow).performClick();
        // Waits for either outcome, a screen started for result or an alert currently showing; &&
        // binds before ||, so the dialog must both exist and be showing.
        waitFor(() -> shadowOf(bo).peekNextStartedActivityForResult() != null || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Null when the button produced an alert instead of a started screen.
        return shadowOf(bo).getNextStartedActivityForResult();
    }

    @Test
    public void bookNowFromSearchedAddresses() throws Exception {
        // Book now at the map centre, with no preselected unit.
        BookingOverview bo = overview(44.8125, 20.4612, true, null);
        bo.layoutBClicked(null);
        Intent pickup = search(bo, "knez");
        assertEquals("Knez Mihailova 12", pickup.getStringExtra("searchterm")); // the nearest of two
        assertTrue(pickup.getBooleanExtra("showSearchedAddress", false) && pickup.getBooleanExtra("dontRefreshAfterScroll", false));
        assertEquals(pickup.getStringExtra("searchterm"), bo.<TextView>findViewById(R.id.tvLocationAdress).getText().toString());

        bo.findViewById(R.id.linearLayoutDestination).performClick();
        Intent dest = search(bo, "bulevar");
        // The price area appears once both ends are set and the estimate has come back.
        waitFor(() -> bo.findViewById(R.id.linearLayoutPrice).isShown());
        String price = bo.<TextView>findViewById(R.id.tvPriceText).getText().toString();
        // Recomputes the expected fixed price with State's own distance and tariff, the distance
        // rounded to whole meters; for example, a start fee of 2 and 1.5 per km over 1234 m give 2
        // + 1.5 × 1.234 = 3.851, shown as 3.85.
        int m = (int) Math.round(State.meters(pickup.getDoubleExtra("searchLat", 0), pickup.getDoubleExtra("searchLon", 0),
                dest.getDoubleExtra("searchLat", 0), dest.getDoubleExtra("searchLon", 0)));
        double fixed = State.startFee + State.priceKm * m / 1000.0;
        // The shown price is the failure message, so a mismatch reports what was displayed.
        assertTrue(price, price.contains(String.format("%.2f", fixed)));

        // The first press shows a price confirmation instead of booking at once.
        bo.findViewById(R.id.btnBookNow).performClick();
        // the price confirmation names the estimate
        assertTrue(closeDialog(DialogInterface.BUTTON_POSITIVE).contains("expect to pay " + String.format("%.0f", fixed)));
        // Only after the confirmation is accepted does the overview start the completion screen.
        waitFor(() -> shadowOf(bo).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult complete = shadowOf(bo).getNextStartedActivityForResult();
        // Request code 3 is the completion screen, in every successful booking in these tests.
        assertEquals(3, complete.requestCode);
        // The newest order is the last one in State.orders.
        State.Order o = State.orders.get(State.orders.size() - 1);
        assertEquals(pickup.getStringExtra("searchterm"), o.address);
        assertEquals(pickup.getDoubleExtra("searchLat", 0), o.lat, 1e-9);
        // Book now gives an order that is not a preorder.
        assertFalse(o.preorder);
        assertEquals(dest.getStringExtra("searchterm"), o.destinationAddress);

        BookingComplete bc = Robolectric.buildActivity(BookingComplete.class, complete.intent).setup().get();
        bc.findViewById(R.id.btnBookingComplete).performClick();
        // Passes the completion screen's result back, after which the overview finishes with its
        // own result for its caller.
        shadowOf(bo).receiveResult(complete.intent, shadowOf(bc).getResultCode(), shadowOf(bc).getResultIntent());
        Intent toMain = shadowOf(bo).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(bo).getResultCode());
        assertTrue(toMain.getBooleanExtra("bookComplete", false) && bo.isFinishing());
        // The result carries the booked pickup back to the caller.
        assertEquals(o.lat, toMain.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(o.address, toMain.getStringExtra("location"));
    }

    @Test
    public void bookLaterRefusesAPastTime() throws Exception {
        BookingOverview bo = overview(44.8125, 20.4612, false, null);
        // Book later shows the date and time pickers from the start.
        assertTrue(bo.findViewById(R.id.llDateTimePicker).isShown());
        bo.findViewById(R.id.llTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 00:00 today is in the past for any run after midnight, so it brings up the alert.
        time.updateTime(0, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.time_in_past_alert), closeDialog(DialogInterface.BUTTON_NEUTRAL));
        // The refused time is not taken into the field.
        assertFalse(bo.<TextView>findViewById(R.id.tvPreOrderTime).getText().toString().equals("00:00"));

        bo.findViewById(R.id.llDate).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Tomorrow's date puts the time still shown in the future.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 3 means the completion screen started, so the preorder was accepted.
        assertEquals(3, book(bo).requestCode);
        State.Order o = State.orders.get(State.orders.size() - 1);
        // The date and time exactly as the screen shows them, parsed below with the dd.MM.yyyy
        // HH:mm pattern.
        String shown = bo.<TextView>findViewById(R.id.tvPreOrderDate).getText() + " " + bo.<TextView>findViewById(R.id.tvPreOrderTime).getText();
        assertTrue(o.preorder);
        // The 60 000 ms tolerance covers the seconds that the shown minutes leave out.
        assertEquals((double) new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK).parse(shown).getTime(), o.bookAt, 60000); // not float's 131 s steps
    }

    @Test
    public void theTaxiOrderedFromItsPanelComes() throws Exception {
        State.Unit unit = State.units.get(2); // not the nearest free one
        // unit.code goes in as the panel's unitId, and the order must be assigned to that unit.
        assertEquals(3, book(overview(44.8125, 20.4612, true, unit.code)).requestCode);
        assertEquals(unit, State.orders.get(State.orders.size() - 1).unit);
    }

    @Test
    public void outOfServiceAreaAndNoConnectionAreShown() throws Exception {
        // A pickup the test expects to lie outside the served area.
        BookingOverview bo = overview(43.3209, 21.8958, true, null);
        // Null from book means an alert was shown instead of a started screen.
        assertEquals(null, book(bo));
        assertEquals(app.getString(R.string.dialog_out_of_service_area), closeDialog(DialogInterface.BUTTON_NEUTRAL));

        // With nothing answering at this address, the next try fails to connect.
        SendMessageTask.currentConnection = "localhost:9";
        try {
            assertEquals(null, book(bo)); // the button takes a new try
            assertEquals(app.getString(R.string.dialog_connectivity_error), closeDialog(DialogInterface.BUTTON_NEUTRAL));
        } finally {
            SendMessageTask.currentConnection = null;
        }
    }

    @Test
    public void loggedOutBookingOpensLoginAndKeepsTheForm() throws Exception {
        // Clears the stored login before the screen is built.
        logIn(false);
        BookingOverview bo = overview(44.8125, 20.4612, true, null);
        bo.<EditText>findViewById(R.id.etNote).setText("Blue gate");
        int orders = State.orders.size();
        // Booking while logged out starts ActivityLogin with request code 0 and sends no order.
        ShadowActivity.IntentForResult login = book(bo);
        assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(0, login.requestCode);
        assertEquals(orders, State.orders.size());

        logIn(true);
        // Acts as a successful login result; logIn(true) above has already stored the credentials.
        shadowOf(bo).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals("Blue gate", bo.<EditText>findViewById(R.id.etNote).getText().toString());
        // The retry books with the note typed before the login.
        assertEquals(3, book(bo).requestCode);
        // State.orders.get(orders) is the first order added after the count was taken, and the
        // note lands on it as its remark.
        assertEquals("Blue gate", State.orders.get(orders).remark);
    }
}
