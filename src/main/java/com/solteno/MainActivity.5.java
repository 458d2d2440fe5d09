package com.solteno;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityLogin;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.Model;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.GetData;
import com.solteno.requests.GetInformationAboutUnit;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.AddAnonymousAppUserLocallyForEkstraResponse;
import com.solteno.responses.CancelOrderResponse;
import com.solteno.responses.GetAvailableTaxiNumberResponse;
import com.solteno.responses.GetRouteBetweenPointsResponse;
import com.solteno.responses.GetStatusResponse;
import com.solteno.responses.LogOffResponse;
import com.solteno.responses.RequestCategoriesResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AndroidId;
import com.solteno.util.AnimatorHelper;
import com.solteno.util.AppSettings;
import com.solteno.util.UnitMarker;
import com.galdavex.crveni.R;
import java.util.ArrayList;
import java.util.Timer;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * The main activity of the application, where most of the main functionality
 * of the app takes place. It extends ActivityConnected.
 */
public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener,
        FusedLocationTracker.FusedLocationTrackerInterface {
    public static ArrayList<String> driverCategories;
    public static ArrayList<String> vehicleCategories;

    Timer repeatTask; // timer for calling server repeatedly
    DatabaseHandler db; // database helper
    View rlTimeDisplay;
    private TextView txbButtonText;
    private Polyline myPath;

    ArrayList<OverlayItem> items;
    /**
     * Markers for Taxi Locations
     */
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay5;
    /**
     * Markers for Taxi Driving To Me
     */
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay;
    /**
     * Marker for my current location
     */
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;

    /**
     * Marker for my current location - REAL position
     */
    Location myTrueLocation;
    /**
     * A sorted list of "UnitMarker" class objects used to display nearest units to user
     */
    UnitMarker[] sortedMarkers;
    private LinearLayout llTopMapView;
    private ImageButton btnBookNow;
    private TextView tvCenter;
    boolean refreshCountdown = false;
    private GetCentralLocation gcl = null;
    Location location; //my current location
    GeoPoint gPt;
    private int mActivityState = 0;
    public static boolean mapHasMoved;
    int previousStatus = 0;
    int currentStatus = 0;
    boolean driverMarkerOpened;
    private boolean viewRemoved;
    /**
     * If true - unit image preview has been set successfully
     */
    private boolean driverImageSet;
    LinearLayout myLayout;
    // Map view
    MapView mMapView = null;
    // App user coordinates
    private double latitude = 0;
    private double longitude = 0;
    // Unit (taxi) location coordinates
    private double bookedTargetLat = 0;
    private double bookedTargetLon = 0;

    private double myAssignedTaxiLat = 0;
    private double myAssignedTaxiLon = 0;

    LinearLayout llStatusDisplay;

    /**
     * A loading dialog to show the request is being sent.
     */
    LoadingDialog loadingDialog = new LoadingDialog(this);
    private HapticDialog hapticDialog = new HapticDialog(this);

    private boolean dontRefreshAfterScroll = false;
    private AndroidId androidId;
    /**
     * The layout that is displayed on top of the maps screen, and holds specific information.
     */

    LinearLayout llDriverMain;
    TextView tvDriverName, tvUnitId, tvUnitIdTag;
    TextView tvAverageRating, tvAverageRatingValue;
    TextView tvCarModel, tvCarModelTag;
    TextView tvCarPlate, tvCarPlateTag;
    ImageView ivDriverImage, ivPullUpArrow;
    RatingBar ratingBarAverageRide;

    private String unitId, carPlate;


    /**
     * This implementation of SendMessageTask.OnTaxiServiceResponseListener is called
     * when response from the server is received and fully parsed.
     *
     * @param request  the request that was sent
     * @param response the response to the request
     */
    @Override
    public void onResponse(TaxiMessage request, final TaxiMessageResponse response) {
        // A null response returns before the loading dialog is hidden, so the dialog stays visible
        // in that case.
        if (response == null) return;
        Log.d("MainActivity", "onResponse() " + response.getResponse());

        if (loadingDialog != null)
            loadingDialog.hideLoading();

        // A response code of 0 is success. Code 3 on a cancel response is handled separately
        // below. Every other code shows an error dialog.
        if (response.getResponse() == 0) {

            // With no active order (status 0), every order-related marker and the route are
            // cleared, and the booking buttons are restored.
            if (currentStatus == 0) {
                driverImageSet = false;
                displaySearchingMarker(false);

                // Clear all the markers that are displayed on the map if we have the status response.
                mMapView.getOverlays().remove(taxiLocationsOverlay5);
                mMapView.getOverlays().remove(customerLocationOverlay);
                mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
                mMapView.getOverlays().remove(myPath);

                /* Return the button view to "Book Now" */
                if (findViewById(R.id.llBookingCancelButton).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.llBookingCancelButton).setVisibility(View.GONE);
                    findViewById(R.id.llBookingButtons).setVisibility(View.VISIBLE);
                }

                // The time display is shown only in Ekstra mode. The order-status panel is hidden
                // because there is no order to report.
                if (AppSettings.getEnableEkstraMode() && rlTimeDisplay != null) {
                    rlTimeDisplay.setVisibility(View.VISIBLE);

                    // Without an order, remove the current order status.
                    if (llStatusDisplay != null) llStatusDisplay.setVisibility(View.GONE);
                }
            }

            if (response instanceof GetRouteBetweenPointsResponse) {
                ArrayList<GeoPoint> points = new ArrayList<>();

                // A coordinate of exactly 0 means no position yet. The routing list can therefore
                // hold two, one or no points.
                if (myAssignedTaxiLat != 0 && myAssignedTaxiLon != 0)
                    points.add(new GeoPoint(myAssignedTaxiLat, myAssignedTaxiLon));
                if (bookedTargetLat != 0 && bookedTargetLon != 0)
                    points.add(new GeoPoint(bookedTargetLat, bookedTargetLon));

                RoadManager rm = new OSRMRoadManager(this);

                MainActivity activity = this;
                // getRoad performs a blocking routing request, so it runs on its own thread. The
                // map is refreshed with postInvalidate because this thread is not the UI thread.
                new Thread(() -> {
                    Road road = rm.getRoad(points);
                    Polyline roadOverlay;
                    if (road.mStatus == Road.STATUS_OK) {
                        roadOverlay = RoadManager.buildRoadOverlay(road);
                    } else {
                        // If routing fails, the route falls back to the points the server sent in
                        // the response, so a path is still drawn.
                        ArrayList<GeoPoint> roadPoints = ((GetRouteBetweenPointsResponse) response).getPoints();
                        roadOverlay = new Polyline();
                        roadOverlay.setPoints(roadPoints);
                    }
                    roadOverlay.setColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.darkgray));
                    roadOverlay.setWidth(5);
                    // The overlay goes in at index 0 so the route is drawn beneath the markers.
                    // The new path is added before the old one is removed, so there is no frame
                    // without a path.
                    activity.mMapView.getOverlays().add(0, roadOverlay);
                    activity.mMapView.getOverlays().remove(activity.myPath);
                    activity.myPath = roadOverlay;
                    activity.mMapView.postInvalidate();
                }).start();

                // The midpoint of the taxi and the target is a plain average. For example, taxi
                // 44.80/20.40 and target 44.82/20.48 give a center of 44.81/20.44. An unset 0
                // coordinate pulls the center toward 0.
                GeoPoint centerOfBoundingBox = new GeoPoint((myAssignedTaxiLat + bookedTargetLat) / 2, (myAssignedTaxiLon + bookedTargetLon) / 2);


                ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                geoPoints.add(new GeoPoint(myAssignedTaxiLat, myAssignedTaxiLon));
                geoPoints.add(new GeoPoint(bookedTargetLat, bookedTargetLon));

                // This builds the north, south, west and east extremes of the two points. At i ==
                // 0 every bound is seeded from the first point, so the 0 initial values never leak
                // into the box. For example, taxi 44.80/20.40 and target 44.82/20.48 give N 44.82,
                // S 44.80, W 20.40, E 20.48.
                double latN = 0, latS = 0, lonW = 0, lonE = 0;
                double lat, lon;

                for (int i = 0; i < geoPoints.size(); i++) {
                    // A null entry is skipped. If the first entry were null, the bounds would stay
                    // seeded at 0 for that side.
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

                BoundingBox bbox = new BoundingBox(latN, lonE, latS, lonW);

                // Once the user has moved the map, the view is no longer recentered or zoomed, so
                // their pan is kept.
                if (!mapHasMoved) {
                    dynamicCenterMap(centerOfBoundingBox);

                    mMapView.zoomToBoundingBox(bbox, true);
                }
            } else if (response instanceof CancelOrderResponse) {
                int cancelOrderStatus = ((CancelOrderResponse) response).getCancelOrderStatus();

                // Cancel statuses 0 to 3 each reset the booking screen to its pre-order layout,
                // each with its own message. Only status 0 also resets the notification flags and
                // the device-book setting, re-enables the book button, and restarts the
                // central-location lookup.
                if (cancelOrderStatus == 0) {
                    startRepeatingTask();
                    mMapView.getOverlays().remove(myPath);
                    mMapView.getOverlays().remove(customerLocationOverlay);
                    refreshCountdown = false;
                    llTopMapView.setVisibility(View.GONE);

                    Settings settings = Settings.getInstance(this);
                    db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

                    UnregisterSettings registerSettings = UnregisterSettings.getInstance(this);
                    // "3" is written as the device-book value after a successful cancellation.
                    registerSettings.setDevicebook("3");

                    NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
                    // The notification flags are stored as the strings "0" and "1", so they are
                    // reset with "0" and not with a boolean.
                    notificationSettings.setTaxiOnWay("0");
                    notificationSettings.setBookComplete("0");
                    notificationSettings.setCustomerInCar("0");

                    if (repeatTask != null)
                        repeatTask.cancel();

                    myLayout.setVisibility(View.VISIBLE);
                    tvCenter.setVisibility(View.VISIBLE);

                    // When show_driver_id is enabled, the booking layout is hidden again right
                    // after being made visible.
                    if (getResources().getBoolean(R.bool.show_driver_id)) {
                        myLayout.setVisibility(View.GONE);
                    }

                    mMapView.getOverlays().remove(customerLocationOverlay);

                    // The button gets the book_now_button id again together with the "Book Now"
                    // label, and the state is set back to 1.
                    btnBookNow.setId(R.id.book_now_button);
                    txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                    mActivityState = 1;

                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener,
                            HapticDialog.HapticDialogType.OrderCancelled, null);

                    btnBookNow.setEnabled(true);
                    // Any running lookup is cancelled before a new one starts, so only one
                    // GetCentralLocation task is active at a time.
                    if (gcl != null)
                        gcl.cancel(true);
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
                // Status codes are 0 for no order, 1 for searching, 2 for a taxi on its way, 3 for
                // driving, and 4 for completed. Code 4 first shows the completion and then resets
                // to the no-order view. Unknown codes are ignored.
                switch (((GetStatusResponse) response).getStatus()) {
                    case 0:
                        // There is no active order on Taxi Service Server
                        onNoOrderResponse();
                        break;
                    case 1:
                        onSearchingForTaxiResponse();
                        break;
                    case 2:
                        onTaxiDrivingToMeResponse((GetStatusResponse) response);
                        break;
                    case 3:
                        onDrivingResponse((GetStatusResponse) response);
                        break;
                    case 4:
                        onBookCompleteResponse((GetStatusResponse) response);
                        onNoOrderResponse();
                        break;
                    default:
                        break;
                }
            } else if (response instanceof LogOffResponse) {
                if (response.getResponse() == 0) {
                    Intent startNewActivity = new Intent(this, ActivityLogin.class);
                    Settings.getInstance(getApplicationContext()).setLoginAtive(false);
                    // The login screen is started with request code 4.
                    startActivityForResult(startNewActivity, 4);
                } else if (response.getResponse() == 1) {
                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                            getResources().getString(R.string.dialog_connectivity_error),
                            HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
                }
            } else if (response instanceof GetData) {
                // A unit list means there is no order, so the session state is reset before the
                // markers are drawn.
                currentStatus = 0;
                Model.currentState = Model.SessionState.WithoutOrder;
                GetData getData = (GetData) response;
                // The number of units is taken from the latitude array. The lon, title, imsi,
                // status and alternate-host arrays are indexed with the same i, so they must be at
                // least as long.
                final int numberOfTaxis = getData.getLat().length;

                showHideMessageButton(false, -1);

                items = new ArrayList<>();

                if (AppSettings.getEnableDisplayOnlyNearestNVehicles()) {
                    // Keep only the sorted markers and display them.
                    sortedMarkers = new UnitMarker[numberOfTaxis];

                    if (AppSettings.getEnableUnitDisplayForUnregisteredUsers() || Settings.getInstance(getApplicationContext()).getLoginActive()) {
                        for (int i = 0; i < numberOfTaxis; i++) {
                            double unitLat = getData.getLat()[i];
                            double unitLon = getData.getLon()[i];
                            // The literal string "null" stands for an absent plate. The info panel
                            // below treats "null" the same way.
                            carPlate = "null";
                            unitId = getData.getTitle()[i];
                            String phoneImei = getData.getImsi()[i];
                            int logonStatus = getData.getStatus()[i];
                            int idAlternateHost = getData.getIdAlternateHost()[i];

                            // An alternate-host id of 0 or less means the unit has no alternate
                            // host, so the shorter constructor is used.
                            if (idAlternateHost <= 0) {
                                sortedMarkers[i] = new UnitMarker(new GeoPoint(unitLat, unitLon), unitId, phoneImei, carPlate, logonStatus);
                            } else {
                                sortedMarkers[i] = new UnitMarker(new GeoPoint(unitLat, unitLon), unitId, phoneImei, carPlate, logonStatus, idAlternateHost);
                            }
                        }
                    }

                    displaySortedMarkers();
                } else {

                    drawAlternateHostsCircles();

                    if (AppSettings.getEnableUnitDisplayForUnregisteredUsers() || Settings.getInstance(getApplicationContext()).getLoginActive()) {
                        // The markers are drawn in a background task, and only when units may be
                        // shown to this user.
                        new DrawMapMarkers().execute(response);
                    }

                }
            } else if (response instanceof GetAvailableTaxiNumberResponse) {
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

                    int idleUnits = ((GetAvailableTaxiNumberResponse) response).getFree();

                    TextView tvCenter = llTopMapView.findViewById(R.id.myalertCenter);

                    if (AppSettings.getHideAvailableTaxisDisplay()) {
                        tvCenter.setVisibility(View.GONE);
                    } else {
                        tvCenter.setVisibility(View.VISIBLE);
                    }

                    String strIdleUnits = Integer.toString(idleUnits);
                    String strTaxiAvailable = getResources().getString(R.string.available_taxi);

                    // The count is colored with the app's main color, and the label is shown in
                    // white.
                    tvCenter.setText(
                            Html.fromHtml("<font color=" + AppSettings.getMainColor() + ">" + strIdleUnits + "</font> <font color=#ffffff>" + strTaxiAvailable + "</font>"));

                    llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
                    if (llDriverMain != null)
                        llDriverMain.setVisibility(View.GONE);

                    llTopMapView.setVisibility(View.VISIBLE);
                }
            } else if (response instanceof RequestCategoriesResponse) {
                if (response.getResponse() == 0) {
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
                String selectedUnitName = infoUnit.getUnitCode();
                String driverName = infoUnit.getDriverName();
                String carPlateNo = infoUnit.getCarPlate();
                String b64StringOfImage = infoUnit.getBase64EncodedImage();
                final double averageRating = infoUnit.getAverageRating();

                // The panel is rebuilt only when none is open or when a different unit was tapped.
                // Tapping the same unit again changes nothing.
                if (!driverMarkerOpened || (tvUnitId != null && tvUnitId.getText().toString().compareTo(selectedUnitName) != 0)) {
                    driverMarkerOpened = true;

                    llTopMapView.setVisibility(View.GONE);

                    if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                        llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);

                        // The views are looked up inside myLayoutIn, which this code assumes is
                        // present inside llDriverMain.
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

                        // The numeric label mirrors every rating change, including changes set
                        // from code.
                        ratingBarAverageRide.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                            if (tvAverageRatingValue != null) {
                                tvAverageRatingValue.setText(String.valueOf(rating));
                            }
                        });

                        if (ivPullUpArrow != null) {
                            ivPullUpArrow.setVisibility(View.VISIBLE);

                            // Tapping the arrow slides the top panel up and shows the driver view.
                            // When that animation ends, the panel slides back down unless
                            // dontRefreshAfterScroll is already set.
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
                                                            // The flag is set before recentering, so this
                                                            // slide-down sequence runs only once until the flag
                                                            // is cleared.
                                                            activity.dontRefreshAfterScroll = true;

                                                            updateMapCenterPosition(mMapView.getMapCenter());

                                                            // With driver images enabled, the driver view is
                                                            // shown only while the panel is slid up.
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

                            // Tapping the panel offers an order on this unit only when
                            // enable_order_on_specific_unit is set. The {0} placeholder in the
                            // message is replaced with the unit name.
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

                    // The car model is never shown in this layout.
                    if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                        tvCarModel.setVisibility(View.GONE);
                        tvCarModelTag.setVisibility(View.GONE);

                        // An empty plate or the string "null" hides both the plate and its tag.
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
                            tvDriverName.setVisibility(View.GONE);
                        } else {
                            if (tvDriverName != null)
                                tvDriverName.setVisibility(View.GONE);
                        }

                        if (selectedUnitName.length() > 0 && selectedUnitName.compareTo("null") != 0 && tvUnitId != null) {

                            // The image arrives as a Base64 string. The string "null" means no
                            // image, and the gray placeholder is shown instead.
                            if (!b64StringOfImage.equals("null")) {
                                byte[] imageAsBytes = Base64.decode(b64StringOfImage, Base64.DEFAULT);
                                // decodeByteArray returns null for bytes that are not an image. In
                                // that case the view gets no bitmap, yet driverImageSet is still
                                // true.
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

                        // A rating above 0 shows the bar and its value. Exactly 0 shows "rating
                        // unavailable". A negative rating leaves the views as they were.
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
                // The Ekstra user id is kept both in the in-memory model and in Settings.
                Model.ekstraIdAppUser = ((AddAnonymousAppUserLocallyForEkstraResponse) response).getEkstraIdAppUser();

                // Also, update the Settings
                Settings settings = Settings.getInstance(getApplicationContext());
                settings.setEkstraIdAppUser(Model.ekstraIdAppUser);

                String imeiOfDevice = androidId.getAndroidId();

                // The user is registered locally for Ekstra when either a device id or an email is
                // present, and only when Ekstra mode is on.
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
            // A response code of 3 with cancel status 0 is treated as a successful cancellation.
            // This also runs the no-order handling at the end.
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

                // This resets the screen for the no-order state after the cancellation dialog is
                // shown.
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
            // A response code of 1 means a connectivity problem. Every other non-success code
            // shows the generic error.
            if (response.getResponse() == 1) {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                        getResources().getString(R.string.dialog_connectivity_error),
                        HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            } else {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                        getResources().getString(R.string.dialog_error_message),
                        HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            }
            viewRemoved = true;
        }

        // The available-taxi response changes only text, so the map is not redrawn for it.
        if (!(response instanceof GetAvailableTaxiNumberResponse)) {
            // Triggers the map to be redrawn.
            mMapView.postInvalidate();
        }

        // The user's marker is redrawn after every response once a real location is known. The
        // flag stops the map from refreshing after the next scroll.
        if (myTrueLocation != null) {
            dontRefreshAfterScroll = true;

            markMyLocation();
        }
    }
}
