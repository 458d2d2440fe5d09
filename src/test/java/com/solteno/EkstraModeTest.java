/*
 * Runs MainActivity under Robolectric against a DispatchServer started in this process, with
 * AppSettings' ekstra-mode and nearest-vehicles flags forced on through reflection. The tests
 * check four things: that the device registers anonymously, that units of alternate hosts 1 and 2
 * both appear, that Book now still works with no units around, and that moving the map centre
 * switches SendMessageTask.currentConnection to the host of the nearest unit. In that last case
 * the booking, the tariff and the stored order then belong to that host. setUp resets the static
 * state that outlives a test before building the activity, and tearDown puts AppSettings, the
 * connection and the host list back.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.widget.TextView;

import com.galdavex.crveni.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solteno.activity.BookingComplete;
import com.solteno.activity.BookingOverview;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.Model;
import com.solteno.util.AppSettings;
import com.solteno.util.UnitMarker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

/** Ekstra mode (several companies), switched on here as an ekstra flavor would have it. */
@RunWith(RobolectricTestRunner.class)
public class EkstraModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        // initialize runs before the two flag calls, so the values they set are the ones the
        // activity sees.
        AppSettings.initialize(app);
        flag("enableEkstraMode");
        flag("enableDisplayOnlyNearestNVehicles"); // the nearest taxi's company takes the booking
        DispatchServer.start(app);
        // These statics live as long as the test JVM, so values left by an earlier test would
        // otherwise leak into this one.
        SendMessageTask.currentConnection = null;
        MainActivity.mapHasMoved = false;
        MainActivity.driverCategories = null; // until this MainActivity asks for them
        Model.currentState = Model.SessionState.WithoutOrder;
        // Switches off HapticDialog's private static alertOn through reflection; the field has to
        // be static, because flag() sets it with a null target.
        flag(HapticDialog.class.getDeclaredField("alertOn"), false);
        // This ANDROID_ID is the key the first test looks up in State.ekstraIds and the imei the
        // last test expects on the stored order.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "ekstra-device");
        // Granted before setup(), so the activity already holds the permission when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The start-up permission request is dropped here, so that the next
        // getNextStartedActivityForResult() returns the booking screen.
        shadowOf(activity).clearNextStartedActivities(); // the permission request
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Re-initialising after each test resets the two flags set in setUp; otherwise they would
        // stay on for test classes that run later.
        AppSettings.initialize(app);
        SendMessageTask.currentConnection = null;
        Model.alternateHosts = null;
    }

    /**
     * Sets the named private static boolean of AppSettings to true; a wrong name throws
     * NoSuchFieldException and fails setUp.
     */
    private static void flag(String name) throws Exception {
        flag(AppSettings.class.getDeclaredField(name), true);
    }

    /**
     * setAccessible(true) opens private fields, and the null target means only static fields can
     * be set this way.
     */
    private static void flag(Field field, boolean on) throws Exception {
        field.setAccessible(true);
        field.set(null, on);
    }

    /**
     * Makes at most 300 rounds, each sleeping 50 ms of real time for background requests and
     * moving the main looper 100 ms forward, so roughly 15 s pass before the final assert fails
     * the test.
     */
    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * sortedMarkers stays null until the first units reply, and it can hold null slots, so both
     * cases count as no match.
     */
    private boolean hasUnitOf(int host) {
        UnitMarker[] markers = activity.sortedMarkers;
        return markers != null && Arrays.stream(markers).anyMatch(m -> m != null && m.AlternateHostId == host);
    }

    @Test
    public void deviceRegistersAnonymouslyAndSeesTheTaxisOfBothCompanies() throws Exception {
        // Registration is complete only when the server has an id for this device and Settings
        // holds that same id.
        waitFor(() -> State.ekstraIds.containsKey("ekstra-device")
                && Settings.getInstance(app).getEkstraIdAppUser() == State.ekstraIds.get("ekstra-device"));
        waitFor(() -> hasUnitOf(1) && hasUnitOf(2)); // GetAllAvailableUnits from the intermediate host
    }

    @Test
    public void withNoTaxiAroundBookNowStillOpensTheBooking() throws Exception {
        waitFor(() -> hasUnitOf(2));
        // With the units gone, the next refresh after the centre moves returns none.
        State.units.clear();
        activity.mMapController.setCenter(new GeoPoint(44.8075, 20.4850));
        // Also waits for the address lookup to finish, so the click is not made while tvCenter
        // still shows the searching text.
        waitFor(() -> activity.sortedMarkers.length == 0
                && !((TextView) activity.findViewById(R.id.tvCenter)).getText().toString().equals(activity.getString(R.string.searching_address)));
        activity.findViewById(R.id.book_now_button).performClick();
        assertEquals(BookingOverview.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theCompanyServingTheCentreTakesTheBookingAtItsTariff() throws Exception {
        waitFor(() -> Model.alternateHosts != null && hasUnitOf(2));
        // State.hosts is indexed by alternate host id, so index 1 is the first company's
        // connection.
        assertEquals(State.hosts[1], SendMessageTask.currentConnection); // the default centre: the first company
        activity.mMapController.setCenter(new GeoPoint(44.8075, 20.4850)); // beside the second company's taxi 201
        // Done only when three things hold: the connection has moved to host 2, the nearest marker
        // is host 2's, and the address under the new centre is known.
        waitFor(() -> State.hosts[2].equals(SendMessageTask.currentConnection) && activity.sortedMarkers[0].AlternateHostId == 2
                && !((TextView) activity.findViewById(R.id.tvCenter)).getText().toString().equals(activity.getString(R.string.searching_address)));
        assertEquals(2, Model.alternateHosts.size());

        activity.findViewById(R.id.book_now_button).performClick();
        Intent booking = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The booking carries the host of the nearest unit; 0 would mean the extra is missing.
        assertEquals(2, booking.getIntExtra("idAlternateHost", 0));
        BookingOverview bo = Robolectric.buildActivity(BookingOverview.class, booking).setup().get();
        String tariff = bo.<TextView>findViewById(R.id.tvPriceText).getText().toString();
        assertTrue(tariff, tariff.contains("250.00") && tariff.contains("80.00")); // the second company's start fee, per km
        assertEquals("Sedan", bo.<TextView>findViewById(R.id.cbType3).getText().toString()); // the two driver categories, then the vehicles'

        // New orders are appended, so the count taken before the click is the index of the order
        // this booking creates.
        int orders = State.orders.size();
        bo.findViewById(R.id.btnBookNow).performClick();
        // The booking is answered on a background thread, so the next screen only starts after a
        // few looper rounds.
        waitFor(() -> shadowOf(bo).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult complete = shadowOf(bo).getNextStartedActivityForResult();
        assertEquals(BookingComplete.class.getName(), complete.intent.getComponent().getClassName());
        State.Order o = State.orders.get(orders);
        assertEquals(2, o.host);
        assertEquals("ekstra-device", o.imei);
        assertEquals(State.hosts[2], SendMessageTask.currentConnection); // its status is asked there
    }
}
