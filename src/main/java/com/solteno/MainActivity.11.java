package com.solteno;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.solteno.activity.ActivityConnected;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.GetData;
import com.solteno.requests.GetDriverImage;
import com.solteno.requests.RequestCategories;
import com.solteno.responses.GetDriverImageResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AlternateHost;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.CompanyTariff;
import com.galdavex.crveni.R;
import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener,
        FusedLocationTracker.FusedLocationTrackerInterface {

    public static boolean mapHasMoved = false;

    ImageView ivDriverImage;

    boolean locateMe = true;
    MapView mMapView = null;

    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerListener;

    ArrayList<OverlayItem> items;
    GeoPoint gPt;

    private String carPlate;
    View locateMeButton;
    Location location;
    Location myTrueLocation;
    Location tmpLocation;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    private String unitId;
    private String searchAddress;
    private TextView tvCenter;
    ArrayList<Marker> mMarkers = new ArrayList<>();

    private double latitude = 0.0;
    private double longitude = 0.0;

    Permission permission = new Permission(this);
    private AndroidId androidId;

    private boolean driverImageSet;
    private CompanyTariff companyTariff;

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

        // The device id is sent only if the phone state permission is granted; otherwise it stays
        // an empty string.
        if (permission.checkReadPhoneStatePermission()) {
            savedImei = androidId.getAndroidId();
        }

        // Registration for ekstra mode needs either a device id or an email, and ekstra mode must
        // be enabled.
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
        // Data is fetched again after every host change, whether or not the ekstra registration
        // was sent.
        onGetData();
    }

    @Override
    public void onPriceListUpdated(CompanyTariff companyTariff) {
        Log.d("onPriceListUpdated", companyTariff.toString());
        this.companyTariff = companyTariff;
    }

    private class DrawMapMarkers extends AsyncTask<TaxiMessageResponse, Void, Void> {

        ArrayList<OverlayItem> itemsTmp = new ArrayList<>();
        ArrayList<Marker> markers = new ArrayList<>();

        @Override
        protected Void doInBackground(TaxiMessageResponse... params) {
            // The lat array length drives the loop; lon, title, imsi, status and bearing are
            // indexed in step with it, so they must hold at least as many entries as lat.
            int dataLen = ((GetData) params[0]).getLat().length;
            for (int i = 0; i < dataLen; i++) {

                double lat = ((GetData) params[0]).getLat()[i];
                double lon = ((GetData) params[0]).getLon()[i];
                // carPlate and unitId are activity fields, not locals, so after the task finishes
                // they hold the values of the last unit processed.
                carPlate = "null";
                unitId = ((GetData) params[0]).getTitle()[i];

                String imsi = ((GetData) params[0]).getImsi()[i];

                // In admin mode every unit gets a text label marker, regardless of the marker
                // display type setting.
                if (AppSettings.getEnableAdminMode()) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.my_customtoast_driver_id,
                            (ViewGroup) findViewById(R.id.framelayoutMap), false);
                    TextView text = layout.findViewById(R.id.taxiCenter);
                    text.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                    // admin_unit_display_type picks the label text: 0 shows the unit id and 1
                    // shows the imsi. The literal strings "Unknown" and "null" fall back to the
                    // generic taxi text; any other type value leaves the label as inflated.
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
                    gPt = new GeoPoint(lat, lon);
                    OverlayItem item = new OverlayItem(unitId, "Current Position", gPt);
                    // The label view is rendered to a bitmap once, and the same drawable serves
                    // both the overlay item and the Marker.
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
                    gPt = new GeoPoint(lat, lon);
                    OverlayItem item = new OverlayItem(unitId, unitId, gPt);

                    Drawable newMarker;
                    if (getResources().getBoolean(R.bool.enable_unit_display)) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.my_customtoast_driver_id,
                                (ViewGroup) findViewById(R.id.framelayoutMap), false);
                        TextView text = (TextView) layout.findViewById(R.id.taxiCenter);
                        text.setText(unitId);

                        text.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                        // Marker display type 0 uses the stock taxi icon, 1 the unit label, and 2
                        // the label rotated by the unit's bearing; any other value falls back to
                        // the stock icon.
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
                        // With unit display disabled, each item still sits on the map but draws
                        // nothing visible.
                        newMarker = new ColorDrawable(Color.TRANSPARENT);
                    }
                    item.setMarker(newMarker);

                    // In ekstra mode the marker is centred on the point rather than using the
                    // overlay's default hotspot.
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

            // items and mMarkers are swapped for the new lists only after the overlay holds the
            // new items, so other code never sees a half-built list.
            items = itemsTmp;

            // The nearest taxi time is refreshed only after items holds the new positions, so it
            // works from the current units.
            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
                onGetNearestTaxiTime();
            }
            mMarkers = markers;
        }
    }

    private void locationUpdate() {
        // tmpLocation is built from the latitude and longitude fields, which GetCentralLocation
        // also overwrites with the map centre.
        tmpLocation = new Location("tmp");
        tmpLocation.setLatitude(latitude);
        tmpLocation.setLongitude(longitude);

        locateMeButton.setVisibility(View.VISIBLE);

        // mapHasMoved is static and is set on the first location update, so this block runs only
        // once per process until something else clears it.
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
                AutoCompleteTextView edittext = (AutoCompleteTextView) findViewById(R.id.acAddress);
                if (edittext != null) {
                    edittext.setText(searchAddress);
                }
                gPt = new GeoPoint(tmpLocation.getLatitude(), tmpLocation.getLongitude());
                dynamicCenterMap(gPt);
                FillLocationFromLatLng();
            }
        }
    }

    private void onGetDriverImage(final String driverUnitId) {
        try {
            // Once a picture has decoded, no further requests are sent. A failed decode (null
            // bitmap) leaves the flag false, so the next call tries again.
            if (!driverImageSet) {
                // This listener only reacts to GetDriverImageResponse; other response types are
                // ignored here.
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

    public void requestCategories() {
        SendMessageTask task = new SendMessageTask(this, getApplicationContext());

        RequestCategories requestCategories = new RequestCategories();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestCategories);

    }

    private void cancelTaxiWithCustomer() {

    }

    private void drawAlternateHostsCircles() {

    }

    private class GetCentralLocation extends AsyncTask<Void, Integer, Void> {

        double latitudeCenter = 0;
        double longitudeCenter = 0;

        /**
         * onPreExecute runs on the UI thread, so the map centre is read and the view text set here
         * and not in doInBackground.
         */
        @Override
        protected void onPreExecute() {
            Log.d("MainActivity", "onPreExecute() GetCentralLocation");
            IGeoPoint gp = mMapView.getMapCenter();
            latitudeCenter = gp.getLatitude();
            longitudeCenter = gp.getLongitude();

            // The map centre replaces the activity's latitude and longitude and the static
            // coordinates in SendMessageTask, so later requests use the point under the map
            // centre.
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

            // The copy is built from the fields just set in onPreExecute, which by then hold the
            // map centre.
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            FillLocationFromMapCenter(location);

            return null;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false means no action mode is started.
        return false;
    }
}
