/*
 * Runs the main map screen of a taxi-ordering app. It shows nearby units, turns the map centre
 * into a pickup address, starts bookings and follows an active order until it ends. Server
 * requests go out through SendMessageTask, and their replies return to onResponse, which branches
 * on the reply type and on shared state: mActivityState (3 while an order is active),
 * currentStatus, previousStatus and Model.currentState. Two Timers poll the server: repGetTaxiNum
 * sends GetData while there is no order, and repeatTask sends GetStatus during one. Map moves,
 * location fixes and results from other screens recenter the map, and one-shot flags let a single
 * move skip the lookup of the centre address.
 */
package com.solteno;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solteno.activity.ActivityActiveVehicles;
import com.solteno.activity.ActivityChangeCreditCard;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.ActivityOrderHistory;
import com.solteno.activity.ActivityPayment;
import com.solteno.activity.ActivitySetting;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.MessagingActivity;
import com.solteno.activity.MyLocationsActivity;
import com.solteno.activity.RateRideActivity;
import com.solteno.activity.SearchActivity;
import com.solteno.activity.WaitingTargetsActivity;
import com.solteno.asynctask.GoogleAutocomplete;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.HapticDialog.HapticDialogButtonType;
import com.solteno.dialogs.HapticDialog.HapticDialogType;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.dialogs.RateAppDialog;
import com.solteno.itemadapter.GoogleAutocompleteAdapter;
import com.solteno.model.CancelOrder;
import com.solteno.model.GetAvailableTaxiNumber;
import com.solteno.model.GetStatus;
import com.solteno.model.HelperMethods;
import com.solteno.model.Model;
import com.solteno.model.RouteSummary;
import com.solteno.permission.Permission;
import com.solteno.requests.AddAnonymousAppUserLocallyForEkstra;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.GetCanceledTargetStatus;
import com.solteno.requests.GetData;
import com.solteno.requests.GetDriverImage;
import com.solteno.requests.GetInformationAboutUnit;
import com.solteno.requests.GetRouteBetweenPoints;
import com.solteno.requests.LogOff;
import com.solteno.requests.RequestCategories;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.AddAnonymousAppUserLocallyForEkstraResponse;
import com.solteno.responses.CancelOrderResponse;
import com.solteno.responses.GetAvailableTaxiNumberResponse;
import com.solteno.responses.GetCanceledTargetStatusResponse;
import com.solteno.responses.GetDriverImageResponse;
import com.solteno.responses.GetRouteBetweenPointsResponse;
import com.solteno.responses.GetStatusResponse;
import com.solteno.responses.LogOffResponse;
import com.solteno.responses.MobileAppTargetHasNoTaxiResponse;
import com.solteno.responses.RequestCategoriesResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AlternateHost;
import com.solteno.util.AndroidId;
import com.solteno.util.AnimatorHelper;
import com.solteno.util.AppSettings;
import com.solteno.util.ApplicationUpdater;
import com.solteno.util.Braintree;
import com.solteno.util.CompanyTariff;
import com.solteno.util.NotificationHelper;
import com.solteno.util.UnitMarker;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;
import com.galdavex.crveni.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Most SendMessageTask calls here pass this activity as the listener, so server replies arrive in
 * onResponse, taps on the booking buttons in onClick, and location fixes from FusedLocationTracker
 * in onLocationReceived. The ekstra-mode callbacks near the end (alternate hosts, price list) also
 * arrive on this same instance.
 */
