package com.solteno;
import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solteno.activity.ActivityActiveVehicles;
import com.solteno.activity.ActivityChangeCreditCard;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.ActivityOrderHistory;
import com.solteno.activity.ActivitySetting;
import com.solteno.activity.MessagingActivity;
import com.solteno.activity.MyLocationsActivity;
import com.solteno.activity.SearchActivity;
import com.solteno.activity.WaitingTargetsActivity;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.HapticDialog.HapticDialogButtonType;
import com.solteno.dialogs.HapticDialog.HapticDialogType;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.requests.AddAnonymousAppUserLocallyForEkstra;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.LogOff;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.ApplicationUpdater;
import com.solteno.util.Braintree;
import com.galdavex.crveni.R;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;

/**
 * Main map screen. It drives the booking button, the drawer menu and location tracking, and it
 * receives server replies and location callbacks through the listener interfaces it implements.
 */
public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {
	public static boolean mapHasMoved;
	private int mActivityState = 0;
	int currentStatus = 0;
	private NavigationView navigationView;
	private DrawerLayout mDrawerLayout;

	private LinearLayout llTopMapView;
	LinearLayout myLayout;
	private TextView tvCenter;
	private boolean completeBool;
	private ImageButton btnBookNow;
	private ImageButton btnOpenMenu;
	private double latitude = 0.0, longitude = 0.0;
	private double searchLat;
	private double searchLon;
	View callCenterButton;
	View frameMap;

	View locateMeButton;
	Button btnEnableLocationServices;

	private TextView txbButtonText;
	LinearLayout llStatusDisplay;
	View rlTimeDisplay;
	private TextView tvStatusDisplay;

	int threadUpdateRefreshTime = 20000;
	double distanceMovedUpdateThreshold = 20.0;
	Thread threadLocationUpdate;

	int widthE, heightE;
	DatabaseHandler db;
	AppEventsLogger facebookLogger;
	Location myTrueLocation, location;
	ApplicationUpdater applicationUpdater;
	RelativeLayout layout_parent_main;
	FusedLocationTracker gps;

	private AndroidId androidId;
	Permission permission = new Permission(this);
	boolean enableUpdateLocation;
	LoadingDialog loadingDialog = new LoadingDialog(this);
	CardView llLocationServicesDisabled;

	private HapticDialog hapticDialog = new HapticDialog(this);
	private View.OnClickListener followLinkOnClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Location", "OnCreate");
		enableUpdateLocation = true;
		// Check if get Google Play is available and prompt the user to install it if needed
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
		}

		FacebookSdk.sdkInitialize(getApplicationContext(), () -> Log.d("FacebookSDK", "onInitialized"));
		facebookLogger = AppEventsLogger.newLogger(getApplicationContext());
		facebookLogger.logEvent("MainActivity onCreate");

		androidId = new AndroidId(MainActivity.this);
		String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		// check for permissions
		if (permission.hasPermissions(permissions)) {
			permission.requestMultiplePermissions(permissions, 1340);
		}

		// Asynchronous location update background thread
		if (threadLocationUpdate == null) {
			// Initialize min distance and refresh time of measures
			distanceMovedUpdateThreshold = AppSettings.getDistanceMovedUpdateThreshold();
			threadUpdateRefreshTime = AppSettings.getLocationUpdateAllowRefreshTime();

			CreateAndStartThreadLocationUpdate();
		}

		// Allowing everything in StrictMode on this thread lets work such as network or disk
		// access run on the main thread without a StrictMode violation.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		widthE = size.x; heightE = size.y;
		Intent intent = getIntent();
		// An activity state of 3 means an order is pending. The value can arrive in the intent, be
		// set from the local database below, or be set when a completed flow returns here.
		mActivityState = intent == null ? 0 : intent.getIntExtra("com.solteno.CONNECTION_STATE", 0);
		completeBool = intent == null || intent.getExtras() == null ? false : intent.getExtras().getBoolean("completetomain");
		// Without extras, the configured default coordinates are used. With extras but no
		// "latitude" key, getDouble returns 0.0.
		double _lat = intent == null || intent.getExtras() == null ? Double.valueOf(AppSettings.getDefaultLat()) : intent.getExtras().getDouble("latitude");
		double _lon = intent == null || intent.getExtras() == null ? Double.valueOf(AppSettings.getDefaultLon()) : intent.getExtras().getDouble("longitude");
		// With extras present but no "location" key, getString returns null, and that null is
		// later stored in settings.
		String _location = intent == null || intent.getExtras() == null ? "" : intent.getExtras().getString("location");

		db = new DatabaseHandler(this);
		final Settings settings = Settings.getInstance(MainActivity.this);

		// initialize osmdroid library
		Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));

		// Admin mode uses its own drawer layout, and only in that mode is an application updater
		// created.
		if (!AppSettings.getEnableAdminMode()) {
			setContentView(R.layout.layout_drawer);
		} else {
			setContentView(R.layout.layout_admin_drawer);
			applicationUpdater = new ApplicationUpdater(MainActivity.this);
		}

		// Locate necessary UI elements
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Setup the navigation view
		navigationView = (NavigationView) findViewById(R.id.nav_view);

		navigationView.setNavigationItemSelectedListener(menuItem -> {

			mDrawerLayout.closeDrawers();

			int id = menuItem.getItemId();
			Intent intent1;

			switch (id) {
				case R.id.nav_order_history:
					if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
						intent1 = new Intent(MainActivity.this, ActivityOrderHistory.class);
						startActivityForResult(intent1, 8);//ActivityOrderHistory
					} else {
						// While a booking is active, the user is told that login is not possible
						// instead of being offered the login dialog.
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
						startActivityForResult(intent1, 12);
					} else {
						hapticDialog.showHapticDialog(getString(R.string.title_activity_register_login), String.format(getString(R.string.dialog_login_to_use_function), getString(R.string.bt_card_details)), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
					}
					return true;
				case R.id.nav_login:
					// Login and logout are only handled when there is no active order. In any
					// other session state the tap just closes the drawer.
					if (Model.currentState == Model.SessionState.WithoutOrder) {
						// If there is no active order we can show the login page
						if (!Settings.getInstance(MainActivity.this).getLoginActive()){
							menuItem.setTitle(getResources().getString(R.string.login));
							if (mActivityState == 3){
								hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.no_login_while_booking_active), HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialogType.DoNothing, null);
							} else {
								intent1 = new Intent(MainActivity.this, ActivityLogin.class);
								startActivityForResult(intent1, 0);
							}
						} else {
							menuItem.setTitle(getResources().getString(R.string.logout));
							if (mActivityState == 3){
								hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.no_logout_while_booking_active), HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialogType.DoNothing, null);
							} else {
								SendMessageTask messageTask = new SendMessageTask(MainActivity.this, getApplicationContext());

								// The loading dialog is shown before the logoff request is queued,
								// so it is up before the reply can arrive.
								loadingDialog.showLoading("", layout_parent_main);// Show a loading dialog

								// The stored email and password are read into the request before
								// the settings are cleared below. Reversing the order would send
								// empty credentials.
								LogOff logOff = new LogOff();
								logOff.setEmail(settings.getEmail()).setPassword(settings.getPassword());
								messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logOff);
								settings.setMobile("");
								settings.setEmail("");
								settings.setPassword("");
								settings.setLoginAtive(false);
								settings.setName("");
								settings.setSurname("");
							}
						}
					}
					return true;
				case R.id.nav_find_location:
					// Automatic location updates are paused while the user picks a place in
					// search. The locate-me button turns them back on.
					enableUpdateLocation = false;
					intent1 = new Intent(MainActivity.this, SearchActivity.class);
					intent1.putExtra("myLocationInsertLat", latitude);
					intent1.putExtra("myLocationInsertLon", longitude);
					intent1.putExtra("maintosearch", Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive());
					startActivityForResult(intent1, 6);
					return true;
				case R.id.nav_active_vehicles:
					if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
						startActivityForResult(new Intent(MainActivity.this, ActivityActiveVehicles.class), 11);
					} else {
						hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login), String.format(getResources().getString(R.string.dialog_login_to_use_function), getResources().getString(R.string.activeVehicles)), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
					}
					return true;
				case R.id.nav_messages:
					if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
						// check if there is any currently active order
						if ((Model.currentState == Model.SessionState.WaitingForTaxi || Model.currentState == Model.SessionState.Driving)){
							startActivityForResult(new Intent(MainActivity.this, MessagingActivity.class), 7);
						} else {
							// When there is no active order, the dialog is shown only if
							// currentStatus is -1. Otherwise the tap does nothing.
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
						startActivityForResult(new Intent(MainActivity.this, WaitingTargetsActivity.class), 15);
					} else {
						hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login), String.format(getResources().getString(R.string.dialog_login_to_use_function), "Waiting Targets"), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
					}
					return true;
				case R.id.nav_my_locations:
					if (Settings.getInstance(MainActivity.this.getApplicationContext()).getLoginActive()){
						startActivityForResult(new Intent(MainActivity.this, MyLocationsActivity.class), 16);
					} else {
						hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login), String.format(getResources().getString(R.string.dialog_login_to_use_function), getResources().getString(R.string.my_locations)), HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialogType.Login, null);
					}
					return true;
				// Only the update entry breaks out of the switch to reach the update check. Every
				// other entry returns early.
				case R.id.nav_update_app:
					break;
				default:
					return true;
			}

			applicationUpdater.checkForUpdate();

			return true;
		});
		View headerLayout = navigationView.getHeaderView(0);
		headerLayout.setOnClickListener(followLinkOnClickListener);

		if(!Settings.getInstance(this).getLoginActive()){
			navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.login));
		} else {
			navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.logout));
		}

		// The credit-card entry is looked up first because not every drawer layout is guaranteed
		// to contain it.
		if (navigationView.getMenu().findItem(R.id.nav_credit_card) != null)
			navigationView.getMenu().findItem(R.id.nav_credit_card).setVisible(AppSettings.getEstimatedPriceShownAfterRide());

		// The messages entry is hidden
		navigationView.getMenu().findItem(R.id.nav_messages).setVisible(false);

		llTopMapView = (LinearLayout)findViewById(R.id.llTopMapView);

		layout_parent_main = (RelativeLayout) findViewById(R.id.layout_parent_main);
		// The system UI is hidden again on every global layout pass. This runs often, so anything
		// added here adds to layout cost.
		layout_parent_main.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			hideSystemUIWithDelay();
		});

		locateMeButton = (View) findViewById(R.id.locateMeButton);
		// Locate-me clears the moved-map flag and resumes location updates. It marks the known
		// true location if there is one; otherwise it asks for the location.
		locateMeButton.setOnClickListener(view -> {
			mapHasMoved = false;
			enableUpdateLocation = true;
			if (myTrueLocation != null) {
				markMyLocation();
			} else {
				showMyLocation();
			}
		});

		callCenterButton = (View) findViewById(R.id.callCenterButton);
		if (AppSettings.getEnableCallCenterButton()) {
			callCenterButton.setOnClickListener(view -> {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AppSettings.getCallCenterPhoneNumber())));
			});
			callCenterButton.setVisibility(View.VISIBLE);
		} else {
			callCenterButton.setVisibility(View.GONE);
		}

		initializeOSMap();

		SendMessageTask messageTask = new SendMessageTask(MainActivity.this, getApplicationContext());
		String deviceIMEI = "";

		// The anonymous user is registered only when the phone-state permission is held and either
		// the device id or the stored email is non-empty.
		if (permission.checkReadPhoneStatePermission()) {
			try {
				deviceIMEI = androidId.getAndroidId();
				// Exceptions from reading the device id or registering are printed and swallowed.
				// In that case deviceIMEI may still be "", and the check below uses whatever value
				// was reached.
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
		// A fresh task is created because an AsyncTask instance can only be executed once.
		if(deviceIMEI.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) {
			messageTask = new SendMessageTask(MainActivity.this, getApplicationContext());
			if (AppSettings.getEnableEkstraMode()) {
				AddAppUserLocallyForEkstra addAppUserLocallyForEkstra = new AddAppUserLocallyForEkstra();
				// The device token is sent as an empty string.
				addAppUserLocallyForEkstra.setName(settings.getName()).setSurname(settings.getSurname()).setPhone(settings.getMobile())
						.setEmail(settings.getEmail()).setPassword(settings.getPassword()).setDeviceToken("")
						.setDeviceType("android").setImei(deviceIMEI).setEkstraIdAppUser(settings.getEkstraIdAppUser());
				messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addAppUserLocallyForEkstra);
			}
		}

		// Default location from the app settings
		searchLat = Double.parseDouble(AppSettings.getDefaultLat());
		searchLon = Double.parseDouble(AppSettings.getDefaultLon());

		rlTimeDisplay = findViewById(R.id.rlTimeDisplay);
		tvCenter = (TextView)findViewById(R.id.tvCenter);
		tvStatusDisplay = (TextView)findViewById(R.id.tvStatusDisplay);
		myLayout = (LinearLayout)findViewById(R.id.myLayout);
		myLayout.setOnClickListener(this::addressTextClicked);

		// Elevation exists only from Lollipop on, so it is set only on those versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			myLayout.setElevation(20);
		}

		llStatusDisplay = (LinearLayout)findViewById(R.id.llStatusDisplay);
		btnBookNow = (ImageButton)findViewById(R.id.btnBookNow);
		btnOpenMenu = (ImageButton)findViewById(R.id.btnOpenMenu);
		frameMap = findViewById(R.id.framelayoutMap);


		// A stored status of "true" restores the pending-order state, but only for a logged-in
		// user or when anonymous orders are enabled. This check runs before the button setup
		// below, so the booking button starts in cancel mode.
		if((Settings.getInstance(this.getApplicationContext()).getLoginActive() || AppSettings.getEnableAnonymousOrders()) && db.getStatus().equals("true")){
			mActivityState = 3;
		}

		btnBookNow.setOnClickListener(this);//book_now_button
		btnOpenMenu.setOnClickListener(button -> toggleLeftMenu());

		// Definiziraj gdje ce se hendlati promjene lokacije
		gps = new FusedLocationTracker(this, this, layout_parent_main);
		// If there is no last known location, the map centres on the configured default
		// coordinates instead.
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

		txbButtonText = (TextView)findViewById(R.id.txbButtonTitle);

		// Returning with "completetomain" stores the chosen coordinates and address, enters the
		// pending state and marks the order as active in the database. Unlike the pending branch,
		// this branch leaves the button's id and text as they are.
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
		// Firebase is initialised before subscribing to the "alerts" topic, because the messaging
		// instance needs an initialised app.
		FirebaseApp.initializeApp(this);
		FirebaseMessaging.getInstance().subscribeToTopic("alerts");
		Braintree.getClientToken();

		// Refresh the nearest taxi time
		if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
			refreshNearestTaxiTime();
			onGetNearestTaxiTime();
		}

		showGDPRConsentDialog();

		llLocationServicesDisabled = (CardView)findViewById(R.id.llLocationServicesDisabled);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			llLocationServicesDisabled.setElevation(20);
		}
		btnEnableLocationServices = (Button)findViewById(R.id.btnEnableLocationServices);
		btnEnableLocationServices.setOnClickListener(this::requestGpsSettings);
		// Called with a null view to check the GPS settings at startup. The same handler serves
		// the enable button.
		requestGpsSettings(null);
	}

	@Override
	protected void onLocationStateChanged(boolean isEnabled) {
		super.onLocationStateChanged(isEnabled);
		locateMeButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		llLocationServicesDisabled.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
	}
}
