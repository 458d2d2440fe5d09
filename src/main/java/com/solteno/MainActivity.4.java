package com.solteno;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.SearchActivity;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.CancelOrder;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.requests.GetRouteBetweenPoints;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.CompanyTariff;
import com.solteno.util.UnitMarker;
import com.galdavex.crveni.R;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener,
        FusedLocationTracker.FusedLocationTrackerInterface {

    public static boolean returnedFromBooking = false;
    public static boolean mapHasMoved;

    LocationManager locationManager;


    private int mActivityState = 0;
    public static int idTarget = 0;

    Location location;

    boolean locateMe = true;
    boolean enableUpdateLocation;
    boolean driverMarkerOpened;

    FusedLocationTracker gps;
    boolean callCancel = false;

    private AndroidId androidId;
    private ImageButton btnBookNow;
    private CompanyTariff companyTariff;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    DatabaseHandler db;
    GeoPoint gPt;
    RelativeLayout layout_parent_main;
    CardView llLocationServicesDisabled;
    private LinearLayout llTopMapView;
    private DrawerLayout mDrawerLayout;
    LinearLayout myLayout;
    private NavigationView navigationView;
    UnitMarker[] sortedMarkers;
    private TextView tvCenter;
    private TextView txbButtonText;

    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";
    private GetCentralLocation gcl = null;

    int previousStatus = 0;
    MapView mMapView = null;

    int repeatInterval = 10000;
    Timer repeatTask;
    Timer repGetTaxiNum;

    private String searchAddress;
    private String searchDestinationAddress = "";
    private double searchLat = 0;
    private double searchLon = 0;
    private double searchDestinationLat = 0;
    private double searchDestinationLon = 0;
    boolean searchAddressUnderDisplay = false;

    private double latitude = 0, longitude = 0;

    // My true location that doesnt change like last 'known' location.
    Location myTrueLocation;
    private double serverReturnedLat = 0, serverReturnedLon = 0;

    private boolean bookingNow = true;

    int threadUpdateTime = 5000;
    int threadUpdateRefreshTime = 20000;
    int threadPassedTime = 0;

    IGetLocationByCoordinates iGetLocationByCoordinates;

    volatile boolean shouldUpdateTimeThreadRun = true;
    volatile boolean canUpdateLocationByTime = false;
    Thread threadLocationUpdate;


    // Loading dialog. Displays loading progress while doing server communication.
    LoadingDialog loadingDialog = new LoadingDialog(this);
    Permission permission = new Permission(this);

    private HapticDialog hapticDialog = new HapticDialog(this);

    private boolean isFirstLocationChange = true;

    @SuppressLint("RestrictedApi")
    public void requestGpsSettings(View view) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.gps.getLocationRequest());
        @SuppressLint("MissingPermission") Task<LocationSettingsResponse> rs = LocationServices.getSettingsClient(MainActivity.this).checkLocationSettings(builder.build());
        rs.addOnSuccessListener(MainActivity.this, (LocationSettingsResponse response) -> {
                    llLocationServicesDisabled.setVisibility(View.GONE);
                }
        );
        rs.addOnFailureListener(MainActivity.this, (Exception e) -> {
            if (e instanceof ResolvableApiException) {
                ResolvableApiException rae = (ResolvableApiException) e;
                try {
                    rae.startResolutionForResult(MainActivity.this, 14);
                } catch (IntentSender.SendIntentException sendEx) {

                }
            }
        });
    }

    private void showGDPRConsentDialog() {
        // The consent dialog is shown only to users with a stored email, and never again once it
        // has been confirmed.
        String userEmail = Settings.getInstance(this).getEmail();
        if (userEmail.length() > 0) {
            final String MyPREFERENCES = "GDPR";
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            boolean neverShowAgain = sharedPreferences.getBoolean("neverShowAgain", false);
            if (neverShowAgain) {
                return;
            }

            hapticDialog.showHapticDialog(getString(R.string.gdprTitle), getString(R.string.gdprMessage), HapticDialog.HapticDialogButtonType.Confirm, (response, button, data) -> {
                if (editor != null) {
                    editor.putBoolean("neverShowAgain", true);
                    editor.apply();
                }
            }, HapticDialog.HapticDialogType.DoNothing, null);
        }
    }

    /**
     * Can be called from background threads, so the menu title is changed on the UI thread. A
     * count of 0 or below shows the plain title.
     */
    public void setMessageButtonNumber(final int number) {
        runOnUiThread(() -> {
            MenuItem messagesMenu = navigationView.getMenu().findItem(R.id.nav_messages);
            if (number > 0) {
                messagesMenu.setTitle(String.format("%s (%s)", getResources().getText(R.string.btn_messages_text), Integer.toString(number)));
            } else {
                messagesMenu.setTitle(getResources().getText(R.string.btn_messages_text));
            }
        });
    }

    public void showHideMessageButton(boolean is_logged_in, int number_of_messages) {
        MenuItem messagesMenu = navigationView.getMenu().findItem(R.id.nav_messages);
        if (AppSettings.getEnableMessagingAndPushNotifications()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); //default
            // The unread count is read from default preferences ("msgs_unread"), not passed in. It
            // is shown only when logged in both in settings and according to the caller.
            int number = prefs.getInt("msgs_unread", 0);
            if (number > 0 && Settings.getInstance(getApplicationContext()).getLoginActive() && is_logged_in) {
                messagesMenu.setTitle(String.format("%s (%s)", getResources().getText(R.string.btn_messages_text), Integer.toString(number)));
            } else {
                messagesMenu.setTitle(getResources().getText(R.string.btn_messages_text));
            }
            messagesMenu.setVisible(true);
        } else {
            messagesMenu.setVisible(false);
        }
    }

    @Override
    public void onLocationReceived(Location location) {
        if (!this.permission.checkFineLocationPermission()) {
            return;
        }

        // A position of exactly 0,0 is treated as "no fix yet". The next real fix is then handled
        // as a first location, so the map recenters even if the user has panned it.
        if (latitude == 0.0 && longitude == 0.0) {
            isFirstLocationChange = true;
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // A separate copy of the last fix, used by showMyLocation to recenter.
        myTrueLocation = new Location("myTrueLocation1x33");
        myTrueLocation.setLatitude(latitude);
        myTrueLocation.setLongitude(longitude);
        Log.d("onLocationReceived", latitude + ", " + longitude);
        Location tmpCenter = new Location("tmpCenter");
        tmpCenter.setLatitude(latitude);
        tmpCenter.setLongitude(longitude);

        // After the first fix, the map only follows the user while it has not been moved by hand;
        // the stored coordinates and locationUpdate() are refreshed either way.
        if (!mapHasMoved || isFirstLocationChange) {
            markMyLocation();
            dynamicCenterMap(new GeoPoint(location));
        }

        locationUpdate();
        isFirstLocationChange = false;
    }

    public void toggleLeftMenu() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }


    public static Bitmap createDrawableFromView(Context context, View view) {
        return createDrawableFromView(context, view, 0.0f);
    }

    /**
     * Renders a view off-screen into a bitmap, optionally rotated by the given number of degrees.
     * The context must be a MainActivity, because the cast is used to read the display size for
     * measuring.
     */
    public static Bitmap createDrawableFromView (Context context, View view, float rotation)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Layout must follow measure so the view has its measured size before it is drawn;
        // otherwise width and height are 0 and createBitmap throws.
        view.layout(view.getLeft(), view.getTop(), view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        // Returns a new rotated copy; with rotation 0 the result has the same size as the drawn
        // bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Starts a ticker that wakes every threadUpdateTime (5000 ms) and turns
     * canUpdateLocationByTime back on once threadUpdateRefreshTime (20000 ms) has passed since it
     * was last cleared. For example, if a consumer sets the flag to false, it stays false for four
     * ticks (5000 + 5000 + 5000 + 5000 = 20000) and then becomes true again with the counter reset
     * to 0.
     */
    private void CreateAndStartThreadLocationUpdate() {
        threadPassedTime = 0;
        canUpdateLocationByTime = true;
        shouldUpdateTimeThreadRun = true;
        threadLocationUpdate = new Thread(() -> {
            // The loop ends only when shouldUpdateTimeThreadRun is cleared; both flags are
            // volatile because this thread and the UI thread read and write them.
            while (shouldUpdateTimeThreadRun) {
                try {
                    Thread.sleep(threadUpdateTime);
                    threadPassedTime += threadUpdateTime;

                    // While the flag is false and less than the refresh time has passed, it stays
                    // false. In every other case it is set true and the counter restarts, so while
                    // the flag remains true the counter is reset on each tick.
                    if (threadPassedTime < threadUpdateRefreshTime && !canUpdateLocationByTime) {
                        canUpdateLocationByTime = false;
                    } else {
                        canUpdateLocationByTime = true;
                        threadPassedTime = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        threadLocationUpdate.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mMapView.onResume();


        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null &&
                (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            // State 3 means an order is active. The button becomes "didn't get taxi" when
            // previousStatus is also 3, and "cancel taxi" otherwise; the address pin and centre
            // label are hidden.
            if (mActivityState == 3) {
                if (previousStatus == 3) {
                    txbButtonText.setText(getResources().getString(R.string.btn_notaxi));
                    btnBookNow.setId(R.id.didnt_get_taxi_button);
                } else {
                    txbButtonText.setText(getResources().getString(R.string.btn_canceltaxi_str));
                    btnBookNow.setId(R.id.cancel_taxi_button);
                }
                tvCenter.setVisibility(View.GONE);
                myLayout.setVisibility(View.GONE);

                Settings settings = Settings.getInstance(this);
                double lat = Double.parseDouble(settings.getLat());
                double lon = Double.parseDouble(settings.getLon());
                String location = settings.getLocation();
                try {
                    locateMe = false;
                    latitude = lat;
                    longitude = lon;

                    gPt = new GeoPoint(lat, lon);
                    // The map is centred on the stored order position only if the user has not
                    // moved it; mapHasMoved is then forced true, so later location fixes stop
                    // recentering the map.
                    if (!mapHasMoved) {
                        dynamicCenterMap(gPt);
                    }
                    mapHasMoved = true;
                    enableUpdateLocation = false;

                    LayoutInflater inflater = (LayoutInflater) new ContextThemeWrapper(getApplicationContext(), R.style.Transparent).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup frameLayout = findViewById(R.id.framelayoutMap);
                    View verticalLine = inflater.inflate(R.layout.info_marker, frameLayout, false);
                    TextView txtp = verticalLine.findViewById(R.id.customerCenter);
                    txtp.setText(location);
                    if (NotificationSettings.getInstance(this).getDrivingStatus().equals("false")) {
                        mMapView.getOverlays().add(customerLocationOverlay);
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }

                // Order status is polled on a timer thread, first after 1000 ms and then every
                // repeatInterval (10000 ms). onStatus therefore runs off the UI thread.
                repeatTask = new Timer();
                repeatTask.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        onStatus();
                    }
                }, 1000, repeatInterval);
            } else {
                onGetData();
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                btnBookNow.setId(R.id.book_now_button);
                tvCenter.setVisibility(View.VISIBLE);
                myLayout.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_driver_id))
                    myLayout.setVisibility(View.GONE);
                // Stop any other repeating task so we can start again.
                if (repeatTask != null)
                    repeatTask.cancel();

                // The address returned from search is applied only once per result;
                // searchAddressUnderDisplay keeps later resumes from overwriting what the user has
                // since chosen.
                if (searchAddress != null && !searchAddressUnderDisplay) {
                    searchAddressUnderDisplay = true;
                    tvCenter.setText(searchAddress);
                    AutoCompleteTextView acTextView = findViewById(R.id.acAddress);
                    if (acTextView != null) {
                        acTextView.setText(searchAddress);
                    }
                    gPt = new GeoPoint(searchLat, searchLon);
                    if (!mapHasMoved) {
                        dynamicCenterMap(gPt);
                    }
                }

                startRepeatingTask();

            }
        } else {
            if (searchAddress != null && !searchAddressUnderDisplay) {
                searchAddressUnderDisplay = true;
                tvCenter.setText(searchAddress);
                AutoCompleteTextView acTextView = findViewById(R.id.acAddress);
                if (acTextView != null) {
                    acTextView.setText(searchAddress);
                }
                gPt = new GeoPoint(searchLat, searchLon);
                if (!mapHasMoved) {
                    dynamicCenterMap(gPt);
                }
            }
        }
    }

    /**
     * Polls nearby taxi data every repeatInterval after a 1000 ms delay. The available-taxi count
     * is requested only when nearest-taxi time display is off.
     */
    void startRepeatingTask() {
        repGetTaxiNum = new Timer();
        repGetTaxiNum.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (getResources().getBoolean(R.bool.enable_nearest_taxi_time_display) == false) {
                    onGetAvailableTaxiNumber();
                }
                onGetData();
            }
        }, 1000, repeatInterval);
    }

    /**
     * Safe to call when polling was never started.
     */
    void stopRepeatingTask() {
        if (repGetTaxiNum != null)
            repGetTaxiNum.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();

        if (gps != null) {
            gps.stopUsingGPS();
        }

        // Both timers are stopped when the activity leaves the foreground; onResume starts them
        // again with new Timer instances.
        if (repeatTask != null)
            repeatTask.cancel();

        stopRepeatingTask();

        if (mIntent != null) {
            mIntent = null;
        }

        try {
            // In state 1 the top map panel is hidden on pause, unless a driver marker is open.
            if (mActivityState == 1 && !driverMarkerOpened) {
                llTopMapView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gps != null) {
            gps.stopUsingGPS();
        }

        if (repeatTask != null)
            repeatTask.cancel();

        stopRepeatingTask();
    }

    /**
     * Opens the booking overview for the address shown at the map center.
     */

    public void bookNow(String unitId) {
        // Booking is refused while the centre address is still being looked up, or while the map
        // is still scrolling from a fling, so the sent address matches the map centre.
        if (tvCenter.getText().toString().equals(this.getResources().getString(R.string.searching_address))) {
            return;
        }

        if (!mMapView.getScroller().isFinished()) {
            return;
        }

        try {
            Intent intent = new Intent(MainActivity.this,
                    BookingOverview.class);
            intent.putExtra("com.solteno.LOCATION", tvCenter.getText().toString());
            IGeoPoint g = mMapView.getMapCenter();
            // A nonzero position returned by the server takes priority over the raw map centre; 0
            // means no server position.
            intent.putExtra("latitude", serverReturnedLat != 0 ? serverReturnedLat : g.getLatitude());
            intent.putExtra("longitude", serverReturnedLon != 0 ? serverReturnedLon : g.getLongitude());

            intent.putExtra("destinationLatitude", searchDestinationLat);
            intent.putExtra("destinationLongitude", searchDestinationLon);
            intent.putExtra("destinationAddress", searchDestinationAddress);

            intent.putExtra("loginactive", Settings.getInstance(getApplicationContext()).getLoginActive());
            intent.putExtra("unitId", unitId);
            intent.putExtra("bookingNow", bookingNow);
            if (companyTariff != null) {
                intent.putExtra("companyTariffPriceKm", companyTariff.PriceKm);
                intent.putExtra("companyTariffStartFee", companyTariff.StartFee);
            }
            Log.d("Searching", "Main lat: " + g.getLatitude() + " lon: " + g.getLongitude());
            if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                intent.putExtra("maintosearch", true);
            } else {
                intent.putExtra("maintosearch", false);
            }
            // In this mode the alternate host of the first sorted marker is sent with the booking.
            if (AppSettings.getEnableEkstraMode() && sortedMarkers[0] != null) {
                intent.putExtra("idAlternateHost", sortedMarkers[0].AlternateHostId);
            }
            // The session moves to Ordering before the overview opens; FillLocationFromMapCenter
            // does nothing outside WithoutOrder.
            Model.currentState = Model.SessionState.Ordering;
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Polling stops while the booking screen is open and runs again from onResume. It also
        // stops if a check above returned early.
        stopRepeatingTask();
    }

    public void showMyLocation() {
        // Recentering on the user is skipped when the map was moved by hand, unless
        // enableUpdateLocation was already set. Setting it here lets later calls through.
        if (mapHasMoved && !enableUpdateLocation) {
            return;
        }
        enableUpdateLocation = true;

        if (myTrueLocation == null) {
            return;
        }

        gPt = new GeoPoint(myTrueLocation.getLatitude(),
                myTrueLocation.getLongitude());

        // We set the map center to my location, and set zoom accordingly.
        dynamicCenterMap(gPt, 17);

        /*
         * If the searching address textView is showing and the view
         * is set to my location, we want to ask where I am.
         */
        if (tvCenter != null
                && tvCenter
                .getText()
                .toString()
                .equals(this.getResources().getString(
                        R.string.searching_address))) {

            // Any lookup still running is cancelled, so only one central-location task updates the
            // address label.
            if (gcl != null) {
                gcl.cancel(true);
            }
            gcl = new GetCentralLocation();
            gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private IntentFilter mIntent;

    public void addressTextClicked(View view) {
        // Opening search turns off following the user's location. The current fix is passed so
        // search can offer "my location"; the result comes back with request code 6.
        enableUpdateLocation = false;
        Intent intentsearch = new Intent(MainActivity.this,
                SearchActivity.class);
        intentsearch.putExtra("myLocationInsertLat", latitude);
        intentsearch.putExtra("myLocationInsertLon", longitude);
        if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
            intentsearch.putExtra("maintosearch", true);
        } else {
            intentsearch.putExtra("maintosearch", false);
        }
        startActivityForResult(intentsearch, 6);
    }

    private void FillLocationFromMapCenter(Location location) {
        // Reverse geocoding only runs when there is no order, so an active order's address is not
        // replaced. The coordinates are also stored in static fields of SendMessageTask.
        if (Model.currentState != Model.SessionState.WithoutOrder) {
            return;
        }

        Log.d("MainActivity", "FillLocationFromMapCenter " + location.getLatitude() + " " + location.getLongitude());
        SendMessageTask.locationLat = location.getLatitude();
        SendMessageTask.locationLon = location.getLongitude();

        GetLocationByCoordinates gLBC = new GetLocationByCoordinates(this, this, iGetLocationByCoordinates);
        gLBC.getLocationByCoordinate(location);
    }

    private void FillLocationFromLatLng() {
        Location center = new Location("center");
        center.setLatitude(latitude);
        center.setLongitude(longitude);
        FillLocationFromMapCenter(center);
    }

    public void cancelTaxi(View view) {
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.cancel_taxi_msg), HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialog.HapticDialogType.CancelTaxi, null);
    }

    /**
     * Runs only after the cancel dialog has set callCancel. Local trip state and the stored status
     * are reset before the cancel request is sent.
     */
    public void callFromCancelDialog() {
        if (callCancel) {
            btnBookNow.setEnabled(false);
            bookComplete = "0";
            customerInCar = "0";
            taxiOnWay = "0";

            Settings settings = Settings.getInstance(this); // Provides Facade for stored settings in app.

            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

            SendMessageTask sendTask = new SendMessageTask(this,
                    getApplicationContext());
            loadingDialog.showLoading("Processing...", layout_parent_main);

            CancelOrder cancelMsg = new CancelOrder(getApplicationContext());
            cancelMsg.setEmail(settings.getEmail()).setPassword(
                    settings.getPassword());

            if (AppSettings.getEnableEkstraMode()) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("EkstraIdAppUser", settings.getEkstraIdAppUser());
                data.put("ServiceHost", SendMessageTask.currentConnection);
                data.put("IdTarget", idTarget);
                Mint.logEvent(cancelMsg.getType(true), MintLogLevel.Info, data);
            }

            /**
             * Send the device id if:
             * - not logged in  AND
             * - we are supposed to allow anonymous orders.
             * When logged in, the imei is sent empty.
             */
            boolean enableAnonymousOrders = getResources().getString(R.string.enable_anonymous_orders).equals("true");
            if (AppSettings.getEnableEkstraMode()) {
                enableAnonymousOrders = true;
            }
            // Anonymous cancellation sends the device id only when the user is not logged in and
            // the id is non-empty. When logged in, an empty imei is sent with anonymous orders
            // turned off.
            if (enableAnonymousOrders && !Settings.getInstance(getApplicationContext()).getLoginActive()) {
                String uniqueAndroidId = androidId.getAndroidId();
                if (uniqueAndroidId.length() > 0) {
                    cancelMsg.setImei(uniqueAndroidId);
                    cancelMsg.setEnableAnonymousOrders(true);
                }
            } else if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                cancelMsg.setImei(""); // this is empty imei which will know when that is an anonymous canceling.
                cancelMsg.setEnableAnonymousOrders(false);
            }

            returnedFromBooking = false;
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    cancelMsg);
        }
    }


    /**
     * The route request is sent only when a connection is available; otherwise nothing happens and
     * the listener is never called. Coordinates are sent as strings from Double.toString.
     */
    public void callDrawRouteToTaxi(double startLat, double startLon, double endLat, double endLon, SendMessageTask.OnTaxiServiceResponseListener listener) {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.isConnectingToInternet()) {
            SendMessageTask sendTask = new SendMessageTask(listener, getApplicationContext());
            GetRouteBetweenPoints gRP = new GetRouteBetweenPoints();
            gRP.setStartLat(Double.toString(startLat)).setStartLon(Double.toString(startLon)).setEndLat(Double.toString(endLat)).setEndLon(Double.toString(endLon));
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gRP);
        }
    }
}