public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {
    private static final String TAG = "MainActivity";

    private static final int BOOKNOW_BUTTON = R.id.book_now_button;
    private static final int BTNBOOKNOW_FRAMELAYOUT = R.id.book_now_frame_layout_button;
    private static final int CANCELTAXIWITHCUSTOMER_BUTTON = R.id.cancel_taxi_with_customer_button;
    private static final int CANCELTAXI_BUTTON = R.id.cancel_taxi_button;
    private static final int DIDNTGETTAXI_BUTTON = R.id.didnt_get_taxi_button;
    private static final int LOGIN_BUTTON = R.id.login_button;
    private static final int LOGOUT_BUTTON = R.id.logout_button;
    private static final int OPENMENU_BUTTON = R.id.book_now_frame_layout_button;
    static final int MIN_DISTANCE = 150;

    /**
     * Activity mode. 3 means an order is active; it is set after a completed booking, or at start
     * when the local db flag is "true". A cancel or the end of a ride sets 1, and a missing start
     * intent extra gives 0. onGetData and onGetAvailableTaxiNumber send only while it is not 3,
     * and onStatus sends only while it is 3, so this value alone decides which poll does any work.
     */
    private int mActivityState = 0;
    /**
     * Set from a MobileAppTargetHasNoTaxiResponse when an order ends before a ride took place.
     * When true, the dialog shows the order-unhandled text; when false, it shows the
     * order-canceled text.
     */
    private static boolean targetUnhandled;

    public static boolean returnedFromBooking = false;

    /**
     * Order id shared by the cancel log events, the canceled-target status request and the rating
     * screen extras. It is static, so it outlives this activity instance, and it starts at 0.
     */
    public static int idTarget = 0;

    /**
     * Unit poll. startRepeatingTask creates it to send GetData every repeatInterval, plus the
     * free-taxi count when the nearest-time display is off, and stopRepeatingTask cancels it. A
     * cancelled Timer accepts no more tasks, which is why startRepeatingTask builds a new Timer
     * each time.
     */
    Timer repGetTaxiNum;
    //Task to repeat every X times
    Timer repeatTask; // timer for calling server repeatedly
    /**
     * Static category lists. A successful RequestCategoriesResponse replaces them wholesale. They
     * stay null until that reply arrives, and it only arrives when category requests are enabled
     * in AppSettings.
     */
    public static ArrayList<String> driverCategories;
    public static ArrayList<String> vehicleCategories;

    boolean locateMe = true;
    /**
     * Read by the Book Now and second-Continue checks. When true, the 50 m distance check also
     * runs for a centre text containing the autobuska_stanica string on a map that was not moved.
     */
    boolean isLocationBtnPress = false;
    boolean isNotifyCustomerInCar = false;
    boolean isNotifyBookComplete = false;
    /**
     * Makes the taxi-arrived dialog appear once per order. The push receiver and
     * onTaxiDrivingToMeResponse both set it when they show the dialog, and
     * onSearchingForTaxiResponse clears it so the next order can show the dialog again.
     */
    boolean isNotifyDriverArrived = false;
    /**
     * Set true by the Yes button of the cancel and didn't-get-taxi dialogs, and false by No.
     * callFromCancelDialog does nothing unless it is true, so it must be set before that call.
     */
    boolean callCancel = false;

    /**
     * Countdown text in the form "mm:ss". The status handlers copy it from the server, and
     * countdown and countdownNew rewrite it once a second. A value without ":" does not start a
     * countdown and stops a running one at its next status reply.
     */
    private String arrivalTime = "";
    /**
     * Last arrival time accepted from the server. A new server value replaces arrivalTime only
     * when this string does not contain it. So while the server keeps repeating, for example,
     * "05:00", the local countdown keeps its own lower value instead of jumping back.
     */
    private String arrivalTimeOld = "";

    /**
     * Stage counters kept as the strings "0", "1" and "2". Each status handler steps its own
     * counter from "0" to "1" on its first reply and from "1" to "2" on the second, and saves "2"
     * to NotificationSettings. onStatus compares these fields with the saved values to choose the
     * isnotify flag it sends.
     */
    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";
    /**
     * True when the booking screen or the start intent reports a completed booking. The pickup is
     * then saved to Settings, the activity enters mode 3, and the db marks the order active.
     */
    private boolean completeBool;
    /**
     * While true, each scheduled countdown step schedules the next one a second later; clearing it
     * stops the chain at its next step. The status handlers set it when they start a countdown, so
     * only one chain runs at a time, and ending an order or cancelling clears it.
     */
    boolean refreshCountdown = false;
    /**
     * Only the lookups started by showMyLocation and by the successful-cancel replies are tracked
     * here. These are cancelled before a new one starts; refreshMapViews starts its own lookups
     * without tracking them.
     */
    private GetCentralLocation gcl = null;
    /**
     * Status of the previous server reply: 0 none, 1 searching for a taxi, 2 taxi driving to the
     * pickup, 3 customer in car, 4 booking complete. Each handler compares it with its own number
     * to run entry-only work (dialogs, panel rebuilds) once, then stores its own number.
     * dynamicCenterMap shifts the centre while this value is above 1.
     */
    int previousStatus = 0;
    /**
     * Status of the reply being handled, from 0 to 3. Every no-order, unit-list and free-count
     * reply sets it to 0, and while it is 0 each OK reply first clears any leftover order overlays
     * in onResponse.
     */
    int currentStatus = 0;

    LinearLayout order_canceled_dialog;

    // MAP VIEW
    MapView mMapView = null;
    /**
     * Cast from the map view's controller in initializeOSMap. Every animated recenter and every
     * zoom in this class goes through it.
     */
    MapController mMapController;
    /**
     * Replaced with the Marker objects that DrawMapMarkers builds alongside its overlay items, one
     * Marker per unit.
     */
    ArrayList<Marker> mMarkers = new ArrayList<>();
    /**
     * A sorted list of "UnitMarker" class objects used to display nearest units to user
     */
    UnitMarker[] sortedMarkers;
    /**
     * Period in ms of both polling timers, whose first run is 1000 ms after they start.
     * changePositionSmoothly animates over half of this value.
     */
    int repeatInterval = 10000;

    // App user coordinates
    private double latitude = 0;
    /**
     * Shared pair with several meanings: the location fix in onLocationReceived, the map centre in
     * GetCentralLocation, and the stored pickup or the taxi position in the status handlers. The
     * booking distance check and the rating intent read whichever value was written last.
     */
    private double longitude = 0;
    // Unit (taxi) location coordinates
    private double bookedTargetLat = 0;
    /**
     * Pickup of the active order, set from Settings by onTaxiDrivingToMeResponse. Together with
     * myAssignedTaxiLat/Lon it gives the two ends of the road drawn for a route reply; a value of
     * 0 means unknown, and that point is left out.
     */
    private double bookedTargetLon = 0;
    /**
     * Last known position of the assigned taxi, taken from the driving status; it is the start of
     * the road drawn for a route reply.
     */
    private double myAssignedTaxiLat = 0;
    private double myAssignedTaxiLon = 0;
    /**
     * Coordinates the reverse geocoder returned for the centre address, or those of a search
     * result or list pick. bookNow sends them instead of the map centre while they are non-zero,
     * and a failed lookup sets them back to 0.
     */
    private double serverReturnedLat = 0;
    private double serverReturnedLon = 0;

    /**
     * Server flag from the driving status. It shows the arrival dialog only while
     * isNotifyDriverArrived is still false, so the dialog appears once.
     */
    private boolean driverAtLocation = false;
    /**
     * True for Book Now and false for Book Later. bookingClicked sets it, and bookNow passes it to
     * BookingOverview as "bookingNow".
     */
    private boolean bookingNow = true;

    //COMPANY TARIFF
    private CompanyTariff companyTariff;

    /**
     * If true - unit image preview has been set successfully
     */
    private boolean driverImageSet = false;

    /**
     * Set when the customer confirms the didn't-get-taxi dialog. While it is true,
     * openRateRideDialog opens no rating or payment screen for the ending order. A confirmed new
     * booking clears it.
     */
    private boolean didntGetTaxiClicked = false;


    /**
     * Two-stage Continue button: false means the next press draws the pickup-to-destination
     * preview route, true means the next press books. Back, select-on-map and an empty field reset
     * it, and the route thread drops its overlay if it was reset before the road arrived.
     */
    private boolean estimatedRouteDrawn = false;
    /**
     * Last point handed to dynamicCenterMap before any shift. The driving status recenters on it
     * when it finds the driver panel hidden.
     */
    GeoPoint last_centered = null;
    /**
     * Shared scratch point that many methods overwrite just before use. displaySearchingMarker
     * anchors its view at whatever point this holds, which is why onSearchingForTaxiResponse sets
     * it to the pickup first.
     */
    GeoPoint gPt;

    /**
     * One listener for every dialog that passes it. It first branches on the dialog type given
     * when the dialog was opened, then on the pressed button; unknown types and buttons do
     * nothing.
     */
    private HapticDialog.HapticDialogResultListener hapticDialogResultListener = new HapticDialog.HapticDialogResultListener() {
        @Override
        public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType type, Object object) {
            if (type == HapticDialog.HapticDialogType.Login) {
                if (response == HapticDialog.HapticDialogResponse.Yes) {
                    // The login screen's result returns to onActivityResult with REQUEST_LOGIN,
                    // which updates the title of the login/logout drawer entry.
                    Intent logInIntent = new Intent(MainActivity.this, ActivityLogin.class);
                    startActivityForResult(logInIntent, Globals.REQUEST_LOGIN);
                }
            }else if (type == HapticDialog.HapticDialogType.CancelTaxi){
                if (response == HapticDialog.HapticDialogResponse.Yes){
                    // callFromCancelDialog returns at once unless this flag is set, so it has to
                    // be set before the call.
                    callCancel = true;
                    callFromCancelDialog();
                    // Brings back the Book Now/Later buttons in place of the cancel button and
                    // hides the address form while the cancel request is in flight.
                    findViewById(R.id.llBookingCancelButton).setVisibility(View.GONE);
                    findViewById(R.id.llBookingButtons).setVisibility(View.VISIBLE);
                    findViewById(R.id.clFromToAddress).setVisibility(View.GONE);

                }else if (response == HapticDialog.HapticDialogResponse.No){
                    // Leaves the order untouched; a later call to callFromCancelDialog will not
                    // send a cancel.
                    callCancel = false;
                }
            }else if (type == HapticDialog.HapticDialogType.RemoveFrameMapView){
                if (response == HapticDialog.HapticDialogResponse.Neutral){
                    // This dialog type follows cancel replies with status 1 to 3, connection
                    // errors and other failed replies; its Close button hides the top panel.
                    llTopMapView.setVisibility(View.GONE);

                }
            }else if (type == HapticDialog.HapticDialogType.OrderCancelled){
                if (response == HapticDialog.HapticDialogResponse.Neutral){
                    // After a successful cancel the top panel is hidden and the unit list is
                    // fetched at once instead of waiting for the next unit poll.
                    llTopMapView.setVisibility(View.GONE);
                    onGetData();
                }
            }else if (type == HapticDialog.HapticDialogType.DidntGetTaxi){
                if (response == HapticDialog.HapticDialogResponse.Yes) {
                    // Marks the cancel as a didn't-get-taxi report, so the rating screen is not
                    // opened when this order ends.
                    callCancel = true;
                    didntGetTaxiClicked = true;
                    callFromCancelDialog();
                }else if (response == HapticDialog.HapticDialogResponse.No){
                    didntGetTaxiClicked = false;
                }
            }else if (type == HapticDialog.HapticDialogType.CloseApp){
                if (response == HapticDialog.HapticDialogResponse.Yes){
                    // Sends the user to the home screen before finishing, so the app leaves the
                    // foreground instead of returning to an earlier activity in its task.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    finish();
                }
            }else if (type == HapticDialog.HapticDialogType.OrderOnSelectedRide) {
                // The dialog's object is the unit name passed when the dialog was opened from the
                // unit panel; bookNow forwards it to BookingOverview as "unitId".
                if (response == HapticDialog.HapticDialogResponse.Yes && object != null) {
                    //customer has selected ride after tapping on Book Now button or icon
                    bookNow((String) object);
                }
            }else if (type == HapticDialog.HapticDialogType.ConfirmDifferentLocation){
                if (response == HapticDialog.HapticDialogResponse.Yes){
                    // The customer accepted booking at a centre more than 50 m from the location
                    // fix; null means the booking is for no specific unit.
                    bookNow(null);
                }
            }
        }
    };

    /**
     * Hidden while location services are off (onLocationStateChanged, the GPS settings result) and
     * shown again on every location update.
     */
    View locateMeButton;
    View callCenterButton;


    /**
     * Decides whether a location fix may move the map. The locate-me button and showMyLocation set
     * it. A settled map move (refreshMapViews), search and the active-order path of onResume clear
     * it. markMyLocation recenters only while it is true.
     */
    boolean enableUpdateLocation;
    ImageView ivDriverImage;
    ImageView ivPullUpArrow;

    /**
     * Makes the first fix recenter and mark the map even when the map has already moved.
     * onLocationReceived re-arms it whenever both stored coordinates are 0.
     */
    private boolean isFirstLocationChange = true;

    private TextView txbButtonText;

    /**
     * Top panel holding the status line (myalertCenter) and the driver panel. Most state changes
     * hide it, refill it and show it again, so a half-filled panel is never visible.
     */
    private LinearLayout llTopMapView;
    LinearLayout myLayout;


    /**
     * Tapping the drawer header opens the company website in a browser; an empty website setting
     * does nothing.
     */
    private View.OnClickListener followLinkOnClickListener = v -> {
        if (AppSettings.getCompanyWebsite().length() > 0) {
            Uri uri = Uri.parse(AppSettings.getCompanyWebsite());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    };

    //pickup address fields
    private String searchAddress;
    /**
     * Pickup coordinates from a search result, a list pick or the booking result. onCreate seeds
     * them with the default location from AppSettings.
     */
    private double searchLat = 0;
    private double searchLon = 0;
    /**
     * Makes onResume show a search result's address only once. Only onResume sets it, and only
     * ever to true.
     */
    boolean searchAddressUnderDisplay = false;

    //destination address fields

    private String searchDestinationAddress = "";
    /**
     * Destination coordinates. A 0 in either one means not yet resolved, so the Continue button
     * geocodes the typed destination text.
     */
    private double searchDestinationLat = 0;
    private double searchDestinationLon = 0;

    /**
     * Which field had focus when select-on-map was pressed. The delayed map listener writes the
     * centre address into the pickup field when addressFocused is true, and into the destination
     * field otherwise, including when neither had focus.
     */
    boolean addressFocused;
    boolean destinationFocused;

    boolean destinationSelected;
    boolean addressSelected;

    /**
     * The animated searching view that ekstra mode adds to the map; it is kept so
     * displaySearchingMarker can remove it later.
     */
    View searchingView;
    /**
     * Set after an error dialog. The next driving or in-car status then rebuilds the top panel
     * although the status did not change, and clears the flag.
     */
    private boolean viewRemoved = false;

    //status displays

    private TextView tvStatusDisplay;

    /**
     * Local order flag, stored per email/password as "true" or "false". A "true" at start puts the
     * activity into mode 3 when the user is logged in or anonymous orders are allowed.
     */
    DatabaseHandler db; // database helper

    /**
     * Unit id of the current order, set by the status handlers, or of the last unit drawn, since
     * unit-list replies overwrite it for each unit. countdownNew shows it when no plate is known.
     */
    private String unitId;
    /**
     * Static copy of the in-car unit id, sent to the rating screen as "UnitId".
     */
    public static String UnitId;
    private String carPlate;
    /**
     * Driver phone number from the driving status. callDriver dials it unless calls are configured
     * to go to the call centre.
     */
    private String driverGsm;
    /**
     * Becomes true once a unit's information panel is opened. While it is true, free-taxi count
     * and nearest-time replies no longer replace the top panel, and onPause keeps the panel
     * visible.
     */
    boolean driverMarkerOpened;

    /**
     * Static driver name from the in-car status, sent to the rating screen as "DriverName".
     */
    public static String Driver;

    //button OPEN MENU
    private ImageButton btnOpenMenu;
    /**
     * The main booking button. Its view id is swapped between book_now_button, cancel_taxi_button
     * and didnt_get_taxi_button, and onClick switches on that id, so the current id is the
     * button's mode.
     */
    private ImageButton btnBookNow;

    int heightE;
    int widthE;

    private float x1 = 0;
    private float x2 = 0;

    /**
     * Banner shown while location services are off; its button runs the location settings check
     * again.
     */
    CardView llLocationServicesDisabled;
    Button btnEnableLocationServices;

    //MAIN LAYOUT references
    RelativeLayout layout_parent_main;
    /**
     * Container of the nearest-time bubble. It is hidden while an order runs and shown again when
     * the order ends.
     */
    View rlTimeDisplay;
    /**
     * Order status strip holding tvStatusDisplay. It is shown while searching for a taxi or while
     * the taxi drives to the pickup, and hidden in every other state.
     */
    LinearLayout llStatusDisplay;
    View frameMap;
    /**
     * The layout that is displayed on top of the maps screen, and holds specific information.
     */
    LinearLayout llDriverMain;
    RatingBar ratingBarAverageRide;
    LinearLayout rate_ride_dialog;
    TextView tvAverageRating;
    TextView tvAverageRatingValue;
    ImageButton ibCallDriver;

    //DRAWER LAYOUT
    Thread threadLocationUpdate;
    private NavigationView navigationView;
    TextView tvCarPlate;
    TextView tvCarPlateTag;
    TextView tvCarModel;
    TextView tvCarModelTag;
    TextView tvDriverName;
    TextView tvUnitId;
    TextView tvUnitIdTag;

    private TextView tvCenter;

    /**
     * Sleep time in ms of threadLocationUpdate; each tick adds this value to threadPassedTime.
     */
    int threadUpdateTime = 5000;
    /**
     * Time after which a cleared canUpdateLocationByTime is set again. onCreate replaces the 20000
     * default with the value from AppSettings before the thread starts.
     */
    int threadUpdateRefreshTime = 20000;
    int threadPassedTime = 0;
    /**
     * Loop condition of threadLocationUpdate. It is volatile because the background thread reads
     * it while the UI thread writes it.
     */
    volatile boolean shouldUpdateTimeThreadRun = true;

    volatile boolean canUpdateLocationByTime = false;

    double distanceMovedFromLastLocationUpdate = 0f;
    double distanceMovedUpdateThreshold = 20f;

    //LOCATIONS
    Location _selectedLocation;
    /**
     * Scratch Locations that the sortUnitMarkersByDistance comparator reuses for its two operands,
     * so comparisons after the first make no new objects.
     */
    Location location; //my current location
    Location locationI;
    Location lastUpdatedLocation;
    /**
     * Marker for my current location - REAL position
     */
    // My true location that doesnt change like last 'known' location.
    Location myTrueLocation;
    /**
     * Last location handed to locationUpdate, which compares it there with the map centre.
     */
    Location tmpLocation;
    /**
     * Unit positions for the nearest-time calculation. refreshNearestTaxiTime rebuilds it from
     * items, and onGetNearestTaxiTime sorts it in place by distance. Entries for null items stay
     * null.
     */
    Location[] _locationsClean = null;
    /**
     * Looked up in onResume to check whether the GPS or network provider is enabled.
     */
    LocationManager locationManager;

    /**
     * Preview route from pickup to destination, drawn by the second address-form step; Back and
     * select-on-map remove it.
     */
    private Polyline estimatedPath;
    /**
     * Route drawn for a status route reply. Each new route replaces the old one, and cancels and
     * state changes remove it.
     */
    private Polyline myPath;

    private DrawerLayout mDrawerLayout;

    /**
     * Together with order_canceled_dialog, lets the Back key close that overlay and cancel
     * notification 1 instead of asking to close the app.
     */
    boolean alertOn = false;

    /**
     * Static guard for the rating screen. openRateRideDialog sets it when it starts the screen,
     * and the rating result or the Back key clears it, so one finished order opens at most one
     * rating screen.
     */
    public static boolean alertOnRateRide = false;

    /**
     * Set when the order-canceled notification is posted. Dialogs and the Back key cancel
     * notification id 1 through it.
     */
    NotificationManager mNotificationManager;
    AppEventsLogger facebookLogger;

    /**
     * A loading dialog to show the request is being sent.
     */
    // Loading dialog. Displays loading progress while doing server communication.
    LoadingDialog loadingDialog = new LoadingDialog(this);
    /**
     * Created with this activity when the instance is built. It checks and requests runtime
     * permissions, and their answers arrive in onRequestPermissionsResult.
     */
    Permission permission = new Permission(this);

    /**
     * Single dialog helper; every showHapticDialog call in this class goes through it, most with
     * hapticDialogResultListener.
     */
    private HapticDialog hapticDialog = new HapticDialog(this);
    /**
     * Created only in admin mode, in onCreate. It is used by the update drawer entry and after
     * permission request 1341.
     */
    ApplicationUpdater applicationUpdater;

    /**
     * Location source. Its fixes arrive in onLocationReceived, and onPause and onDestroy stop its
     * updates.
     */
    FusedLocationTracker gps;
    private AndroidId androidId;

    /**
     * Request codes handled here: 1340 for fine location (asked in onCreate), 1341 for the update
     * check, and 1343 for phone calls (asked by the call-driver button).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            //location permission request
            case 1340: {
                // An empty result array means the request was interrupted, and nothing runs.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The map is set up again now that location is allowed; onCreate first set
                        // it up on the default point.
                        initializeOSMap();
                        // Anonymous ekstra registration needs a device id, which is read only when
                        // the phone-state permission is granted.
                        if (permission.checkReadPhoneStatePermission()) {
                            SendMessageTask sendMessageTask = new SendMessageTask(this, this.getApplicationContext());
                            Settings settings = Settings.getInstance(this);
                            String deviceId = androidId.getAndroidId();
                            // Registers when either a device id or a stored email exists. The
                            // reply handler in onResponse stores the ekstra user id and then sends
                            // the full user registration.
                            if (deviceId.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) {
                                if (AppSettings.getEnableEkstraMode()) {
                                    // register the anonymous user for ekstra mode
                                    String deviceType = "android";
                                    AddAnonymousAppUserLocallyForEkstra loginEkstra = new AddAnonymousAppUserLocallyForEkstra();
                                    loginEkstra.setDeviceType(deviceType)
                                            .setImei(deviceId);
                                    sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginEkstra);
                                }
                            }
                        }
                        // Starts location fixes. The tracker from onCreate is reused; a new one is
                        // made only when none exists.
                        if (permission.checkFineLocationPermission()) {
                            if (gps == null) {
                                gps = new FusedLocationTracker(this.getApplicationContext(), this, this.layout_parent_main);
                            }
                            gps.getLocation();
                        }
                    }
                }
                break;
            }
            case 1341: {
                // The update check runs whatever the permission answer was.
                applicationUpdater.checkForUpdate();
                break;
            }
            case 1343: {
                if (grantResults.length > 0) {
                    // A granted call permission places the call the earlier tap asked for.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callDriver();
                    }
                }
                break;
            }
        }
    }

    int sentSearchRequest = 0;

    /**
     * Set by dynamicCenterMap(point, zoom) when the zoom level must change. The next settled
     * scroll applies zoomToHeight and clears it.
     */
    private boolean zoomToLocationAfterDynamicCenter = false;
    private int zoomToHeight = 17;
    /**
     * One-shot skip flags for the centre address lookup. refreshMapViews skips one lookup when
     * either flag is true and then clears both. onScroll overwrites dontRefreshAfterScroll with
     * the pending-zoom flag just before it calls refreshMapViews.
     */
    private boolean dontRefreshAfterScroll = false;
    /**
     * Set when a chosen address (search result, list pick, drawn preview route) moves the map, so
     * the following lookup does not replace the chosen address with the geocoded centre.
     */
    private boolean dontRefreshAfterSearch = false;

    // center the map on the location and zoom there once the map has scrolled
    private void dynamicCenterMap(GeoPoint location, int zoomHeight) {
        // Example: showMyLocation passes 17. At zoom 14 the animated move starts now, and onScroll
        // zooms to 17 once the move has settled.
        dynamicCenterMap(location);
        // The zoom is not applied here. It is stored and applied by mDelayedRefreshListener once the
        // scroll from the animation arrives, so that the zoom does not interrupt the animation.
        this.zoomToHeight = zoomHeight;
        // The zoom is flagged only when the level differs, because a pending zoom also makes the
        // next scroll skip its address lookup.
        if (mMapView.getZoomLevel() != zoomHeight) {
            this.zoomToLocationAfterDynamicCenter = true;
        }
    }

    // while status is above 1 the center is shifted by a part of the visible span
    private void dynamicCenterMap(GeoPoint newLocation) {

        // Remembers the unshifted point, so a later recenter can start from the real target rather
        // than the shifted one.
        last_centered = newLocation;
        // During an active order (previous status 2, 3 or 4) the point is placed below the screen
        // centre, clear of the top panel.
        boolean centerLow = previousStatus > 1;

        if (!centerLow) {
            mMapController.animateTo(newLocation);
            Log.d("dynamicCenterMap", "!centerLow animated to " + newLocation.getLatitude() + ", " + newLocation.getLongitude());
            return;
        }

        // The old info display puts no panel over the map, so there is no shift.
        if (AppSettings.getUseOldTaxiInfoDisplay()) {
            mMapController.animateTo(newLocation);
        } else {
            try {
                // The shift is a fraction of the screen's geographic span, taken from the
                // projection of the top-left and bottom-right pixels.
                Point displaySize = new Point();
                WindowManager mWindowManager = getWindowManager();
                mWindowManager.getDefaultDisplay().getSize(displaySize);

                IGeoPoint loc1 = mMapView.getProjection().fromPixels(1, 1);
                IGeoPoint loc2 = mMapView.getProjection().fromPixels(displaySize.x, displaySize.y);
                double distLon = loc2.getLongitude() - loc1.getLongitude();
                // The longitude offset is multiplied by 0, so only the latitude moves.
                distLon *= 0;

                distLon = newLocation.getLongitude() + (distLon / displaySize.x);
                double distLat = loc2.getLatitude() - loc1.getLatitude();
                // Example: top latitude 45.810 and bottom 45.790 at a height of 2000 px give a
                // span of -0.020. Times -80 gives 1.6, and divided by 2000 gives 0.0008. The map
                // then centres 0.0008° north of the point, so the point shows below the centre.
                distLat *= -80;

                distLat = newLocation.getLatitude() + (distLat / displaySize.y);
                GeoPoint location = new GeoPoint(distLat, distLon);
                newLocation = location;
                mMapController.animateTo(location);
            } catch (Exception e) {
                mMapController.animateTo(newLocation);
            }
        }
        Log.d("dynamicCenterMap", "animated to " + newLocation.getLatitude() + ", " + newLocation.getLongitude());
    }


    /**
     * Reacts to scrolls and zooms only after the map has settled (DelayedMapListener), so a single
     * drag leads to a single address lookup and a single marker redraw.
     */
    private DelayedMapListener mDelayedRefreshListener = new DelayedMapListener(new MapListener() {
        @Override
        public boolean onScroll(ScrollEvent scrollEvent) {
            // In ekstra mode the minutes bubble is hidden while the map moves;
            // onGetNearestTaxiTime shows it again with the new value.
            if (AppSettings.getEnableEkstraMode()) {
                TextView tvTimeDisplay = findViewById(R.id.tvTimeDisplay);
                TextView tvMinTag = findViewById(R.id.tvMinTag);
                if (tvTimeDisplay != null && tvMinTag != null) {
                    tvTimeDisplay.setVisibility(View.GONE);
                    tvMinTag.setVisibility(View.GONE);
                }
            }
            Log.d("DelayedMapListener", "onScroll");
            // While a zoom from dynamicCenterMap is pending, this settle belongs to the centering
            // animation, so its address lookup is skipped.
            dontRefreshAfterScroll = zoomToLocationAfterDynamicCenter;
            refreshMapViews();
            // Unit distances are measured from SendMessageTask's location, which the centre lookup
            // just moved to the new centre unless the lookup was skipped.
            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
                onGetNearestTaxiTime();
            }
            // Every settled scroll counts as a move, including scrolls the app animates itself.
            // After one, location fixes stop recentering until the locate-me button clears the
            // flag.
            mapHasMoved = true;

            // Applies the zoom that dynamicCenterMap(point, zoom) stored, now that the centering
            // scroll is done.
            if (zoomToLocationAfterDynamicCenter) {
                zoomToLocationAfterDynamicCenter = false;
                mMapController.zoomTo(zoomToHeight);
            }
            return false;
        }

        @Override
        public boolean onZoom(ZoomEvent zoomEvent) {
            // Zoom events during an animation are ignored. A settled zoom always refreshes and
            // first clears any scroll skip.
            if (!mMapView.isAnimating()) {
                Log.d("DelayedMapListener", "onZoom");
                dontRefreshAfterScroll = false;
                refreshMapViews();
                if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                    refreshNearestTaxiTime();
                    onGetNearestTaxiTime();
                }
            }
            return false;
        }

    });

    // fills the focused address field with the address at the map center
    private DelayedMapListener mDelayedListener = new DelayedMapListener(new MapListener() {
        @Override
        public boolean onScroll(ScrollEvent scrollEvent) {
            // The field is chosen each time the listener fires, from the focus saved at the
            // select-on-map press: the pickup field when addressFocused, otherwise the destination
            // field.
            AutoCompleteTextView addressField = addressFocused
                    ? findViewById(R.id.acAddress)
                    : findViewById(R.id.acDestination);
            IGetLocationByCoordinates locationListener = new IGetLocationByCoordinates() {
                @Override
                public void onLocationFound(String result, double _latitude, double _longitude) {
                    addressField.setText(result);
                }

                @Override
                public void onNoLocation() {
                    addressField.setText(getResources().getText(R.string.no_address_found));
                }
            };
            // Reverse-geocodes the settled centre; the listener above writes either the address or
            // the no-address text into the chosen field.
            GetLocationByCoordinates getLocationByCoordinates = new GetLocationByCoordinates(MainActivity.this, MainActivity.this, locationListener);
            Location center = new Location("tmp");
            center.setLatitude(mMapView.getMapCenter().getLatitude());
            center.setLongitude(mMapView.getMapCenter().getLongitude());
            getLocationByCoordinates.getLocationByCoordinate(center);
            return false;
        }

        @Override
        public boolean onZoom(ZoomEvent zoomEvent) {
            return false;
        }
    });

    /**
     * Guards displaySearchingMarker, so the searching view is added once and removed once.
     */
    private boolean isSearchingMarkerShowing = false;

    /**
     * Indexes into getCompoundDrawables(), which returns left, top, right, bottom; the clear-text
     * code uses the right slot, index 2.
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;

    /**
     * Attached to both address fields; a tap on the right-hand clear icon empties the field.
     */
    private View.OnTouchListener onDrawableTouchListener = (view, event) -> clearTextOnDrawableTap(this, view, event);

    /**
     * Receives the reverse-geocoded centre address that FillLocationFromMapCenter asked for.
     */
    IGetLocationByCoordinates iGetLocationByCoordinates = new IGetLocationByCoordinates() {
        @Override
        public void onLocationFound(String result, double _latitude, double _longitude) {
            tvCenter.setText(result);
            // These coordinates, not the map centre, become the pickup position that bookNow
            // sends.
            serverReturnedLat = _latitude;
            serverReturnedLon = _longitude;

            AutoCompleteTextView addressfields = findViewById(R.id.acAddress);
            // The pickup field of the address form follows the centre only while the select-on-map
            // mode started with it focused.
            if (addressfields != null && addressFocused)
                addressfields.setText(result);

        }

        @Override
        public void onNoLocation() {
            // Zeros make bookNow fall back to the map centre for the pickup position.
            serverReturnedLat = 0;
            serverReturnedLon = 0;
            tvCenter.setText(getApplicationContext().getResources().getString(R.string.no_address_found));
        }
    };

    private IntentFilter mIntent;
    /**
     * Static. It is false while the map follows the user. Settled scrolls, the first location
     * update and pinned search results set it; locate-me, list picks and unpinned search results
     * clear it. The booking checks and many recenters read it.
     */
    public static boolean mapHasMoved = false;


    /**
     * overlay layer indicating current location
     */
    ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    /**
     * Marker for my current location
     */
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    /**
     * selected address overlay
     */
    ItemizedIconOverlay<OverlayItem> selectedAddressOverlay = null;
    /**
     * Pickup and destination markers of the address form. Back removes both, and select-on-map
     * removes the one being picked again.
     */
    ItemizedIconOverlay<OverlayItem> selectedDestinationOverlay = null;

    /**
     * Overlay items of the units on the map. refreshMapViews and unit-list replies start it
     * afresh, displaySortedMarkers appends to it from a background thread, DrawMapMarkers replaces
     * it, and refreshNearestTaxiTime reads a clone of it.
     */
    ArrayList<OverlayItem> items;
    /**
     * taxi locations overlays
     */
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    /**
     * Markers for Taxi Locations
     */
    ItemizedIconOverlay<OverlayItem> drivingTaxiOverlay;

    /**
     * Markers for Taxi Driving To Me
     */
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay; // Additions for driver taxi driving to me.

    /**
     * Handles taps on unit markers. Only items titled "CarMarker" react, and their snippet holds
     * the unit id.
     */
    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerListener
            = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
        @Override
        public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
            if (item.getTitle().compareTo("CarMarker") == 0) {
                // The map always pans to the tapped unit; the info request below goes out only
                // when marker clicks are enabled.
                mMapController.animateTo(item.getPoint());
                if (!AppSettings.getEnableMarkerClickable())
                    return false;
                Log.d("markerListener", item.getSnippet());
                String unitId = item.getSnippet();
                SendMessageTask sendMessageTask = new SendMessageTask(MainActivity.this, MainActivity.this.getApplicationContext());
                GetInformationAboutUnit getInformationAboutUnit = new GetInformationAboutUnit(unitId);
                // The unit's details return to onResponse as a GetInformationAboutUnit reply,
                // which opens the driver panel.
                sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getInformationAboutUnit);
                return false;
            }
            return false;
        }

        @Override
        public boolean onItemLongPress(final int index, final OverlayItem item) {
            return false;
        }
    };

    /**
     * Builds the screen in this order: Play services check, analytics, location permission
     * request, tick thread, start intent, map configuration and layout, drawer and buttons, map
     * setup, ekstra registration, restored order mode, centering on the last known location, push
     * receivers, and the location settings check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Location", "OnCreate");
        enableUpdateLocation = true;
        // Check if get Google Play is available and prompt the user to install it if needed
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }

        // The Facebook SDK is initialised before its logger is created, and every create logs one
        // event.
        FacebookSdk.sdkInitialize(getApplicationContext(), () -> Log.d("FacebookSDK", "onInitialized"));
        facebookLogger = AppEventsLogger.newLogger(getApplicationContext());
        facebookLogger.logEvent("MainActivity onCreate");

        // Device id source for anonymous orders and ekstra registration; it must exist before any
        // request below reads it.
        androidId = new AndroidId(MainActivity.this);
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // check for permissions
        if (!permission.hasPermissions(permissions)) {
            // The answer arrives in onRequestPermissionsResult with code 1340. Until then the map
            // stays on the default point.
            permission.requestMultiplePermissions(permissions, 1340);
        }

        // Asynchronous location update background thread
        if (threadLocationUpdate == null) {
            // Initialize min distance and refresh time of measures
            distanceMovedUpdateThreshold = AppSettings.getDistanceMovedUpdateThreshold();
            // Both limits are read from AppSettings before the thread starts, so the thread uses
            // them from its first tick.
            threadUpdateRefreshTime = AppSettings.getLocationUpdateAllowRefreshTime();

            // Started only when this instance has no tick thread yet.
            CreateAndStartThreadLocationUpdate();
        }

        // Allows disk and network calls on the main thread, which the Geocoder lookups in the
        // address-form click handlers make.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        widthE = size.x; heightE = size.y;
        Intent intent = getIntent();
        // mActivityState comes from the launching intent, or 0 when the intent is missing. The
        // extras below fall back to the default location only when the intent has no extras at
        // all; a bundle without "latitude" gives 0.0.
        mActivityState = intent == null ? 0 : intent.getIntExtra(Globals.EXTRA_CONNECTION_STATE, 0);
        completeBool = intent == null || intent.getExtras() == null ? false : intent.getExtras().getBoolean("completetomain");
        double _lat = intent == null || intent.getExtras() == null ? Double.valueOf(AppSettings.getDefaultLat()) : intent.getExtras().getDouble("latitude");
        double _lon = intent == null || intent.getExtras() == null ? Double.valueOf(AppSettings.getDefaultLon()) : intent.getExtras().getDouble("longitude");
        String _location = intent == null || intent.getExtras() == null ? "" : intent.getExtras().getString("location");

        // Local db holding the order flag, read below to restore the active-order mode.
        db = new DatabaseHandler(this);
        final Settings settings = Settings.getInstance(MainActivity.this);

        // initialize osmdroid library
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));

        // The osmdroid configuration was loaded just above, before the layout holding the map view
        // is inflated. Admin mode uses another drawer layout and also gets the application
        // updater.
        if (!AppSettings.getEnableAdminMode()) {
            setContentView(R.layout.layout_drawer);
        } else {
            setContentView(R.layout.layout_admin_drawer);
            applicationUpdater = new ApplicationUpdater(MainActivity.this);
        }

        // Locate necessary UI elements
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // Setup the navigation view
        navigationView = findViewById(R.id.nav_view);

        // Each drawer entry closes the drawer first. Entries that need a login show a Yes/No login
        // dialog instead while the user is logged out.
        navigationView.setNavigationItemSelectedListener(menuItem -> {

            mDrawerLayout.closeDrawers();

            int id = menuItem.getItemId();
            Intent intent1;

            switch (id) {
                case R.id.nav_order_history:
                    if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
                        intent1 = new Intent(MainActivity.this, ActivityOrderHistory.class);
                        startActivityForResult(intent1, Globals.REQUEST_ORDER_HISTORY);//ActivityOrderHistory
                    } else {
                        // With an active order, a message that login is unavailable during a
                        // booking replaces the login prompt.
                        if (mActivityState == 3) {
                            hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.no_login_while_booking_active), HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialogType.DoNothing,
                                    null);

                            return true;
                        }

                        hapticDialog.showHapticDialog(getString(R.string.title_activity_register_login), String.format(getString(R.string.dialog_login_to_use_function), getString(R.string.order_history)), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login,
                                null);
                    }
                    return true;
                case R.id.nav_settings:
                    if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
                        intent1 = new Intent(MainActivity.this, ActivitySetting.class);
                        intent1.putExtra("maintosetting", Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive());
                        startActivity(intent1);
                    } else {
                        hapticDialog.showHapticDialog(getString(R.string.title_activity_register_login), String.format(getString(R.string.dialog_login_to_use_function), getString(R.string.setting)), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
                    }
                    return true;
                case R.id.nav_credit_card:
                    if (Settings.getInstance(MainActivity.this).getLoginActive()) {
                        intent1 = new Intent(MainActivity.this, ActivityChangeCreditCard.class);
                        startActivityForResult(intent1, Globals.REQUEST_CREDIT_CARD_SETTINGS);
                    } else {
                        hapticDialog.showHapticDialog(getString(R.string.title_activity_register_login), String.format(getString(R.string.dialog_login_to_use_function), getString(R.string.bt_card_details)), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
                    }
                    return true;
                case R.id.nav_login:
                    // Login and logout are offered only while there is no order; in any other
                    // session state the tap does nothing.
                    if (Model.currentState == Model.SessionState.WithoutOrder) {
                        // If there is no active order we can show the login page
                        if (!Settings.getInstance(MainActivity.this).getLoginActive()){
                            // The entry title is refreshed from the stored login state on each
                            // tap.
                            menuItem.setTitle(getResources().getString(R.string.login));
                            if (mActivityState == 3){
                                hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.no_login_while_booking_active), HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialogType.DoNothing, null);
                            } else {
                                intent1 = new Intent(MainActivity.this, ActivityLogin.class);
                                startActivityForResult(intent1, Globals.REQUEST_LOGIN);
                            }
                        } else {
                            menuItem.setTitle(getResources().getString(R.string.logout));
                            if (mActivityState == 3){
                                hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.no_logout_while_booking_active), HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialogType.DoNothing, null);
                            } else {
                                // Logout sends LogOff with the stored credentials and clears them
                                // locally at once, without waiting. The LogOffResponse then opens
                                // the login screen.
                                SendMessageTask messageTask = new SendMessageTask(MainActivity.this, getApplicationContext());

                                // onResponse hides the loading dialog as soon as any reply
                                // arrives.
                                loadingDialog.showLoading("", layout_parent_main);// Show a loading dialog

                                LogOff logOff = new LogOff();
                                logOff.setEmail(settings.getEmail()).setPassword(settings.getPassword());
                                messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logOff);
                                settings.setMobile("");
                                settings.setEmail("");
                                settings.setPassword("");
                                settings.setLoginActive(false);
                                settings.setName("");
                                settings.setSurname("");
                            }
                        }
                    }
                    return true;
                case R.id.nav_find_location:
                    // Menu search stops location fixes from moving the map while the search screen
                    // is open.
                    enableUpdateLocation = false;
                    intent1 = new Intent(MainActivity.this, SearchActivity.class);
                    intent1.putExtra("myLocationInsertLat", latitude);
                    intent1.putExtra("myLocationInsertLon", longitude);
                    intent1.putExtra("maintosearch", Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive());
                    startActivityForResult(intent1, Globals.REQUEST_SEARCH);
                    return true;
                case R.id.nav_active_vehicles:
                    if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
                        startActivityForResult(new Intent(MainActivity.this, ActivityActiveVehicles.class), Globals.REQUEST_ADMIN_ACTIVE_VEHICLES);
                    } else {
                        hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login), String.format(getResources().getString(R.string.dialog_login_to_use_function), getResources().getString(R.string.activeVehicles)), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
                    }
                    return true;
                case R.id.nav_messages:
                    if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
                        // check if there is any currently active order
                        if ((Model.currentState == Model.SessionState.WaitingForTaxi || Model.currentState == Model.SessionState.Driving)){
                            // Messaging opens only while the customer is waiting for the taxi or
                            // riding.
                            startActivityForResult(new Intent(MainActivity.this, MessagingActivity.class), Globals.REQUEST_MESSAGING);
                        } else {
                            if (currentStatus != -1)
                                return true;
                            // Show the default no active orders dialog
                            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_no_active_orders_title), getResources().getString(R.string.dialog_no_active_orders_message), HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialogType.DoNothing, null);
                        }
                    } else {
                        hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login), String.format(getResources().getString(R.string.dialog_login_to_use_function), getResources().getString(R.string.btn_messages_text)), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
                    }
                    return true;
                case R.id.nav_waiting_targets:
                    if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
                        startActivityForResult(new Intent(MainActivity.this, WaitingTargetsActivity.class), Globals.REQUEST_WAITING_TARGETS);
                    } else {
                        hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login), String.format(getResources().getString(R.string.dialog_login_to_use_function), "Waiting Targets"), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
                    }
                    return true;
                case R.id.nav_my_locations:
                    if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
                        startActivityForResult(new Intent(MainActivity.this, MyLocationsActivity.class), Globals.REQUEST_MY_LOCATIONS);
                    } else {
                        hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login), String.format(getResources().getString(R.string.dialog_login_to_use_function), getResources().getString(R.string.my_locations)), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
                    }
                    return true;
                // Only this entry breaks out of the switch; every other case returns, so the
                // update check below runs for this entry alone.
                case R.id.nav_update_app:
                    break;
                default:
                    return true;
            }

            applicationUpdater.checkForUpdate();

            return true;
        });
        // The drawer header opens the company website through followLinkOnClickListener.
        View headerLayout = navigationView.getHeaderView(0);
        headerLayout.setOnClickListener(followLinkOnClickListener);

        if(!Settings.getInstance(this).getLoginActive()){
            navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.login));
        } else {
            navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.logout));
        }

        // The card entry exists only in some layouts. When present, it is shown only when the
        // price is shown after the ride.
        if (navigationView.getMenu().findItem(R.id.nav_credit_card) != null)
            navigationView.getMenu().findItem(R.id.nav_credit_card).setVisible(AppSettings.getEstimatedPriceShownAfterRide());

        // The messages entry is hidden
        navigationView.getMenu().findItem(R.id.nav_messages).setVisible(false);

        llTopMapView = findViewById(R.id.llTopMapView);

        layout_parent_main = findViewById(R.id.layout_parent_main);
        // Runs on every layout pass of the main layout.
        layout_parent_main.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            hideSystemUIWithDelay();
        });
        // counts the launches and asks for a store rating when the time has come
        RateAppDialog.appLaunched(this, layout_parent_main);

        locateMeButton = findViewById(R.id.locateMeButton);
        locateMeButton.setOnClickListener(view -> {
            // Locate-me hands the map back to location tracking: fixes recenter again, and the
            // next marker redraw centres on the user.
            mapHasMoved = false;
            enableUpdateLocation = true;
            // With a fix, markMyLocation redraws the marker and, since following is now on,
            // centres on it. Without a fix, showMyLocation turns following on and waits for the
            // first fix.
            if (myTrueLocation != null) {
                markMyLocation();
            } else {
                showMyLocation();
            }
        });

        callCenterButton = findViewById(R.id.callCenterButton);
        // The call-centre button opens the dialer with the configured number (ACTION_DIAL), which
        // needs no call permission.
        if (AppSettings.getEnableCallCenterButton()) {
            callCenterButton.setOnClickListener(view -> {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AppSettings.getCallCenterPhoneNumber())));
            });
            callCenterButton.setVisibility(View.VISIBLE);
        } else {
            callCenterButton.setVisibility(View.GONE);
        }

        // First map setup; onRequestPermissionsResult runs it again once location is granted.
        initializeOSMap();

        SendMessageTask messageTask = new SendMessageTask(MainActivity.this, getApplicationContext());
        // Stays "" without the phone-state permission, so the second registration below then
        // depends on a stored email alone.
        String deviceIMEI = "";

        if (permission.checkReadPhoneStatePermission()) {
            try {
                deviceIMEI = androidId.getAndroidId();
                // Ekstra mode first registers the device anonymously. Its reply stores the ekstra
                // user id and sends the full registration again.
                if(deviceIMEI.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) {
                    if (AppSettings.getEnableEkstraMode()) {
                        AddAnonymousAppUserLocallyForEkstra addAnonymousAppUserLocallyForEkstra = new AddAnonymousAppUserLocallyForEkstra();
                        addAnonymousAppUserLocallyForEkstra.setDeviceType("android").setImei(deviceIMEI);
                        messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addAnonymousAppUserLocallyForEkstra);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The full ekstra registration is also sent now, with whatever ekstra user id Settings
        // already holds. It needs a new task because an AsyncTask can run only once.
        if(deviceIMEI.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) {
            messageTask = new SendMessageTask(MainActivity.this, getApplicationContext());
            if (AppSettings.getEnableEkstraMode()) {
                AddAppUserLocallyForEkstra addAppUserLocallyForEkstra = new AddAppUserLocallyForEkstra();
                addAppUserLocallyForEkstra.setName(settings.getName()).setSurname(settings.getSurname()).setPhone(settings.getMobile())
                        .setEmail(settings.getEmail()).setPassword(settings.getPassword()).setDeviceToken("")
                        .setDeviceType("android").setImei(deviceIMEI).setEkstraIdAppUser(settings.getEkstraIdAppUser());
                messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addAppUserLocallyForEkstra);
            }
        }

        // Default location from the app settings
        searchLat = Double.parseDouble(AppSettings.getDefaultLat());
        // The pickup defaults to the configured default point until a search or list pick replaces
        // it.
        searchLon = Double.parseDouble(AppSettings.getDefaultLon());

        rlTimeDisplay = findViewById(R.id.rlTimeDisplay);
        tvCenter = findViewById(R.id.tvCenter);
        tvStatusDisplay = findViewById(R.id.tvStatusDisplay);
        myLayout = findViewById(R.id.myLayout);
        // Tapping the address panel opens the search screen.
        myLayout.setOnClickListener(this::addressTextClicked);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myLayout.setElevation(20);
        }

        llStatusDisplay = findViewById(R.id.llStatusDisplay);
        btnBookNow = findViewById(R.id.btnBookNow);
        btnOpenMenu = findViewById(R.id.btnOpenMenu);
        frameMap = findViewById(R.id.framelayoutMap);


        // An order recorded as active in the local db restores mode 3 when the user is logged in
        // or anonymous orders are allowed.
        if((Settings.getInstance(this.getApplicationContext()).getLoginActive() || AppSettings.getEnableAnonymousOrders()) && db.getStatus().equals("true")){
            mActivityState = 3;
        }

        // btnBookNow starts with its layout id, btnBookNow, which onClick maps to opening the
        // booking form; the setId calls below may change that mode.
        btnBookNow.setOnClickListener(this);//book_now_button
        btnOpenMenu.setOnClickListener(button -> toggleLeftMenu());

        // Definiziraj gdje ce se hendlati promjene lokacije
        gps = new FusedLocationTracker(this, this, layout_parent_main);
        // Centres on the last known location, or on the default point when none is known; live
        // fixes arrive later through onLocationReceived.
        gps.getLastKnownLocation(location -> {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                dynamicCenterMap(new GeoPoint(latitude, longitude));
            } else {
                latitude = Double.parseDouble(AppSettings.getDefaultLat());
                longitude = Double.parseDouble(AppSettings.getDefaultLon());
                dynamicCenterMap(new GeoPoint(latitude, longitude));
            }
        });

        txbButtonText = findViewById(R.id.txbButtonTitle);

        // Coming from a completed booking: the pickup is saved to Settings for onResume and the
        // status handlers, and the db marks the order active.
        if(completeBool) {
            myLayout.setVisibility(View.GONE);
            settings.setLat(String.valueOf(_lat));
            settings.setLon(String.valueOf(_lon));
            settings.setLocation(_location);
            mActivityState = 3;
            db.updateStatus(settings.getEmail(),settings.getPassword(),"true");
        } else if (mActivityState == 3){
            //since activity has been initialised into this state, it shows an order is pending
            //thus we accommodate our ui for it.
            btnBookNow.setId(R.id.cancel_taxi_button);
            txbButtonText.setText(getResources().getString(R.string.btn_canceltaxi_str));
            tvCenter.setVisibility(View.GONE);
        } else {//inactive vehicle state
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
        }

        if (AppSettings.getEnableRequestCategories()) {
            // Get all possible car categories that we can order
            requestCategories();
        }
        // Subscribes to the "alerts" topic. Pushes reach this screen as broadcasts handled by
        // pushReceiver.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().subscribeToTopic("alerts");
        // Broadcast actions for messages to the customer and for the taxi's arrival; the chat's
        // "NOW" comes through the local broadcast manager. onDestroy unregisters both.
        registerAppReceiver(pushReceiver, "MESSAGE_TO_CUSTOMER", "VEHICLE_ARRIVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("NOW"));
        Braintree.getClientToken();

        // Refresh the nearest taxi time
        if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
            refreshNearestTaxiTime();
            onGetNearestTaxiTime();
        }

        // Asks users with a stored email for GDPR consent, once.
        showGDPRConsentDialog();

        llLocationServicesDisabled = findViewById(R.id.llLocationServicesDisabled);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llLocationServicesDisabled.setElevation(20);
        }
        btnEnableLocationServices = findViewById(R.id.btnEnableLocationServices);
        // The banner button repeats the location settings check below.
        btnEnableLocationServices.setOnClickListener(this::requestGpsSettings);
        // Checks location settings at start. A failure the system can fix shows the system dialog,
        // whose answer returns as REQUEST_GPS.
        requestGpsSettings(null);
    }

    /**
     * Location was switched on or off: locate-me is hidden and the banner shown while it is off.
     */
    @Override
    protected void onLocationStateChanged(boolean isEnabled) {
        super.onLocationStateChanged(isEnabled);
        locateMeButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        llLocationServicesDisabled.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs after every settled scroll or zoom. It looks up the centre address unless a skip flag
     * is set, then rebuilds the nearest-unit markers and stops location fixes from recentering.
     */
    private void refreshMapViews() {
        // a scroll or a search skips one central location refresh
        if (!dontRefreshAfterScroll && !dontRefreshAfterSearch) {
            // The lookup's onPreExecute runs at once on this thread and moves latitude/longitude
            // and SendMessageTask's location to the map centre.
            new GetCentralLocation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // One skip clears both flags. Example: a search result sets dontRefreshAfterSearch,
            // and the settle of its recenter uses the skip up.
            dontRefreshAfterScroll = false;
            dontRefreshAfterSearch = false;
        }

        // Starts an empty list, which displaySortedMarkers fills from its own thread.
        items = new ArrayList<OverlayItem>();

        displaySortedMarkers();
        // After any settled move, location fixes no longer recenter until locate-me or
        // showMyLocation turns following back on.
        enableUpdateLocation = false;
    }




    /**
     * Configures the map view: tile source, zoom controls, tile threads and cache, zoom 17,
     * centering on the default point when location is not granted, an empty overlay and the
     * delayed refresh listener.
     */
    private void initializeOSMap() {
        //OSMap initialization
        mMapView = findViewById(R.id.map);
        mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        // Zoom buttons appear only in admin mode with the setting on; pinch zoom is always on.
        if (AppSettings.getEnableAdminMode() &&
                AppSettings.getEnableMapZoomControls()) {
            mMapView.setBuiltInZoomControls(true);
        } else {
            mMapView.setBuiltInZoomControls(false);
        }
        mMapView.setMultiTouchControls(true);
        IConfigurationProvider config = Configuration.getInstance();
        // Tiles download on up to 8 threads and are cached in the app's files directory.
        config.setTileDownloadThreads((short) 8);
        config.setOsmdroidTileCache(getApplicationContext().getFilesDir());
        mMapController = (MapController) mMapView.getController();
        mMapController.setZoom(17);

        // AppSettings is initialised here when its default point is not loaded yet, because the
        // lines below parse that point.
        if (AppSettings.getDefaultLat() == null) {
            AppSettings.initialize(getApplicationContext());
        }
        gPt = new GeoPoint(Double.parseDouble(AppSettings.getDefaultLat()),
                Double.parseDouble(AppSettings.getDefaultLon()));

        // With location granted, the fix or the last known location centres the map instead.
        if (!permission.checkFineLocationPermission()) {
            mMapController.setCenter(gPt);
        }

        items = new ArrayList<>();
        // An empty overlay with no gesture listener.
        ItemizedIconOverlay<OverlayItem> itemizedIconOverlay = new ItemizedIconOverlay<>(items, null, this);
        mMapView.getOverlays().add(itemizedIconOverlay);
        mMapView.addMapListener(mDelayedRefreshListener);
        mMapView.setTileProvider(new MapTileProviderBasic(getApplicationContext()));
    }


    /**
     * Results of the screens started from here, told apart by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Login or logout may have changed, so the drawer entry title follows the stored state.
        if (requestCode == Globals.REQUEST_LOGOFF || requestCode == Globals.REQUEST_LOGIN) {
            // refresh the login/logout menu title
            NavigationView navigationView = findViewById(R.id.nav_view);
            if (!Settings.getInstance(this).getLoginActive()) {
                navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.login));
            } else {
                navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.logout));
            }
        } else if (requestCode == Globals.REQUEST_SEARCH) {
            // A cancelled search returns no data, and nothing changes.
            if (data == null) return;
            searchAddress = data.getStringExtra("searchterm");
            // Missing extras keep the previous pickup coordinates.
            searchLat = data.getDoubleExtra("searchLat", searchLat);
            searchLon = data.getDoubleExtra("searchLon", searchLon);
            // The chosen coordinates become the pickup that bookNow sends.
            serverReturnedLat = searchLat;
            serverReturnedLon = searchLon;

            // showSearchedAddress true pins the map on the result: it jumps there below and
            // following stops. False keeps following on and only animates there when the map has
            // not moved.
            mapHasMoved = data.getBooleanExtra("showSearchedAddress", false);
            dontRefreshAfterScroll = data.getBooleanExtra("dontRefreshAfterScroll", false);
            enableUpdateLocation = !mapHasMoved;

            // The move this result causes must not look up the centre address over the chosen one.
            dontRefreshAfterSearch = true;
            if (!enableUpdateLocation) {
                mMapController.setCenter(new GeoPoint(searchLat, searchLon));
            }

            // A result without an address leaves the text fields as they were.
            if (searchAddress != null) {
                tvCenter.setText(searchAddress);
                final AutoCompleteTextView autoComplTextView = findViewById(R.id.acAddress);
                if (autoComplTextView != null)
                    autoComplTextView.setText(searchAddress);


                gPt = new GeoPoint(searchLat, searchLon);

                if (!mapHasMoved)
                    dynamicCenterMap(gPt);

            }

        } else if (requestCode == Globals.REQUEST_BOOK) {

            if (resultCode == RESULT_OK) {

                if (data == null) return;

                // Booking confirmed: the session counts as searching for a taxi until the first
                // status reply says otherwise.
                Model.currentState = Model.SessionState.SearchingForTaxi;
                didntGetTaxiClicked = false; // a new order: its end opens the rating again

                if (rlTimeDisplay != null)
                    rlTimeDisplay.setVisibility(View.GONE);

                Settings mSettings = Settings.getInstance(getApplicationContext());

                searchLat = data.getDoubleExtra("latitude", searchLat);
                searchLon = data.getDoubleExtra("longitude", searchLon);
                String address = data.getStringExtra("location");
                // A missing extra counts as completed.
                completeBool = data.getBooleanExtra("bookComplete", true);

                gPt = new GeoPoint(searchLat, searchLon);
                dynamicCenterMap(gPt);

                // Completed: the pickup is stored for onResume and the status handlers, mode 3 is
                // entered, and the db marks the order active.
                if (completeBool) {

                    myLayout.setVisibility(View.GONE);
                    mSettings.setLat(String.valueOf(searchLat));
                    mSettings.setLon(String.valueOf(searchLon));
                    mSettings.setLocation(address);

                    mActivityState = 3;

                    db.updateStatus(mSettings.getEmail(), mSettings.getPassword(), "true");

                } else {
                    // Not completed: the button offers cancel only if an order was already active,
                    // otherwise Book Now.
                    if (mActivityState == 3) {
                        btnBookNow.setId(R.id.cancel_taxi_button);
                        txbButtonText.setText(getResources().getString(R.string.btn_canceltaxi_str));

                        tvCenter.setVisibility(View.GONE);
                    } else {
                        btnBookNow.setId(R.id.book_now_button);
                        txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                    }
                }

                if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                    refreshNearestTaxiTime();
                    onGetNearestTaxiTime();
                }

                // poll the ride status periodically
                if (repeatTask != null)
                    repeatTask.cancel();
                // Status polling starts 1000 ms after the return. When location is on and the
                // order is active, the onResume that follows this result replaces this timer with
                // its own.
                repeatTask = new Timer();
                repeatTask.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        onStatus();
                    }
                }, 1000, repeatInterval);
            }
        } else if (requestCode == Globals.REQUEST_RATING) {
            // Rating done: the map goes back to the returned point, and the next finished order
            // may open a rating again.
            if (resultCode == RESULT_OK) {

                searchLat = data.getDoubleExtra("latitude", searchLat);
                searchLon = data.getDoubleExtra("longitude", searchLon);

                dynamicCenterMap(new GeoPoint(searchLat, searchLon));
                alertOnRateRide = false;
            }
        } else if (requestCode == Globals.REQUEST_CREDIT_CARD_PAYMENT) {
            // The payment screen's result extras are passed on unchanged to the rating screen.
            if (resultCode == RESULT_OK) {

                Intent intent = new Intent(this, RateRideActivity.class);
                intent.putExtras(data);
                startActivityForResult(intent, Globals.REQUEST_RATING);

            }
        } else if (requestCode == Globals.REQUEST_GPS) {
            // Answer from the system's location settings dialog.
            switch (resultCode) {
                case RESULT_OK:
                    locateMeButton.setVisibility(View.VISIBLE);
                    llLocationServicesDisabled.setVisibility(View.GONE);
                    // Location was just turned on, so a fix is requested.
                    gps.getLocation();
                    break;
                case RESULT_CANCELED:
                    locateMeButton.setVisibility(View.GONE);
                    llLocationServicesDisabled.setVisibility(View.VISIBLE);

                    break;
            }
        }
    }

    /**
     * Asks the settings client whether the location settings meet the tracker's request. view is
     * unused, so onCreate passes null.
     */
    @SuppressLint("RestrictedApi")
    public void requestGpsSettings(View view) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.gps.getLocationRequest());
        @SuppressLint("MissingPermission") Task<LocationSettingsResponse> rs = LocationServices.getSettingsClient(MainActivity.this).checkLocationSettings(builder.build());
        rs.addOnSuccessListener(MainActivity.this, (LocationSettingsResponse response) -> {
                    llLocationServicesDisabled.setVisibility(View.GONE);
                }
        );
        // A failure the system can fix shows its dialog, answered in onActivityResult with
        // REQUEST_GPS. Other failures, and a failed dialog start, leave the banner as it is.
        rs.addOnFailureListener(MainActivity.this, (Exception e) -> {
            if (e instanceof ResolvableApiException) {
                ResolvableApiException rae = (ResolvableApiException) e;
                try {
                    rae.startResolutionForResult(MainActivity.this, Globals.REQUEST_GPS);
                } catch (IntentSender.SendIntentException sendEx) {

                }
            }
        });
    }

    /**
     * Shows the GDPR notice to users with a stored email until they press a button once; the
     * choice is kept in the "GDPR" preferences file.
     */
    private void showGDPRConsentDialog() {
        String userEmail = Settings.getInstance(this).getEmail();
        if (userEmail.length() > 0) {
            final String MyPREFERENCES = "GDPR";
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            boolean neverShowAgain = sharedPreferences.getBoolean("neverShowAgain", false);
            if (neverShowAgain) {
                return;
            }

            // Any button of the Confirm dialog stores neverShowAgain, so the notice does not
            // return.
            hapticDialog.showHapticDialog(getString(R.string.gdprTitle), getString(R.string.gdprMessage), HapticDialog.HapticDialogButtonType.Confirm, (response, button, data) -> {
                if (editor != null) {
                    editor.putBoolean("neverShowAgain", true);
                    editor.apply();
                }
            }, HapticDialog.HapticDialogType.DoNothing, null);
        }
    }

    /**
     * Push messages from MyFirebaseMessagingService: the taxi's arrival shows the one-time arrival
     * dialog, a message to the customer counts as unread; the chat's "NOW" sets the unread count.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Arrival is reported once per order; the flag is shared with the driving-status
            // handler.
            if ("VEHICLE_ARRIVED".equals(intent.getAction())) {
                if (!isNotifyDriverArrived) {
                    isNotifyDriverArrived = true;
                    hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.taxi_arrived), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing);
                }
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Index 1 of messageReceived holds the unread count.
            String[] read = intent.getStringArrayExtra("messageReceived");
            // Example: an array [x, "3"] stores 3. With no array, a stored 2 becomes 3.
            int unread = read != null ? Integer.parseInt(read[1]) : prefs.getInt("msgs_unread", 0) + 1;
            prefs.edit().putInt("msgs_unread", unread).apply();
            setMessageButtonNumber(unread);
        }
    };

    /**
     * Posts the title change to the UI thread, so callers on other threads may use it. Example: 3
     * gives "<messages label> (3)"; 0 or less shows the plain label.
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

    /**
     * The count comes from the stored "msgs_unread", not from number_of_messages. It shows only
     * when both the stored login and is_logged_in are true; no-order replies pass false and order
     * replies pass true. With messaging disabled, the entry is hidden.
     */
    public void showHideMessageButton(boolean is_logged_in, int number_of_messages) {
        MenuItem messagesMenu = navigationView.getMenu().findItem(R.id.nav_messages);
        if (AppSettings.getEnableMessagingAndPushNotifications()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); //default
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
        // Fixes are ignored without fine location permission.
        if (!this.permission.checkFineLocationPermission()) {
            return;
        }

        // Both coordinates at 0 means no location yet, so this fix recenters even if the map
        // moved.
        if (latitude == 0.0 && longitude == 0.0) {
            isFirstLocationChange = true;
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // myTrueLocation always holds the device's last fix, while latitude/longitude may later be
        // overwritten with the map centre or the taxi position.
        myTrueLocation = new Location("myTrueLocation1x33");
        myTrueLocation.setLatitude(latitude);
        myTrueLocation.setLongitude(longitude);
        Log.d("onLocationReceived", latitude + ", " + longitude);
        Location tmpCenter = new Location("tmpCenter");
        tmpCenter.setLatitude(latitude);
        tmpCenter.setLongitude(longitude);

        // Recenters only while the map follows the user, or on the first fix.
        if (!mapHasMoved || isFirstLocationChange) {
            markMyLocation();
            dynamicCenterMap(new GeoPoint(location));
        }

        // locationUpdate sets mapHasMoved, so after the first fix later fixes do not recenter
        // unless locate-me resets it.
        locationUpdate();
        isFirstLocationChange = false;
    }

    /**
     * Only opens the drawer; the drawer's item listener and its own gestures close it.
     */
    public void toggleLeftMenu() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }


    /**
     * Unrotated version of the method below.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        return createDrawableFromView(context, view, 0.0f);
    }

    /**
     * Renders view into a bitmap and returns a copy rotated by rotation degrees. context must be a
     * MainActivity, because the screen size is read through its window manager.
     */
    public static Bitmap createDrawableFromView (Context context, View view, float rotation)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The view is measured with the screen's pixel width and height, then laid out at the
        // measured size from its current top-left corner.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(view.getLeft(), view.getTop(), view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        // A 90° rotation swaps width and height; 0 returns a copy of the same size.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Starts the tick thread. canUpdateLocationByTime starts true, and each 5000 ms tick keeps it
     * true and resets the counter. Only after something clears the flag does the counter climb;
     * the flag is set again once threadPassedTime reaches threadUpdateRefreshTime, four ticks for
     * 20000 ms.
     */
    private void CreateAndStartThreadLocationUpdate() {
        threadPassedTime = 0;
        canUpdateLocationByTime = true;
        shouldUpdateTimeThreadRun = true;
        threadLocationUpdate = new Thread(() -> {
            while (shouldUpdateTimeThreadRun) {
                try {
                    Thread.sleep(threadUpdateTime);
                    threadPassedTime += threadUpdateTime;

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

    /**
     * Restarts the map and services and rebuilds the screen for the current mode. With location
     * on, mode 3 restores the order view and starts status polling, while other modes fetch units,
     * show Book Now, show a pending search result once and start unit polling. With location off,
     * only a pending search result is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mMapView.onResume();


        // Play services are checked again, since they may have changed while the activity was
        // paused.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null &&
                (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            if (mActivityState == 3) {
                // After a customer-in-car status the button offers didn't-get-taxi; before that it
                // offers cancel.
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
                // Pickup stored as strings by the booking result or the start intent.
                double lat = Double.parseDouble(settings.getLat());
                double lon = Double.parseDouble(settings.getLon());
                String location = settings.getLocation();
                try {
                    locateMe = false;
                    latitude = lat;
                    longitude = lon;

                    gPt = new GeoPoint(lat, lon);
                    if (!mapHasMoved) {
                        dynamicCenterMap(gPt);
                    }
                    // The map is pinned on the pickup, and location following stops.
                    mapHasMoved = true;
                    enableUpdateLocation = false;

                    LayoutInflater inflater = (LayoutInflater) new ContextThemeWrapper(getApplicationContext(), R.style.Transparent).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup frameLayout = findViewById(R.id.framelayoutMap);
                    View infoMarkerView = inflater.inflate(R.layout.info_marker, frameLayout, false);
                    TextView tvCustomerCenter = infoMarkerView.findViewById(R.id.customerCenter);
                    tvCustomerCenter.setText(location);
                    // The pickup overlay is re-added only when it exists, the ride is not in
                    // progress and it is not already on the map.
                    if (customerLocationOverlay != null && NotificationSettings.getInstance(this).getDrivingStatus().equals("false")
                            && !mMapView.getOverlays().contains(customerLocationOverlay)) {
                        mMapView.getOverlays().add(customerLocationOverlay);
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }

                // Order status is polled on a timer thread, first after 1000 ms and then every
                // repeatInterval (10000 ms). onStatus therefore runs off the UI thread.
                // The timer onActivityResult started on the return from booking is stopped first.
                if (repeatTask != null)
                    repeatTask.cancel();
                repeatTask = new Timer();
                repeatTask.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        onStatus();
                    }
                }, 1000, repeatInterval);
            } else {
                // No active order: units are fetched now, before the poll's first run 1000 ms
                // later.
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

                // A search result is applied on the first resume after it;
                // searchAddressUnderDisplay blocks repeats.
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

                // Unit polling; onPause stops it.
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
     * Unit poll on a Timer thread: the first run comes after 1000 ms, then one every
     * repeatInterval.
     */
    void startRepeatingTask() {
        repGetTaxiNum = new Timer();
        repGetTaxiNum.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The free-taxi count is requested only when the nearest-time display is off,
                // since both write the same top line.
                if (getResources().getBoolean(R.bool.enable_nearest_taxi_time_display) == false) {
                    onGetAvailableTaxiNumber();
                }
                // onGetData sends nothing while an order is active.
                onGetData();
            }
        }, 1000, repeatInterval);
    }

    void stopRepeatingTask() {
        if (repGetTaxiNum != null)
            repGetTaxiNum.cancel();
    }

    /**
     * Stops location updates and both polls; onResume restarts what the current mode needs. The
     * broadcast receivers stay registered until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();

        if (gps != null) {
            gps.stopUsingGPS();
        }

        if (repeatTask != null)
            repeatTask.cancel();

        stopRepeatingTask();

        if (mIntent != null) {
            mIntent = null;
        }

        try {
            // In mode 1, without an open unit panel, the top panel is hidden.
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
        unregisterReceiver(pushReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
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
        // Opens BookingOverview for the centre address. A centre whose address is still being
        // looked up cannot be booked.
        if (tvCenter.getText().toString().equals(this.getResources().getString(R.string.searching_address))) {
            return;
        }

        // Nor can a centre while the map is still scrolling, since the centre is not final yet.
        if (!mMapView.getScroller().isFinished()) {
            return;
        }

        try {
            Intent intent = new Intent(MainActivity.this,
                    BookingOverview.class);
            intent.putExtra(Globals.EXTRA_LOCATION, tvCenter.getText().toString());
            IGeoPoint g = mMapView.getMapCenter();
            // Example: a found address at latitude 45.81 is sent as the pickup; after a failed
            // lookup (0) the map centre is sent. A real coordinate of exactly 0 also counts as
            // missing.
            intent.putExtra("latitude", serverReturnedLat != 0 ? serverReturnedLat : g.getLatitude());
            intent.putExtra("longitude", serverReturnedLon != 0 ? serverReturnedLon : g.getLongitude());

            // The destination is 0/0 and "" when none was chosen in the address form.
            intent.putExtra("destinationLatitude", searchDestinationLat);
            intent.putExtra("destinationLongitude", searchDestinationLon);
            intent.putExtra("destinationAddress", searchDestinationAddress);

            intent.putExtra("loginactive", Settings.getInstance(getApplicationContext()).getLoginActive());
            // null unless a specific unit is being booked from its panel.
            intent.putExtra("unitId", unitId);
            intent.putExtra("bookingNow", bookingNow);
            // Tariff from the last price-list update, if one has arrived.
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
            // Ekstra mode sends the alternate host of the nearest unit, which is the first entry
            // after sortedMarkers was sorted by distance.
            if (AppSettings.getEnableEkstraMode() && sortedMarkers != null && sortedMarkers.length > 0 && sortedMarkers[0] != null) {
                intent.putExtra("idAlternateHost", sortedMarkers[0].AlternateHostId);
            }
            // The booking result returns to onActivityResult with REQUEST_BOOK.
            Model.currentState = Model.SessionState.Ordering;
            startActivityForResult(intent, Globals.REQUEST_BOOK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unit polling stops while the booking screen is open; onResume restarts it when no order
        // results.
        stopRepeatingTask();
    }

    /**
     * Centres on the device's fix at zoom 17, unless the user moved the map while following was
     * off.
     */
    public void showMyLocation() {
        if (mapHasMoved && !enableUpdateLocation) {
            return;
        }
        // Following is turned back on even when no fix exists yet, so the first fix will recenter.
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

            // The centre still shows the searching text, so a fresh lookup replaces the pending
            // one.
            if (gcl != null) {
                gcl.cancel(true);
            }
            gcl = new GetCentralLocation();
            gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Opens the search screen with the current coordinates; location fixes stop moving the map in
     * the meantime.
     */
    public void addressTextClicked(View view) {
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
        startActivityForResult(intentsearch, Globals.REQUEST_SEARCH);
    }

    /**
     * Reverse-geocodes location for the centre address, but only while there is no order, so an
     * order's fixed pickup text is kept. It also sets SendMessageTask's location, the point units
     * are sorted from.
     */
    private void FillLocationFromMapCenter(Location location) {
        if (Model.currentState != Model.SessionState.WithoutOrder) {
            return;
        }

        Log.d("MainActivity", "FillLocationFromMapCenter " + location.getLatitude() + " " + location.getLongitude());
        SendMessageTask.locationLat = location.getLatitude();
        SendMessageTask.locationLon = location.getLongitude();

        GetLocationByCoordinates gLBC = new GetLocationByCoordinates(this, this, iGetLocationByCoordinates);
        gLBC.getLocationByCoordinate(location);
    }

    /**
     * Looks up the address at the current latitude/longitude pair.
     */
    private void FillLocationFromLatLng() {
        Location center = new Location("center");
        center.setLatitude(latitude);
        center.setLongitude(longitude);
        FillLocationFromMapCenter(center);
    }

    /**
     * Asks for confirmation; Yes sets callCancel and sends the cancel through
     * callFromCancelDialog.
     */
    public void cancelTaxi(View view) {
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.cancel_taxi_msg), HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialog.HapticDialogType.CancelTaxi, null);
    }

    public void callFromCancelDialog() {
        if (callCancel) {
            // The button stays disabled until a cancel reply with status 0 re-enables it.
            btnBookNow.setEnabled(false);
            bookComplete = "0";
            customerInCar = "0";
            taxiOnWay = "0";

            Settings settings = Settings.getInstance(this); // Provides Facade for stored settings in app.

            // The order is marked inactive locally before the server answers.
            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

            SendMessageTask sendTask = new SendMessageTask(this,
                    getApplicationContext());
            loadingDialog.showLoading("Processing...", layout_parent_main);

            CancelOrder cancelMsg = new CancelOrder(getApplicationContext());
            cancelMsg.setEmail(settings.getEmail()).setPassword(
                    settings.getPassword());

            // Ekstra mode logs the cancel with the user id, the host and the order id.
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
            // Ekstra mode always allows anonymous cancels.
            if (AppSettings.getEnableEkstraMode()) {
                enableAnonymousOrders = true;
            }
            // Logged out with anonymous orders allowed: a non-empty device id identifies the
            // order. Logged in: an empty id with the flag off. Logged out without anonymous
            // orders: neither is set.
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
            // The reply is a CancelOrderResponse, which onResponse handles by its cancel status.
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    cancelMsg);
        }
    }


    /**
     * Requests a server route between two points when online, and the reply goes to listener.
     * Offline, nothing is sent and no route appears.
     */
    public void callDrawRouteToTaxi(double startLat, double startLon, double endLat, double endLon, SendMessageTask.OnTaxiServiceResponseListener listener) {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (cd.isConnectingToInternet()) {
            SendMessageTask sendTask = new SendMessageTask(listener, getApplicationContext());
            GetRouteBetweenPoints gRP = new GetRouteBetweenPoints();
            // Coordinates are sent as Double.toString text, for example 45.8 becomes "45.8".
            gRP.setStartLat(Double.toString(startLat)).setStartLon(Double.toString(startLon)).setEndLat(Double.toString(endLat)).setEndLon(Double.toString(endLon));
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gRP);
        }
    }


    /**
     * This implementation of SendMessageTask.OnTaxiServiceResponseListener is called
     * when response from the server is received and fully parsed.
     *
     * @param request  the request that was sent
     * @param response the response to the request
     */
    @Override
    public void onResponse(TaxiMessage request, final TaxiMessageResponse response) {
        // A null reply is ignored, and any loading dialog stays visible.
        if (response == null) return;
        Log.d("MainActivity", "onResponse() " + response.getResponse());

        // Any reply ends the loading dialog.
        if (loadingDialog != null)
            loadingDialog.hideLoading();

        if (response.getResponse() == TaxiMessageResponse.RESPONSE_OK) {

            // Without an order, each OK reply first clears order leftovers: the searching view,
            // the order overlays, the route and the cancel button. Example: the first unit-list
            // reply after a cancel runs this before it draws units.
            if (currentStatus == 0) {
                driverImageSet = false;
                displaySearchingMarker(false);

                // Clear all the markers that are displayed on the map if we have the status response.
                mMapView.getOverlays().remove(drivingTaxiOverlay);
                mMapView.getOverlays().remove(customerLocationOverlay);
                mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
                mMapView.getOverlays().remove(myPath);

                /* Return the button view to "Book Now" */
                if (findViewById(R.id.llBookingCancelButton).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.llBookingCancelButton).setVisibility(View.GONE);
                    findViewById(R.id.llBookingButtons).setVisibility(View.VISIBLE);
                }

                if (AppSettings.getEnableEkstraMode() && rlTimeDisplay != null) {
                    rlTimeDisplay.setVisibility(View.VISIBLE);

                    // Without an order, remove the current order status.
                    if (llStatusDisplay != null) llStatusDisplay.setVisibility(View.GONE);
                }
            }

            // Route reply for this activity as listener, that is a route asked for by the status
            // handlers; the preview route uses its own listener.
            if (response instanceof GetRouteBetweenPointsResponse) {
                ArrayList<GeoPoint> points = new ArrayList<>();

                // The road's points are the stored taxi and pickup fields, each left out while 0,
                // not the points of the request.
                if (myAssignedTaxiLat != 0 && myAssignedTaxiLon != 0)
                    points.add(new GeoPoint(myAssignedTaxiLat, myAssignedTaxiLon));
                if (bookedTargetLat != 0 && bookedTargetLon != 0)
                    points.add(new GeoPoint(bookedTargetLat, bookedTargetLon));

                RoadManager rm = new OSRMRoadManager(this);

                // getRoad performs a blocking routing request, so it runs on its own thread; the
                // overlays change on the UI thread.
                new Thread(() -> {
                    Road road = rm.getRoad(points);
                    Polyline roadOverlay;
                    // If the road cannot be routed, the points the server returned are drawn
                    // instead.
                    if (road.mStatus == Road.STATUS_OK) {
                        roadOverlay = RoadManager.buildRoadOverlay(road);
                    } else {
                        ArrayList<GeoPoint> roadPoints = ((GetRouteBetweenPointsResponse) response).getPoints();
                        roadOverlay = new Polyline();
                        roadOverlay.setPoints(roadPoints);
                    }
                    roadOverlay.setColor(ContextCompat.getColor(getApplicationContext(), R.color.darkgray));
                    roadOverlay.setWidth(5);
                    runOnUiThread(() -> {
                        // Index 0 draws the route beneath the markers; the old route is removed
                        // after the new one is added.
                        mMapView.getOverlays().add(0, roadOverlay);
                        mMapView.getOverlays().remove(myPath);
                        myPath = roadOverlay;
                        mMapView.postInvalidate();
                    });
                }).start();

                // Midpoint of taxi and pickup, used as the centre before fitting both.
                GeoPoint centerOfBoundingBox = new GeoPoint((myAssignedTaxiLat + bookedTargetLat) / 2, (myAssignedTaxiLon + bookedTargetLon) / 2);


                ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                geoPoints.add(new GeoPoint(myAssignedTaxiLat, myAssignedTaxiLon));
                geoPoints.add(new GeoPoint(bookedTargetLat, bookedTargetLon));

                // Bounds of the two points, with the first point seeding all four. Example: taxi
                // 45.80/15.95 and pickup 45.81/15.97 give N 45.81, S 45.80, W 15.95, E 15.97.
                double latN = 0, latS = 0, lonW = 0, lonE = 0;
                double lat, lon;

                for (int i = 0; i < geoPoints.size(); i++) {
                    if (geoPoints.get(i) != null) {
                        lat = geoPoints.get(i).getLatitude();
                        lon = geoPoints.get(i).getLongitude();

                        if (i == 0 || lat > latN) {
                            latN = lat;
                        }

                        if (i == 0 || lat < latS) {
                            latS = lat;
                        }

                        if (i == 0 || lon < lonW) {
                            lonW = lon;
                        }

                        if (i == 0 || lon > lonE) {
                            lonE = lon;
                        }
                    }

                }

                // osmdroid's BoundingBox takes north, east, south, west.
                BoundingBox bbox = new BoundingBox(latN, lonE, latS, lonW);

                // Fits both points only while the map has not been moved.
                if (!mapHasMoved) {
                    dynamicCenterMap(centerOfBoundingBox);

                    mMapView.zoomToBoundingBox(bbox, true);
                }
            } else if (response instanceof CancelOrderResponse) {
                // Cancel outcome: 0 resets everything and reports the cancel, while 1, 2 and 3
                // reset the booking UI and each show their own message.
                int cancelOrderStatus = ((CancelOrderResponse) response).getCancelOrderStatus();

                if (cancelOrderStatus == 0) {
                    // Unit polling resumes at once.
                    startRepeatingTask();
                    mMapView.getOverlays().remove(myPath);
                    mMapView.getOverlays().remove(customerLocationOverlay);
                    refreshCountdown = false;
                    llTopMapView.setVisibility(View.GONE);
                    if (llStatusDisplay != null)
                        llStatusDisplay.setVisibility(View.GONE);

                    Settings settings = Settings.getInstance(this);
                    db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

                    UnregisterSettings registerSettings = UnregisterSettings.getInstance(this);
                    // Stores "3" as the device-book value, as onNoOrderResponse does when an order
                    // ends.
                    registerSettings.setDevicebook("3");

                    NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
                    notificationSettings.setTaxiOnWay("0");
                    notificationSettings.setBookComplete("0");
                    notificationSettings.setCustomerInCar("0");

                    if (repeatTask != null)
                        repeatTask.cancel();

                    myLayout.setVisibility(View.VISIBLE);
                    tvCenter.setVisibility(View.VISIBLE);

                    if (getResources().getBoolean(R.bool.show_driver_id)) {
                        myLayout.setVisibility(View.GONE);
                    }

                    mMapView.getOverlays().remove(customerLocationOverlay);

                    btnBookNow.setId(R.id.book_now_button);
                    txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                    mActivityState = 1;
                    // Back to no order, so unit lists and marker redraws are accepted again.
                    Model.currentState = Model.SessionState.WithoutOrder;

                    // The OrderCancelled dialog's Close fetches units again.
                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener,
                            HapticDialog.HapticDialogType.OrderCancelled, null);

                    // Re-enables the button that was disabled when the cancel was sent.
                    btnBookNow.setEnabled(true);
                    if (gcl != null)
                        gcl.cancel(true);
                    // The centre address is looked up again for the next booking.
                    gcl = new GetCentralLocation();
                    gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (cancelOrderStatus == 1) {
                    llTopMapView.setVisibility(View.GONE);
                    startRepeatingTask();

                    Settings settings = Settings.getInstance(this);
                    db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

                    if (repeatTask != null)
                        repeatTask.cancel();
                    myLayout.setVisibility(View.VISIBLE);
                    tvCenter.setVisibility(View.VISIBLE);

                    if (getResources().getBoolean(R.bool.show_driver_id)) {
                        myLayout.setVisibility(View.GONE);
                    }
                    mMapView.getOverlays().remove(customerLocationOverlay);
                    btnBookNow.setId(R.id.book_now_button);
                    txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                    mActivityState = 1;

                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce1), HapticDialog.HapticDialogButtonType.Close,
                            hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
                } else if (cancelOrderStatus == 2) {
                    llTopMapView.setVisibility(View.GONE);
                    startRepeatingTask();
                    mMapView.getOverlays().remove(myPath);
                    refreshCountdown = false;
                    if (llStatusDisplay != null)
                        llStatusDisplay.setVisibility(View.GONE);

                    Settings settings = Settings.getInstance(this);
                    db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

                    if (repeatTask != null)
                        repeatTask.cancel();
                    myLayout.setVisibility(View.VISIBLE);
                    tvCenter.setVisibility(View.VISIBLE);

                    if (getResources().getBoolean(R.bool.show_driver_id)) {
                        myLayout.setVisibility(View.GONE);
                    }
                    mMapView.getOverlays().remove(customerLocationOverlay);
                    btnBookNow.setId(R.id.book_now_button);
                    txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                    mActivityState = 1;

                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce2), HapticDialog.HapticDialogButtonType.Close,
                            hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
                } else if (cancelOrderStatus == 3) {
                    llTopMapView.setVisibility(View.GONE);
                    startRepeatingTask();

                    Settings settings = Settings.getInstance(this);
                    db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

                    if (repeatTask != null)
                        repeatTask.cancel();
                    myLayout.setVisibility(View.VISIBLE);
                    tvCenter.setVisibility(View.VISIBLE);

                    if (getResources().getBoolean(R.bool.show_driver_id)) {
                        myLayout.setVisibility(View.GONE);
                    }
                    mMapView.getOverlays().remove(customerLocationOverlay);
                    btnBookNow.setId(R.id.book_now_button);
                    txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                    mActivityState = 1;

                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce3), HapticDialog.HapticDialogButtonType.Close,
                            hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
                }
            } else if (response instanceof GetStatusResponse) {
                // Status reply: each status goes to its handler, and each handler also updates
                // previousStatus.
                switch (((GetStatusResponse) response).getStatus()) {
                    case GetStatusResponse.STATUS_NO_ORDER:
                        // There is no active order on Taxi Service Server
                        onNoOrderResponse();
                        break;
                    case GetStatusResponse.STATUS_SEARCHING_FOR_TAXI:
                        onSearchingForTaxiResponse();
                        break;
                    case GetStatusResponse.STATUS_DRIVING:
                        onTaxiDrivingToMeResponse((GetStatusResponse) response);
                        break;
                    case GetStatusResponse.STATUS_CUSTOMER_IN_CAR:
                        onDrivingResponse((GetStatusResponse) response);
                        break;
                    // Book complete runs its handler and then onNoOrderResponse. Since the handler
                    // sets previousStatus to 4, the no-order step then opens the rating screen.
                    case GetStatusResponse.STATUS_BOOK_COMPLETE:
                        onBookCompleteResponse((GetStatusResponse) response);
                        onNoOrderResponse();
                        break;
                    default:
                        break;
                }
            } else if (response instanceof LogOffResponse) {
                // Logout confirmed: the login screen opens, and its result refreshes the drawer
                // title.
                if (response.getResponse() == TaxiMessageResponse.RESPONSE_OK) {
                    Intent startNewActivity = new Intent(this, ActivityLogin.class);
                    Settings.getInstance(getApplicationContext()).setLoginActive(false);
                    startActivityForResult(startNewActivity, Globals.REQUEST_LOGOFF);
                } else if (response.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION) {
                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                            getResources().getString(R.string.dialog_connectivity_error),
                            HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
                }
            } else if (response instanceof GetData) {
                // A unit list means no order is active.
                currentStatus = 0;
                Model.currentState = Model.SessionState.WithoutOrder;
                GetData getData = (GetData) response;
                final int numberOfTaxis = getData.getLat().length;

                showHideMessageButton(false, -1);

                items = new ArrayList<>();

                // Nearest-N mode: every unit becomes a UnitMarker, then displaySortedMarkers sorts
                // them and shows the nearest ones.
                if (AppSettings.getEnableDisplayOnlyNearestNVehicles()) {
                    // Keep only the sorted markers and display them.
                    sortedMarkers = new UnitMarker[numberOfTaxis];

                    // When units are hidden from logged-out users, the array stays full of nulls,
                    // which the sorter and the display skip.
                    if (AppSettings.getEnableUnitDisplayForUnregisteredUsers() || Settings.getInstance(getApplicationContext()).getLoginActive()) {
                        for (int i = 0; i < numberOfTaxis; i++) {
                            double unitLat = getData.getLat()[i];
                            double unitLon = getData.getLon()[i];
                            carPlate = "null";
                            unitId = getData.getTitle()[i];
                            String phoneImei = getData.getImsi()[i];
                            int logonStatus = getData.getStatus()[i];
                            int idAlternateHost = getData.getIdAlternateHost()[i];

                            // A host id of 0 or less means the unit has no alternate host.
                            if (idAlternateHost <= 0) {
                                sortedMarkers[i] = new UnitMarker(new GeoPoint(unitLat, unitLon), unitId, phoneImei, carPlate, logonStatus);
                            } else {
                                sortedMarkers[i] = new UnitMarker(new GeoPoint(unitLat, unitLon), unitId, phoneImei, carPlate, logonStatus, idAlternateHost);
                            }
                        }
                    }

                    displaySortedMarkers();
                } else {

                    // Otherwise, all units are drawn by DrawMapMarkers in the background.
                    drawAlternateHostsCircles();

                    if (AppSettings.getEnableUnitDisplayForUnregisteredUsers() || Settings.getInstance(getApplicationContext()).getLoginActive()) {
                        new DrawMapMarkers().execute(response);
                    }

                }
            } else if (response instanceof GetAvailableTaxiNumberResponse) {
                // Free-taxi count reply; like a unit list, it means no order is active.
                currentStatus = 0;
                Model.currentState = Model.SessionState.WithoutOrder;

                showHideMessageButton(false, -1);
                /*
                Display the data about how many cars are available.
                 */
                if (!driverMarkerOpened) {
                    llTopMapView.setVisibility(View.GONE);
                    if (repeatTask != null)
                        repeatTask.cancel();

                    // Example: 4 free units show the 4 in the main colour, followed by the label
                    // in white.
                    int idleUnits = ((GetAvailableTaxiNumberResponse) response).getFree();

                    TextView tvCenter = llTopMapView.findViewById(R.id.myalertCenter);

                    if (AppSettings.getHideAvailableTaxisDisplay()) {
                        tvCenter.setVisibility(View.GONE);
                    } else {
                        tvCenter.setVisibility(View.VISIBLE);
                    }

                    String strIdleUnits = Integer.toString(idleUnits);
                    String strTaxiAvailable = getResources().getString(R.string.available_taxi);

                    tvCenter.setText(
                            Html.fromHtml("<font color=" + AppSettings.getMainColor() + ">" + strIdleUnits + "</font> <font color=#ffffff>" + strTaxiAvailable + "</font>"));

                    // The driver panel is hidden, so only the count shows.
                    llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
                    if (llDriverMain != null)
                        llDriverMain.setVisibility(View.GONE);

                    llTopMapView.setVisibility(View.VISIBLE);
                }
            } else if (response instanceof RequestCategoriesResponse) {
                // Categories replace the static lists.
                if (response.getResponse() == TaxiMessageResponse.RESPONSE_OK) {
                    if (vehicleCategories == null) {
                        vehicleCategories = new ArrayList<>();
                    }

                    if (driverCategories == null) {
                        driverCategories = new ArrayList<>();
                    }

                    RequestCategoriesResponse categoriesResponse = (RequestCategoriesResponse) response;
                    driverCategories = categoriesResponse.getDriverCategories();
                    vehicleCategories = categoriesResponse.getVehicleCategories();
                }
            } else if (response instanceof GetInformationAboutUnit) {
                /*
                Display information about the unit (taxi driver) clicked on the map.
                 */
                GetInformationAboutUnit infoUnit = (GetInformationAboutUnit) response;
                // Unit info reply, following a marker tap.
                String selectedUnitName = infoUnit.getUnitCode();
                String driverName = infoUnit.getDriverName();
                String carPlateNo = infoUnit.getCarPlate();
                String b64StringOfImage = infoUnit.getBase64EncodedImage();
                final double averageRating = infoUnit.getAverageRating();

                // Opens the panel when none is open, or when a different unit, compared by id
                // text, was tapped; a second tap on the same unit does nothing.
                if (!driverMarkerOpened || (tvUnitId != null && tvUnitId.getText().toString().compareTo(selectedUnitName) != 0)) {
                    driverMarkerOpened = true;

                    llTopMapView.setVisibility(View.GONE);

                    // Only the new info display has the driver panel; the old one just shows the
                    // top panel.
                    if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                        llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);

                        LinearLayout llDriverMainIn = llDriverMain.findViewById(R.id.myLayoutIn);
                        tvDriverName = llDriverMainIn.findViewById(R.id.tvDriverName);
                        tvUnitId = llDriverMainIn.findViewById(R.id.tvUnitId);
                        tvUnitIdTag = llDriverMainIn.findViewById(R.id.tvUnitIdTag);
                        tvCarPlate = llDriverMainIn.findViewById(R.id.tvCarPlate);
                        tvCarPlateTag = llDriverMainIn.findViewById(R.id.tvCarPlateTag);

                        ivDriverImage = llDriverMainIn.findViewById(R.id.ivDriverImage);

                        ratingBarAverageRide = llDriverMainIn.findViewById(R.id.ratingBarAverageRide);
                        tvAverageRating = llDriverMainIn.findViewById(R.id.tvAverageRating);
                        tvAverageRatingValue = llDriverMainIn.findViewById(R.id.tvAverageRatingValue);

                        MainActivity activity = this;

                        ivPullUpArrow = llTopMapView.findViewById(R.id.ivPullUpArrow);

                        tvCarModel = llDriverMainIn.findViewById(R.id.tvCarModel);
                        tvCarModelTag = llDriverMainIn.findViewById(R.id.tvCarModelTag);

                        // Keeps the value text in step with the rating bar.
                        ratingBarAverageRide.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                            if (tvAverageRatingValue != null) {
                                tvAverageRatingValue.setText(String.valueOf(rating));
                            }
                        });

                        if (ivPullUpArrow != null) {
                            ivPullUpArrow.setVisibility(View.VISIBLE);

                            // Arrow tap: the panel slides up, then the driver panel shows if
                            // driver images are on, then the panel slides back down unless
                            // dontRefreshAfterScroll is set. The end of the slide-down sets that
                            // flag, recentres and hides the driver panel again.
                            ivPullUpArrow.setOnClickListener(v -> {
                                if (activity.llDriverMain != null) {
                                    ObjectAnimator slideUpAnimator = AnimatorHelper.createUpSlideAnimation(llTopMapView,
                                            activity);

                                    slideUpAnimator.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            if (activity.llDriverMain != null) {
                                                if (activity.getResources().getBoolean(R.bool.enable_driver_image))
                                                    activity.llDriverMain.setVisibility(View.VISIBLE);

                                                if (!activity.dontRefreshAfterScroll) {
                                                    ivPullUpArrow.setVisibility(View.VISIBLE);
                                                    ObjectAnimator slideDownAnimator = AnimatorHelper.createDownMapAnimation(llTopMapView, activity);

                                                    slideDownAnimator.addListener(new Animator.AnimatorListener() {
                                                        @Override
                                                        public void onAnimationStart(Animator animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animator animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            activity.dontRefreshAfterScroll = true;

                                                            updateMapCenterPosition(mMapView.getMapCenter());

                                                            if (activity.getResources().getBoolean(R.bool.enable_driver_image))
                                                                activity.llDriverMain.setVisibility(View.GONE);
                                                        }

                                                        @Override
                                                        public void onAnimationCancel(Animator animation) {
                                                        }
                                                    });

                                                    slideDownAnimator.start();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }
                                    });

                                    slideUpAnimator.start();
                                }
                            });
                        }

                        if (llDriverMain != null) {
                            llDriverMain.setVisibility(View.VISIBLE);

                            // Tapping the driver panel offers to order this unit when that is
                            // allowed; the dialog carries the unit name.
                            llDriverMain.setOnClickListener(v -> {
                                if (activity.getResources().getBoolean(R.bool.enable_order_on_specific_unit))
                                    activity.hapticDialog.showHapticDialog(activity.getResources().getString(R.string.order_on_unit_title),
                                            activity.getResources().getString(R.string.order_on_unit_message).replace("{0}", selectedUnitName),
                                            HapticDialog.HapticDialogButtonType.YesNo, activity.hapticDialogResultListener,
                                            HapticDialog.HapticDialogType.OrderOnSelectedRide, selectedUnitName);
                            });
                        }
                    }

                    llTopMapView.setVisibility(View.VISIBLE);

                    if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                        tvCarModel.setVisibility(View.GONE);
                        tvCarModelTag.setVisibility(View.GONE);

                        // The server sends "null" as text for missing values, which is treated
                        // like an empty value.
                        if (carPlateNo.length() > 0 && carPlateNo.compareTo("null") != 0 && tvCarPlate != null) {
                            tvCarPlate.setText(carPlateNo);
                            tvCarPlate.setVisibility(View.VISIBLE);
                        } else {
                            if (tvCarPlate != null && tvCarPlateTag != null) {
                                tvCarPlate.setVisibility(View.GONE);
                                tvCarPlateTag.setVisibility(View.GONE);
                            }
                        }

                        if (driverName.length() > 0 && driverName.compareTo("null") != 0 && tvDriverName != null) {
                            tvDriverName.setText(driverName);
                            tvDriverName.setVisibility(View.VISIBLE);
                        } else {
                            if (tvDriverName != null)
                                tvDriverName.setVisibility(View.GONE);
                        }

                        if (selectedUnitName.length() > 0 && selectedUnitName.compareTo("null") != 0 && tvUnitId != null) {

                            // The image comes as base64; "null" gives the gray placeholder.
                            if (!b64StringOfImage.equals("null")) {
                                byte[] imageAsBytes = Base64.decode(b64StringOfImage, Base64.DEFAULT);
                                Bitmap decodedImage = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                                if (ivDriverImage != null) {
                                    ivDriverImage.setImageBitmap(decodedImage);
                                    driverImageSet = true;
                                }
                            } else {
                                ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
                                driverImageSet = false;
                            }

                            tvUnitId.setText(selectedUnitName);
                            tvUnitId.setVisibility(View.VISIBLE);
                        } else {
                            if (tvUnitId != null && tvUnitIdTag != null) {
                                tvUnitId.setVisibility(View.GONE);
                                tvUnitIdTag.setVisibility(View.GONE);
                            }
                        }

                        // A positive rating shows the bar and the value, and exactly 0 shows the
                        // rating-unavailable text. Any other value leaves the previous display.
                        if (averageRating > 0 && ratingBarAverageRide != null) {
                            ratingBarAverageRide.setRating((float) averageRating);
                            ratingBarAverageRide.setVisibility(View.VISIBLE);
                            tvAverageRating.setVisibility(View.GONE);
                            tvAverageRatingValue.setVisibility(View.VISIBLE);
                            tvAverageRatingValue.setText(String.valueOf(averageRating));
                        } else if (tvAverageRating != null && ratingBarAverageRide != null && averageRating == 0) {
                            tvAverageRating.setText(getResources().getString(R.string.rating_unavailable));
                            tvAverageRating.setVisibility(View.VISIBLE);
                            ratingBarAverageRide.setVisibility(View.GONE);
                            tvAverageRatingValue.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (response instanceof AddAnonymousAppUserLocallyForEkstraResponse) {
                // Ekstra anonymous registration done: the user id is kept in Model and Settings,
                // then the full registration is sent with it.
                Model.ekstraIdAppUser = ((AddAnonymousAppUserLocallyForEkstraResponse) response).getEkstraIdAppUser();

                // Also, update the Settings
                Settings settings = Settings.getInstance(getApplicationContext());
                settings.setEkstraIdAppUser(Model.ekstraIdAppUser);

                String imeiOfDevice = androidId.getAndroidId();

                if (imeiOfDevice.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) {
                    SendMessageTask task = new SendMessageTask(this, getApplicationContext());
                    if (AppSettings.getEnableEkstraMode()) {
                        AddAppUserLocallyForEkstra addAppUserForEkstra = new AddAppUserLocallyForEkstra();
                        addAppUserForEkstra.setName(settings.getName()).setSurname(settings.getSurname())
                                .setPhone(settings.getMobile()).setEmail(settings.getEmail()).setPassword(settings.getPassword()).setDeviceToken("")
                                .setDeviceType("android").setImei(imeiOfDevice).setEkstraIdAppUser(settings.getEkstraIdAppUser());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addAppUserForEkstra);
                    }
                }
            }
        } else if (response instanceof CancelOrderResponse && response.getResponse() == 3
                && ((CancelOrderResponse) response).getCancelOrderStatus() == 0) {
            int cancelOrderStatus = ((CancelOrderResponse) response).getCancelOrderStatus();

            if (cancelOrderStatus == 0) {
                startRepeatingTask();
                llTopMapView.setVisibility(View.GONE);
                refreshCountdown = false;
                mMapView.getOverlays().remove(myPath);
                mMapView.getOverlays().remove(customerLocationOverlay);

                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

                UnregisterSettings registerSettings = UnregisterSettings.getInstance(this);
                registerSettings.setDevicebook("3");

                NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
                notificationSettings.setTaxiOnWay("0");
                notificationSettings.setBookComplete("0");
                notificationSettings.setCustomerInCar("0");

                if (repeatTask != null)
                    repeatTask.cancel();

                myLayout.setVisibility(View.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);

                if (getResources().getBoolean(R.bool.show_driver_id)) {
                    myLayout.setVisibility(View.GONE);
                }

                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;

                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener,
                        HapticDialog.HapticDialogType.OrderCancelled, null);

                btnBookNow.setEnabled(true);
                if (gcl != null)
                    gcl.cancel(true);
                gcl = new GetCentralLocation();
                gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // This also ends the order: counters, db flag, buttons and polling are reset, and
                // a rating screen opens if a ride took place.
                onNoOrderResponse();
            } else if (cancelOrderStatus == 1) {
                llTopMapView.setVisibility(View.GONE);
                startRepeatingTask();

                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(View.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);

                if (getResources().getBoolean(R.bool.show_driver_id)) {
                    myLayout.setVisibility(View.GONE);
                }
                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;

                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce1), HapticDialog.HapticDialogButtonType.Close,
                        hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            } else if (cancelOrderStatus == 2) {
                llTopMapView.setVisibility(View.GONE);
                startRepeatingTask();

                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(View.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);

                if (getResources().getBoolean(R.bool.show_driver_id)) {
                    myLayout.setVisibility(View.GONE);
                }
                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;

                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce2), HapticDialog.HapticDialogButtonType.Close,
                        hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            } else if (cancelOrderStatus == 3) {
                llTopMapView.setVisibility(View.GONE);
                startRepeatingTask();

                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(View.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);

                if (getResources().getBoolean(R.bool.show_driver_id)) {
                    myLayout.setVisibility(View.GONE);
                }
                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;

                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce3), HapticDialog.HapticDialogButtonType.Close,
                        hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            } else {
                // The cancel status is none of the known values.
                Log.d("MainActivity", "STATUS_SEARCHING_FOR_TAXI");

                refreshCountdown = false;
                // Stop repeating calls to the backend
                stopRepeatingTask();

                llTopMapView.setVisibility(View.GONE); // Hide the status bar
                myLayout.setVisibility(View.GONE); // Hide the booking button
                NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
                notificationSettings.setDrivingStatus("false");

                Settings settings = Settings.getInstance(this);
                double currentLat = Double.parseDouble(settings.getLat());
                double currentLon = Double.parseDouble(settings.getLon());
                Log.d("Searching", "Main lat: " + currentLat + " lon: " + currentLon);
                String address = settings.getLocation();
                // Store current location in local fields
                latitude = currentLat;
                longitude = currentLon;
                gPt = new GeoPoint(currentLat, currentLon);

                OverlayItem geoItem = new OverlayItem("Here", "Current Position", gPt);
                Drawable marker = AppSettings.getEnableEkstraMode() ? ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_marker_time) : ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp);
                geoItem.setMarker(marker);

                ArrayList<OverlayItem> markerItems = new ArrayList<>();
                markerItems.add(geoItem);

                //Remove the old marker if it exists.
                mMapView.getOverlays().remove(customerLocationOverlay);
                customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), markerItems, null);

                //set popup for my location
                ContextThemeWrapper ctw = new ContextThemeWrapper(getApplicationContext(), R.style.Transparent);
                LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup parent = findViewById(R.id.framelayoutMap);
                View view = inflater.inflate(R.layout.info_marker, parent, false);

                TextView tvCustomerCenter = view.findViewById(R.id.customerCenter);

                tvCustomerCenter.setText(address);
                mMapView.getOverlays().add(customerLocationOverlay);

                TextView tvCenter = llTopMapView.findViewById(R.id.myalertCenter);
                tvCenter.setText(
                        Html.fromHtml("<font color=" + AppSettings.getMainColor() + getString(R.string.mresponce42)));
                tvCenter.setVisibility(View.VISIBLE);

                if (!AppSettings.getUseOldTaxiInfoDisplay()) {
                    llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);

                    if (llDriverMain != null) {
                        llDriverMain.setVisibility(View.GONE);

                        if (ivDriverImage != null) {
                            ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
                            driverImageSet = false;
                        }
                    }
                }

                if (rlTimeDisplay != null) {
                    rlTimeDisplay.setVisibility(View.GONE);
                }

                llTopMapView.setVisibility(View.VISIBLE); // Make status bar visible again
                previousStatus = 1;
            }
        } else {
            if (response.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION) {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                        getResources().getString(R.string.dialog_connectivity_error),
                        HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            } else {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                        getResources().getString(R.string.dialog_error_message),
                        HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            }
            // Makes the next driving status rebuild the top panel.
            viewRemoved = true;
        }

        // The count reply does not touch the map, so there is no redraw.
        if (!(response instanceof GetAvailableTaxiNumberResponse)) {
            // Triggers the map to be redrawn.
            mMapView.postInvalidate();
        }

        // After every reply, the own-location marker is redrawn at index 0 of the overlays.
        if (myTrueLocation != null) {
            dontRefreshAfterScroll = true;

            markMyLocation();
        }
    }

    /**
     * Moves myMarker to newPosition with a ValueAnimator running from 0 to 100 over
     * repeatInterval/2 (5000 ms). Each frame adds the share of the whole move equal to the value's
     * increase divided by 100; the shares add up to 1. Example: for a 0.001° latitude move, a
     * frame from 40 to 45 shifts the marker 0.00005°.
     */
    void changePositionSmoothly(final Marker myMarker, final Marker newPosition)
    {
        if (myMarker == null)
            return;
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 100);
        final float[] previousAnimatedValue = {0f};
        final double deltaLatitude = newPosition.getPosition().getLatitude() - myMarker.getPosition().getLatitude();
        final double deltaLongitude = newPosition.getPosition().getLongitude() - myMarker.getPosition().getLongitude();
        valueAnimator.setDuration(repeatInterval/2);
        valueAnimator.addUpdateListener(animation -> {
            float deltaLat = (float)animation.getAnimatedValue() - previousAnimatedValue[0];
            previousAnimatedValue[0] = (float)animation.getAnimatedValue();
            myMarker.setPosition(new GeoPoint(myMarker.getPosition().getLatitude() + deltaLatitude * deltaLat *1.0d/100, myMarker.getPosition().getLongitude() + deltaLat * deltaLongitude  *1.0d/100));

        });

        valueAnimator.start();
    }

    /**
     * Ends the order on the client. A previous status of 1 or 2 (no ride yet) asks the server why
     * the order ended, and 3 or 4 opens the rating or payment screen. Then it resets counters,
     * notification settings, the db flag, buttons and panels, and switches from status polling to
     * unit polling.
     */
    private void onNoOrderResponse()
    {
        // Outside ekstra mode, the follow-up requests pass null as the connection.
        String connection = null;
        if (AppSettings.getEnableEkstraMode())
        {
            connection = SendMessageTask.currentConnection;
        }
        currentStatus = 0;
        Model.currentState = Model.SessionState.WithoutOrder;

        // No order: the messages title loses its count.
        showHideMessageButton(false, 0);

        driverImageSet = false;

        displaySearchingMarker(false);
        // previously we were waiting for a taxi or booking a taxi
        if (previousStatus == 2 || previousStatus == 1 ) {
            mMapView.getOverlays().remove(drivingTaxiOverlay);
            mMapView.getOverlays().remove(customerLocationOverlay);
            mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
            mMapView.getOverlays().remove(myPath);
            if (llStatusDisplay != null)
                llStatusDisplay.setVisibility(View.GONE);
            // Reset before the reply sets it.
            targetUnhandled = false;
            // This listener handles only the follow-up reply; onResponse never sees it.
            SendMessageTask sendMessageTask = new SendMessageTask((a, newStatus) -> {
                if (newStatus instanceof MobileAppTargetHasNoTaxiResponse) {
                    MobileAppTargetHasNoTaxiResponse targetNoTaxiResponse = (MobileAppTargetHasNoTaxiResponse) newStatus;
                    targetUnhandled = targetNoTaxiResponse.getHasNoTarget();
                    // No-taxi reply: a notification and a dialog both report it, and closing the
                    // dialog cancels notification 1.
                    showNotificationOrderCanceled(getApplicationContext());
                    String oCanceled = "";
                    if (targetUnhandled)
                        oCanceled = getResources().getString(R.string.order_unhandled);
                    else
                        oCanceled = getResources().getString(R.string.order_canceled);
                    hapticDialog.showHapticDialog(oCanceled, oCanceled, HapticDialog.HapticDialogButtonType.Close, (dialogInterface, which, output) -> mNotificationManager.cancel(1), HapticDialog.HapticDialogType.DoNothing, null);

                } else if (newStatus instanceof GetCanceledTargetStatusResponse) {
                    // the reason the order was canceled decides which message is shown
                    GetCanceledTargetStatusResponse response = (GetCanceledTargetStatusResponse) newStatus;
                    String oCanceled = "";
                    // TargetActive: the notification is removed and no dialog shows.
                    switch (response.TargetCancelType)
                    {
                        case TargetActive:
                            // only the notification is removed, no cancel message is shown
                            if (mNotificationManager!=null)
                                mNotificationManager.cancel(1);
                            return;
                        case NoCustomer:
                            oCanceled = getResources().getString(R.string.order_no_customer);
                            break;
                        case Handled:
                            oCanceled = getResources().getString(R.string.order_handled);
                            break;
                        case Unhandled:
                            oCanceled = getResources().getString(R.string.order_unhandled);
                            break;
                        case Deleted:
                            oCanceled = getResources().getString(R.string.order_canceled);
                            break;
                        default:
                            break;
                    }
                    // Other types show their message; an unknown type shows an empty one.
                    hapticDialog.showHapticDialog(oCanceled, oCanceled, HapticDialog.HapticDialogButtonType.Close, (dialogInterface, which, output) -> {
                        if (mNotificationManager != null)
                            mNotificationManager.cancel(1);
                    }, HapticDialog.HapticDialogType.DoNothing, response.TargetCancelType);

                    }
            }, getApplicationContext() ,connection, false);
            // Asks the server about order idTarget.
            GetCanceledTargetStatus canceledTargetStatus = new GetCanceledTargetStatus(idTarget);

            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, canceledTargetStatus);
        }else if (previousStatus == 3 || previousStatus == 4){
            if (AppSettings.getEnableEkstraMode()) {
                Settings settings = Settings.getInstance(getApplicationContext());
                HashMap<String, Object> extras = new HashMap<>();
                extras.put("EkstraIdAppUser", settings.getEkstraIdAppUser());
                extras.put("ServiceHost", SendMessageTask.currentConnection);
                extras.put("IdTarget", idTarget);

                Mint.logEvent("AddTargetFinished", MintLogLevel.Info, extras);
            }
            // The rating is opened with the ekstra host, or with null outside ekstra mode.
            openRateRideDialog(connection);
            previousStatus = 0;

        }

        // Shared reset for every way an order ends.
        refreshCountdown = false;
        btnBookNow.setVisibility(View.VISIBLE);
        stopRepeatingTask();
        isNotifyBookComplete = true;
        llTopMapView.setVisibility(View.GONE);
        if (repeatTask != null)
            repeatTask.cancel();
        taxiOnWay = "0";
        customerInCar = "0";
        bookComplete = "0";
        UnregisterSettings register = UnregisterSettings.getInstance(this);
        // Same device-book value as after a cancel.
        register.setDevicebook("3");
        // Clean up Notification settings because ride is done
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
        notificationSettings.setTaxiOnWay(taxiOnWay);
        notificationSettings.setBookComplete(bookComplete);
        notificationSettings.setCustomerInCar(customerInCar);
        notificationSettings.setDrivingStatus("false");
        // Set Driver Status to false
        Settings settings = Settings.getInstance(this);
        db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

        if (repeatTask != null)
            repeatTask.cancel();
        myLayout.setVisibility(View.VISIBLE);
        tvCenter.setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.show_driver_id ))
        {
            myLayout.setVisibility(View.GONE);
        }
        btnBookNow.setId(R.id.book_now_button);
        txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));

        // Mode 1: the polls and the button treat the order as gone.
        mActivityState = 1;

        // Unit polling resumes.
        startRepeatingTask();
        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display ))
        {
            if (llDriverMain != null)
                llDriverMain.setVisibility(View.GONE);
            if (ivDriverImage != null)
            {
                ivDriverImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.taxi_gray_placeholder) );
                driverImageSet = false;
            }
        }

        if (rlTimeDisplay != null)
            rlTimeDisplay.setVisibility(View.VISIBLE);
        // Cleared at the end as well, so the next order starts from 0.
        previousStatus = 0;
    }


    /**
     * Status 1, waiting for a driver to accept. Stops unit polling, hides the units and the
     * own-location marker, and centres on the stored pickup. It draws the pickup marker, or a
     * searching animation in ekstra mode, and shows the waiting text and the cancel button.
     */
    private void onSearchingForTaxiResponse()
    {

        currentStatus = 1;
        Model.currentState = Model.SessionState.SearchingForTaxi;
        Log.d("MainActivity", "STATUS_SEARCHING_FOR_TAXI");

        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(currentLocationOverlay);
        refreshCountdown = false;
        stopRepeatingTask();
        llTopMapView.setVisibility(View.GONE);
        myLayout.setVisibility(View.GONE);
        if (llStatusDisplay != null)
        {
            llStatusDisplay.setVisibility(View.VISIBLE);
            if (tvStatusDisplay != null)
                tvStatusDisplay.setText(getResources().getString(R.string.waiting_on_driver_acceptance));
        }

        // The driver is no longer driving in this case.
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
        notificationSettings.setDrivingStatus("false");

        Settings settings = Settings.getInstance(this);
        double myLatitude = Double.parseDouble(settings.getLat());
        double myLongitude = Double.parseDouble(settings.getLon());
        Log.d("Searching", "Main lat: " + myLatitude + " lon: " + myLongitude);
        String prettyAddress = settings.getLocation();
        Drawable customerIcon;
        latitude = myLatitude;
        longitude = myLongitude;
        // gPt must hold the pickup before displaySearchingMarker runs, since that method anchors
        // its view at gPt.
        gPt = new GeoPoint(myLatitude, myLongitude);
        dynamicCenterMap(gPt);
        OverlayItem myCurrentLocationOverlayItem = new OverlayItem("Here", "Current Position", gPt);

        if (!AppSettings.getEnableEkstraMode())
            customerIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp);
        else {
            // Ekstra mode shows an animated view and makes the marker itself transparent.
            displaySearchingMarker(true);
            customerIcon = new ColorDrawable(Color.TRANSPARENT);
        }
        myCurrentLocationOverlayItem.setMarker(customerIcon);
        final ArrayList<OverlayItem> locs = new ArrayList<OverlayItem>();
        locs.add(myCurrentLocationOverlayItem);

        // The old pickup overlay is removed before the new one is added, so repeated replies do
        // not stack markers.
        mMapView.getOverlays().remove(customerLocationOverlay);
        customerLocationOverlay = new ItemizedIconOverlay<OverlayItem>(this.getApplicationContext(), locs, null);

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.Transparent);
        LayoutInflater mLayoutInflater = (LayoutInflater) wrapper.getSystemService(LAYOUT_INFLATER_SERVICE);
        View markerView = mLayoutInflater.inflate(R.layout.info_marker, findViewById(R.id.framelayoutMap), false);
        TextView customerLoc = markerView.findViewById(R.id.customerCenter);
        customerLoc.setText(prettyAddress);

        mMapView.getOverlays().add(this.customerLocationOverlay);

        TextView myWarningMsg = llTopMapView.findViewById(R.id.myalertCenter);
        myWarningMsg.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + getString(R.string.mresponce42)));
        myWarningMsg.setVisibility(View.VISIBLE);
        if (!AppSettings.getUseOldTaxiInfoDisplay())
        {
            llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
            if (llDriverMain != null)
            {
                llDriverMain.setVisibility(View.GONE);
                if (ivDriverImage != null)
                {
                    ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
                    driverImageSet = false;
                }
            }
            // New display: the cancel button replaces the continue button, and the address form
            // closes.
            findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
            findViewById(R.id.llBookingCancelButton).setVisibility(View.VISIBLE);
            findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
        }else
            if (!AppSettings.getEnableNewTaxiInfoDisplay()) {
                llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
                if (llDriverMain != null) {
                    llDriverMain.setVisibility(View.GONE);
                }
            }
        if (rlTimeDisplay != null)
            rlTimeDisplay.setVisibility(View.GONE);
        llTopMapView.setVisibility(View.VISIBLE);
        previousStatus = 1;
        // Re-arms the arrival dialog for this order.
        isNotifyDriverArrived = false;
    }

    /**
     * Status 2, a taxi on its way. Draws the pickup marker (showing minutes in ekstra mode), the
     * taxi marker and a route between them, and fills the driver panel. It starts the arrival
     * countdown once and shows the arrival dialog once.
     */
    private void onTaxiDrivingToMeResponse(GetStatusResponse response)
    {

        currentStatus = 2;
        Model.currentState = Model.SessionState.WaitingForTaxi;

        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(currentLocationOverlay);


        showHideMessageButton(true, 2);
        stopRepeatingTask();
        displaySearchingMarker(false);
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);

        // Example: the first reply steps "0" to "1", the second steps "1" to "2" and saves it, and
        // later replies change nothing.
        if (taxiOnWay.equals("0"))
        {
            taxiOnWay = "1";
            customerInCar = "0";
            bookComplete = "0";


        }
        else if (taxiOnWay.equals("1"))
        {
            taxiOnWay = "2";
            customerInCar = "0";
            bookComplete = "0";
            notificationSettings.setTaxiOnWay(taxiOnWay);
        }


        notificationSettings.setDrivingStatus("false");

        Settings settings = Settings.getInstance(this);

        double finLat = Double.parseDouble(settings.getLat());
        double finLon = Double.parseDouble(settings.getLon());

        // The unit position comes as an integer times 10^6, e.g. 45815399 becomes 45.815399; 0
        // means unknown.
        double unitLat = response.getUnitLat()/1000000.0;
        double unitLon = response.getUnitLon()/1000000.0;
        String locationAddress = settings.getLocation();


        latitude = finLat;
        longitude = finLon;
        bookedTargetLat = finLat;
        bookedTargetLon = finLon;
        carPlate = response.getCarPlate();
        unitId = response.getUnitId();
        driverAtLocation=response.getDriverAtLocation();
        // arrivalTime is replaced only when the new value is not a substring of the last one kept,
        // so a reply repeating the same time leaves it as is. On the first reply arrivalTimeOld is
        // "" and contains only "", so a non-empty time is always taken; an empty one leaves "".
        if(!arrivalTimeOld.contains(response.getArrivalTime())){
            arrivalTime = response.getArrivalTime();
            arrivalTimeOld = arrivalTime;
        }
        // A plate of "0" or of one space counts as unknown.
        if(carPlate.equals("0") || carPlate.equals(" "))
        {
            carPlate = "Unknown";
        }

        gPt = new GeoPoint(finLat,finLon);


        OverlayItem customerMarker = new OverlayItem("Here", "Current Position", gPt);

        Drawable customerMarkerIcon = null;


        // In ekstra mode the customer marker is a rendered view showing minutes to arrival instead
        // of a fixed icon, once the unit's position is known (not zero).
        if(AppSettings.getEnableEkstraMode() == false || unitLat == 0.0 || unitLon == 0.0) {
            customerMarkerIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp);

        }
        else {
            RouteSummary routeSummary = HelperMethods.getRouteSummaryBetweenPoints(String.valueOf(finLat), String.valueOf(finLon), String.valueOf(unitLat), String.valueOf(unitLon));
            LayoutInflater vi = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.marker_time_layout, MainActivity.this.findViewById(R.id.framelayoutMap), false);
            TextView tvTimeDisplay = v.findViewById(R.id.tvTimeDisplay);
            // Total time in seconds becomes whole minutes plus one: 250 s gives 4 and shows 5, and
            // 59 s gives 0 and shows 1.
            int minutes = routeSummary.getTotalTime() / 60;
            tvTimeDisplay.setText(String.valueOf(minutes + 1));
            Bitmap bitmap = createDrawableFromView(MainActivity.this, v);
            customerMarkerIcon = new BitmapDrawable(MainActivity.this.getResources(), bitmap);

        }

        customerMarker.setMarker(customerMarkerIcon);


        final ArrayList<OverlayItem> customerMarkers = new ArrayList<OverlayItem>();
        customerMarkers.add(customerMarker);

        mMapView.getOverlays().remove(customerLocationOverlay);

        customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), customerMarkers, null);

        LayoutInflater inf = (LayoutInflater) new ContextThemeWrapper(getApplicationContext(), R.style.Transparent).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View infoMarkerView = inf.inflate(R.layout.info_marker, findViewById(R.id.framelayoutMap), false);

        TextView tvCenter = infoMarkerView.findViewById(R.id.customerCenter);

        tvCenter.setText(locationAddress);


        if (llStatusDisplay != null) {
            llStatusDisplay.setVisibility(View.VISIBLE);
            if(tvStatusDisplay != null)
            {
                tvStatusDisplay.setText(String.format(getResources().getString(R.string.taxi_driving_to_me_message), carPlate));
            }

        }
        if(rlTimeDisplay != null){
            rlTimeDisplay.setVisibility(View.GONE);
        }


        mMapView.getOverlays().add(customerLocationOverlay);

        myLayout.setVisibility(View.GONE);


        // Only a known taxi position draws the taxi and the route; latitude/longitude then hold
        // the taxi position.
        if (unitLat != 0.0 && unitLon != 0.0) {
            //show the assigned taxi on the map

            try {

                latitude = unitLat;
                longitude = unitLon;

                LayoutInflater vi = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = vi.inflate(R.layout.my_customtoast, MainActivity.this.findViewById(R.id.framelayoutMap), false);

                TextView text = v.findViewById(R.id.taxiCenter);
                // Label type 1 shows the unit id. Otherwise the label is the plate, else the unit
                // id, else the generic taxi text.
                if (Integer.parseInt(AppSettings.getAssignUnitDisplayLabelType()) == 1) {

                    text.setText(unitId);

                } else {
                    if (!carPlate.equals("Unknown") && !carPlate.equals("null")) {
                        text.setText(carPlate);
                    } else {
                        if (!unitId.equals("Unknown") && !unitId.equals("null")) {
                            text.setText(unitId);
                        } else {
                            text.setText(getString(R.string.taxi));
                        }
                    }
                }


                gPt = new GeoPoint(latitude, longitude);
                myAssignedTaxiLat = latitude;
                myAssignedTaxiLon = longitude;

                OverlayItem myLocMarker = new OverlayItem("Here", "Current Position", gPt);

                Drawable myLocBitmap = null;
                // Only the old display uses the label bitmap; the new one uses a fixed icon,
                // centred in ekstra mode.
                if (MainActivity.this.getResources().getBoolean(R.bool.use_old_taxi_info_display) == true) {
                    Bitmap bitmap = createDrawableFromView(this, v);

                     myLocBitmap = new BitmapDrawable(this.getResources(), bitmap);

                } else {
                    if (AppSettings.getEnableEkstraMode() == true) {
                        myLocBitmap = ContextCompat.getDrawable(getApplicationContext(), R.drawable.taximarker);
                        myLocMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    } else {
                        myLocBitmap = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                    }
                }

                myLocMarker.setMarker(myLocBitmap);


                final ArrayList<OverlayItem> myLocMarkers = new ArrayList<OverlayItem>();
                myLocMarkers.add(myLocMarker);

                //remove the taxi
                mMapView.getOverlays().remove(taxiDrivingToMeOverlay);

                //add the taxi
                taxiDrivingToMeOverlay = new ItemizedIconOverlay<>(getApplicationContext(), myLocMarkers, null);

                mMapView.getOverlays().add(taxiDrivingToMeOverlay);


                // Route from taxi to pickup; onResponse draws the reply.
                callDrawRouteToTaxi(unitLat, unitLon, finLat, finLon, this);
                if(rlTimeDisplay != null){
                    rlTimeDisplay.setVisibility(View.GONE);
                }



            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }

        }

        // The panel is rebuilt on entering status 2, or after an error.
        if(previousStatus != 2 || viewRemoved == true) {
            llTopMapView.setVisibility(View.GONE);
            if(MainActivity.this.getResources().getBoolean(R.bool.use_old_taxi_info_display)==false) {
                llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
                LinearLayout linearLayout = llDriverMain.findViewById(R.id.myLayoutIn);
                tvDriverName = linearLayout.findViewById(R.id.tvDriverName);
                tvUnitId = linearLayout.findViewById(R.id.tvUnitId);
                tvUnitIdTag = linearLayout.findViewById(R.id.tvUnitIdTag);
                tvCarPlate = linearLayout.findViewById(R.id.tvCarPlate);
                tvCarPlateTag = linearLayout.findViewById(R.id.tvCarPlateTag);
                tvCarModel = linearLayout.findViewById(R.id.tvCarModel);
                tvCarModelTag = linearLayout.findViewById(R.id.tvCarModelTag);
                ivDriverImage = linearLayout.findViewById(R.id.ivDriverImage);
                ibCallDriver = linearLayout.findViewById(R.id.ibCallDriver);
                findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
                findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
                findViewById(R.id.llBookingButtons).setVisibility(View.GONE);
                findViewById(R.id.llBookingCancelButton).setVisibility(View.VISIBLE);
                findViewById(R.id.ratingBarAverageRide).setVisibility(View.GONE);
                findViewById(R.id.tvAverageRating).setVisibility(View.GONE);
                if (llDriverMain != null) {
                    // A hidden panel recentres on the last target first.
                    if (llDriverMain.getVisibility() == View.GONE) {
                        if (last_centered != null) {
                            dynamicCenterMap(last_centered);
                        }
                    }
                    // Ekstra mode keeps the driver panel hidden.
                    if (AppSettings.getEnableEkstraMode() == false) {
                        llDriverMain.setVisibility(View.VISIBLE);
                    }

                }
            }
            else{
                if(AppSettings.getEnableNewTaxiInfoDisplay()==false){
                    llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
                    if(llDriverMain != null) {
                        llDriverMain.setVisibility(View.GONE);
                    }
                }
            }
            llTopMapView.setVisibility(View.VISIBLE);
            viewRemoved = false;
        }

        // A "mm:ss" arrival time starts the countdown once; any other text stops it.
        if(arrivalTime.contains(":")) {
            if(response.getStatus() == GetStatusResponse.STATUS_DRIVING && refreshCountdown == false) {
                refreshCountdown = true;
                countdown();
            }

        }
        else
        {
            refreshCountdown = false;
        }
        Log.d("MainActivity","arrivalTime " + arrivalTime);

        if(AppSettings.getUseOldTaxiInfoDisplay() == false) {

            if (llDriverMain != null) {

                if(AppSettings.getEnableEkstraMode() == false) {
                    llDriverMain.setVisibility(View.VISIBLE);
                }
            }
            if (response.getCarPlate().trim().compareTo("") != 0) {
                if (tvCarPlate != null) {
                    tvCarPlate.setText(response.getCarPlate());
                    tvCarPlate.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvCarPlate != null) {
                    tvCarPlate.setVisibility(View.GONE);
                    tvCarPlateTag.setVisibility(View.GONE);
                }
            }
            if (response.getDriverName().trim().compareTo("") != 0) {
                if (tvDriverName != null) {
                    tvDriverName.setText(response.getDriverName());
                    tvDriverName.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvDriverName != null) {
                    tvDriverName.setVisibility(View.GONE);
                }
            }
            if (response.getUnitId().trim().compareTo("") != 0) {
                if (tvUnitId != null) {
                    // The driver image is requested until one has been set.
                    onGetDriverImage(response.getUnitId());
                    tvUnitId.setText(response.getUnitId());
                    tvUnitId.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvUnitId != null) {
                    tvUnitId.setVisibility(View.GONE);
                    tvUnitIdTag.setVisibility(View.GONE);
                }
            }
            // A driver phone shows the call button. The call needs CALL_PHONE, which is asked for
            // with code 1343 when missing.
            if (response.getDriverGsm() != null) {
                if (ibCallDriver != null) {
                    driverGsm = response.getDriverGsm();
                    ibCallDriver.setVisibility(View.VISIBLE);

                    ibCallDriver.setOnClickListener(v -> {
                        int callPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
                        if (callPermission == 0) {
                            // Ask for permission
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1343);
                        } else {
                            callDriver();
                        }
                    });
                }
            }
            if (response.getCarModel().trim().compareTo("") != 0 && response.getCarModel().trim().compareTo("null") != 0) {
                if (tvCarModel != null) {
                    tvCarModel.setText(response.getCarModel());
                    tvCarModel.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvCarModel != null) {
                    tvCarModel.setVisibility(View.GONE);
                    tvCarModelTag.setVisibility(View.GONE);
                }
            }


        }

        // Arrival dialog, once per order.
        if (driverAtLocation & isNotifyDriverArrived == false){
            isNotifyDriverArrived = true;
            hapticDialog.showHapticDialog(AppSettings.getAppName(),getResources().getString(R.string.taxi_arrived),HapticDialog.HapticDialogButtonType.Close,hapticDialogResultListener,HapticDialog.HapticDialogType.DoNothing);
        }

        previousStatus = 2;
        // showMyLocation recentres only while following is on.
        showMyLocation();
    }


    /**
     * Calls directly with ACTION_CALL, hence the permission check. It dials the driver's phone
     * unless the app is configured for the call centre or no driver phone is known.
     */
    private void callDriver() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission
                .CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            String callAction = "tel:";
            if(AppSettings.getCallCenterInsteadOfDriver()==false){
                if(driverGsm!=null){
                    callAction = callAction + driverGsm;
                }
                else{
                    callAction = callAction+AppSettings.getCallCenterPhoneNumber();
                }
            }
            else{
                callAction = callAction+AppSettings.getCallCenterPhoneNumber();
            }
            Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse(callAction));
            startActivity(intentCall);
        }
    }

    /**
     * Status 3, customer in the car. Clears the order overlays, shows the ride dialog on entry and
     * turns the button into didn't-get-taxi. It draws the taxi and, when a destination is stored,
     * the route to it, and fills the driver panel.
     */
    private void onDrivingResponse(GetStatusResponse getStatusResponse) {
        currentStatus = 3;
        Model.currentState = Model.SessionState.Driving;
        showHideMessageButton(true, 3);
        mMapView.getOverlays().remove(drivingTaxiOverlay);
        mMapView.getOverlays().remove(currentLocationOverlay);
        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(customerLocationOverlay);
        mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
        mMapView.getOverlays().remove(myPath);

        if (llStatusDisplay != null) {
            llStatusDisplay.setVisibility(View.GONE);
        }
        if (!(previousStatus == 3)) {
            // Shown once, on entering status 3.
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.drive_taxi_msg),
                    HapticDialog.HapticDialogButtonType.Close,
                    hapticDialogResultListener,
                    HapticDialog.HapticDialogType.DoNothing, null);

            driverImageSet = false;
        }

        refreshCountdown = false;
        stopRepeatingTask();
        isNotifyCustomerInCar = true;

        if (!(btnBookNow.getId() == R.id.didnt_get_taxi_button)) {
            txbButtonText.setText(getResources().getString(R.string.btn_notaxi));
            btnBookNow.setId(R.id.didnt_get_taxi_button);
        }

        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);

        if (customerInCar.equals("0")) {
            taxiOnWay = "0";
            customerInCar = "1";
            bookComplete = "0";
        } else if (customerInCar.equals("1")) {
            taxiOnWay = "0";
            customerInCar = "2";
            bookComplete = "0";
            notificationSettings.setCustomerInCar(customerInCar);
        }

        // A driving status of "true" keeps onResume from re-adding the pickup marker.
        notificationSettings.setDrivingStatus("true");

        myLayout.setVisibility(View.GONE);

        // Taxi position, scaled by 10^6 as in status 2.
        double LatTaxiDriving = getStatusResponse.getUnitLat() / 1E6;
        double LngTaxiDriving = getStatusResponse.getUnitLon() / 1E6;
        carPlate = getStatusResponse.getCarPlate();
        if (carPlate.equals("0") || carPlate.equals(" "))
            carPlate = "Unknown";
        if (LatTaxiDriving != 0 && LngTaxiDriving != 0) {
            try {
                locateMe = false;
                latitude = LatTaxiDriving;
                longitude = LngTaxiDriving;

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layoutCarPlate = inflater.inflate(R.layout.my_customtoast,
                        findViewById(R.id.framelayoutMap), false);
                // set a message
                TextView textCarPlate = layoutCarPlate.findViewById(R.id.taxiCenter);

                textCarPlate.setText(carPlate);
                gPt = new GeoPoint(latitude, longitude);

                OverlayItem currentLocation = new OverlayItem("Here", "Current Position", gPt);
                currentLocation.setMarker(AppSettings.getEnableEkstraMode() ? ContextCompat.getDrawable(getApplicationContext(), R.drawable.taximarker) : ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp));

                items = new ArrayList<>();
                items.add(currentLocation);
                mMapView.getOverlays().remove(drivingTaxiOverlay);
                drivingTaxiOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), items, null);
                mMapView.getOverlays().add(drivingTaxiOverlay);
                dynamicCenterMap(gPt);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // The panel is rebuilt on entering status 3, or after an error.
        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display) && ((previousStatus != 3) || viewRemoved)) {
            llTopMapView.setVisibility(View.GONE);
            TextView textTaxiinDrive = llTopMapView.findViewById(R.id.myalertCenter);
            textTaxiinDrive.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + getString(R.string.mresponce72)));
            textTaxiinDrive.setVisibility(View.VISIBLE);
            llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
            LinearLayout myLayoutIn = llDriverMain.findViewById(R.id.myLayoutIn);
            tvDriverName = myLayoutIn.findViewById(R.id.tvDriverName);
            tvUnitId = myLayoutIn.findViewById(R.id.tvUnitId);
            tvUnitIdTag = myLayoutIn.findViewById(R.id.tvUnitIdTag);
            tvCarPlate = myLayoutIn.findViewById(R.id.tvCarPlate);
            ivDriverImage = myLayoutIn.findViewById(R.id.ivDriverImage);
            tvCarPlateTag = myLayoutIn.findViewById(R.id.tvCarPlateTag);
            tvCarModelTag = myLayoutIn.findViewById(R.id.tvCarModelTag);
            tvCarModel = myLayoutIn.findViewById(R.id.tvCarModel);
            if (llDriverMain != null) {
                if (!AppSettings.getEnableEkstraMode())
                    llDriverMain.setVisibility(View.VISIBLE);
            }
            llTopMapView.setVisibility(View.VISIBLE);
            viewRemoved = false;
        } else {
            if (!AppSettings.getEnableNewTaxiInfoDisplay()) {
                llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
                if (llDriverMain != null) {
                    llDriverMain.setVisibility(View.GONE);
                }
            }

        }

        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
            if (!(getStatusResponse.getCarPlate().trim().compareTo("") == 0) && tvCarPlate != null) {
                tvCarPlate.setText(getStatusResponse.getCarPlate());
                tvCarPlate.setVisibility(View.VISIBLE);
            } else if (tvCarPlate != null) {
                tvCarPlate.setVisibility(View.GONE);
                tvCarPlateTag.setVisibility(View.GONE);
            }

            if (!(getStatusResponse.getCarModel().trim().compareTo("") == 0) && !(getStatusResponse.getCarModel().trim().compareTo("null") == 0) && tvCarModel != null) {
                tvCarModel.setText(getStatusResponse.getCarModel());
                tvCarModel.setVisibility(View.VISIBLE);
            } else if (tvCarModel != null) {
                tvCarModel.setVisibility(View.GONE);
                tvCarModelTag.setVisibility(View.GONE);
            }

            if (!(getStatusResponse.getDriverName().trim().compareTo("") == 0) && tvDriverName != null) {
                tvDriverName.setText(getStatusResponse.getDriverName());
                // Static copies of the driver name and unit for the rating screen.
                Driver = getStatusResponse.getDriverName();
                tvDriverName.setVisibility(View.VISIBLE);
            } else if (tvDriverName != null) {
                tvDriverName.setVisibility(View.GONE);
            }

            if (!(getStatusResponse.getUnitId().trim().compareTo("") == 0) && tvUnitId != null) {
                onGetDriverImage(getStatusResponse.getUnitId());
                tvUnitId.setText(getStatusResponse.getUnitId());
                tvUnitId.setVisibility(View.VISIBLE);
                UnitId = getStatusResponse.getUnitId();
            } else if (tvUnitId != null) {
                tvUnitId.setVisibility(View.GONE);
                tvUnitIdTag.setVisibility(View.GONE);
            }
        }

        if (rlTimeDisplay != null) {
            rlTimeDisplay.setVisibility(View.GONE);
        }


        final Settings settings = Settings.getInstance(getApplicationContext());
        // A stored destination of "0.0" means none. Otherwise the destination marker replaces the
        // pickup marker, and a route from taxi to destination is requested.
        if (!(settings.getDestinationLat().compareTo("0.0") == 0) && !(settings.getDestinationLon().compareTo("0.0") == 0)) {
            final double destinationLat = Double.parseDouble(settings.getDestinationLat());
            final double destinationLon = Double.parseDouble(settings.getDestinationLon());
            OverlayItem currentLocation = new OverlayItem("Here", "Current Position", new GeoPoint(destinationLat, destinationLon));
            currentLocation.setMarker(AppSettings.getEnableEkstraMode() ? ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_marker_time) : ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp));
            ArrayList<OverlayItem> items = new ArrayList<>();
            items.add(currentLocation);
            mMapView.getOverlays().remove(customerLocationOverlay);
            customerLocationOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), items, null);
            mMapView.getOverlays().add(customerLocationOverlay);
            callDrawRouteToTaxi(LatTaxiDriving, LngTaxiDriving, destinationLat, destinationLon, this);
        }

        previousStatus = 3;
    }

    /**
     * Adds or removes the animated searching view; repeated calls with the same value do nothing.
     */
    private void displaySearchingMarker(boolean isSearching) {
        if (!isSearchingMarkerShowing && isSearching) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            searchingView = layoutInflater.inflate(R.layout.marker_searching_layout, findViewById(R.id.framelayoutMap), false);
            ImageView searchingImage = searchingView.findViewById(R.id.ivSearching);
            Glide.with(getApplicationContext()).load(R.drawable.ic_marker_time_searching).into(searchingImage);
            // 75 dp in pixels, for example 150 px at density 2.
            float dp75ToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
            // Anchored with its bottom centre at gPt, as view index 0.
            mMapView.addView(searchingView, 0, new MapView.LayoutParams((int) dp75ToPx, (int) dp75ToPx, gPt, MapView.LayoutParams.BOTTOM_CENTER, 0, 0));
            isSearchingMarkerShowing = true;
        } else if (isSearchingMarkerShowing && !isSearching) {
            if (searchingView != null) {
                mMapView.removeView(searchingView);
                isSearchingMarkerShowing = false;
            }
        }
    }


    /**
     * Status 4, booking complete. Steps the taxi-on-way counter, takes the plate, unit and arrival
     * time, resets the top panel on entry, starts countdownNew once and restores the image
     * placeholder. onNoOrderResponse runs right after it.
     */
    private void onBookCompleteResponse(GetStatusResponse getStatusResponse) {
        showHideMessageButton(true, 4);
        stopRepeatingTask();
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);

        if (taxiOnWay.equals("0")) {
            taxiOnWay = "1";
            customerInCar = "0";
            bookComplete = "0";
        } else if (taxiOnWay.equals("1")) {
            taxiOnWay = "2";
            customerInCar = "0";
            bookComplete = "0";
            notificationSettings.setTaxiOnWay(taxiOnWay);
        }

        notificationSettings.setDrivingStatus("false");

        stopRepeatingTask();

        carPlate = getStatusResponse.getCarPlate();
        unitId = getStatusResponse.getUnitId();
        if (!arrivalTimeOld.contains(getStatusResponse.getArrivalTime())) {
            arrivalTime = getStatusResponse.getArrivalTime();
            arrivalTimeOld = arrivalTime;
        }

        // Panel reset on entering status 4.
        if (!(previousStatus == 4)) {
            llTopMapView.setVisibility(View.GONE);
            llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
            if (llDriverMain != null) {
                llDriverMain.setVisibility(View.GONE);
            }
            llTopMapView.setVisibility(View.VISIBLE);
        }


        if (arrivalTime.contains(":")) {

            if (getStatusResponse.getStatus() == GetStatusResponse.STATUS_BOOK_COMPLETE && !refreshCountdown) {
                refreshCountdown = true;
                countdownNew();
            }
        } else {
            refreshCountdown = false;

        }
        if (ivDriverImage != null) {
            ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
            driverImageSet = false;
        }
        previousStatus = 4;
    }

    /**
     * Shows the nearest N units from sortedMarkers, only while there is no order. A new thread
     * sorts them by distance from SendMessageTask's location, builds the overlay items, swaps the
     * overlay on the UI thread and updates the nearest-taxi time.
     */
    private void displaySortedMarkers() {
        if (Model.currentState != Model.SessionState.WithoutOrder)
            return;
        (new Thread(() -> {
            if (sortedMarkers == null || sortedMarkers.length == 0)
                return;
            sortUnitMarkersByDistance(sortedMarkers);
            // Example: 12 units with a display number of 5 show the 5 nearest; null entries and
            // units without a position are skipped.
            for (int i = 0; i < sortedMarkers.length && i < AppSettings.getnNearestVehicleDisplayNumber(); i++) {
                if (sortedMarkers[i] == null
                        || sortedMarkers[i].Location == null)
                    continue;


                if (AppSettings.getEnableAdminMode()) {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layoutAdmin = inflater.inflate(R.layout.my_customtoast_driver_id,
                            findViewById(R.id.framelayoutMap), false);

                    TextView textAdmin = layoutAdmin.findViewById(R.id.taxiCenter);
                    // The main colour is the background unless the unit status overrides it: 0 and
                    // 1 green, 2 red, 3 blue.
                    textAdmin.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                    // Admin label: type 0 shows the unit id and type 1 the imsi; "Unknown" or
                    // "null" shows the generic taxi text.
                    switch (getResources().getInteger(R.integer.admin_unit_display_type)) {
                        case 0:
                            if (sortedMarkers[i].UnitId.equals("Unknown") || sortedMarkers[i].UnitId.equals("null")) {
                                textAdmin.setText(getString(R.string.taxi));
                            } else {
                                textAdmin.setText(sortedMarkers[i].UnitId);
                            }
                            break;
                        case 1:
                            if (sortedMarkers[i].Imsi.equals("Unknown") || sortedMarkers[i].Imsi.equals("null")) {
                                textAdmin.setText(getString(R.string.taxi));
                            } else {
                                textAdmin.setText(sortedMarkers[i].Imsi);
                            }
                            break;
                        default:
                    }


                    // background color by unit status
                    switch (sortedMarkers[i].Status) {
                        case 0:
                            textAdmin.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                            break;
                        case 1:
                            textAdmin.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                            break;
                        case 2:
                            textAdmin.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                            break;
                        case 3:
                            textAdmin.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                            break;
                        default:
                            break;
                    }


                GeoPoint gPt = new GeoPoint(sortedMarkers[i].Location.getLatitude(), sortedMarkers[i].Location.getLongitude());
                OverlayItem currentLocation = new OverlayItem("Here", "Current Position", gPt);
                currentLocation.setMarker(new BitmapDrawable(getResources(), createDrawableFromView(this, layoutAdmin)));
                items.add(currentLocation);
            } else {
                GeoPoint gPt = new GeoPoint(sortedMarkers[i].Location.getLatitude(), sortedMarkers[i].Location.getLongitude());
                // The "CarMarker" title and the unit id snippet make the marker tappable through
                // markerListener.
                OverlayItem currentLocation = new OverlayItem("CarMarker", sortedMarkers[i].UnitId, gPt);
                Drawable carMarkerImage;
                // With unit display off, the marker is transparent but still tappable.
                if (getResources().getBoolean(R.bool.enable_unit_display)) {
                    if(AppSettings.getEnableEkstraMode()){
                        carMarkerImage = ContextCompat.getDrawable(getApplicationContext(), R.drawable.taximarker);
                        currentLocation.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    } else {
                        carMarkerImage = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                    }
                } else {
                    carMarkerImage = new ColorDrawable(Color.TRANSPARENT);
                }

                currentLocation.setMarker(carMarkerImage);
                if (AppSettings.getEnableEkstraMode()) {
                    currentLocation.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                }

                items.add(currentLocation);
            }
        }

            runOnUiThread(() -> {
                mMapView.getOverlays().remove(taxiLocationsOverlay);
                taxiLocationsOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), items, markerListener);
                mMapView.getOverlays().add(taxiLocationsOverlay);
                mMapView.postInvalidate();
            });

        drawAlternateHostsCircles();

        if (AppSettings.getEnableNearestTaxiTimeDisplay())
            refreshNearestTaxiTime();

        onGetNearestTaxiTime();
    })).start();
}

    /**
     * Redraws the own-location marker at myTrueLocation, which must not be null, and puts its
     * overlay at index 0, beneath the others. While following is on, it also centres there through
     * showMyLocation.
     */
    private void markMyLocation() {
        // Index 0 is removed only when it holds the old location overlay and something else is on
        // the map.
        if ((mMapView.getOverlays().size() > 1) && (mMapView.getOverlayManager().get(0)).equals(currentLocationOverlay)) {
            mMapView.getOverlays().remove(0);
        }
        gPt = new GeoPoint(myTrueLocation.getLatitude(), myTrueLocation.getLongitude());
        OverlayItem currentLocation = new OverlayItem("Here", "Current Position", gPt);
        currentLocation.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_my_location_vect));
        ArrayList<OverlayItem> items = new ArrayList<>();
        items.add(currentLocation);

        mMapView.getOverlays().remove(currentLocationOverlay);
        currentLocationOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), items, null);
        mMapView.getOverlays().add(0, currentLocationOverlay);

        if (enableUpdateLocation)
            showMyLocation();
    }

    /**
     * Posts notification id 1, the one that dialogs and the Back key cancel. Tapping it brings
     * this activity to the front (clear top, single top).
     */
    private void showNotificationOrderCanceled(Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationHelper.channel(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.order_canceled))
                .setContentText(getString(R.string.order_canceled))
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Clears an address field when the finger lifts at or right of its right edge minus the width
     * of its right-hand icon; the field must have that icon. The icon then stays hidden until text
     * returns.
     */
    private static boolean clearTextOnDrawableTap(MainActivity activity, View v, MotionEvent event) {
        EditText et = (EditText) v;
        if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= (et.getRight() - et.getCompoundDrawables()[2].getBounds().width())) {
            et.setText("");
            et.getCompoundDrawables()[2].setAlpha(0);
            return true;
        }
        return false;
    }

    /**
     * One step per second while refreshCountdown is set: arrivalTime drops by one second, for
     * example "05:00" becomes "04:59", and "00:00" stays. The next step is scheduled only while
     * the text view is attached and the flag is still set.
     */
    private void countdown() {
        if (refreshCountdown && arrivalTime.contains(":")) {
            new Handler().postDelayed(() -> {
                int minuteMain = Integer.parseInt(arrivalTime.substring(0, arrivalTime.indexOf(":")));
                int secondMain = Integer.parseInt(arrivalTime.substring(arrivalTime.indexOf(":") + 1));

                if (secondMain == 0) {
                    if (minuteMain != 0) {
                        secondMain = 59;
                        minuteMain = minuteMain - 1;
                    }
                } else {
                    secondMain = secondMain - 1;
                }

                // Zero-padding, for example 4 minutes 7 seconds gives "04:07".
                String minuteMainS = minuteMain < 10 ? "0" : "";
                String secondMainS = secondMain < 10 ? "0" : "";
                arrivalTime = minuteMainS + String.valueOf(minuteMain) + ":" + secondMainS + String.valueOf(secondMain);
                TextView myalertCenter = llTopMapView.findViewById(R.id.myalertCenter);
                myalertCenter.setVisibility(View.VISIBLE);
                if (myalertCenter.getWindowToken() != null) {
                    if (!refreshCountdown)
                        return;
                    myalertCenter.setText(String.format("%s %s", Html.fromHtml(String.format("<font color=%s%s", AppSettings.getMainColor(), getString(R.string.mresponce62))), arrivalTime));
                    countdown();
                }
            }, 1000);
        }
    }

    /**
     * Ticks like countdown, but shows the taxi text, the plate (or the unit id, or nothing), the
     * on-the-way text and the time.
     */
    private void countdownNew() {
        if (refreshCountdown && arrivalTime.contains(":")) {
            new Handler().postDelayed(() -> {
                int minuteMain = Integer.parseInt(arrivalTime.substring(0, arrivalTime.indexOf(":")));
                int secondMain = Integer.parseInt(arrivalTime.substring(arrivalTime.indexOf(":") + 1));

                if (secondMain == 0) {
                    if (minuteMain != 0) {
                        secondMain = 59;
                        minuteMain = minuteMain - 1;
                    }
                } else {
                    secondMain = secondMain - 1;
                }

                String minuteMainS = minuteMain < 10 ? "0" : "";
                String secondMainS = secondMain < 10 ? "0" : "";

                String vehicleNumber = "";
                if (!carPlate.equals("Unknown") && !carPlate.equals("null"))
                    vehicleNumber = carPlate;
                else if (!unitId.equals("Unknown") && !unitId.equals("null"))
                    vehicleNumber = unitId;

                arrivalTime = minuteMainS + String.valueOf(minuteMain) + ":" + secondMainS + String.valueOf(secondMain);
                TextView myalertCenter = llTopMapView.findViewById(R.id.myalertCenter);
                if (myalertCenter.getWindowToken() != null) {
                    if (!refreshCountdown)
                        return;
                    myalertCenter.setText(String.format("%s %s %s %s", getString(R.string.taxi), vehicleNumber, getString(R.string.taxi_on_the_way), arrivalTime));
                    countdownNew();
                }
            }, 1000);
        }
    }

    @Override
    public void onClick(View view) {
        Location wantedLocation;
        float distance;
        String centerText;

        switch (view.getId()) {
            // Book Now mode: a centre without a real address is refused; otherwise a centre more
            // than 50 m from the fix asks for confirmation before booking.
            case R.id.book_now_button:
                centerText = tvCenter.getText().toString();
                if (myTrueLocation != null) {
                    wantedLocation = new Location("wantedLocation");
                    wantedLocation.setLatitude(latitude);
                    wantedLocation.setLongitude(longitude);
                    distance = myTrueLocation.distanceTo(wantedLocation);
                    if (centerText.equals(getResources().getString(R.string.no_address_found)) || centerText.equals(getResources().getString(R.string.searching_address))) {
                        hapticDialog.showHapticDialog(getString(org.osmdroid.library.R.string.app_name), getString(R.string.no_location),
                                HapticDialog.HapticDialogButtonType.Confirm, hapticDialogResultListener,
                                HapticDialog.HapticDialogType.DoNothing, null);
                    } else {
                        // The distance check is skipped only for an address containing the
                        // autobuska_stanica string, when locate-me was not pressed and the map was
                        // not moved; that case books directly. Example: a fix and a centre 120 m
                        // apart on any other address bring up the confirmation dialog.
                        if (isLocationBtnPress || mapHasMoved || !centerText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
                            if (distance > 50) {
                                hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.not_at_true_location),
                                        HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener,
                                        HapticDialog.HapticDialogType.ConfirmDifferentLocation);
                            } else {
                                bookNow(null);
                            }
                        } else {
                            bookNow(null);

                        }
                    }
                } else {
                    if (centerText.equals(getResources().getString(R.string.no_address_found)) || centerText.equals(getResources().getString(R.string.searching_address))) {
                        hapticDialog.showHapticDialog(getString(org.osmdroid.library.R.string.app_name), getString(R.string.no_location),
                                HapticDialog.HapticDialogButtonType.Confirm, hapticDialogResultListener,
                                HapticDialog.HapticDialogType.DoNothing, null);
                    } else {
                        // without a location fix, an untouched bus station address is not booked
                        if (isLocationBtnPress || mapHasMoved || !centerText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
                            bookNow(null);
                        }
                    }
                }
                break;
            // Book Now and Book Later open the address form.
            case R.id.btnBookNow:
                bookingClicked(true);
                break;
            case R.id.btnBookLater:
                bookingClicked(false);
                break;
            case R.id.btnCancel:
                this.cancelTaxi(view);
                break;
            // Back closes the form and removes the preview markers and route, so Continue starts
            // over.
            case R.id.btnBack:
                findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
                findViewById(R.id.llBookingButtons).setVisibility(View.VISIBLE);
                findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
                mMapView.getOverlays().remove(estimatedPath);
                mMapView.getOverlays().remove(selectedAddressOverlay);
                mMapView.getOverlays().remove(selectedDestinationOverlay);

                estimatedRouteDrawn = false;
                break;
            // On the first press, Continue checks both fields, marks the pickup green and the
            // destination blue, geocodes a typed destination and draws the preview route. The
            // second press, once the route is drawn, books with the same checks as Book Now.
            case R.id.btnContinue: {
                final AutoCompleteTextView acAddress = findViewById(R.id.acAddress);
                AutoCompleteTextView acDestination = findViewById(R.id.acDestination);
                final List<OverlayItem> allSelectedOverlays = new ArrayList<>();
                // Empty pickup: focus it, show suggestions and stop.
                if (acAddress.getText().length() == 0) {
                    acAddress.requestFocus();
                    estimatedRouteDrawn = false;
                    mMapView.getOverlays().remove(selectedAddressOverlay);
                    mMapView.getOverlays().remove(estimatedPath);
                    findViewById(R.id.listView1).setVisibility(View.VISIBLE);
                    return;
                } else {
                    GeoPoint ptMarker = new GeoPoint(searchLat, searchLon);
                    OverlayItem overlayItem = new OverlayItem("Here", "Current Position", ptMarker);

                    Drawable imgActive = getResources().getDrawable(R.drawable.ic_location_on);
                    imgActive.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);

                    overlayItem.setMarker(imgActive);

                    allSelectedOverlays.add(overlayItem);
                    runOnUiThread(() -> {
                        mMapView.getOverlays().remove(selectedAddressOverlay);
                        selectedAddressOverlay = new ItemizedIconOverlay<>(getApplicationContext(), allSelectedOverlays, markerListener);
                        mMapView.getOverlays().add(selectedAddressOverlay);
                        mMapView.postInvalidate();
                    });
                }
                //find position for destination address
                if (acDestination.getText().length() == 0) {
                    acDestination.requestFocus();
                    estimatedRouteDrawn = false;
                    mMapView.getOverlays().remove(selectedDestinationOverlay);
                    mMapView.getOverlays().remove(estimatedPath);
                    findViewById(R.id.listView1).setVisibility(View.VISIBLE);
                    return;
                } else {
                    // A destination not resolved by a list pick is geocoded from the typed text;
                    // no result leaves 0/0.
                    if (searchDestinationLat == 0 || searchDestinationLon == 0) {
                        Geocoder fwdGeocoder = new Geocoder(getBaseContext());
                        List<Address> destination;
                        try {
                            // A typed destination is sent as it was typed.
                            searchDestinationAddress = acDestination.getText().toString();
                            destination = fwdGeocoder.getFromLocationName(searchDestinationAddress, 1);
                            if (destination != null && destination.size() > 0) {
                                searchDestinationLat = destination.get(0).getLatitude();
                                searchDestinationLon = destination.get(0).getLongitude();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    GeoPoint ptMarker = new GeoPoint(searchDestinationLat, searchDestinationLon);
                    OverlayItem overlayItem = new OverlayItem("Here", "Current Position", ptMarker);

                    Drawable imgActive = getResources().getDrawable(R.drawable.ic_location_on);
                    imgActive.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);

                    overlayItem.setMarker(imgActive);

                    allSelectedOverlays.add(overlayItem);
                    runOnUiThread(() -> {
                        mMapView.getOverlays().remove(selectedDestinationOverlay);
                        selectedDestinationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), allSelectedOverlays, markerListener);
                        mMapView.getOverlays().add(selectedDestinationOverlay);
                        mMapView.postInvalidate();
                    });
                }
                //draw the estimated route once, afterwards continue to booking
                if (!estimatedRouteDrawn) {
                    findViewById(R.id.listView1).setVisibility(View.GONE);
                    findViewById(R.id.clPickOnMap).setVisibility(View.GONE);


                    // The route reply goes to this lambda, not to onResponse; it draws the road
                    // and fits both points on screen.
                    callDrawRouteToTaxi(searchLat, searchLon, searchDestinationLat, searchDestinationLon, (requestBackType, response) -> {
                        if (response instanceof GetRouteBetweenPointsResponse) {
                            List<GeoPoint> tPoints = new ArrayList<>();
                            tPoints.add(new GeoPoint(searchLat, searchLon));
                            tPoints.add(new GeoPoint(searchDestinationLat, searchDestinationLon));
                            RoadManager roadManager = new OSRMRoadManager(this);
                            new Thread(() -> {
                                Road road = roadManager.getRoad((ArrayList<GeoPoint>) tPoints);
                                Polyline roadOverlay;
                                if (road.mStatus == Road.STATUS_OK) {
                                    roadOverlay = RoadManager.buildRoadOverlay(road);
                                } else {
                                    GetRouteBetweenPointsResponse responseDraw = (GetRouteBetweenPointsResponse) response;
                                    ArrayList<GeoPoint> points = responseDraw.getPoints();
                                    roadOverlay = new Polyline();
                                    roadOverlay.setPoints(points);
                                }
                                roadOverlay.setColor(ContextCompat.getColor(getApplicationContext(), R.color.darkgray));
                                roadOverlay.setWidth(5);
                                runOnUiThread(() -> {
                                    // Back or the select-on-map button withdrew the route meanwhile.
                                    if (!estimatedRouteDrawn) return;
                                    mMapView.getOverlays().add(0, roadOverlay);

                                    mMapView.getOverlays().remove(estimatedPath);
                                    estimatedPath = roadOverlay;
                                    mMapView.postInvalidate();
                                });
                            }).start();

                            double midLatitude = (searchLat + searchDestinationLat) / 2;
                            double midLongitude = (searchLon + searchDestinationLon) / 2;
                            GeoPoint geoPoint = new GeoPoint(midLatitude, midLongitude);

                            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                            geoPoints.add(new GeoPoint(searchLat, searchLon));
                            geoPoints.add(new GeoPoint(searchDestinationLat, searchDestinationLon));

                            double N = -1;
                            double S = -1;
                            double E = -1;
                            double W = -1;

                            double latitude;
                            double longitude;

                            for (int i = 0; i < geoPoints.size(); i++) {
                                if (geoPoints.get(i) != null) {
                                    latitude = geoPoints.get(i).getLatitude();
                                    longitude = geoPoints.get(i).getLongitude();
                                    if (i == 0 || latitude > N) {
                                        N = latitude;
                                    }
                                    if (i == 0 || latitude < S) {
                                        S = latitude;
                                    }
                                    if (i == 0 || longitude < W) {
                                        W = longitude;
                                    }
                                    if (i == 0 || longitude > E) {
                                        E = longitude;
                                    }
                                }
                            }
                            BoundingBox boundingBox = new BoundingBox(N, E, S, W);
                            // The route's own move skips the lookup of the centre, so the pickup
                            // keeps its address and position; a pickup from the search screen has
                            // used up its skip on its own move already.
                            dontRefreshAfterSearch = true;
                            dynamicCenterMap(geoPoint);
                            // Fits both points with a 150 px border, animated.
                            mMapView.zoomToBoundingBox(boundingBox, true, 150);
                            // Set only when the reply arrives, so a second press before that asks
                            // for the route again.
                            estimatedRouteDrawn = true;
                        }
                    });
                } else {
                    // Same checks as Book Now.
                    centerText = tvCenter.getText().toString();
                    if (myTrueLocation != null) {
                        wantedLocation = new Location("wantedLocation");
                        wantedLocation.setLatitude(latitude);
                        wantedLocation.setLongitude(longitude);
                        distance = myTrueLocation.distanceTo(wantedLocation);
                        if (centerText.equals(getResources().getString(R.string.no_address_found)) || centerText.equals(getResources().getString(R.string.searching_address))) {
                            hapticDialog.showHapticDialog(getString(org.osmdroid.library.R.string.app_name), getString(R.string.no_location),
                                    HapticDialog.HapticDialogButtonType.Confirm, hapticDialogResultListener,
                                    HapticDialog.HapticDialogType.DoNothing, null);
                        } else {
                            if (isLocationBtnPress || mapHasMoved || !centerText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
                                if (distance > 50) {
                                    hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.not_at_true_location),
                                            HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener,
                                            HapticDialog.HapticDialogType.ConfirmDifferentLocation);
                                } else {
                                    bookNow(null);
                                }
                            } else {
                                bookNow(null);

                            }
                        }
                    } else {
                        if (centerText.equals(getResources().getString(R.string.no_address_found)) || centerText.equals(getResources().getString(R.string.searching_address))) {
                            hapticDialog.showHapticDialog(getString(org.osmdroid.library.R.string.app_name), getString(R.string.no_location),
                                    HapticDialog.HapticDialogButtonType.Confirm, hapticDialogResultListener,
                                    HapticDialog.HapticDialogType.DoNothing, null);
                        } else {
                            // without a location fix, an untouched bus station address is not booked
                            if (isLocationBtnPress || mapHasMoved || !centerText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
                                bookNow(null);
                            }
                        }
                    }

                }

                break;
            }

            case R.id.book_now_frame_layout_button:
                toggleLeftMenu();
                break;

            case R.id.cancel_taxi_button:
                this.cancelTaxi(view);
                break;
            case R.id.cancel_taxi_with_customer_button:
                cancelTaxiWithCustomer();
                break;
            case R.id.didnt_get_taxi_button:
                openDidntGetTaxiDialog();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the pickup/destination form and wires it. One text watcher queries autocomplete for
     * the focused field, a list tap fills that field and geocodes it, and focus changes retitle
     * the pick-on-map button. That button makes settled map moves fill the focused field from the
     * centre.
     */
    private void bookingClicked(boolean isNow) {
        bookingNow = isNow;
        findViewById(R.id.clFromToAddress).setVisibility(View.VISIBLE);
        findViewById(R.id.llBookingButtons).setVisibility(View.GONE);
        myLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.llBookingContinueButton).setVisibility(View.VISIBLE);

        Button btnSelectLocationOnMap = findViewById(R.id.btnSelectLocationOnMap);
        AutoCompleteTextView acAddress = findViewById(R.id.acAddress);
        AutoCompleteTextView acDestination = findViewById(R.id.acDestination);

        TextWatcher watcher;
        final ListView listView = findViewById(R.id.listView1);

        acAddress.setOnTouchListener(onDrawableTouchListener);
        acDestination.setOnTouchListener(onDrawableTouchListener);

        // The clear icons start hidden.
        acAddress.getCompoundDrawables()[2].setAlpha(0);
        acDestination.getCompoundDrawables()[2].setAlpha(0);

        watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing in the pickup field queries autocomplete on every change.
                if (acAddress.isFocused()) {
                    RequestAutocompleteLocation reqLocation = new RequestAutocompleteLocation(acAddress, listView);
                    reqLocation.execute(acAddress.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pickup: suggestions show when there are some and text exists; empty text hides
                // the clear icon; otherwise the list hides and the icon shows.
                if (acAddress.isFocused()) {
                    if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0 &&
                            acAddress.getText().toString().trim().length() > 0) {
                        listView.setVisibility(View.VISIBLE);
                    } else if (acAddress.getText().toString().trim().length() == 0) {
                        acAddress.getCompoundDrawables()[2].setAlpha(0);
                    } else {
                        listView.setVisibility(View.GONE);
                        acAddress.getCompoundDrawables()[2].setAlpha(255);
                    }
                } else {
                    // When the pickup field is not focused, the destination is queried here, after
                    // each change.
                    if (acAddress.getText().toString().trim().length() > 0 &&
                            acDestination.getText().toString().trim().length() > 0) {
                        acAddress.getCompoundDrawables()[2].setAlpha(255);
                        acDestination.getCompoundDrawables()[2].setAlpha(255);
                    }
                    listView.setVisibility(View.VISIBLE);
                    if (acDestination.getText().toString().trim().length() == 0)
                        acDestination.getCompoundDrawables()[2].setAlpha(0);
                    RequestAutocompleteLocation reqLocation = new RequestAutocompleteLocation(acDestination, listView);
                    reqLocation.execute(acDestination.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        };
        // A list tap fills the focused field from the tapped row.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (acAddress.isFocused()) {
                searchAddress = ((TextView) view.findViewById(R.id.text1)).getText().toString();
                // The watcher is removed before setText, so the filled text starts no new query;
                // focusing the field adds it back.
                acAddress.removeTextChangedListener(watcher);
                acAddress.setText(searchAddress);
                acAddress.clearFocus();

                acDestination.requestFocus();

                addressSelected = true;
                Geocoder coder1 = new Geocoder(getBaseContext());
                List<Address> address2;
                try {
                    // Geocodes the picked pickup; the point found becomes both the search point
                    // and the pickup that bookNow sends.
                    address2 = coder1.getFromLocationName(searchAddress, 1);
                    if (address2 != null && address2.size() > 0) {
                        searchLat = address2.get(0).getLatitude();
                        searchLon = address2.get(0).getLongitude();
                        serverReturnedLat = searchLat; // bookNow sends it as the pickup's position
                        serverReturnedLon = searchLon;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The map follows the pick, and the move that results skips the centre lookup that
                // would replace the picked address.
                mapHasMoved = false;
                dontRefreshAfterScroll = true;
                enableUpdateLocation = true;
                dontRefreshAfterSearch = true;
                if (searchAddress != null) {
                    tvCenter.setText(searchAddress);
                    AutoCompleteTextView acAddressLocal = findViewById(R.id.acAddress);
                    if (acAddressLocal != null) {
                        acAddressLocal.setText(searchAddress);
                    }
                    gPt = new GeoPoint(searchLat, searchLon);
                    if (!mapHasMoved) {
                        dynamicCenterMap(gPt);
                    }
                }
            } else {
                // Destination pick: the field is filled, the keyboard hidden and the address
                // geocoded.
                searchDestinationAddress = ((TextView) view.findViewById(R.id.text1)).getText().toString();
                acDestination.removeTextChangedListener(watcher);
                acDestination.setText(searchDestinationAddress);
                acDestination.clearFocus();

                InputMethodManager imm1 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm1 != null) {
                    imm1.hideSoftInputFromWindow(acDestination.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

                Geocoder coder2 = new Geocoder(getBaseContext());
                List<Address> address;
                try {
                    address = coder2.getFromLocationName(searchDestinationAddress, 1);
                    if (address != null && address.size() > 0) {
                        searchDestinationLat = address.get(0).getLatitude();
                        searchDestinationLon = address.get(0).getLongitude();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                destinationSelected = true;
            }
            // Clears the suggestions.
            listView.setAdapter(null);
        });

        acAddress.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(acAddress, InputMethodManager.SHOW_IMPLICIT);
        }

        acAddress.addTextChangedListener(watcher);
        acDestination.addTextChangedListener(watcher);

        // Focusing a field adds the watcher and retitles the pick-on-map button for that field.
        acAddress.setOnFocusChangeListener((v, hasFocus) -> {
            if (v == acAddress && hasFocus) {
                acAddress.addTextChangedListener(watcher);
                btnSelectLocationOnMap.setText(getString(R.string.address_hint));
                listView.setVisibility(View.VISIBLE);
                findViewById(R.id.clPickOnMap).setVisibility(View.VISIBLE);
            }
        });

        acDestination.setOnFocusChangeListener((v, hasFocus) -> {
            if (v == acDestination && hasFocus) {
                acDestination.addTextChangedListener(watcher);
                btnSelectLocationOnMap.setText(getString(R.string.destination_hint));
                listView.setVisibility(View.VISIBLE);
                findViewById(R.id.clPickOnMap).setVisibility(View.VISIBLE);
            }
        });

        if (btnSelectLocationOnMap != null) {
            // Pick on map: remembers the focused field, hides the keyboard and the list, and
            // registers mDelayedListener, removed first so it is registered only once, to fill
            // that field from each settled centre. That field's marker and the route are removed.
            btnSelectLocationOnMap.setOnClickListener(v -> {
                addressFocused = findViewById(R.id.acAddress).isFocused();
                destinationFocused = findViewById(R.id.acDestination).isFocused();
                findViewById(R.id.acAddress).clearFocus();
                findViewById(R.id.acDestination).clearFocus();
                View focusCopy = findViewById(android.R.id.content);
                if (focusCopy != null) {
                    InputMethodManager imm1 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm1 != null) {
                        imm1.hideSoftInputFromWindow(focusCopy.getWindowToken(), 0);
                    }
                }
                mMapView.removeMapListener(mDelayedListener);
                mMapView.addMapListener(mDelayedListener);
                listView.setVisibility(View.GONE);
                findViewById(R.id.clPickOnMap).setVisibility(View.GONE);
                estimatedRouteDrawn = false;
                if (addressFocused) {
                    mMapView.getOverlays().remove(selectedAddressOverlay);
                } else if (destinationFocused) {
                    mMapView.getOverlays().remove(selectedDestinationOverlay);
                }
                mMapView.getOverlays().remove(estimatedPath);
            });
        }
    }

    private void openDidntGetTaxiDialog() {
        hapticDialog.showHapticDialog(getResources().getString(R.string.title_didnt_get_taxi),
                getResources().getString(R.string.btn_notaxi),
                HapticDialog.HapticDialogButtonType.YesNo,
                hapticDialogResultListener,
                HapticDialog.HapticDialogType.DidntGetTaxi, null);
    }

    /**
     * Asks for units only while there is no order. Ekstra mode goes through the intermediate host
     * over http with GetAllAvailableUnits, admin mode asks for GetAdminData, and otherwise the
     * default request is sent.
     */
    public void onGetData() {
        if (mActivityState != 3) {
            SendMessageTask task;
            if (AppSettings.getEnableEkstraMode()) {
                task = new SendMessageTask(this, this, "http://" + AppSettings.getEkstraIntermediateWcfHost(), false);
            } else if (AppSettings.getEnableAdminMode()) {
                task = new SendMessageTask(this, this);
            } else {
                task = new SendMessageTask(this, this);
            }
            try {
                GetData getData;
                if (AppSettings.getEnableEkstraMode()) {
                    getData = new GetData("GetAllAvailableUnits");
                } else if (AppSettings.getEnableAdminMode()) {
                    getData = new GetData("GetAdminData");
                } else {
                    getData = new GetData();
                }
                // A full executor queue throws RejectedExecutionException; that poll is then
                // skipped.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getData);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Status poll, run on the repeatTask thread while an order is active and the device is online.
     * It builds GetStatus with the credentials, the isnotify flag, the display language and the
     * anonymous-order fields.
     */
    public void onStatus() {
        if (mActivityState == 3) {
            Log.d("MainActivity", "onStatus()");
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            if (cd.isConnectingToInternet()) {
                String isnotify = "0";
                NotificationSettings settingsNotif = NotificationSettings.getInstance(this);
                String taxiOnWay = settingsNotif.getTaxiOnWay();
                String customerInCar = settingsNotif.getCustomerInCar();
                String bookComplete = settingsNotif.getBookComplete();
                // isnotify is "1" when a counter stepped to "1" but is not saved yet. Example:
                // after the first driving reply the field is "1" and the saved value "0", so the
                // next poll sends "1". After the second reply "2" is saved, and the next branch
                // decides.
                if (taxiOnWay.equals("0")) {
                    if (this.taxiOnWay.equals("1")) {
                        isnotify = "1";
                    }
                } else if (customerInCar.equals("0")) {
                    if (this.customerInCar.equals("1")) {
                        isnotify = "1";
                    }
                } else if (bookComplete.equals("0")) {
                    if (this.bookComplete.equals("1")) {
                        isnotify = "1";
                    }
                } else {
                    isnotify = "0";
                }
                System.out.println("My locale::" + Locale.getDefault().getDisplayLanguage() + isnotify);
                String loc = Locale.getDefault().getDisplayLanguage();
                // Display-language names matched here become two-letter codes; any other name is
                // sent unchanged.
                switch (loc) {
                    case "T\u0102\u201e\u00e2\u20ac\u0161\u0102\u201e\u00cb\u0165rk\u0102\u201e\u00e2\u20ac\u0161\u0102\u201a\u00c2\u00a7e":
                        loc = "tr";
                        break;
                    case "sloven\u0102\u201e\u00c4\u2026\u0102\u2039\u00e2\u20ac\u02c7\u00c4\u201a\u00e2\u20ac\u017e\u00c4\u0105\u00c2\u00a4ina":
                        loc = "sl";
                        break;
                    case "English":
                        loc = "en";
                        break;
                }

                System.out.println("My locale::" + loc);

                // If the language is not recognized, keep the original loc
                SendMessageTask task = new SendMessageTask(this, getApplicationContext());
                Settings settings = Settings.getInstance(this);
                boolean enableAnonymousOrders = getResources().getString(R.string.enable_anonymous_orders)
                        .equals("true");
                boolean isLoggedIn = settings.getLoginActive();
                GetStatus statusReq = new GetStatus(getApplicationContext());

                statusReq.setEmail(settings.getEmail())
                        .setPassword(settings.getPassword())
                        .setIsnotify(isnotify)
                        .setLanguage(loc);
                // Without anonymous orders and outside ekstra mode, only a logged-in user sets the
                // fields, with an empty id, and a logged-out user sends neither. With them, a
                // logged-out user with a device id sends the id, and a logged-in user sends an
                // empty id.
                if (!enableAnonymousOrders && !AppSettings.getEnableEkstraMode()) {
                    if (isLoggedIn) {
                        statusReq.setEnableAnonymousOrders(false);
                        statusReq.setImei("");
                    }
                } else {
                    if (!isLoggedIn) {
                        String deviceId = androidId.getAndroidId();
                        if (deviceId.length() > 0) {
                            statusReq.setEnableAnonymousOrders(true);
                            statusReq.setImei(deviceId);
                        }
                    }
                    if (isLoggedIn) {
                        statusReq.setEnableAnonymousOrders(false);
                        statusReq.setImei("");
                    }
                }

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, statusReq);
            }
        }
    }

    /**
     * Free-taxi count request, sent only while there is no order and the device is online.
     */
    public void onGetAvailableTaxiNumber() {
        if (mActivityState != 3) {
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            if (cd.isConnectingToInternet()) {
                Settings settings = Settings.getInstance(this);
                SendMessageTask task = new SendMessageTask(this, getApplicationContext());
                GetAvailableTaxiNumber getAvailableTaxierReq = new GetAvailableTaxiNumber();
                getAvailableTaxierReq.setEmail(settings.getEmail())
                        .setPassword(settings.getPassword());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAvailableTaxierReq);
            }
        }
    }

    /**
     * Copies unit positions from a clone of items into _locationsClean, so the loop length stays
     * fixed even if items is replaced meanwhile.
     */
    public void refreshNearestTaxiTime() {
        ArrayList<OverlayItem> copyOfItems = (ArrayList<OverlayItem>) items.clone();
        _locationsClean = new Location[copyOfItems.size()];

        for (int i = 0; i < copyOfItems.size(); i++) {
            if (copyOfItems.get(i) != null) {
                Location l = new Location("_itemLocation");
                l.setLatitude(copyOfItems.get(i).getPoint().getLatitude());
                l.setLongitude(copyOfItems.get(i).getPoint().getLongitude());

                _locationsClean[i] = l;
            }

        }
    }

    /**
     * Computes the nearest-taxi minutes on a thread and writes them to the top line, unless a unit
     * panel is open. Values over 30 show "> 30", so 42 shows "> 30".
     */
    public void onGetNearestTaxiTime() {
        if (_locationsClean != null && _locationsClean.length != 0) {
            Thread taxiThread = new Thread(() -> {
                sortLocationsByDistance(_locationsClean);
                if (_locationsClean.length >= 1) {
                    Log.d("LOC", "location1:" + _locationsClean[0].toString());
                }
                int ntt = HelperMethods.getNearestTaxiTime(_locationsClean);
                runOnUiThread(() -> {
                    if (!driverMarkerOpened) {
                        llTopMapView.setVisibility(View.GONE);
                        // The status timer is cancelled only while there is no active order.
                        if (repeatTask != null && mActivityState != 3) {
                            repeatTask.cancel();
                        }

                        TextView myAlertCenterTextView = llTopMapView.findViewById(R.id.myalertCenter);
                        String ntt_string = Integer.toString(ntt);
                        if (ntt > 30) {
                            ntt_string = "> 30";
                        }
                        String str_nearest_taxi_time_append = getResources().getString(R.string.str_nearest_taxi_time_append);
                        myAlertCenterTextView.setText(Html.fromHtml("<font color=" + "#ffffff" +
                                ">" + getResources().getString(R.string.str_nearest_taxi_time_prepend) + " <" +
                                "/font><font color=" + AppSettings.getMainColor() + ">" +
                                ntt_string + "</font><font color=" + "#ffffff" + "> " +
                                str_nearest_taxi_time_append + "</font>"));

                        // With unit display off, the line is hidden.
                        if (!getResources().getBoolean(R.bool.enable_unit_display)) {
                            myAlertCenterTextView.setVisibility(View.GONE);
                        }
                        llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
                        if (llDriverMain != null) {
                            llDriverMain.setVisibility(View.GONE);
                        }
                        llTopMapView.setVisibility(View.VISIBLE);

                        // Ekstra mode also fills the minutes bubble.
                        if (AppSettings.getEnableEkstraMode()) {
                            TextView tvTimeDisplay = findViewById(R.id.tvTimeDisplay);
                            TextView tvMinTag = findViewById(R.id.tvMinTag);
                            if (tvTimeDisplay != null) {
                                tvTimeDisplay.setText(ntt_string);
                                tvTimeDisplay.setVisibility(View.VISIBLE);
                                tvMinTag.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            });
            taxiThread.start();
        }
    }

    /**
     * Sorts in place by distance from SendMessageTask's location, the map centre; an exception,
     * such as one from a null entry, is only logged.
     */
    public void sortLocationsByDistance(Location[] array) {
        try {
            Arrays.sort(array, (l1, l2) -> Float.compare(getDistanceFromMe(l1), getDistanceFromMe(l2)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts units by distance from SendMessageTask's location. A null first entry means no units,
     * and nothing is sorted; null entries or positions compare as equal.
     */
    public void sortUnitMarkersByDistance(UnitMarker[] array) {
        if (array[0] == null) return;

        try {
            Arrays.sort(array, (l1, l2) -> {
                try {
                    if (location == null) {
                        location = new Location("me");
                    }
                    if (locationI == null) {
                        locationI = new Location("meI");
                    }
                    if (l1 != null && l2 != null) {
                        if (l1.Location != null && l2.Location != null) {
                            location.setLatitude(l1.Location.getLatitude());
                            location.setLongitude(l1.Location.getLongitude());

                            locationI.setLatitude(l2.Location.getLatitude());
                            locationI.setLongitude(l2.Location.getLongitude());

                            return Float.compare(getDistanceFromMe(location), getDistanceFromMe(locationI));
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Distance in metres from l to SendMessageTask.locationLat/Lon. GetCentralLocation and
     * FillLocationFromMapCenter set that point to the map centre, so "me" is the centre, not the
     * fix.
     */
    public float getDistanceFromMe(Location l) {
        if (_selectedLocation == null) {
            _selectedLocation = new Location("_selectedLocation");
        }
        _selectedLocation.setLatitude(SendMessageTask.locationLat);
        _selectedLocation.setLongitude(SendMessageTask.locationLon);
        return (l.distanceTo(_selectedLocation));
    }

    /**
     * Back first closes the order-canceled overlay, then clears the rating flag, and otherwise
     * asks whether to close the app; MENU is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (alertOn) {
                if (order_canceled_dialog != null) {
                    order_canceled_dialog.setVisibility(View.GONE);
                    alertOn = false;
                    mNotificationManager.cancel(1);
                }
                return true;
            } else if (alertOnRateRide) {
                if (rate_ride_dialog != null) {
                    rate_ride_dialog.setVisibility(View.GONE);
                }
                alertOnRateRide = false;
                return true;
            } else {
                hapticDialog.showHapticDialog(AppSettings.getAppName(),
                        getResources().getString(R.string.closemsg),
                        HapticDialog.HapticDialogButtonType.YesNo,
                        hapticDialogResultListener,
                        HapticDialog.HapticDialogType.CloseApp, null);

                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            System.exit(0);
            finish();
            moveTaskToBack(true);
        }


        if (keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event))
            ret = true;
        else
            ret = false;
        return ret;
    }

    /**
     * Opens the settings screen for logged-in users; others get a notice.
     */
    public void onSettingClick(View view) {
        if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
            Intent i = new Intent(this, ActivitySetting.class);
            i.putExtra("maintosetting", Settings.getInstance(getApplicationContext()).getLoginActive());
            startActivity(i);
        } else {
            hapticDialog.showHapticDialog(getResources().getString(R.string.enotifytitle),
                    getResources().getString(R.string.enotifylogin),
                    HapticDialog.HapticDialogButtonType.Close,
                    hapticDialogResultListener,
                    HapticDialog.HapticDialogType.DoNothing, null);
        }
    }

    /**
     * Opens the rating screen, or the payment screen first when the price is shown after the ride.
     * This happens at most once per order, and not after didn't-get-taxi. A host builds an https
     * forced connection URL; null leaves the URL null.
     */
    private void openRateRideDialog(String host) {
        if (!alertOnRateRide && !didntGetTaxiClicked) {
            int requestCode = Globals.REQUEST_RATING;
            String deviceId = androidId.getAndroidId();
            Intent i;

            String conUrl;
            if (!AppSettings.getEstimatedPriceShownAfterRide()) {
                i = new Intent(MainActivity.this, RateRideActivity.class);
            } else {
                i = new Intent(MainActivity.this, ActivityPayment.class);
                requestCode = Globals.REQUEST_CREDIT_CARD_PAYMENT;
            }
            i.putExtra("DeviceId", deviceId);
            i.putExtra("IdTarget", idTarget);
            i.putExtra("latitude", latitude);
            i.putExtra("longitude", longitude);
            i.putExtra("loginactive",
                    Settings.getInstance(getApplicationContext())
                            .getLoginActive());
            i.putExtra("DriverName", Driver);
            i.putExtra("UnitId", UnitId);

            if (Settings.getInstance(getApplicationContext())
                    .getLoginActive()) {
                i.putExtra("maintosearch", true);
            } else {
                i.putExtra("maintosearch", false);
            }
            conUrl = (host != null) ? "https://" + host + "/NetCabAppServer.asmx/" : null;
            i.putExtra("forcedConnectionUrl", conUrl);
            startActivityForResult(i, requestCode);
            alertOnRateRide = true;
        }
    }

    @Override
    public void onAlternateHostsFilled(ArrayList<AlternateHost> alternateHosts) {
        Log.d("MainActivity", "onAlternateHostsFilled " + alternateHosts.size());
        Model.alternateHosts = alternateHosts;
        drawAlternateHostsCircles();
    }

    @Override
    public void onAlternateHostChanged() {
        SendMessageTask task = new SendMessageTask(this, getApplicationContext());

        Settings settings = Settings.getInstance(this);
        String savedImei = "";

        if (permission.checkReadPhoneStatePermission()) {
            savedImei = androidId.getAndroidId();
        }

        if ((savedImei.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) && AppSettings.getEnableEkstraMode()) {
            AddAppUserLocallyForEkstra addAppUserRequest = new AddAppUserLocallyForEkstra();
            addAppUserRequest.setName(settings.getName())
                             .setSurname(settings.getSurname())
                             .setPhone(settings.getMobile())
                             .setEmail(settings.getEmail())
                             .setPassword(settings.getPassword())
                             .setDeviceToken("")
                             .setDeviceType("android")
                             .setImei(savedImei)
                             .setEkstraIdAppUser(settings.getEkstraIdAppUser());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addAppUserRequest);
        }
        onGetData();
    }

    @Override
    public void onPriceListUpdated(CompanyTariff companyTariff) {
        Log.d("onPriceListUpdated", companyTariff.toString());
        this.companyTariff = companyTariff;
    }

    /**
     * Builds markers for every unit off the UI thread and swaps them into the units overlay in
     * onPostExecute. doInBackground writes the activity's carPlate ("null") and unitId once for
     * each unit.
     */
    private class DrawMapMarkers extends AsyncTask<TaxiMessageResponse, Void, Void> {

        ArrayList<OverlayItem> itemsTmp = new ArrayList<>();
        ArrayList<Marker> markers = new ArrayList<>();

        @Override
        protected Void doInBackground(TaxiMessageResponse... params) {
            int dataLen = ((GetData) params[0]).getLat().length;
            for (int i = 0; i < dataLen; i++) {

                double lat = ((GetData) params[0]).getLat()[i];
                double lon = ((GetData) params[0]).getLon()[i];
                carPlate = "null";
                unitId = ((GetData) params[0]).getTitle()[i];

                String imsi = ((GetData) params[0]).getImsi()[i];

                // Admin labels take their text from admin_unit_display_type and their colour from
                // the unit's status.
                if (AppSettings.getEnableAdminMode()) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.my_customtoast_driver_id,
                            findViewById(R.id.framelayoutMap), false);
                    TextView text = layout.findViewById(R.id.taxiCenter);
                    text.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                    switch (getResources().getInteger(R.integer.admin_unit_display_type)) {
                        case 0:
                            if (!unitId.equals("Unknown") && !unitId.equals("null")) {
                                text.setText(unitId);
                            } else {
                                text.setText(getString(R.string.taxi));
                            }

                            break;
                        case 1:
                            if (!imsi.equals("Unknown") && !imsi.equals("null")) {
                                text.setText(imsi);
                            } else {
                                text.setText(getString(R.string.taxi));
                            }
                            break;
                    }

                    // Label colour reflects the unit's status
                    switch (((GetData) params[0]).getStatus()[i]) {
                        // Status -1 is yellow with black text; 0 and 1 are green, 2 red, 3 blue.
                        case -1:
                            text.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.yellow));
                            text.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                            break;
                        case 0:
                            text.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));

                            break;
                        case 1:
                            text.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                            break;
                        case 2:
                            text.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));

                            break;
                        case 3:
                            text.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));

                            break;
                    }
                    GeoPoint gPt = new GeoPoint(lat, lon);
                    OverlayItem item = new OverlayItem(unitId, "Current Position", gPt);
                    Drawable newMarker = new BitmapDrawable(getResources(), createDrawableFromView(MainActivity.this, layout));

                    item.setMarker(newMarker);
                    itemsTmp.add(item);

                    Marker mMarker = new Marker(mMapView);
                    mMarker.setPosition(gPt);
                    mMarker.setTitle(unitId);
                    mMarker.setAnchor(0.5f, 1.0f);
                    mMarker.setIcon(newMarker);
                    markers.add(mMarker);

                } else {
                    GeoPoint gPt = new GeoPoint(lat, lon);
                    OverlayItem item = new OverlayItem("CarMarker", unitId, gPt);

                    Drawable newMarker;
                    if (getResources().getBoolean(R.bool.enable_unit_display)) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.my_customtoast_driver_id,
                                findViewById(R.id.framelayoutMap), false);
                        TextView text = layout.findViewById(R.id.taxiCenter);
                        text.setText(unitId);

                        text.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                        // Marker type 0 is the icon, 1 the label bitmap, and 2 the label rotated
                        // by the unit's bearing; any other type is the icon.
                        switch (AppSettings.getMarkerDisplayType()) {
                            case 0:
                                newMarker = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                                break;
                            case 1:
                                newMarker = new BitmapDrawable(getResources(), createDrawableFromView(MainActivity.this, layout));
                                break;
                            case 2:
                                newMarker = new BitmapDrawable(getResources(), createDrawableFromView(MainActivity.this, layout, ((GetData) params[0]).getBearing()[i]));
                                break;
                            default:
                                newMarker = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                        }
                    } else {
                        newMarker = new ColorDrawable(Color.TRANSPARENT);
                    }
                    item.setMarker(newMarker);

                    if (AppSettings.getEnableEkstraMode()) {
                        item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    }
                    itemsTmp.add(item);

                    Marker mMarker = new Marker(mMapView);
                    mMarker.setPosition(gPt);
                    mMarker.setTitle(unitId);
                    mMarker.setAnchor(0.5f, 1.0f);
                    mMarker.setIcon(newMarker);
                    markers.add(mMarker);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Reuse the overlay if it is already on the map, otherwise create and attach it
            if (taxiLocationsOverlay != null && mMapView.getOverlays().contains(taxiLocationsOverlay)) {
                if (taxiLocationsOverlay != null) {
                    taxiLocationsOverlay.removeAllItems();
                    taxiLocationsOverlay.addItems(itemsTmp);
                }
            } else {
                taxiLocationsOverlay = new ItemizedIconOverlay<OverlayItem>(MainActivity.this, itemsTmp, markerListener);
                mMapView.getOverlays().add(taxiLocationsOverlay);
            }

            mMapView.postInvalidate();

            // items now holds these markers for the nearest-time code.
            items = itemsTmp;

            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
                onGetNearestTaxiTime();
            }
            mMarkers = markers;
        }
    }

    /**
     * Runs after each fix. Only while the map still follows, it marks the map as moved; when the
     * centre is 20 m or more from the fix, it also redraws the marker, recentres and looks up the
     * address. Example: at 35 m the map recentres, at 12 m only the flag changes.
     */
    private void locationUpdate() {
        tmpLocation = new Location("tmp");
        tmpLocation.setLatitude(latitude);
        tmpLocation.setLongitude(longitude);

        locateMeButton.setVisibility(View.VISIBLE);

        if (!mapHasMoved) {
            Log.d("Location", "Location update: map moved");
            mapHasMoved = true;
            IGeoPoint gp = mMapView.getMapCenter();
            Location tmpLoc2 = new Location("tmpcenter");
            tmpLoc2.setLatitude(gp.getLatitude());
            tmpLoc2.setLongitude(gp.getLongitude());

            // Recenter only when the map center is at least 20 m away from the location
            if (tmpLoc2.distanceTo(tmpLocation) >= 20) {
                Log.d("Location", "Location updated");
                if (myTrueLocation != null) {
                    markMyLocation();
                }

                locateMe = false;
                tvCenter.setText(R.string.searching_address);
                AutoCompleteTextView edittext = findViewById(R.id.acAddress);
                if (edittext != null) {
                    edittext.setText(searchAddress);
                }
                gPt = new GeoPoint(tmpLocation.getLatitude(), tmpLocation.getLongitude());
                dynamicCenterMap(gPt);
                FillLocationFromLatLng();
            }
        }
    }

    /**
     * Fetches the driver photo for the order's unit until one has been set; an image that cannot
     * be decoded leaves the placeholder.
     */
    private void onGetDriverImage(final String driverUnitId) {
        try {
            if (!driverImageSet) {
                SendMessageTask task = new SendMessageTask((sent, response) -> {
                    if (response instanceof GetDriverImageResponse) {
                        GetDriverImageResponse resp = (GetDriverImageResponse) response;
                        String base64Image = resp.getBase64Image();
                        byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        if (bitmap != null) {
                            ivDriverImage.setImageBitmap(bitmap);
                            driverImageSet = true;
                        }
                    }
                }, getApplicationContext());

                GetDriverImage request = new GetDriverImage();
                request.setUnitId(driverUnitId);

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the vehicle and driver categories; the reply fills the static lists.
     */
    public void requestCategories() {
        SendMessageTask task = new SendMessageTask(this, getApplicationContext());

        RequestCategories requestCategories = new RequestCategories();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestCategories);

    }

    private void cancelTaxiWithCustomer() {

    }

    private void drawAlternateHostsCircles() {

    }

    // recenters the map on the given point, kept clear of the top panel while an order is on
    // (dynamicCenterMap)
    private void updateMapCenterPosition(IGeoPoint center) {
        dynamicCenterMap(new GeoPoint(center.getLatitude(), center.getLongitude()));
    }

    // fills the suggestion list under the address fields with the autocomplete results for the
    // typed text
    private static class RequestAutocompleteLocation extends GoogleAutocomplete {
        RequestAutocompleteLocation(AutoCompleteTextView field, ListView listView) {
            // Null results keep the old suggestions.
            super((requestCount, results) -> {
                if (results != null)
                    listView.setAdapter(new GoogleAutocompleteAdapter(field.getContext(), R.layout.list_item_search, results));
            }, 0);
        }
    }

    /**
     * Looks up the address at the map centre. onPreExecute, on the UI thread, copies the centre
     * into latitude/longitude and SendMessageTask's location and shows the searching text.
     * doInBackground starts the reverse-geocode, whose result reaches iGetLocationByCoordinates.
     */
    private class GetCentralLocation extends AsyncTask<Void, Integer, Void> {

        double latitudeCenter = 0;
        double longitudeCenter = 0;

        @Override
        protected void onPreExecute() {
            Log.d("MainActivity", "onPreExecute() GetCentralLocation");
            IGeoPoint gp = mMapView.getMapCenter();
            latitudeCenter = gp.getLatitude();
            longitudeCenter = gp.getLongitude();

            latitude = latitudeCenter;
            longitude = longitudeCenter;

            SendMessageTask.locationLat = latitudeCenter;
            SendMessageTask.locationLon = longitudeCenter;

            Log.d("GetCentralLocation", "la " + latitudeCenter + " lo " + longitudeCenter);

            tvCenter.setText(R.string.searching_address);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("MainActivity", "doInBackground() GetCentralLocation");

            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            FillLocationFromMapCenter(location);

            return null;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }
}
