package com.solteno;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.solteno.activity.ActivityConnected;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.HelperMethods;
import com.solteno.model.Model;
import com.solteno.model.RouteSummary;
import com.solteno.responses.GetStatusResponse;
import com.solteno.util.AppSettings;
import com.galdavex.crveni.R;
import java.util.ArrayList;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface{

    boolean isNotifyDriverArrived = false;
    LinearLayout llDriverMain;
    View rlTimeDisplay;
    ImageView ivDriverImage;
    TextView tvDriverName, tvUnitId, tvCarModel, tvCarPlate, tvCarModelTag, tvUnitIdTag, tvCarPlateTag;
    ImageButton ibCallDriver;
    RatingBar ratingBarAverageRide;
    TextView tvAverageRating;

    private String carPlate, driverGsm, unitId, arrivalTime;
    private String arrivalTimeOld = "";

    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";
    boolean refreshCountdown = false;
    int previousStatus = 0;
    int currentStatus = 0;

    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay;
    ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    private LinearLayout llTopMapView;

    MapView mMapView = null;

    GeoPoint gPt;
    private double latitude = 0;
    private double longitude = 0;
    private double bookedTargetLat =0;
    private double bookedTargetLon = 0;
    private double myAssignedTaxiLat =0;
    private double myAssignedTaxiLon = 0;
    private boolean driverAtLocation=false;
    LinearLayout myLayout;
    private TextView tvStatusDisplay;
    GeoPoint last_centered = null;

    LinearLayout llStatusDisplay;


    private HapticDialog hapticDialog = new HapticDialog(this);
    private boolean viewRemoved;

    /**
     * Handles a status reply meaning the assigned taxi is on its way: it redraws the customer and
     * taxi markers, fills the driver panel and fires a one-time arrival notice. It expects
     * mMapView, myLayout, llTopMapView and settings lat/lon to be present; settings lat/lon must
     * parse as doubles or this throws.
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

        // taxiOnWay steps "0" to "1" on the first such reply and "1" to "2" on the second; only
        // the second step is written to NotificationSettings, and at "2" it stays unchanged on
        // later replies.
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

        // The unit position arrives as an integer scaled by one million, e.g. 45123456 becomes
        // 45.123456 degrees.
        double movLatent = response.getUnitLat()/1000000.0;
        double movLonent = response.getUnitLon()/1000000.0;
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
        // "" and contains only "", so a non-empty time is always taken.
        if(!arrivalTimeOld.contains(response.getArrivalTime())){
            arrivalTime = response.getArrivalTime();
            arrivalTimeOld = arrivalTime;
        }
        // The server may send "0" or a single space for no plate; both map to "Unknown", which the
        // label choice below skips.
        if(carPlate.equals("0") || carPlate.equals(" "))
        {
            carPlate = "Unknown";
        }

        gPt = new GeoPoint(finLat,finLon);


        OverlayItem cuntHelpMarker = new OverlayItem("Here", "Current Position", gPt);

        Drawable cuntHelpDr = null;


        // In ekstra mode the customer marker is a rendered view showing minutes to arrival instead
        // of a fixed icon.
        if(AppSettings.getEnableEkstraMode() == false) {
            cuntHelpDr = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp);

        }
        else {
            RouteSummary routeSummary = HelperMethods.getRouteSummaryBetweenPoints(String.valueOf(finLat), String.valueOf(finLon), String.valueOf(movLatent), String.valueOf(movLonent));
            LayoutInflater vi = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.marker_time_layout, (ViewGroup) MainActivity.this.findViewById(R.id.framelayoutMap), false);
            TextView tvTimeDisplay = v.findViewById(R.id.tvTimeDisplay);
            // Integer division truncates and one is added so the label never reads 0, e.g. 150
            // seconds gives 2 + 1 = 3.
            int minutes = routeSummary.getTotalTime() / 60;
            tvTimeDisplay.setText(String.valueOf(minutes + 1));
            Bitmap bitmap = createDrawableFromView(MainActivity.this, v);
            cuntHelpDr = new BitmapDrawable(MainActivity.this.getResources(), bitmap);

        }

        cuntHelpMarker.setMarker(cuntHelpDr);


        final ArrayList<OverlayItem> cuntHelpMarkers = new ArrayList<OverlayItem>();
        cuntHelpMarkers.add(cuntHelpMarker);

        // The old customer overlay is removed before a new one is built, so repeated replies do
        // not stack markers.
        mMapView.getOverlays().remove(customerLocationOverlay);

        customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), cuntHelpMarkers, null);

        LayoutInflater inf = (LayoutInflater) new ContextThemeWrapper(getApplicationContext(), R.style.Transparent).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View infoMarkerView = inf.inflate(R.layout.info_marker, (ViewGroup) findViewById(R.id.framelayoutMap), false);

        TextView tvCenter = (TextView) infoMarkerView.findViewById(R.id.customerCenter);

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


        // A zero coordinate means the unit position is unknown; the taxi marker and route are then
        // not drawn and latitude/longitude stay at the booked target.
        if (movLatent != 0.0 && movLonent != 0.0) {
            //show the assigned taxi on the map

            try {

                latitude = movLatent;
                longitude = movLonent;

                LayoutInflater vi = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = vi.inflate(R.layout.my_customtoast, (ViewGroup) MainActivity.this.findViewById(R.id.framelayoutMap), false);

                TextView text = (TextView) v.findViewById(R.id.taxiCenter);
                // Label type 1 always shows the unit id; otherwise the plate is preferred, then
                // the unit id, then the generic taxi text.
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
                // The old info display renders the inflated label view into a bitmap; the newer
                // display uses a fixed taxi icon, centred on the point in ekstra mode.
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


                // Route is drawn from the taxi to the booked target, in that argument order.
                callDrawRouteToTaxi(movLatent, movLonent, finLat, finLon, this);
                if(rlTimeDisplay != null){
                    rlTimeDisplay.setVisibility(View.GONE);
                }



            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }

        }

        // The driver panel is rebuilt only on entering this state or after viewRemoved was set, so
        // repeated status-2 replies do not rerun the view lookups and visibility changes.
        if(previousStatus != 2 || viewRemoved == true) {
            llTopMapView.setVisibility(View.GONE);
            // Looks up driver detail views here; the fill-in block below checks each for null
            // because this lookup may not have run.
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
                    // If the panel was hidden, the map is recentred on the last centred point
                    // before the panel appears and shifts the layout.
                    if (llDriverMain.getVisibility() == View.GONE) {
                        if (last_centered != null) {
                            dynamicCenterMap(last_centered);
                        }
                    }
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
            // The top view was hidden for the rebuild and is shown again only after all child
            // visibilities are set.
            llTopMapView.setVisibility(View.VISIBLE);
            viewRemoved = false;
        }

        // A time containing ":" starts the countdown once per status-2 stretch; refreshCountdown
        // blocks restarts and is cleared when the time has no ":", letting the next valid time
        // start it again.
        if(arrivalTime.contains(":")) {
            if(response.getStatus() == 2 && refreshCountdown == false) {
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
            // Each driver field is shown only when non-blank; the tag label beside it is hidden
            // too, so no empty caption remains.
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
                    // Driver image is requested only when a unit id exists and the unit id view
                    // was found.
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
            if (response.getDriverGsm() != null) {
                if (ibCallDriver != null) {
                    driverGsm = response.getDriverGsm();
                    ibCallDriver.setVisibility(View.VISIBLE);

                    final MainActivity activity = this;

                    // Without CALL_PHONE the click only requests it with code 1343 and does not
                    // place the call; the user must tap again after granting.
                    ibCallDriver.setOnClickListener(v -> {
                        int THE_PERMISSION = ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
                        if (THE_PERMISSION == 0) {
                            // Ask for permission
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 1343);
                        } else {
                            activity.callDriver();
                        }
                    });
                }
            }
            // The car model may arrive as the literal text "null", which is treated as empty.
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

        // isNotifyDriverArrived makes the arrival dialog appear only once, even though
        // driverAtLocation stays true on later replies.
        if (driverAtLocation & isNotifyDriverArrived == false){
            isNotifyDriverArrived = true;
            hapticDialog.showHapticDialog(AppSettings.getAppName(),getResources().getString(R.string.taxi_arrived),HapticDialog.HapticDialogButtonType.Close,hapticDialogResultListener,HapticDialog.HapticDialogType.DoNothing);
        }

        // Set last so the check above sees the state from before this reply.
        previousStatus = 2;
        showMyLocation();
    }


    /**
     * Places a direct call, not a dialer, so it does nothing unless CALL_PHONE is granted. It
     * calls the driver when a driver number is known and the call-centre setting is off; otherwise
     * it calls the call centre.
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



}
