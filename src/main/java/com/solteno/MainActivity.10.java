package com.solteno;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityPayment;
import com.solteno.activity.ActivitySetting;
import com.solteno.activity.RateRideActivity;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.GetAvailableTaxiNumber;
import com.solteno.model.GetStatus;
import com.solteno.model.HelperMethods;
import com.solteno.requests.GetData;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.UnitMarker;
import com.galdavex.crveni.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener,
        FusedLocationTracker.FusedLocationTrackerInterface {

    private int mActivityState = 0;

    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";

    MapView mMapView = null;

    private String searchAddress;
    private String searchDestinationAddress = "";
    private double searchLat;
    private double searchLon;
    private double searchDestinationLat = 0;
    private double searchDestinationLon = 0;

    private double latitude = 0;
    private double longitude = 0;
    private boolean bookingNow = true;
    GeoPoint gPt;
    Timer repeatTask;
    public static boolean alertOnRateRide;
    public static int idTarget;
    public static boolean mapHasMoved;
    private AndroidId androidId;
    private LinearLayout llTopMapView;
    private TextView tvCenter;
    LinearLayout llDriverMain, order_canceled_dialog, myLayout, rate_ride_dialog;
    NotificationManager mNotificationManager;
    boolean alertOn = false;
    private boolean didntGetTaxiClicked = false;
    private boolean estimatedRouteDrawn = false;
    ItemizedIconOverlay<OverlayItem> selectedAddressOverlay;
    ItemizedIconOverlay<OverlayItem> selectedDestinationOverlay;
    ArrayList<OverlayItem> items;
    private Polyline estimatedPath;
    private HapticDialog hapticDialog = new HapticDialog(this);
    private boolean dontRefreshAfterScroll = false;
    private boolean dontRefreshAfterSearch = false;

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

        acAddress.getCompoundDrawables()[2].setAlpha(0);
        acDestination.getCompoundDrawables()[2].setAlpha(0);

        watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (acAddress.isFocused()) {
                    RequestAutocompleteLocation reqLocation = new RequestAutocompleteLocation(acAddress, listView);
                    reqLocation.execute(acAddress.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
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
                    if (acAddress.getText().toString().trim().length() > 0 &&
                            acDestination.getText().toString().trim().length() > 0) {
                        acAddress.getCompoundDrawables()[2].setAlpha(255);
                        acDestination.getCompoundDrawables()[2].setAlpha(255);
                    }
                    listView.setVisibility(View.VISIBLE);
                    acDestination.getCompoundDrawables()[2].setAlpha(0);
                    RequestAutocompleteLocation reqLocation = new RequestAutocompleteLocation(acDestination, listView);
                    reqLocation.execute(acDestination.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        };
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (acAddress.isFocused()) {
                searchAddress = ((TextView) view.findViewById(R.id.text1)).getText().toString();
                acAddress.removeTextChangedListener(watcher);
                acAddress.setText(searchAddress);
                acAddress.clearFocus();

                acDestination.requestFocus();

                addressSelected = true;
                Geocoder coder1 = new Geocoder(getBaseContext());
                List<Address> address2;
                try {
                    address2 = coder1.getFromLocationName(searchAddress, 1);
                    if (address2.size() > 0) {
                        searchLat = address2.get(0).getLatitude();
                        searchLon = address2.get(0).getLongitude();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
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
                    if (address.size() > 0) {
                        searchDestinationLat = address.get(0).getLatitude();
                        searchDestinationLon = address.get(0).getLongitude();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                destinationSelected = true;
            }
            listView.setAdapter(null);
        });

        acAddress.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(acAddress, InputMethodManager.SHOW_IMPLICIT);
        }

        acAddress.addTextChangedListener(watcher);
        acDestination.addTextChangedListener(watcher);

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
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getData);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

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

    Location _selectedLocation;
    Location[] _locationsClean;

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

    public void onGetNearestTaxiTime() {
        if (_locationsClean != null && _locationsClean.length != 0) {
            Thread taxiThread = new Thread(() -> {
                bubbleSortLocationArray(_locationsClean);
                if (_locationsClean.length >= 1) {
                    Log.d("LOC", "location1:" + _locationsClean[0].toString());
                }
                int ntt = HelperMethods.getNearestTaxiTime(_locationsClean);
                runOnUiThread(() -> {
                    if (!driverMarkerOpened) {
                        llTopMapView.setVisibility(View.GONE);
                        if (repeatTask != null) {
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

                        if (!getResources().getBoolean(R.bool.enable_unit_display)) {
                            myAlertCenterTextView.setVisibility(View.GONE);
                        }
                        llDriverMain = llTopMapView.findViewById(R.id.llDriverMain);
                        if (llDriverMain != null) {
                            llDriverMain.setVisibility(View.GONE);
                        }
                        llTopMapView.setVisibility(View.VISIBLE);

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

    public void bubbleSortLocationArray(Location[] array) {
        try {
            Arrays.sort(array, (l1, l2) -> Float.compare(getDistanceFromMe(l1), getDistanceFromMe(l2)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bubbleSortUnitMarkersArray(UnitMarker[] array) {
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

    public float getDistanceFromMe(Location l) {
        if (_selectedLocation == null) {
            _selectedLocation = new Location("_selectedLocation");
        }
        _selectedLocation.setLatitude(SendMessageTask.locationLat);
        _selectedLocation.setLongitude(SendMessageTask.locationLon);
        return (l.distanceTo(_selectedLocation));
    }

    Location location, locationI;
    boolean addressFocused, destinationFocused;
    boolean addressSelected, destinationSelected;
    private View.OnTouchListener onDrawableTouchListener;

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

    private void openRateRideDialog(String host) {
        if (!alertOnRateRide && !didntGetTaxiClicked) {
            int requestCode = 5;
            String deviceId = androidId.getAndroidId();
            Intent i;

            String conUrl;
            if (!AppSettings.getEstimatedPriceShownAfterRide()) {
                i = new Intent(MainActivity.this, RateRideActivity.class);
            } else {
                i = new Intent(MainActivity.this, ActivityPayment.class);
                requestCode = 13;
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

    public static String Driver, UnitId;
    private DelayedMapListener mDelayedListener;
    boolean driverMarkerOpened;
    boolean enableUpdateLocation;
}
