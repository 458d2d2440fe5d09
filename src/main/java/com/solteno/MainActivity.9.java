package com.solteno;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.solteno.activity.ActivityConnected;
import com.solteno.dialogs.HapticDialog;
import com.solteno.responses.GetRouteBetweenPointsResponse;
import com.solteno.util.AppSettings;
import com.galdavex.crveni.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {


    private ImageButton btnBookNow;
    private LinearLayout llTopMapView;
    private TextView tvCenter;
    Location location, myTrueLocation;
    private String carPlate, unitId;
    private Polyline estimatedPath;
    private double searchLat;
    private double searchLon;
    private double searchDestinationLat = 0.0;
    private double searchDestinationLon = 0.0;
    private double latitude = 0.0;
    private double longitude = 0.0;
    ItemizedIconOverlay<OverlayItem> selectedAddressOverlay = null;
    ItemizedIconOverlay<OverlayItem> selectedDestinationOverlay = null;

    /**
     * Returning true consumes the touch so the field does not also place the cursor; any other
     * action or position is left to the normal handling.
     */
    private static boolean clearTextOnDrawableTap(MainActivity activity, View v, MotionEvent event) {
        EditText et = (EditText) v;
        // Index 2 of getCompoundDrawables() is the right-hand drawable, so this needs a right
        // drawable set; the tap counts only when released inside that icon's width from the right
        // edge.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= (et.getRight() - et.getCompoundDrawables()[2].getBounds().width())) {
            et.setText("");
            // The clear icon is hidden by alpha rather than removed, so the hit area above keeps
            // working the next time the field has text.
            et.getCompoundDrawables()[2].setAlpha(0);
            return true;
        }
        return false;
    }

    private void countdown() {
        // Expects arrivalTime as "MM:SS"; a value without ':' stops the countdown before anything
        // is scheduled.
        if (refreshCountdown && arrivalTime.contains(":")) {
            new Handler().postDelayed(() -> {
                // A non-numeric part on either side of ':' throws NumberFormatException inside the
                // posted runnable.
                int minuteMain = Integer.parseInt(arrivalTime.substring(0, arrivalTime.indexOf(":")));
                int secondMain = Integer.parseInt(arrivalTime.substring(arrivalTime.indexOf(":") + 1));

                // At "00:00" both parts stay zero, so the timer holds at zero and keeps ticking
                // each second instead of going negative.
                if (secondMain == 0) {
                    if (minuteMain != 0) {
                        // Borrowing a minute: "03:00" becomes "02:59".
                        secondMain = 59;
                        minuteMain = minuteMain - 1;
                    }
                } else {
                    secondMain = secondMain - 1;
                }

                // Pads to two digits, e.g. minute 5 and second 7 give "05:07"; minutes of 100 or
                // more print in full.
                String minuteMainS = minuteMain < 10 ? "0" : "";
                String secondMainS = secondMain < 10 ? "0" : "";
                arrivalTime = minuteMainS + String.valueOf(minuteMain) + ":" + secondMainS + String.valueOf(secondMain);
                TextView myalertCenter = llTopMapView.findViewById(R.id.myalertCenter);
                myalertCenter.setVisibility(View.VISIBLE);
                // A null window token means the view is detached, so the chain of one-second ticks
                // ends there.
                if (myalertCenter.getWindowToken() != null) {
                    // refreshCountdown is checked again after the delay because it may have been
                    // cleared while the tick was pending.
                    if (!refreshCountdown)
                        return;
                    myalertCenter.setText(String.format("%s %s", Html.fromHtml(String.format("<font color=%s%s", AppSettings.getMainColor(), getString(R.string.mresponce62))), arrivalTime));
                    // Each tick schedules the next, so only one chain should run at a time;
                    // starting a second one would count down twice as fast.
                    countdown();
                }
            }, 1000);
        }
    }

    /**
     * Same one-second countdown as countdown(), but the label names the vehicle and the view's
     * visibility is not forced on.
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
                // The plate is preferred over the unit id; the literal texts "Unknown" and "null"
                // count as missing, and if both are missing the number is left empty. Null fields
                // would throw here.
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

    private String arrivalTime;
    boolean isLocationBtnPress = false, refreshCountdown = false;
    public static boolean mapHasMoved;

    MapView mMapView = null;


    private boolean estimatedRouteDrawn = false;

    private HapticDialog hapticDialog = new HapticDialog(this);


    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerListener;

    /**
     * Book-now and continue share one rule set: no booking while the address is unresolved, and a
     * confirmation is needed when the chosen point is more than 50 metres from the device fix.
     */
    @Override
    public void onClick(View view) {
        Location wantedLocation;
        float distance;
        String centerText;

        switch (view.getId()) {
            case R.id.book_now_button:
                centerText = tvCenter.getText().toString();
                if (myTrueLocation != null) {
                    wantedLocation = new Location("wantedLocation");
                    wantedLocation.setLatitude(latitude);
                    wantedLocation.setLongitude(longitude);
                    // The distance is measured to the latitude and longitude fields, not to the
                    // search coordinates used by the route.
                    distance = myTrueLocation.distanceTo(wantedLocation);
                    // These two placeholder texts mean there is no usable address yet, so the user
                    // only gets a notice.
                    if (centerText.equals(getResources().getString(R.string.no_address_found)) || centerText.equals(getResources().getString(R.string.searching_address))) {
                        hapticDialog.showHapticDialog(getString(org.osmdroid.library.R.string.app_name), getString(R.string.no_location),
                                HapticDialog.HapticDialogButtonType.Confirm, hapticDialogResultListener,
                                HapticDialog.HapticDialogType.DoNothing, null);
                    } else {
                        // An untouched pickup at the bus station address books without the
                        // distance check, as long as neither the location button nor a map move
                        // happened.
                        if (isLocationBtnPress || mapHasMoved || !centerText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
                            // 50 is metres, since Location.distanceTo returns metres.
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
            case R.id.btnBookNow:
                bookingClicked(true);
                break;
            case R.id.btnBookLater:
                bookingClicked(false);
                break;
            case R.id.btnCancel:
                this.cancelTaxi(view);
                break;
            case R.id.btnBack:
                findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
                findViewById(R.id.llBookingButtons).setVisibility(View.VISIBLE);
                findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
                // Removing overlays that were never added or are null leaves the list unchanged,
                // so going back is allowed at any stage.
                mMapView.getOverlays().remove(estimatedPath);
                mMapView.getOverlays().remove(selectedAddressOverlay);
                mMapView.getOverlays().remove(selectedDestinationOverlay);

                // Clearing the flag makes the next Continue draw the route again instead of
                // booking.
                estimatedRouteDrawn = false;
                break;
            case R.id.btnContinue: {
                final AutoCompleteTextView acAddress = findViewById(R.id.acAddress);
                AutoCompleteTextView acDestination = findViewById(R.id.acDestination);
                final List<OverlayItem> allSelectedOverlays = new ArrayList<>();
                // An empty pickup field stops the flow and reopens the suggestion list; nothing
                // below runs.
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
                    // Both marker lambdas share allSelectedOverlays, so the destination overlay
                    // can also show the pickup marker if its list is read after both items were
                    // added.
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
                    // A coordinate of exactly 0 is treated as not yet resolved, so a point on the
                    // equator or prime meridian would be geocoded again.
                    if (searchDestinationLat == 0 || searchDestinationLon == 0) {
                        Geocoder fwdGeocoder = new Geocoder(getBaseContext());
                        List<Address> destination;
                        try {
                            // Geocoding runs on the UI thread here and can block; on IOException
                            // or no result the old zeros stay and the marker is placed at 0,0.
                            destination = fwdGeocoder.getFromLocationName(acDestination.getText().toString(), 1);
                            if (destination.size() > 0) {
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


                    callDrawRouteToTaxi(searchLat, searchLon, searchDestinationLat, searchDestinationLon, (requestBackType, response) -> {
                        if (response instanceof GetRouteBetweenPointsResponse) {
                            List<GeoPoint> tPoints = new ArrayList<>();
                            tPoints.add(new GeoPoint(searchLat, searchLon));
                            tPoints.add(new GeoPoint(searchDestinationLat, searchDestinationLon));
                            // The road from OSRMRoadManager is preferred; the points from the
                            // server response are used only when its status is not OK.
                            RoadManager roadManager = new OSRMRoadManager(this);
                            new Thread(() -> {
                                // getRoad makes a network request, so it has to run off the main
                                // thread.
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
                                // Index 0 puts the route under the markers so the pins stay on
                                // top.
                                mMapView.getOverlays().add(0, roadOverlay);

                                // The previous route is removed only after the new one is added,
                                // so there is no frame without a route.
                                mMapView.getOverlays().remove(estimatedPath);
                                estimatedPath = roadOverlay;
                                mMapView.postInvalidate();
                            }).start();

                            // The midpoint, e.g. 44.80 and 44.82 give 44.81, is used only to
                            // center the map before zooming.
                            double midLatitude = (searchLat + searchDestinationLat) / 2;
                            double midLongitude = (searchLon + searchDestinationLon) / 2;
                            GeoPoint geoPoint = new GeoPoint(midLatitude, midLongitude);

                            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                            geoPoints.add(new GeoPoint(searchLat, searchLon));
                            geoPoints.add(new GeoPoint(searchDestinationLat, searchDestinationLon));

                            // The -1 starting values are never compared, because the first point
                            // overwrites all four bounds.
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
                                    // For two points the box is their min/max, e.g. latitudes
                                    // 44.80 and 44.82 give N 44.82 and S 44.80.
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
                            dynamicCenterMap(geoPoint);
                            // The 150 pixel border keeps both markers off the screen edges after
                            // zooming.
                            mMapView.zoomToBoundingBox(boundingBox, true, 150);
                            // The flag is set only after a route response arrives, so a failed
                            // call leaves the next Continue drawing again.
                            estimatedRouteDrawn = true;
                        }
                    });
                } else {
                    // This is the same booking check as the book_now_button case and should be
                    // kept in step with it.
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

}
