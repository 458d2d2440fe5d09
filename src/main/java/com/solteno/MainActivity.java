package com.solteno;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.navigation.NavigationView;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityLogin;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.permission.Permission;
import com.solteno.requests.AddAnonymousAppUserLocallyForEkstra;
import com.solteno.requests.GetInformationAboutUnit;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.ApplicationUpdater;
import com.solteno.util.CompanyTariff;
import com.solteno.util.UnitMarker;
import com.galdavex.crveni.R;
import java.util.ArrayList;
import java.util.Timer;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {
    private static final String TAG = "MainActivity";

    private static final int BOOKNOW_BUTTON = R.id.book_now_button;
    private static final int BTNBOOKNOW_FRAMELAYOUT = R.id.book_now_frame_layout_button;
    private static final int CANCELTAXIWITHCUSTOMER_BUTTON = R.id.cancel_taxi_with_customer_button;
    private static final int CANCELTAXI_BUTTON = R.id.cancel_taxi_button;
    private static final int DIDNTGETTAXI_BUTTON = R.id.didnt_get_taxi_button;
    private static final int LOGIN_BUTTON = R.id.login_button;
    private static final int LOGOUT_BUTTON = R.id.logout_button;
    /**
     * This points to the same view id as BTNBOOKNOW_FRAMELAYOUT.
     */
    private static final int OPENMENU_BUTTON = R.id.book_now_frame_layout_button;
    static final int MIN_DISTANCE = 150;

    private int mActivityState = 0;
    private static boolean targetUnhandled;

    public static boolean returnedFromBooking = false;

    public static int idTarget;

    Timer repGetTaxiNum;
    Timer repeatTask;
    public static ArrayList<String> driverCategories;
    public static ArrayList<String> vehicleCategories;

    boolean locateMe = true;
    boolean isLocationBtnPress = false;
    boolean isNotifyCustomerInCar = false;
    boolean isNotifyBookComplete = false;
    boolean isNotifyDriverArrived = false;
    boolean callCancel = false;

    private String arrivalTime;
    private String arrivalTimeOld = "";

    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";
    private boolean completeBool;
    boolean refreshCountdown = false;
    private GetCentralLocation gcl = null;
    int previousStatus = 0;
    int currentStatus = 0;

    LinearLayout order_canceled_dialog;

    // MAP VIEW
    MapView mMapView = null;
    MapController mMapController;
    ArrayList<Marker> mMarkers = new ArrayList<>();
    UnitMarker[] sortedMarkers;
    /**
     * This is the repeat interval in milliseconds, 10 seconds.
     */
    int repeatInterval = 10000;

    private double latitude = 0;
    private double longitude = 0;
    private double bookedTargetLat = 0;
    private double bookedTargetLon = 0;
    private double myAssignedTaxiLat = 0;
    private double myAssignedTaxiLon = 0;
    private double serverReturnedLat = 0;
    private double serverReturnedLon = 0;

    private boolean driverAtLocation = false;
    private boolean bookingNow = true;

    //COMPANY TARIFF
    private CompanyTariff companyTariff;

    private boolean driverImageSet = false;

    private boolean didntGetTaxiClicked = false;


    private boolean estimatedRouteDrawn = false;
    GeoPoint last_centered = null;
    GeoPoint gPt;

    private HapticDialog.HapticDialogResultListener hapticDialogResultListener = new HapticDialog.HapticDialogResultListener() {
        @Override
        public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType type, Object object) {
            if (type == HapticDialog.HapticDialogType.Login) {
                if (response == HapticDialog.HapticDialogResponse.Yes) {
                    MainActivity mainActivity = MainActivity.this;
                    Intent logInIntent = new Intent(mainActivity, ActivityLogin.class);
                    startActivityForResult(logInIntent, 0);
                }
            }else if (type == HapticDialog.HapticDialogType.CancelTaxi){
                if (response == HapticDialog.HapticDialogResponse.Yes){
                    // callCancel is set before callFromCancelDialog so the cancel flow can tell
                    // that the user confirmed it.
                    callCancel = true;
                    callFromCancelDialog();
                    findViewById(R.id.llBookingCancelButton).setVisibility(View.GONE);
                    findViewById(R.id.llBookingButtons).setVisibility(View.VISIBLE);
                    findViewById(R.id.clFromToAddress).setVisibility(View.GONE);

                }else if (response == HapticDialog.HapticDialogResponse.No){
                    callCancel = false;
                }
            }else if (type == HapticDialog.HapticDialogType.RemoveFrameMapView){
                if (response == HapticDialog.HapticDialogResponse.Neutral){
                    llTopMapView.setVisibility(View.GONE);

                }
            }else if (type == HapticDialog.HapticDialogType.OrderCancelled){
                if (response == HapticDialog.HapticDialogResponse.Neutral){
                    llTopMapView.setVisibility(View.GONE);
                    onGetData();
                }
            }else if (type == HapticDialog.HapticDialogType.DidntGetTaxi){
                if (response == HapticDialog.HapticDialogResponse.Yes) {
                    callCancel = true;
                    // This marks the cancellation as coming from the didn't-get-taxi path rather
                    // than the plain cancel button.
                    didntGetTaxiClicked = true;
                    callFromCancelDialog();
                }else if (response == HapticDialog.HapticDialogResponse.No){
                    didntGetTaxiClicked = false;
                }
            }else if (type == HapticDialog.HapticDialogType.CloseApp){
                if (response == HapticDialog.HapticDialogResponse.Yes){
                    // A home intent plus finish sends the app to the background instead of only
                    // closing this screen.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    finish();
                }
            }else if (type == HapticDialog.HapticDialogType.OrderOnSelectedRide) {
                // The selected ride arrives as the dialog object and is cast to String; a null
                // object books nothing.
                if (response == HapticDialog.HapticDialogResponse.Yes && object != null) {
                    //customer has selected ride after tapping on Book Now button or icon
                    bookNow((String) object);
                }
            }else if (type == HapticDialog.HapticDialogType.ConfirmDifferentLocation){
                if (response == HapticDialog.HapticDialogResponse.Yes){
                    // A confirmed different location books with no selected ride.
                    bookNow(null);
                }
            }
        }
    };

    View locateMeButton;
    View callCenterButton;


    boolean enableUpdateLocation;
    ImageView ivDriverImage;
    ImageView ivPullUpArrow;

    private boolean isFirstLocationChange = true;

    private TextView txbButtonText;

    private LinearLayout llTopMapView;
    LinearLayout myLayout;


    private View.OnClickListener followLinkOnClickListener = v -> {
        MainActivity mainActivity = MainActivity.this;
        // An empty company website makes the link do nothing instead of starting a view intent
        // with an empty URI.
        if (AppSettings.getCompanyWebsite().length() > 0) {
            Uri uri = Uri.parse(AppSettings.getCompanyWebsite());
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    };

    //pickup address fields
    private String searchAddress;
    private double searchLat;
    private double searchLon;
    boolean searchAddressUnderDisplay = false;

    //destination address fields

    private String searchDestinationAddress = "";
    private double searchDestinationLat = 0;
    private double searchDestinationLon = 0;

    boolean addressFocused;
    boolean destinationFocused;

    boolean destinationSelected;
    boolean addressSelected;

    View searchingView;
    private boolean viewRemoved = false;

    //status displays

    private TextView tvStatusDisplay;

    DatabaseHandler db;

    private String unitId;
    public static String UnitId;
    private String carPlate;
    private String driverGsm;
    boolean driverMarkerOpened;

    public static String Driver;

    //button OPEN MENU
    private ImageButton btnOpenMenu;
    private ImageButton btnBookNow;

    int heightE;
    int widthE;

    private float x1 = 0;
    private float x2 = 0;

    CardView llLocationServicesDisabled;
    Button btnEnableLocationServices;

    //MAIN LAYOUT references
    RelativeLayout layout_parent_main;
    View rlTimeDisplay;
    LinearLayout llStatusDisplay;
    View frameMap;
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
     * The timer thread wakes every 5000 ms, and a refresh is due after 20000 ms of accumulated
     * time, that is every fourth tick.
     */
    int threadUpdateTime = 5000;
    int threadUpdateRefreshTime = 20000;
    int threadPassedTime = 0;
    /**
     * These flags are volatile because the update thread and the UI thread both read and write
     * them.
     */
    volatile boolean shouldUpdateTimeThreadRun = true;

    volatile boolean canUpdateLocationByTime = false;

    double distanceMovedFromLastLocationUpdate = 0f;
    /**
     * The map is updated only after the position moves more than 20 meters from the last update.
     */
    double distanceMovedUpdateThreshold = 20f;

    //LOCATIONS
    Location _selectedLocation;
    Location location;
    Location locationI;
    Location lastUpdatedLocation;
    Location myTrueLocation;
    Location tmpLocation;
    Location[] _locationsClean = null;
    LocationManager locationManager;

    private Polyline estimatedPath;
    private Polyline myPath;

    private DrawerLayout mDrawerLayout;

    boolean alertOn = false;

    public static boolean alertOnRateRide = false;

    NotificationManager mNotificationManager;
    AppEventsLogger facebookLogger;

    LoadingDialog loadingDialog = new LoadingDialog(this);
    Permission permission = new Permission(this);

    private HapticDialog hapticDialog = new HapticDialog(this);
    ApplicationUpdater applicationUpdater;

    FusedLocationTracker gps;
    private AndroidId androidId;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            //location permission request
            case 1340: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        initializeOSMap();
                        if (permission.checkReadPhoneStatePermission()) {
                            SendMessageTask sendMessageTask = new SendMessageTask(this, this.getApplicationContext());
                            Settings settings = Settings.getInstance(this);
                            String deviceId = androidId.getAndroidId();
                            // The ekstra registration is sent when either the device id or the
                            // stored email is non-empty.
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
                        if (permission.checkFineLocationPermission()) {
                            // The tracker is created once and reused on repeated grants, so only
                            // one location tracker is registered.
                            if (gps == null) {
                                gps = new FusedLocationTracker(this.getApplicationContext(), this, this.layout_parent_main);
                            }
                            gps.getLocation();
                        }
                    }
                }
                break;
            }
            // The update check runs on code 1341 whatever the grant results are, including a
            // denial.
            case 1341: {
                applicationUpdater.checkForUpdate();
                break;
            }
            // Request code 1343 places the call to the driver only after the permission is
            // granted.
            case 1343: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callDriver();
                    }
                }
                break;
            }
        }
    }

    int sentSearchRequest = 0;

    private boolean zoomToLocationAfterDynamicCenter = false;
    private int zoomToHeight = 17;
    private boolean dontRefreshAfterScroll = false;
    private boolean dontRefreshAfterSearch = false;

    // center the map on the location and zoom there once the map has scrolled
    private void dynamicCenterMap(GeoPoint location, int zoomHeight) {
        dynamicCenterMap(location);
        // The zoom is not applied here. It is stored and applied by mDelayedMapListened once the
        // scroll from the animation arrives, so that the zoom does not interrupt the animation.
        this.zoomToHeight = zoomHeight;
        // If the map is already at the requested zoom, no zoom follows the scroll.
        if (mMapView.getZoomLevel() != zoomHeight) {
            this.zoomToLocationAfterDynamicCenter = true;
        }
    }

    // while status is above 1 the center is shifted by a part of the visible span
    private void dynamicCenterMap(GeoPoint newLocation) {

        // last_centered keeps the requested point, not the shifted point that is actually animated
        // to.
        last_centered = newLocation;
        // The offset is applied only while previousStatus is above 1; at status 0 or 1 the point
        // is centered exactly.
        boolean centerLow = previousStatus > 1;

        if (!centerLow) {
            mMapController.animateTo(newLocation);
            Log.d("dynamicCenterMap", "!centerLow animated to " + newLocation.getLatitude() + ", " + newLocation.getLongitude());
            return;
        }

        // With the old taxi info display the point is centered without any offset, even when the
        // status is above 1.
        if (AppSettings.getUseOldTaxiInfoDisplay()) {
            mMapController.animateTo(newLocation);
        } else {
            try {
                Point displaySize = new Point();
                WindowManager mWindowManager = getWindowManager();
                mWindowManager.getDefaultDisplay().getSize(displaySize);

                // The projection is sampled at the top-left pixel and at the bottom-right pixel to
                // get the visible latitude and longitude span at the current zoom level.
                IGeoPoint loc1 = mMapView.getProjection().fromPixels(1, 1);
                IGeoPoint loc2 = mMapView.getProjection().fromPixels(displaySize.x, displaySize.y);
                double distLon = loc2.getLongitude() - loc1.getLongitude();
                // The longitude offset is multiplied by 0, so the shifted center keeps the
                // target's longitude exactly; only latitude is moved.
                distLon *= 0;

                distLon = newLocation.getLongitude() + (distLon / displaySize.x);
                double distLat = loc2.getLatitude() - loc1.getLatitude();
                // The latitude span is scaled by -80 and then divided by the screen height in
                // pixels, so the center moves by about 80 pixels' worth of latitude. For example,
                // a span of 0.02 degrees on a 2000 px tall screen gives 0.02 * -80 / 2000 =
                // -0.0008 degrees added to the target latitude.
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


    private DelayedMapListener mDelayedMapListened = new DelayedMapListener(new MapListener() {
        @Override
        public boolean onScroll(ScrollEvent scrollEvent) {
            if (AppSettings.getEnableEkstraMode()) {
                TextView tvTimeDisplay = findViewById(R.id.tvTimeDisplay);
                TextView tvMinTag = findViewById(R.id.tvMinTag);
                if (tvTimeDisplay != null && tvMinTag != null) {
                    tvTimeDisplay.setVisibility(View.GONE);
                    tvMinTag.setVisibility(View.GONE);
                }
            }
            Log.d("DelayedMapListener", "onScroll");
            // This copies the pending-zoom flag before it is cleared below, so a refresh caused by
            // the scroll of a dynamic center, which is then followed by a zoom, can tell that
            // another refresh is coming.
            dontRefreshAfterScroll = zoomToLocationAfterDynamicCenter;
            refreshMapViews();
            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
                onGetNearestTaxiTime();
            }
            // The public static flag records that the user or the code moved the map since it was
            // last cleared.
            mapHasMoved = true;

            // The zoom runs only once per dynamic center, because the flag is cleared before
            // zoomTo.
            if (zoomToLocationAfterDynamicCenter) {
                zoomToLocationAfterDynamicCenter = false;
                mMapController.zoomTo(zoomToHeight);
            }
            return false;
        }

        @Override
        public boolean onZoom(ZoomEvent zoomEvent) {
            // Zoom events fired during an animation are ignored, so a dynamic center followed by a
            // zoom refreshes only once the motion stops.
            if (!mMapView.isAnimating()) {
                Log.d("DelayedMapListener", "onZoom");
                // A settled zoom always gets a full refresh, whatever the last scroll set.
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
            // The address field fills when the pickup field has focus; in every other case the
            // destination field is filled.
            AutoCompleteTextView addressField = addressFocused
                    ? (AutoCompleteTextView) findViewById(R.id.acAddress)
                    : (AutoCompleteTextView) findViewById(R.id.acDestination);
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
            GetLocationByCoordinates getLocationByCoordinates = new GetLocationByCoordinates(MainActivity.this, MainActivity.this, locationListener);
            // The provider name "tmp" only labels this Location; only its latitude and longitude
            // are read.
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

    private boolean isSearchingMarkerShowing = false;

    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;

    private View.OnTouchListener onDrawableTouchListener = (view, event) -> _lambda$new$30(this, view, event);

    IGetLocationByCoordinates iGetLocationByCoordinates = new IGetLocationByCoordinates() {
        @Override
        public void onLocationFound(String result, double _latitude, double _longitude) {
            tvCenter.setText(result);
            serverReturnedLat = _latitude;
            serverReturnedLon = _longitude;

            AutoCompleteTextView addressfields = findViewById(R.id.acAddress);
            // The pickup field is overwritten only while it has focus, so a typed address is not
            // replaced by geocoding of the map center.
            if (addressfields != null && addressFocused)
                addressfields.setText(result);

        }

        @Override
        public void onNoLocation() {
            // Zero coordinates mean that no server address is available for the current center.
            serverReturnedLat = 0;
            serverReturnedLon = 0;
            tvCenter.setText(getApplicationContext().getResources().getString(R.string.no_address_found));
        }
    };

    private IntentFilter mIntent;
    public static boolean mapHasMoved = false;


    /**
     * overlay layer indicating current location
     */
    ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    /**
     * selected address overlay
     */
    ItemizedIconOverlay<OverlayItem> selectedAddressOverlay;
    ItemizedIconOverlay<OverlayItem> selectedDestinationOverlay;

    ArrayList<OverlayItem> items;
    /**
     * taxi locations overlays
     */
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay5;

    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay;

    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerListener
            = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
        @Override
        public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
            // Only items titled "CarMarker" react to a tap; all other overlay items pass the tap
            // through.
            if (item.getTitle().compareTo("CarMarker") == 0) {
                mMapController.animateTo(item.getPoint());
                // The map still centers on a tapped car even when markers are not clickable; only
                // the unit info request is skipped.
                if (!AppSettings.getEnableMarkerClickable())
                    return false;
                Log.d("markerListener", item.getSnippet());
                // The snippet of a car marker carries the unit id sent to GetInformationAboutUnit.
                String unitId = item.getSnippet();
                SendMessageTask sendMessageTask = new SendMessageTask(MainActivity.this, MainActivity.this.getApplicationContext());
                GetInformationAboutUnit getInformationAboutUnit = new GetInformationAboutUnit(unitId);
                sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getInformationAboutUnit);
                // This returns false so the tap is not consumed and other overlays still see it.
                return false;
            }
            return false;
        }

        @Override
        public boolean onItemLongPress(final int index, final OverlayItem item) {
            return false;
        }
    };

}
