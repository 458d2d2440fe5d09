package com.solteno;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.solteno.activity.ActivityConnected;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.Model;
import com.solteno.responses.GetStatusResponse;
import com.solteno.util.AppSettings;
import com.solteno.util.UnitMarker;
import com.galdavex.crveni.R;
import java.util.ArrayList;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {
    LinearLayout myLayout;
    ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay5;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay;

    boolean locateMe = true;
    public static String UnitId;
    public static String Driver;
    boolean isNotifyCustomerInCar = false;
    private String arrivalTimeOld = "";
    private String carPlate;
    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";
    boolean refreshCountdown = false;
    ArrayList<OverlayItem> items;
    UnitMarker[] sortedMarkers;
    int previousStatus = 0;
    int currentStatus = 0;
    MapView mMapView = null;

    GeoPoint gPt;
    private double latitude = 0;
    private double longitude = 0;
    private HapticDialog hapticDialog = new HapticDialog(this);
    private boolean viewRemoved;
    LinearLayout llDriverMain;
    private String unitId;
    private String arrivalTime;
    private ImageButton btnBookNow;
    private TextView txbButtonText;
    TextView tvUnitId;
    private LinearLayout llTopMapView;
    TextView tvUnitIdTag;
    TextView tvDriverName;
    TextView tvCarModel;
    TextView tvCarModelTag;
    TextView tvCarPlate;
    TextView tvCarPlateTag;

    LinearLayout llStatusDisplay;
    View rlTimeDisplay;
    ImageView ivDriverImage;

    NotificationManager mNotificationManager;

    Location myTrueLocation;
    private Polyline myPath;
    private boolean isSearchingMarkerShowing;
    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerListener;
    View searchingView;
    boolean enableUpdateLocation;
    private boolean driverImageSet;

    private void onDrivingResponse(GetStatusResponse getStatusResponse) {
        currentStatus = 3;
        Model.currentState = Model.SessionState.Driving;
        showHideMessageButton(true, 3);
        // Every map layer from the earlier state is cleared first, so waiting or searching markers
        // never linger under the driving taxi.
        mMapView.getOverlays().remove(taxiLocationsOverlay5);
        mMapView.getOverlays().remove(currentLocationOverlay);
        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(customerLocationOverlay);
        mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
        mMapView.getOverlays().remove(myPath);

        if (llStatusDisplay != null) {
            llStatusDisplay.setVisibility(View.GONE);
        }
        // The driving dialog and the driver-image reset run only on the change into status 3, not
        // on every repeated driving response.
        if (!(previousStatus == 3)) {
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

        // The button id doubles as its mode for the click handler, so it is swapped only when not
        // already set.
        if (!(btnBookNow.getId() == R.id.didnt_get_taxi_button)) {
            txbButtonText.setText(getResources().getString(R.string.btn_notaxi));
            btnBookNow.setId(R.id.didnt_get_taxi_button);
        }

        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);

        // customerInCar counts driving responses: the first moves it from "0" to "1", the second
        // to "2". The value is saved only on the step to "2", and once it is "2" no branch changes
        // it.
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

        notificationSettings.setDrivingStatus("true");

        myLayout.setVisibility(View.GONE);

        // The unit position arrives as integer micro-degrees, so dividing by 1E6 gives decimal
        // degrees; 45123456 becomes 45.123456.
        double LatTaxiDriving = getStatusResponse.getUnitLat() / 1E6;
        double LngTaxiDriving = getStatusResponse.getUnitLon() / 1E6;
        carPlate = getStatusResponse.getCarPlate();
        if (carPlate.equals("0") || carPlate.equals(" "))
            carPlate = "Unknown";
        // A zero latitude or longitude means no usable position, so the taxi marker is left off
        // the map. Locating and centering then stay unchanged.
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
                // The old taxi layer is removed before the new one is added. Otherwise each
                // response would stack another marker on the map.
                mMapView.getOverlays().remove(taxiLocationsOverlay5);
                taxiLocationsOverlay5 = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), items, null);
                mMapView.getOverlays().add(taxiLocationsOverlay5);
                dynamicCenterMap(gPt);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // The driver panel is rebound and shown on entry into driving, or when viewRemoved says it
        // was taken down. Otherwise the views found earlier are reused.
        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display) && ((previousStatus != 3) || viewRemoved)) {
            llTopMapView.setVisibility(View.GONE);
            TextView textTaxiinDrive = llTopMapView.findViewById(R.id.myalertCenter);
            textTaxiinDrive.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + getString(R.string.mresponce72)));
            textTaxiinDrive.setVisibility(View.VISIBLE);
            llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
            LinearLayout myLayoutIn = llDriverMain.findViewById(R.id.myLayoutIn);
            tvDriverName = myLayoutIn.findViewById(R.id.tvDriverName);
            tvUnitId = myLayoutIn.findViewById(R.id.tvUnitId);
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
            // A blank plate hides both the value and its label instead of showing an empty row.
            if (!(getStatusResponse.getCarPlate().trim().compareTo("") == 0) && tvCarPlate != null) {
                tvCarPlate.setText(getStatusResponse.getCarPlate());
                tvCarPlate.setVisibility(View.VISIBLE);
            } else if (tvCarPlate != null) {
                tvCarPlate.setVisibility(View.GONE);
                tvCarPlateTag.setVisibility(View.GONE);
            }

            // The server may send the literal text "null" for a missing model, so that value is
            // hidden like a blank.
            if (!(getStatusResponse.getCarModel().trim().compareTo("") == 0) && !(getStatusResponse.getCarModel().trim().compareTo("null") == 0) && tvCarModel != null) {
                tvCarModel.setText(getStatusResponse.getCarModel());
                tvCarModel.setVisibility(View.VISIBLE);
            } else if (tvCarModel != null) {
                tvCarModel.setVisibility(View.GONE);
                tvCarModelTag.setVisibility(View.GONE);
            }

            if (!(getStatusResponse.getDriverName().trim().compareTo("") == 0) && tvDriverName != null) {
                tvDriverName.setText(getStatusResponse.getDriverName());
                Driver = getStatusResponse.getDriverName();
                tvDriverName.setVisibility(View.VISIBLE);
            } else if (tvDriverName != null) {
                tvDriverName.setVisibility(View.GONE);
            }

            // The driver image is requested only when a unit id is present, because the unit id
            // keys that lookup.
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
        // Destination coordinates are stored as text, and "0.0" in either one means no destination
        // was set. In that case the route and destination pin are skipped.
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
            // The route runs from the taxi's reported position, even when that position was zero
            // and no taxi marker was drawn.
            callDrawRouteToTaxi(LatTaxiDriving, LngTaxiDriving, destinationLat, destinationLon, this);
        }

        // Recording the status last lets every check above compare against the state from the
        // previous response.
        previousStatus = 3;
    }

    /**
     * The flag keeps the animated searching view from being added to the map more than once. The
     * flag is cleared only when that view actually exists and is removed.
     */
    private void displaySearchingMarker(boolean isSearching) {
        if (!isSearchingMarkerShowing && isSearching) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            searchingView = layoutInflater.inflate(R.layout.marker_searching_layout, findViewById(R.id.framelayoutMap), false);
            ImageView searchingImage = searchingView.findViewById(R.id.ivSearching);
            Glide.with(getApplicationContext()).load(R.drawable.ic_marker_time_searching).into(searchingImage);
            // Size is converted from dp so the marker looks the same on any screen; at density
            // 2.0, 75 dp is 150 px.
            float dp75ToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
            // Index 0 puts the view below other child views of the map. It is anchored at the
            // current gPt.
            mMapView.addView(searchingView, 0, new MapView.LayoutParams((int) dp75ToPx, (int) dp75ToPx, gPt, 8, 0, 0));
            isSearchingMarkerShowing = true;
        } else if (isSearchingMarkerShowing && !isSearching) {
            if (searchingView != null) {
                mMapView.removeView(searchingView);
                isSearchingMarkerShowing = false;
            }
        }
    }


    private void onBookCompleteResponse(GetStatusResponse getStatusResponse) {
        showHideMessageButton(true, 4);
        stopRepeatingTask();
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);

        // taxiOnWay counts booked-and-waiting responses the same way: "0" to "1", then "1" to "2".
        // The value is saved only when it reaches "2". Each branch resets customerInCar, so one
        // counter runs while the other is idle.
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
        // arrivalTime is replaced only when the new text is not already inside the previous one.
        // An empty new value is always contained, so it never overwrites the stored time.
        if (!arrivalTimeOld.contains(getStatusResponse.getArrivalTime())) {
            arrivalTime = getStatusResponse.getArrivalTime();
            arrivalTimeOld = arrivalTime;
        }

        if (!(previousStatus == 4)) {
            llTopMapView.setVisibility(View.GONE);
            llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
            if (llDriverMain != null) {
                llDriverMain.setVisibility(View.GONE);
            }
            llTopMapView.setVisibility(View.VISIBLE);
        }


        // Only a time shaped like "hh:mm" starts the countdown, and only once while
        // refreshCountdown stays true. Any other format clears the flag, so the next valid time
        // restarts it.
        if (arrivalTime.contains(":")) {

            if (getStatusResponse.getStatus() == 4 && !refreshCountdown) {
                refreshCountdown = true;
                countdownNew();
            }
        } else {
            refreshCountdown = false;

        }
        if (ivDriverImage != null) {
            // The placeholder replaces the last driver's photo, and clearing driverImageSet lets a
            // later response load a new one.
            ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
            driverImageSet = false;
        }
        previousStatus = 4;
    }

    /**
     * Nearby taxis are drawn only while no order is active. Other states manage their own markers.
     */
    private void displaySortedMarkers() {
        if (Model.currentState != Model.SessionState.WithoutOrder)
            return;
        final MainActivity activity = this;
        (new Thread(() -> {
            if (sortedMarkers == null || sortedMarkers.length == 0)
                return;
            bubbleSortUnitMarkersArray(sortedMarkers);
            // After sorting, at most the configured number of nearest vehicles are shown. Null
            // entries or entries without a location are skipped but still count toward that limit.
            for (int i = 0; i < sortedMarkers.length && i < AppSettings.getnNearestVehicleDisplayNumber(); i++) {
                if (sortedMarkers[i] == null
                        || sortedMarkers[i].Location == null)
                    continue;


                if (AppSettings.getEnableAdminMode()) {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layoutAdmin = inflater.inflate(R.layout.my_customtoast_driver_id,
                            findViewById(R.id.framelayoutMap), false);

                    TextView textAdmin = layoutAdmin.findViewById(R.id.taxiCenter);
                    textAdmin.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                    // The admin setting chooses whether the label shows the unit id (0) or the
                    // Imsi (1). Any other value keeps the layout's default text.
                    switch (getResources().getInteger(R.integer.admin_unit_display_type)) {
                        case 0:
                            // Missing ids come as "Unknown" or the text "null". Both show a
                            // generic taxi label instead.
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


                gPt = new GeoPoint(sortedMarkers[i].Location.getLatitude(), sortedMarkers[i].Location.getLongitude());
                OverlayItem currentLocation = new OverlayItem("Here", "Current Position", gPt);
                // The inflated label view is rendered to a bitmap because overlay items take
                // drawables, not views.
                currentLocation.setMarker(new BitmapDrawable(getResources(), createDrawableFromView(this, layoutAdmin)));
                // Markers are appended to the shared items list, so anything already in it is
                // drawn in the same layer.
                items.add(currentLocation);
            } else {
                gPt = new GeoPoint(sortedMarkers[i].Location.getLatitude(), sortedMarkers[i].Location.getLongitude());
                OverlayItem currentLocation = new OverlayItem("CarMarker", sortedMarkers[i].UnitId, gPt);
                Drawable carMarkerImage;
                if (getResources().getBoolean(R.bool.enable_unit_display)) {
                    if(AppSettings.getEnableEkstraMode()){
                        carMarkerImage = ContextCompat.getDrawable(getApplicationContext(), R.drawable.taximarker);
                        // The center hotspot places the icon's middle on the coordinate instead of
                        // its bottom edge.
                        currentLocation.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    } else {
                        carMarkerImage = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                    }
                } else {
                    // With unit display turned off, a transparent marker still keeps each item in
                    // the overlay and its tap listener. No car icon is shown.
                    carMarkerImage = new ColorDrawable(Color.TRANSPARENT);
                }

                currentLocation.setMarker(carMarkerImage);
                if (AppSettings.getEnableEkstraMode()) {
                    currentLocation.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                }

                items.add(currentLocation);
            }
        }

            activity.runOnUiThread(() -> {
                mMapView.getOverlays().remove(taxiLocationsOverlay);
                taxiLocationsOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), items, markerListener);
                mMapView.getOverlays().add(taxiLocationsOverlay);
                mMapView.postInvalidate();
            });

        // These follow-up updates run on the background thread after the overlay swap is posted,
        // so they do not wait for that swap to finish.
        drawAlternateHostsCircles();

        if (AppSettings.getEnableNearestTaxiTimeDisplay())
            refreshNearestTaxiTime();

        onGetNearestTaxiTime();
    })).start();
}

    private void markMyLocation() {
        // The current-location layer is kept at index 0, so it is drawn under the taxi markers.
        // The slot is cleared only when it really holds that layer and other layers exist.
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
        // Re-adding at index 0 keeps the drawing order described above.
        mMapView.getOverlays().add(0, currentLocationOverlay);

        // The map follows the user only while enableUpdateLocation is set. Otherwise only the
        // marker moves.
        if (enableUpdateLocation)
            showMyLocation();
    }

    private void showNotificationOrderCanceled(Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.order_canceled))
                .setContentText(getString(R.string.order_canceled))
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // These flags bring an existing MainActivity instance forward instead of opening a second
        // copy on top.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes a new cancel notice replace the earlier one rather than pile up.
        mNotificationManager.notify(1, mBuilder.build());
    }


    }
