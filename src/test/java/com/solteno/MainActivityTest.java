/*
 * Drives MainActivity under Robolectric against an in-process DispatchServer and checks what the
 * main map screen does on its own. That covers the default centre, the free-taxi markers and their
 * refresh, the nearest-taxi time, the address under the centre, the locate-me button and the
 * driver card shown on a marker tap. It also covers the "Book later" flow through to the stored
 * order, the drawer items, logout, the Back confirmation and the rating prompt. Each test calls
 * open() first, which decides whether the user is logged in and whether location is allowed before
 * the activity starts. waitFor() then lets background requests, the main looper and drawing run
 * until a condition holds.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galdavex.crveni.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.navigation.NavigationView;
import com.solteno.activity.ActivityChangeCreditCard;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.ActivityOrderHistory;
import com.solteno.activity.ActivitySetting;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.MyLocationsActivity;
import com.solteno.activity.SearchActivity;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.Model;
import com.solteno.util.AppSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

/**
 * A new instance is made for each test, so controller and activity only ever refer to the activity
 * that the current test's open() built.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        AppSettings.initialize(app);
        DispatchServer.start(app);
        MainActivity.mapHasMoved = false; // app-wide state starts as in a new process
        Model.currentState = Model.SessionState.WithoutOrder;
        // HapticDialog's private static alertOn is switched off through reflection before any
        // activity starts.
        Field open = HapticDialog.class.getDeclaredField("alertOn");
        open.setAccessible(true);
        open.set(null, false);
    }

    @After
    public void tearDown() {
        // Every test calls open(), so controller is always set by the time this runs.
        controller.pause().stop().destroy();
    }

    /**
     * With loggedIn, it registers a verified user in State and stores the same credentials in
     * Settings before the activity starts, so the activity sees a logged-in session. With located,
     * it grants fine location; otherwise the activity asks for it, as the first test checks.
     */
    private void open(boolean loggedIn, boolean located) {
        if (loggedIn) {
            State.addUser("mapuser@example.com", "pw", "Ana", "Ras", "+381601").verified = true;
            Settings settings = Settings.getInstance(app);
            settings.setEmail("mapuser@example.com");
            settings.setPassword("pw");
            settings.setLoginActive(true);
        }
        if (located) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The permission request is removed so that next() returns the screens the test itself
        // opens.
        shadowOf(activity).clearNextStartedActivities(); // the permission request
    }

    /** Lets the requests run on their threads, the replies reach the main looper and frames be drawn. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // Draws the decor view into an offscreen 320×470 bitmap each round, so whatever the views
        // do only while drawing also runs in the test.
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // At most 300 rounds of a 50 ms sleep plus 100 ms of looper time, so roughly 15 s of real
        // time pass before the final assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(frame);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean centredOn(double lat, double lon) {
        IGeoPoint c = activity.mMapView.getMapCenter();
        // The centre counts as reached within 1e-4 degrees on each axis, which absorbs rounding in
        // the map projection.
        return Math.abs(c.getLatitude() - lat) < 1e-4 && Math.abs(c.getLongitude() - lon) < 1e-4;
    }

    private boolean shows(int id, String text) {
        TextView view = activity.findViewById(id);
        // Requires the view to be visible as well as to contain the text, so an updated but hidden
        // view does not count.
        return view.isShown() && view.getText().toString().contains(text);
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void waitForMarkers() throws Exception {
        // Done only once each unit in State has a marker; a partly filled overlay keeps the wait
        // going.
        waitFor(() -> activity.taxiLocationsOverlay != null && activity.taxiLocationsOverlay.size() == State.units.size());
    }

    @Test
    public void mapOpensOnTheDefaultLocation() throws Exception {
        open(false, false);
        // Without the location permission the activity asks for it and stays on its default centre
        // of 44.8125, 20.4612.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        waitFor(() -> centredOn(44.8125, 20.4612));
    }

    @Test
    public void freeTaxisAppearAndRefresh() throws Exception {
        open(false, false);
        waitForMarkers();
        State.Unit unit = State.units.get(0);
        // State is changed under the State.class lock, as every State change in these tests is,
        // because the server reads the units from another thread.
        synchronized (State.class) {
            unit.lat += 0.001;
        }
        waitFor(() -> {
            for (int i = 0; i < activity.taxiLocationsOverlay.size(); i++) {
                OverlayItem item = activity.taxiLocationsOverlay.getItem(i);
                // A marker's snippet holds its unit id; the refresh has arrived once that marker's
                // latitude is within 1e-6 of the moved position.
                if (item.getSnippet().equals(String.valueOf(unit.id)) && Math.abs(item.getPoint().getLatitude() - unit.lat) < 1e-6)
                    return true;
            }
            return false;
        });
    }

    @Test
    public void nearestTaxiTimeShows() throws Exception {
        open(false, false);
        waitFor(() -> shows(R.id.myalertCenter, activity.getString(R.string.str_nearest_taxi_time_append)));
    }

    @Test
    public void addressUnderTheCentreFills() throws Exception {
        open(false, false);
        waitFor(() -> shows(R.id.tvCenter, "Terazije 27")); // the stand-in's nearest named point
    }

    @Test
    public void locateMeReturnsToTheFix() throws Exception {
        open(false, true);
        // The private mLocationCallback of FusedLocationTracker is reached through reflection, so
        // a fix can be delivered to activity.gps directly, with no location provider involved.
        Field callback = FusedLocationTracker.class.getDeclaredField("mLocationCallback");
        callback.setAccessible(true);
        Location fix = new Location("fused");
        fix.setLatitude(44.8200);
        fix.setLongitude(20.4500);
        ((LocationCallback) callback.get(activity.gps)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        waitFor(() -> centredOn(44.8200, 20.4500));
        // A pan away from the fix has to set mapHasMoved; the locate-me button is then checked to
        // bring the map back to the fix.
        activity.mMapController.setCenter(new org.osmdroid.util.GeoPoint(44.7900, 20.4800));
        waitFor(() -> MainActivity.mapHasMoved && centredOn(44.7900, 20.4800));
        activity.findViewById(R.id.locateMeButton).performClick();
        waitFor(() -> centredOn(44.8200, 20.4500));
    }

    @Test
    public void tappingATaxiShowsItsDriver() throws Exception {
        // Rides are added before the activity opens, so the driver card can show their average: (4
        // + 5) / 2 = 4.5.
        State.Unit unit = State.units.get(0);
        for (float rating : new float[] {4, 5}) { // two rides of this taxi, rated
            State.Order ride = State.addOrder(null, "", unit.lat, unit.lon, "Terazije 27");
            ride.unit = unit;
            // NO_ORDER marks each ride as finished, and its rating then counts toward the driver's
            // average.
            ride.step = State.NO_ORDER;
            ride.rating = rating;
        }
        open(false, false);
        waitForMarkers();
        OverlayItem item = null;
        for (int i = 0; i < activity.taxiLocationsOverlay.size(); i++) {
            if (activity.taxiLocationsOverlay.getItem(i).getSnippet().equals(String.valueOf(unit.id))) item = activity.taxiLocationsOverlay.getItem(i);
        }
        // The marker's geo point is turned into screen pixels, and the tap is sent 10 px higher so
        // it lands on the marker image drawn above that point.
        Point p = activity.mMapView.getProjection().toPixels(item.getPoint(), null);
        long t = SystemClock.uptimeMillis();
        // just above the point: the marker stands on it
        activity.taxiLocationsOverlay.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 10, 0), activity.mMapView);
        waitFor(() -> activity.findViewById(R.id.llDriverMain).isShown() && shows(R.id.tvUnitId, unit.code));
        assertTrue(shows(R.id.tvAverageRatingValue, "4.5"));
    }

    /** Types into an address field of "Book later" and picks the first suggestion. */
    private void pick(AutoCompleteTextView field, String text) throws Exception {
        // Suggestions for both address fields appear in listView1, and the first one is picked as
        // a user would tap it.
        ListView list = activity.findViewById(R.id.listView1);
        field.setText(text);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Picking a suggestion animates the map, so the next step waits until the animation has
        // ended.
        waitFor(() -> !activity.mMapView.isAnimating());
    }

    @Test
    public void bookLaterSendsThePickedAddresses() throws Exception {
        app.getSharedPreferences("GDPR", 0).edit().putBoolean("neverShowAgain", true).commit(); // consent given before
        open(true, false);
        waitFor(() -> shows(R.id.tvCenter, "Terazije 27"));
        activity.findViewById(R.id.btnBookLater).performClick();
        AutoCompleteTextView to = activity.findViewById(R.id.acDestination);
        pick(activity.findViewById(R.id.acAddress), "knez");
        // Focus is cleared so that the following assert shows it was Continue that moved focus to
        // the empty destination field.
        to.clearFocus();
        activity.findViewById(R.id.btnContinue).performClick();
        assertTrue(to.isFocused()); // no destination yet
        pick(to, "dec");
        activity.findViewById(R.id.btnContinue).performClick();
        // The route is expected as the first map overlay once both addresses are set and the map
        // has stopped moving.
        waitFor(() -> activity.mMapView.getOverlays().get(0) instanceof Polyline && !activity.mMapView.isAnimating());
        List<GeoPoint> route = ((Polyline) activity.mMapView.getOverlays().get(0)).getActualPoints();
        assertEquals(new GeoPoint(44.8168, 20.4573), route.get(0)); // Knez Mihailova 12
        assertEquals(new GeoPoint(44.8147, 20.4651), route.get(route.size() - 1)); // Decanska 14
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the map listener's refresh after the move
        waitFor(() -> !shows(R.id.tvCenter, app.getString(R.string.searching_address)));
        activity.findViewById(R.id.btnContinue).performClick();
        BookingOverview bo = Robolectric.buildActivity(BookingOverview.class, next()).setup().get();
        // the estimate for the destination picked on the main screen, as when picked on the form
        String fixed = String.format("%.0f", State.startFee + State.priceKm * Math.round(State.meters(44.8168, 20.4573, 44.8147, 20.4651)) / 1000.0);
        waitFor(() -> bo.findViewById(R.id.linearLayoutPrice).isShown());
        bo.findViewById(R.id.btnBookNow).performClick();
        AlertDialog price = (AlertDialog) ShadowDialog.getLatestDialog();
        // The price alert has to quote that same figure for a destination chosen on the main
        // screen.
        assertEquals("You can expect to pay " + fixed + " RSD for this ride", price.<TextView>findViewById(android.R.id.message).getText().toString());
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !State.orders.isEmpty());
        State.Order o = State.orders.get(0);
        // Address and coordinates are joined into one string so that a single assert checks all
        // three values of the stored order.
        assertEquals("Knez Mihailova 12 44.8168 20.4573", o.address + " " + o.lat + " " + o.lon);
        assertEquals("Decanska 14 44.8147 20.4651", o.destinationAddress + " " + o.destinationLat + " " + o.destinationLon);
    }

    @Test
    public void bookLaterKeepsTheSearchedPickupAndTheTypedDestination() throws Exception {
        app.getSharedPreferences("GDPR", 0).edit().putBoolean("neverShowAgain", true).commit();
        open(true, false);
        waitFor(() -> shows(R.id.tvCenter, "Terazije 27"));
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_find_location, 0);
        shadowOf(activity).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("searchterm", "Knez Mihailova 12") // as SearchActivity answers
                .putExtra("searchLat", 44.8168).putExtra("searchLon", 20.4573).putExtra("showSearchedAddress", true).putExtra("dontRefreshAfterScroll", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the map listener's refresh after the move
        activity.findViewById(R.id.btnBookLater).performClick();
        assertTrue(shows(R.id.acAddress, "Knez Mihailova 12"));
        AutoCompleteTextView to = activity.findViewById(R.id.acDestination);
        to.requestFocus();
        // Only the text is set and no suggestion is picked, yet the stored order still ends up
        // with coordinates for this destination.
        to.setText("Bulevar kralja Aleksandra 40"); // no suggestion picked
        activity.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> activity.mMapView.getOverlays().get(0) instanceof Polyline && !activity.mMapView.isAnimating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btnContinue).performClick(); // the second Continue books
        BookingOverview bo = Robolectric.buildActivity(BookingOverview.class, next()).setup().get();
        bo.findViewById(R.id.btnBookNow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !State.orders.isEmpty());
        State.Order o = State.orders.get(0);
        assertEquals("Knez Mihailova 12 44.8168 20.4573", o.address + " " + o.lat + " " + o.lon);
        assertEquals("Bulevar kralja Aleksandra 40 44.8092 20.4724", o.destinationAddress + " " + o.destinationLat + " " + o.destinationLon);
    }

    @Test
    public void drawerItemsStartTheirScreens() throws Exception {
        open(true, false);
        activity.findViewById(R.id.btnOpenMenu).performClick();
        waitFor(() -> ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // items and screens are parallel arrays, so each menu id must stay at the same index as
        // the activity it starts.
        int[] items = {R.id.nav_find_location, R.id.nav_order_history, R.id.nav_my_locations, R.id.nav_credit_card, R.id.nav_settings};
        Class<?>[] screens = {SearchActivity.class, ActivityOrderHistory.class, MyLocationsActivity.class, ActivityChangeCreditCard.class, ActivitySetting.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void logoutSendsLogOffAndOpensLogin() throws Exception {
        open(true, false);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        // Logout clears Settings straight away, but the login screen only starts after the log-off
        // request returns, hence the wait below.
        assertTrue(!Settings.getInstance(app).getLoginActive() && Settings.getInstance(app).getEmail().isEmpty());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ActivityLogin.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        open(false, false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only the last AlertDialog shown is taken, because other dialogs may have been shown
        // while the activity started.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).reduce((a, b) -> b).get();
        assertTrue(dialog.isShowing() && !activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming finishes the activity and starts the home screen.
        assertTrue(activity.isFinishing() && next().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theThirdLaunchAfterThreeDaysAsksForARating() throws Exception {
        // Stored as two earlier launches with the first launch four days back, so this open is the
        // third launch past the three-day mark.
        app.getSharedPreferences("AppRate", 0).edit().putLong("launch_count", 2)
                .putLong("date_first_launch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        open(false, false);
        assertTrue(activity.findViewById(R.id.rlRateAppDialog).isShown());
        // With checkActivities on, starting an intent that no installed activity handles fails as
        // it would on a device, and the prompt must still close when Rate is tapped.
        shadowOf(app).checkActivities(true); // no store app on this device: the prompt just goes
        activity.findViewById(R.id.btnRate).performClick();
        assertTrue(!activity.findViewById(R.id.rlRateAppDialog).isShown());
    }
}
