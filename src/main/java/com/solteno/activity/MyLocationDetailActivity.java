/*
 * Shows one saved place on a map and lets the user delete it. The place arrives as a serialized
 * MyLocation extra; its address fills the label and its coordinates center the map. Dragging the
 * map sets the label to a searching text at once, then looks up the address of the new map center
 * once scrolling settles. This lookup changes only the label, not the saved place. Confirming
 * delete removes the entry from the MyLocations preferences and returns RESULT_OK.
 */
package com.solteno.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solteno.GetLocationByCoordinates;
import com.solteno.IGetLocationByCoordinates;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.MyLocation;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AppSettings;
import com.galdavex.crveni.R;

import java.io.File;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class MyLocationDetailActivity extends ActivityConnected {

    private MapView mMapView;
    private MapController mMapController;
    private TextView tvAddress;
    private static final String TAG = "MyLocationDetailAct";
    private TextView tvAddressIdentifier;
    private Button btnDeleteLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar cusActionBar = new CustomActionBar(this, toolbar);
        cusActionBar.build(true);

        Intent intent = getIntent();
        // Callers must put a MyLocation under "myLocation"; its fields are read directly below.
        final MyLocation myLocation  = (MyLocation) intent.getSerializableExtra("myLocation");


        Log.d(TAG, "got " + myLocation.Address);
        tvAddress = findViewById(R.id.tvAddress);
        tvAddressIdentifier = findViewById(R.id.tvAddressIdentifier);
        tvAddress.setText(myLocation.Address);

        btnDeleteLocation = findViewById(R.id.btnDeleteLocation);
        btnDeleteLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HapticDialog hapticDialog = new HapticDialog(MyLocationDetailActivity.this);
                hapticDialog.showHapticDialog("Delete location", "Are You sure You want to delete this location?",
                        HapticDialog.HapticDialogButtonType.YesNo, (hapticDialogResponse, hapticDialogResponseType, o) -> {
                    // Only Yes deletes; No just closes the dialog and keeps the screen open.
                    if (hapticDialogResponse == HapticDialog.HapticDialogResponse.Yes){
                        // RESULT_OK tells the caller that the entry changed, so
                        // MyLocationsActivity redraws both rows.
                        setResult(RESULT_OK);
                        SharedPreferences location = getSharedPreferences("MyLocations", MODE_PRIVATE);
                        myLocation.clear(location);
                        finish();
                    }

                }, HapticDialog.HapticDialogType.DoNothing);


            }
        });

        // Must run before setCenter, because mMapController is assigned inside initializeOSMap.
        initializeOSMap();
        GeoPoint geoPoint = new GeoPoint(myLocation.Latitude, myLocation.Longitude);
        mMapController.setCenter(geoPoint);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    private void initializeOSMap() {
        // The empty child name makes the File point at the app's files directory itself, which
        // becomes the tile cache.
        File f = new File(getApplicationContext().getFilesDir(), "");
        //Setting tile cache
        Configuration.getInstance().setOsmdroidTileCache(f);

        mMapView = findViewById(R.id.map);
        mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

        mMapController = (MapController) mMapView.getController();
        // Every place opens at the same zoom level, 17.
        mMapController.setZoom(17);

        // The built-in zoom buttons appear only when admin mode and the zoom-controls setting are
        // both on; pinch zoom stays enabled either way.
        if (AppSettings.getEnableAdminMode() && AppSettings.getEnableMapZoomControls())
            mMapView.setBuiltInZoomControls(true);
        else
            mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        Configuration.getInstance().setTileDownloadThreads((short) 8);

        // App settings are loaded here if they were not loaded yet, detected by a null default
        // latitude.
        if (AppSettings.getDefaultLat() == null) {
            AppSettings.initialize(getApplicationContext());
        }

        mMapView.setTileProvider(new MapTileProviderBasic(getApplicationContext()));


        // Fires on every scroll step, so the label shows the searching text for as long as the map
        // moves.
        mMapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                tvAddress.setText(R.string.searching_address);
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        });

        // Wrapped in DelayedMapListener so the address lookup runs after scrolling pauses rather
        // than on every step.
        mMapView.addMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // The lookup result goes only to the label; onNoLocation shows the no-address text
                // instead.
                GetLocationByCoordinates getLocationsCoordinates = new GetLocationByCoordinates(MyLocationDetailActivity.this, null, new IGetLocationByCoordinates() {
                    @Override
                    public void onLocationFound(String address, double latitude, double longitude) {
                        tvAddress.setText(address);
                    }

                    @Override
                    public void onNoLocation() {
                        tvAddress.setText(MyLocationDetailActivity.this.getResources().getText(R.string.no_address_found));
                    }
                });
                // "tmp" is only the provider label; the lookup receives just the latitude and
                // longitude of the current map center.
                Location loc = new Location("tmp");
                loc.setLatitude(mMapView.getMapCenter().getLatitude());
                loc.setLongitude(mMapView.getMapCenter().getLongitude());
                getLocationsCoordinates.getLocationByCoordinate(loc);
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        }));
    }
}
