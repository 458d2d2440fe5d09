package com.solteno;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import com.google.android.material.navigation.NavigationView;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.RateRideActivity;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.util.AppSettings;
import com.galdavex.crveni.R;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MainActivity extends ActivityConnected
        implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener,
        SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {
    public static boolean alertOnRateRide;

    private int mActivityState = 0;

    //OSMAP
    MapView mMapView = null;

    MapController mMapController;
    FusedLocationTracker gps;
    Timer repeatTask;
    int repeatInterval = 10 * 1000;

    GeoPoint gPt;
    ArrayList<OverlayItem> items;

    DatabaseHandler db;

    private TextView tvCenter;
    private String searchAddress;
    private double searchLat;
    private double searchLon;
    private double serverReturnedLat = 0;
    private double serverReturnedLon = 0;

    Permission permission = new Permission(this);

    boolean enableUpdateLocation;
    public static boolean mapHasMoved = false;

    private ImageButton btnBookNow;
    private boolean completeBool;
    LinearLayout myLayout;
    private TextView txbButtonText;
    View locateMeButton;
    CardView llLocationServicesDisabled;
    View rlTimeDisplay;

    private boolean dontRefreshAfterScroll = false;
    private boolean dontRefreshAfterSearch = false;

    private void refreshMapViews() {
        // a scroll or a search skips one central location refresh
        if (!dontRefreshAfterScroll && !dontRefreshAfterSearch) {
            new GetCentralLocation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dontRefreshAfterScroll = false;
            dontRefreshAfterSearch = false;
        }

        items = new ArrayList<OverlayItem>();

        displaySortedMarkers();
        enableUpdateLocation = false;
    }




    private void initializeOSMap() {
        //OSMap initialization
        mMapView = (MapView) findViewById(R.id.map);
        mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        if (AppSettings.getEnableAdminMode() &&
                AppSettings.getEnableMapZoomControls()) {
            mMapView.setBuiltInZoomControls(true);
        } else {
            mMapView.setBuiltInZoomControls(false);
        }
        mMapView.setMultiTouchControls(true);
        IConfigurationProvider config = Configuration.getInstance();
        config.setTileDownloadThreads((short) 8);
        config.setOsmdroidTileCache(getApplicationContext().getFilesDir());
        mMapController = (MapController) mMapView.getController();
        mMapController.setZoom(17);

        if (AppSettings.getDefaultLat() == null) {
            AppSettings.initialize(getApplicationContext());
        }
        gPt = new GeoPoint(Double.parseDouble(AppSettings.getDefaultLat()),
                Double.parseDouble(AppSettings.getDefaultLon()));

        if (!permission.checkFineLocationPermission()) {
            mMapController.setCenter(gPt);
        }

        items = new ArrayList<>();
        ItemizedIconOverlay<OverlayItem> itemizedIconOverlay = new ItemizedIconOverlay<>(items, null, this);
        mMapView.getOverlays().add(itemizedIconOverlay);
        mMapView.addMapListener(mDelayedMapListened);
        mMapView.setTileProvider(new MapTileProviderBasic(getApplicationContext()));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4 || requestCode == 0) {
            // refresh the login/logout menu title
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (!Settings.getInstance(this).getLoginActive()) {
                navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.login));
            } else {
                navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.logout));
            }
        } else if (requestCode == 6) {
            if (data == null) return;
            searchAddress = data.getStringExtra("searchterm");
            searchLat = data.getDoubleExtra("searchLat", searchLat);
            searchLon = data.getDoubleExtra("searchLon", searchLon);
            serverReturnedLat = searchLat;
            serverReturnedLon = searchLon;

            mapHasMoved = data.getBooleanExtra("showSearchedAddress", false);
            dontRefreshAfterScroll = data.getBooleanExtra("dontRefreshAfterScroll", false);
            enableUpdateLocation = !mapHasMoved;

            dontRefreshAfterSearch = true;
            if (!enableUpdateLocation) {
                mMapController.setCenter(new GeoPoint(searchLat, searchLon));
            }

            if (searchAddress != null) {
                tvCenter.setText(searchAddress);
                final AutoCompleteTextView autoComplTextView = findViewById(R.id.acAddress);
                if (autoComplTextView != null)
                    autoComplTextView.setText(searchAddress);


                gPt = new GeoPoint(searchLat, searchLon);

                if (!mapHasMoved)
                    dynamicCenterMap(gPt);

            }

        } else if (requestCode == 1) {

            if (resultCode == RESULT_OK) {

                if (data == null) return;

                Model.currentState = Model.SessionState.SearchingForTaxi;

                if (rlTimeDisplay != null)
                    rlTimeDisplay.setVisibility(View.GONE);

                Settings mSettings = Settings.getInstance(getApplicationContext());

                searchLat = data.getDoubleExtra("latitude", searchLat);
                searchLon = data.getDoubleExtra("longitude", searchLon);
                String address = data.getStringExtra("location");
                completeBool = data.getBooleanExtra("bookComplete", true);

                gPt = new GeoPoint(searchLat, searchLon);
                dynamicCenterMap(gPt);

                if (completeBool) {

                    myLayout.setVisibility(View.GONE);
                    mSettings.setLat(String.valueOf(searchLat));
                    mSettings.setLon(String.valueOf(searchLon));
                    mSettings.setLocation(address);

                    mActivityState = 3;

                    db.updateStatus(mSettings.getEmail(), mSettings.getPassword(), "true");

                } else {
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
                repeatTask = new Timer();
                repeatTask.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        onStatus();
                    }
                }, 1000, repeatInterval);
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {

                searchLat = data.getDoubleExtra("latitude", searchLat);
                searchLon = data.getDoubleExtra("longitude", searchLon);

                dynamicCenterMap(new GeoPoint(searchLat, searchLon));
                alertOnRateRide = false;
            }
        } else if (requestCode == 13) {
            if (resultCode == RESULT_OK) {

                Intent intent = new Intent(this, RateRideActivity.class);
                intent.putExtras(data);
                startActivityForResult(intent, 5);

            }
        } else if (requestCode == 14) {
            switch (resultCode) {
                case RESULT_OK:
                    locateMeButton.setVisibility(View.VISIBLE);
                    llLocationServicesDisabled.setVisibility(View.GONE);
                    gps.getLocation();
                    break;
                case RESULT_CANCELED:
                    locateMeButton.setVisibility(View.GONE);
                    llLocationServicesDisabled.setVisibility(View.VISIBLE);

                    break;
            }
        }
    }

}
