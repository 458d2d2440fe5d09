/*
 * Robolectric tests that drive the order history, saved locations, active vehicles, waiting orders
 * and update-check screens against DispatchServer, whose State each test seeds with users, orders
 * and units. Each test first logs a user in by writing credentials into Settings. It then builds
 * the screen and polls with await until the screen's asynchronous replies have reached its views.
 * Dialogs are confirmed through pressYes, and results between activities are handed back by hand
 * with receiveResult.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galdavex.crveni.BuildConfig;
import com.galdavex.crveni.R;
import com.solteno.Settings;
import com.solteno.dialogs.RideDetailsDialog;
import com.solteno.util.AppSettings;
import com.solteno.util.ApplicationUpdater;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.osmdroid.views.MapView;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    /**
     * The Robolectric application that Settings, shared preferences and string lookups use in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test: AppSettings is loaded from the app's resources and
        // DispatchServer is started, so the screens built later get their answers from the State
        // that the test fills.
        AppSettings.initialize(app);
        DispatchServer.start(app);
    }

    /**
     * Adds a verified user with password "pw" to State and stores the same credentials, with login
     * active, in Settings, so screens built afterwards act as that user. Calling it again switches
     * Settings to the new user, as the empty-history check does.
     */
    private State.User login(String email) {
        State.User user = State.addUser(email, "pw", "Ana", "Test", "+381609");
        user.verified = true;
        Settings settings = Settings.getInstance(app);
        settings.setEmail(email);
        settings.setPassword("pw");
        settings.setLoginActive(true);
        return user;
    }

    /**
     * Polls up to 400 times: each round sleeps 25 ms so background threads can reply, then
     * advances the main looper 25 ms so posted callbacks run, which is about 10 s at most. The
     * closing assertion makes a timeout fail the test instead of passing silently.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The dialog must be an AppCompat AlertDialog, or the cast throws. Idling the looper
     * afterwards lets the click handler's posted work finish before the next assertion.
     */
    private static void pressYes(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The view found under id must be a TextView, or the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void orderHistoryListsPastOrdersAndShowsEmptyWhenNone() throws Exception {
        State.User user = login("history@example.com");
        // The first order is stepped until it reaches NO_ORDER, which makes it a finished ride.
        // The second order is cancelled with type 4; GetAppUserHistory maps cancel types 2 and 3
        // to 7 and 8 and any other nonzero type to 5, so this order is listed as cancelled.
        State.Order done = State.addOrder(user, "", 44.813, 20.46, "Knez Mihailova 1");
        while (done.step != State.NO_ORDER) State.step(done);
        State.cancel(State.addOrder(user, "", 44.813, 20.46, "Terazije 2"), 4);

        ListView list = Robolectric.buildActivity(ActivityOrderHistory.class).setup().get().findViewById(R.id.lvHistory);
        // The adapter is set only once the history reply has arrived, so its count cannot be read
        // before this.
        await(() -> list.getAdapter() != null);
        // Both orders are listed, with the finished one first, which shows status 4 (done), and
        // the cancelled one second, which shows status 5.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Knez Mihailova 1", text(row, R.id.lbl_history_title));
        assertEquals(app.getString(R.string.status_4_str), text(row, R.id.lbl_history_status));
        assertEquals(app.getString(R.string.status_5_str), text(list.getAdapter().getView(1, null, list), R.id.lbl_history_status));

        // The second user has no orders, so the reply is an empty array and the screen shows
        // tvNoHistory instead of rows.
        login("nohistory@example.com");
        Activity empty = Robolectric.buildActivity(ActivityOrderHistory.class).setup().get();
        await(() -> ((ListView) empty.findViewById(R.id.lvHistory)).getAdapter() != null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvNoHistory).getVisibility());
    }

    @Test
    public void myLocationIsAddedOpenedOnItsMapAndDeleted() throws Exception {
        // Clearing the stored locations makes the home slot start empty, which is what the first
        // click and the final checks depend on.
        app.getSharedPreferences("MyLocations", 0).edit().clear().commit();
        login("places@example.com");
        MyLocationsActivity activity = Robolectric.buildActivity(MyLocationsActivity.class).setup().get();
        View home = activity.findViewById(R.id.myLocationHome);

        // While the home slot is empty, clicking it starts SearchActivity for a result. The test
        // then returns the extras that the screen reads (searchterm, searchLat, searchLon) as that
        // search would.
        home.performClick();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra("searchterm", "Bulevar 5").putExtra("searchLat", 44.80).putExtra("searchLon", 20.47));
        assertEquals("Bulevar 5", text(home, R.id.tvSelectedAddress));

        // Now that the slot is filled, the same click opens the location's detail screen. That
        // screen is built from the started intent so that it gets the same extras.
        home.performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        MyLocationDetailActivity detail = Robolectric.buildActivity(MyLocationDetailActivity.class, open).setup().get();
        // The map must be centred on the saved latitude 44.80, within 1e-4.
        assertEquals(44.80, ((MapView) detail.findViewById(R.id.map)).getMapCenter().getLatitude(), 1e-4);
        TextView address = detail.findViewById(R.id.tvAddress);
        // The address label shows the searching text until the address lookup answers. It must
        // then hold an address, not the no-address text.
        await(() -> !address.getText().toString().equals(app.getString(R.string.searching_address)));
        assertNotEquals(app.getString(R.string.no_address_found), address.getText().toString());
        // Delete asks for confirmation first; only the positive answer finishes the detail screen.
        detail.findViewById(R.id.btnDeleteLocation).performClick();
        pressYes(ShadowDialog.getLatestDialog());
        assertTrue(detail.isFinishing());

        // The detail screen's result is handed back to MyLocationsActivity by hand, since the two
        // activities were built separately. The home slot must then be back in its add state, and
        // homeAddress must be gone from the preferences.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.clAddAddress).getVisibility());
        assertFalse(app.getSharedPreferences("MyLocations", 0).contains("homeAddress"));
    }

    @Test
    public void activeVehicleShowsItsRidesAndARideItsDetails() throws Exception {
        State.Order order = State.addOrder(login("dispatch@example.com"), "", 44.8125, 20.4612, "Slavija 3");
        // One step gives the order a unit, which the row lookup and the driver-name check below
        // rely on.
        State.step(order);
        ActivityActiveVehicles activity = Robolectric.buildActivity(ActivityActiveVehicles.class).setup().get();
        ListView vehicles = activity.findViewById(R.id.lvActiveVehicles);
        // GetActiveVehicles returns one entry per unit in State.units, so the list is complete
        // when the counts match.
        await(() -> vehicles.getAdapter().getCount() == State.units.size());

        // The row is picked by the unit's index in State.units, which assumes the list keeps the
        // server's order.
        View row = vehicles.getAdapter().getView(State.units.indexOf(order.unit), null, vehicles);
        assertEquals(order.unit.driver, text(row, R.id.tvDriverName));
        // Clicking a vehicle opens a dialog; confirming it loads that unit's unfinished rides, of
        // which only this order is expected.
        row.performClick();
        pressYes(ShadowDialog.getLatestDialog());
        ListView rides = activity.findViewById(R.id.lvActiveRides);
        await(() -> rides.getAdapter().getCount() == 1);

        // Tapping the ride's row opens a RideDetailsDialog asynchronously, so the test waits for
        // it before reading the pickup address.
        rides.getAdapter().getView(0, null, rides).findViewById(R.id.llActiveRide).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof RideDetailsDialog);
        assertEquals("Slavija 3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAddress)).getText().toString());
    }

    @Test
    public void waitingOrderIsListedAndHandled() throws Exception {
        State.Order order = State.addOrder(login("waiting@example.com"), "", 44.8125, 20.4612, "Vracar 7");
        WaitingTargetsActivity activity = Robolectric.buildActivity(WaitingTargetsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvWaitingTargets);
        await(() -> list.getAdapter() != null);
        // The count includes waiting orders from earlier in the run, and the new order is expected
        // last. The list is scrolled to it because RecyclerView binds view holders only for rows
        // it has laid out.
        int count = list.getAdapter().getItemCount();
        list.scrollToPosition(count - 1);
        await(() -> list.findViewHolderForAdapterPosition(count - 1) != null);

        View row = list.findViewHolderForAdapterPosition(count - 1).itemView;
        assertEquals("Vracar 7", text(row, R.id.waiting_target_address));
        row.findViewById(R.id.waiting_target_handled).performClick();
        pressYes(ShadowDialog.getLatestDialog()); // no minutes given: nothing is sent
        // The second time the dialog gets a unit, the nearest free unit's id, and 5 minutes. Once
        // that is sent, the order has a unit, so GetWaitingTargets no longer lists it and the list
        // shrinks by one.
        row.findViewById(R.id.waiting_target_handled).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.waiting_target_unit)).setText(String.valueOf(State.nearestFreeUnit(order.lat, order.lon, 1).id));
        ((EditText) dialog.findViewById(R.id.waiting_target_arriving_minutes)).setText("5");
        pressYes(dialog);
        await(() -> list.getAdapter().getItemCount() == count - 1);
    }

    @Test
    public void updateCheckOffersANewerVersion() throws Exception {
        // The server's version is one above the build's VERSION_CODE, so the check finds a newer
        // version and offers it.
        State.appVersion = BuildConfig.VERSION_CODE + 1;
        State.appUrl = "https://localhost/crveni.apk";
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new ApplicationUpdater(activity).checkForUpdate();
        // The check answers asynchronously; the offer is an AlertDialog, and accepting it starts
        // an ACTION_VIEW intent for the server's URL.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        pressYes(ShadowDialog.getLatestDialog());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost/crveni.apk", view.getDataString());
    }
}
