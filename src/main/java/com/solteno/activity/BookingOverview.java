/*
 * Collects a taxi order on one screen and sends it to the server. onCreate reads the pickup, the
 * optional destination and tariff from the intent, sets up pickers, seek bars and two rows of
 * twenty checkboxes from resource flags and the category lists in MainActivity, asks the server
 * whether the user has company orders, and restores a saved unfinished order when coming back from
 * login. The book button passes the destination, login and price checks and then calls
 * performTaskOnce, which calls bookNow. bookNow either saves the form and opens login, or builds
 * an AddTarget request and sends it asynchronously. onResponse handles both replies: it clears the
 * saved order and opens BookingComplete on success, or re-enables the button and shows a dialog.
 * calendar, processClick, the destination fields and zandraPrice are shared between these steps.
 */
package com.solteno.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.solteno.Globals;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.UnregisterSettings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.HelperMethods;
import com.solteno.model.Model;
import com.solteno.model.Tariff;
import com.solteno.permission.Permission;
import com.solteno.requests.AddTarget;
import com.solteno.requests.GetRouteSummaryBetweenPoints;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UserHasCompanyOrders;
import com.solteno.responses.AddTargetResponse;
import com.solteno.responses.GetRouteSummaryBetweenPointsResponse;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UserHasCompanyOrdersResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AlternateHost;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.CategoryClass;
import com.galdavex.crveni.R;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class BookingOverview extends ActivityConnected implements
		SendMessageTask.OnTaxiServiceResponseListener,
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	/**
	 * Log tag used by onResponse for each booking outcome it handles.
	 */
	private static final String TAG = "BookingOverview";
	/**
	 * Pickup address text. It comes from the intent, from a saved order or from a search result,
	 * and is sent as the AddTarget address.
	 */
	private String location;
	private LinearLayout linearLayoutPrice;
	/**
	 * Pickup coordinates. Missing extras read as 0.0. showPriceEstimate calls toString on these
	 * boxed values, so they must not be null when it runs.
	 */
	private Double lat, lon;
	/**
	 * A destination coordinate of 0.0 means no destination has been chosen; onCreate and the book
	 * button test against zero. zandraPrice stays 0.0 until showPriceEstimate has finished, and
	 * the price confirmation dialog shows whatever it holds at that moment.
	 */
	private Double destinationLat = 0.0, destinationLon = 0.0, zandraPrice = 0.0;
	/**
	 * Company tariff from the intent. Only when both values are above zero is a default price line
	 * shown before any route estimate exists.
	 */
	private Double companyTariffPriceKm, companyTariffStartFee;
	private RadioButton rbNow;
	private RadioButton rbLater;
	private LinearLayout llDateTimePicker;
	private LinearLayout llDate;
	private LinearLayout llTime;
	private TextView tvPreOrderDate;
	private TextView tvPreOrderTime;
	private TextView tvPriceText;
	/**
	 * Date and time formats share the UK locale, so labels read as in 05.03.2024-style
	 * day.month.year and 24-hour HH:mm regardless of the device locale.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private RadioGroup rgOrderTime;
	/**
	 * The booking time sent as bookAtTime. It starts as now, is changed by the date and time
	 * pickers, and is restored from a saved order.
	 */
	private Calendar calendar;
	EditText editText;
	private ImageButton bookBtn;
	private TextView tvNumberOfKidsSelected;
	private String destinationAddress = "";
	/**
	 * Gate for the book button. It is cleared once a booking is sent and set again in onResponse
	 * when the booking is refused or fails.
	 */
	boolean processClick = true;
	private TextView tvLocation;
	private TextView tvDestinationAddress;
	private CheckBox orderOnCompany;
	private EditText etNote;
	/**
	 * Last read login state; isLoggedIn refreshes it from Settings on every call.
	 */
	private Boolean loginBool;
	/**
	 * The "maintosearch" extra. A saved order is restored only when it is true, and onBackPressed
	 * returns it as "loginactive".
	 */
	private Boolean mainBool;
	private RelativeLayout rootView;
	private CheckBox cbType1;
	private CheckBox cbType2;
	private CheckBox cbType3;
	private CheckBox cbType4;
	private CheckBox cbType5;
	private CheckBox cbType6;
	private CheckBox cbType7;
	private CheckBox cbType8;
	private CheckBox cbType9;
	private CheckBox cbType10;
	private CheckBox cbType11;
	private CheckBox cbType12;
	private CheckBox cbType13;
	private CheckBox cbType14;
	private CheckBox cbType15;
	private CheckBox cbType16;
	private CheckBox cbType17;
	private CheckBox cbType18;
	private CheckBox cbType19;
	private CheckBox cbType20;
	/**
	 * Scratch reference for the checkbox that a type_default_on entry selects.
	 */
	CheckBox cbTypeXX;
	/**
	 * Optional unit id from the intent; it is added to the order only when it is non-empty.
	 */
	private String unitId;
	private SeekBar sbNumberOfPeople;
	private TextView tvNumberOfPeopleSelected;
	private LinearLayout llBookTime;
	private SeekBar sbNumberOfKids;
	/**
	 * Above zero, this selects an alternate server from Model.alternateHosts in bookNow.
	 */
	private int idAlternateHost = 0;
	private CheckBox cbVehicleType1;
	private CheckBox cbVehicleType2;
	private CheckBox cbVehicleType3;
	private CheckBox cbVehicleType4;
	private CheckBox cbVehicleType5;
	private CheckBox cbVehicleType6;
	private CheckBox cbVehicleType7;
	private CheckBox cbVehicleType8;
	private CheckBox cbVehicleType9;
	private CheckBox cbVehicleType10;
	private CheckBox cbVehicleType11;
	private CheckBox cbVehicleType12;
	private CheckBox cbVehicleType13;
	private CheckBox cbVehicleType14;
	private CheckBox cbVehicleType15;
	private CheckBox cbVehicleType16;
	private CheckBox cbVehicleType17;
	private CheckBox cbVehicleType18;
	private CheckBox cbVehicleType19;
	private CheckBox cbVehicleType20;

	/**
	 * Shown while a booking request is running; every reply in onResponse hides it.
	 */
	LoadingDialog loadingDialog = new LoadingDialog(this);

	HapticDialog hapticDialog = new HapticDialog(this);
	Permission permission = new Permission(this);

	/**
	 * Set only for a reply with target status 3. It keeps the book button disabled, and closing
	 * the dialog sends the same order again.
	 */
	boolean targetTimeToDestinationReceived = false;

	/**
	 * Builds the form in a fixed order: extras and price line, seek bars, the company-order query,
	 * the time pickers, checkbox visibility and defaults, then the restored order, the price
	 * estimate, the book button and the category labels. Later steps overwrite earlier ones, for
	 * example a restored order replaces the default checkbox selection, and the Ekstra mode step
	 * at the end hides rows set visible before it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_booking_overview2);
		Toolbar tb = findViewById(R.id.toolbar);
		new CustomActionBar(this, tb).build(true);

		calendar = Calendar.getInstance();

		Intent i = getIntent();

		rootView = findViewById(R.id.rootView);
		// Runs on every layout pass, including after the keyboard opens or closes, so the
		// inherited hideSystemUIWithDelay is applied again each time the layout changes.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						hideSystemUIWithDelay();
					}
				});

		LinearLayout destinationAddressLayout = findViewById(R.id.linearLayoutDestination);
		tvDestinationAddress = findViewById(R.id.tvDestinationAddress);
		linearLayoutPrice = findViewById(R.id.linearLayoutPrice);
		// The price block starts hidden and is shown only by the company tariff below or by a
		// finished route estimate.
		linearLayoutPrice.setVisibility(View.GONE);
		if(!AppSettings.getEnableDestinationAndPrice()) {
			destinationAddressLayout.setVisibility(View.GONE);
		}

		// getExtras must be non-null. Missing numeric keys read as 0.0, 0 or false per the Bundle
		// defaults, so a missing destination reads as no destination.
		lat = i.getExtras().getDouble("latitude");
		lon = i.getExtras().getDouble("longitude");

		destinationLat = i.getExtras().getDouble("destinationLatitude");
		destinationLon = i.getExtras().getDouble("destinationLongitude");
		location = i.getExtras().getString("com.solteno.LOCATION");
		destinationAddress = i.getExtras().getString("destinationAddress");
		loginBool = Settings.getInstance(getApplicationContext())
				.getLoginActive();
		mainBool = i.getExtras().getBoolean("maintosearch");
		unitId = i.getExtras().getString("unitId");
		idAlternateHost = i.getExtras().getInt("idAlternateHost");

		tvLocation = findViewById(R.id.tvLocationAdress);
		companyTariffPriceKm = i.getExtras().getDouble("companyTariffPriceKm");
		companyTariffStartFee = i.getExtras().getDouble("companyTariffStartFee");
		tvPriceText = findViewById(R.id.tvPriceText);
		// Example: start fee 150 and 65 per km become "150.00" and "65.00" through the #0.00
		// format and replace {0} and {1} in str_default_price, and the default currency replaces
		// {2}.
		if(companyTariffPriceKm > 0 && companyTariffStartFee > 0) {
			NumberFormat formatter = new DecimalFormat("#0.00");
			String estimatedPrice = getResources().getString(R.string.str_default_price).replace("{0}", formatter.format(companyTariffStartFee)).replace("{1}", formatter.format(companyTariffPriceKm)).replace("{2}", AppSettings.getDefaultCurrency());
			tvPriceText.setText(estimatedPrice);
			linearLayoutPrice.setVisibility(View.VISIBLE);
		} else {
			linearLayoutPrice.setVisibility(View.GONE);
		}

		sbNumberOfPeople = findViewById(R.id.sbNumberOfPeople);
		sbNumberOfPeople.setOnSeekBarChangeListener(this);

		LinearLayout llNumOfPeople = findViewById(R.id.llNumOfPeople);
		if (!AppSettings.getShowNumOfPeopleBooking()) {
			llNumOfPeople.setVisibility(View.GONE);
		} else {
			llNumOfPeople.setVisibility(View.VISIBLE);
		}

		tvNumberOfPeopleSelected = findViewById(R.id.tvNumberOfPeopleSelected);

		LinearLayout llNumOfKids = findViewById(R.id.llNumOfKids);
		if (!AppSettings.getShowNumOfKidsBooking()) {
			llNumOfKids.setVisibility(View.GONE);
		} else {
			llNumOfKids.setVisibility(View.VISIBLE);
		}

		sbNumberOfKids = findViewById(R.id.sbNumberOfKids);
		sbNumberOfKids.setOnSeekBarChangeListener(this);

		tvNumberOfKidsSelected = findViewById(R.id.tvNumberOfKidsSelected);

		Settings settings = Settings.getInstance(this);
		String email = settings.getEmail();

		// Clears any destination stored by a previous booking. onResponse stores the new
		// destination only after a booking succeeds.
		settings.setDestinationLat("");
		settings.setDestinationLon("");

		orderOnCompany = findViewById(R.id.orderOnCmpy);

		// The company-order query is sent asynchronously and onCreate does not wait for it. Its
		// reply arrives in onResponse, which shows or hides orderOnCompany.
		UserHasCompanyOrders hasOrders = new UserHasCompanyOrders();
		hasOrders.setEmail(email);

		SendMessageTask sendMessageTask = new SendMessageTask(this,
				getApplicationContext());
		sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hasOrders);

		LinearLayout llOptions = findViewById(R.id.llOptions);

		LinearLayout setPreorderLayout = findViewById(R.id.setPreorder);
		if (AppSettings.getHideBookAtView()) {
			setPreorderLayout.setVisibility(View.GONE);
		} else {
			setPreorderLayout.setVisibility(View.VISIBLE);
		}

		// calendar is set to the current moment again here, replacing the instance created at the
		// start of onCreate; both hold the time the screen opened.
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.UK);
		timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);
		tvPreOrderDate = findViewById(R.id.tvPreOrderDate);
		tvPreOrderTime = findViewById(R.id.tvPreOrderTime);
		// Both labels start at the current date and time, which is also the time sent for an
		// immediate order.
		tvPreOrderDate.setText(dateFormat.format(calendar.getTime()));
		tvPreOrderTime.setText(timeFormat.format(calendar.getTime()));
		llDateTimePicker = findViewById(R.id.llDateTimePicker);
		llDate = findViewById(R.id.llDate);
		llTime = findViewById(R.id.llTime);
		rbNow = findViewById(R.id.rbNow);
		rbLater = findViewById(R.id.rbLater);
		rgOrderTime = findViewById(R.id.rgOrderTime);
		// The date and time row is visible only while rbLater is the checked button; any other
		// state, including none checked, hides it.
		rgOrderTime
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int id = group.getCheckedRadioButtonId();
						if (id == R.id.rbLater)
							llDateTimePicker.setVisibility(View.VISIBLE);
						else
							llDateTimePicker.setVisibility(View.GONE);
					}
				});
		// rbNow is checked first so the listener runs and hides the pickers. rbLater is then
		// checked only when the "bookingNow" extra is false, which unchecks rbNow within the
		// group; a missing extra counts as true.
		rbNow.setChecked(true);
		rbLater.setChecked(!i.getExtras().getBoolean("bookingNow", true));
		llDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on today's date, not on the stored calendar, and setMinDate
				// blocks earlier days. A past time on the current day is caught later in
				// changePreOrderDateTime.
				Calendar calendar = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						BookingOverview.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
												  int monthOfYear, int dayOfMonth) {
								changePreOrderDateTime(year, monthOfYear,
										dayOfMonth, -1, -1);
							}
						}, calendar.get(Calendar.YEAR), calendar
						.get(Calendar.MONTH), calendar
						.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.getDatePicker().setMinDate(
						System.currentTimeMillis());
				datePickerDialog.show();
				datePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setTextColor(
								getResources().getColor(com.braintreepayments.api.R.color.colorPrimary));
				datePickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
						.setTextColor(
								getResources().getColor(com.braintreepayments.api.R.color.colorPrimary));
			}
		});

		llTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 24-hour time dialog opens on the current clock time. It passes -1 for the
				// date fields so that changePreOrderDateTime changes only the hour and minute.
				Calendar calendar = Calendar.getInstance();
				TimePickerDialog timePickerDialog = new TimePickerDialog(
						BookingOverview.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
												  int hourOfDay, int minute) {
								changePreOrderDateTime(-1, -1, -1, hourOfDay,
										minute);
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar
						.get(Calendar.MINUTE), true);
				timePickerDialog.show();
				timePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setTextColor(
								getResources().getColor(com.braintreepayments.api.R.color.colorPrimary));
				timePickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
						.setTextColor(
								getResources().getColor(com.braintreepayments.api.R.color.colorPrimary));
			}
		});

		cbType1 = findViewById(R.id.cbType1);
		// Counts boxes hidden by resource flags. Boolean.parseBoolean gives true only for "true"
		// in any letter case, so any other value of a typeN_enabled string hides its box.
		int numOfHiddenCbs = 0;
		if (!Boolean.parseBoolean(getString(R.string.type1_enabled))) {
			cbType1.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType2 = findViewById(R.id.cbType2);
		if (!Boolean.parseBoolean(getString(R.string.type2_enabled))) {
			cbType2.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType3 = findViewById(R.id.cbType3);
		if (!Boolean.parseBoolean(getString(R.string.type3_enabled))) {
			cbType3.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType4 = findViewById(R.id.cbType4);
		if (!Boolean.parseBoolean(getString(R.string.type4_enabled))) {
			cbType4.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType5 = findViewById(R.id.cbType5);
		if (!Boolean.parseBoolean(getString(R.string.type5_enabled))) {
			cbType5.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType6 = findViewById(R.id.cbType6);
		if (!Boolean.parseBoolean(getString(R.string.type6_enabled))) {
			cbType6.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType7 = findViewById(R.id.cbType7);
		if (!Boolean.parseBoolean(getString(R.string.type7_enabled))) {
			cbType7.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType8 = findViewById(R.id.cbType8);
		if (!Boolean.parseBoolean(getString(R.string.type8_enabled))) {
			cbType8.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType9 = findViewById(R.id.cbType9);
		if (!Boolean.parseBoolean(getString(R.string.type9_enabled))) {
			cbType9.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType10 = findViewById(R.id.cbType10);
		if (!Boolean.parseBoolean(getString(R.string.type10_enabled))) {
			cbType10.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType11 = findViewById(R.id.cbType11);
		if (!Boolean.parseBoolean(getString(R.string.type11_enabled))) {
			cbType11.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType12 = findViewById(R.id.cbType12);
		if (!Boolean.parseBoolean(getString(R.string.type12_enabled))) {
			cbType12.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType13 = findViewById(R.id.cbType13);
		if (!Boolean.parseBoolean(getString(R.string.type13_enabled))) {
			cbType13.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType14 = findViewById(R.id.cbType14);
		if (!Boolean.parseBoolean(getString(R.string.type14_enabled))) {
			cbType14.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType15 = findViewById(R.id.cbType15);
		if (!Boolean.parseBoolean(getString(R.string.type15_enabled))) {
			cbType15.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType16 = findViewById(R.id.cbType16);
		if (!Boolean.parseBoolean(getString(R.string.type16_enabled))) {
			cbType16.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType17 = findViewById(R.id.cbType17);
		if (!Boolean.parseBoolean(getString(R.string.type17_enabled))) {
			cbType17.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType18 = findViewById(R.id.cbType18);
		if (!Boolean.parseBoolean(getString(R.string.type18_enabled))) {
			cbType18.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType19 = findViewById(R.id.cbType19);
		if (!Boolean.parseBoolean(getString(R.string.type19_enabled))) {
			cbType19.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbType20 = findViewById(R.id.cbType20);
		if (!Boolean.parseBoolean(getString(R.string.type20_enabled))) {
			cbType20.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		// With vehicle mode off, all twenty vehicle boxes are hidden and counted whatever their
		// own flags say.
		boolean mIsVehicleTypeMode = getResources().getBoolean(R.bool.enable_vehicle_types);

		cbVehicleType1 = findViewById(R.id.cbVehicleType1);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type1_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType1.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType2 = findViewById(R.id.cbVehicleType2);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type2_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType2.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType3 = findViewById(R.id.cbVehicleType3);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type3_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType3.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType4 = findViewById(R.id.cbVehicleType4);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type4_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType4.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType5 = findViewById(R.id.cbVehicleType5);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type5_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType5.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType6 = findViewById(R.id.cbVehicleType6);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type6_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType6.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType7 = findViewById(R.id.cbVehicleType7);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type7_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType7.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType8 = findViewById(R.id.cbVehicleType8);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type8_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType8.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType9 = findViewById(R.id.cbVehicleType9);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type9_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType9.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType10 = findViewById(R.id.cbVehicleType10);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type10_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType10.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType11 = findViewById(R.id.cbVehicleType11);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type11_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType11.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType12 = findViewById(R.id.cbVehicleType12);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type12_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType12.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType13 = findViewById(R.id.cbVehicleType13);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type13_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType13.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType14 = findViewById(R.id.cbVehicleType14);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type14_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType14.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType15 = findViewById(R.id.cbVehicleType15);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type15_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType15.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType16 = findViewById(R.id.cbVehicleType16);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type16_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType16.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType17 = findViewById(R.id.cbVehicleType17);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type17_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType17.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType18 = findViewById(R.id.cbVehicleType18);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type18_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType18.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType19 = findViewById(R.id.cbVehicleType19);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type19_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType19.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		cbVehicleType20 = findViewById(R.id.cbVehicleType20);
		if (!Boolean.parseBoolean(getString(R.string.vehicle_type20_enabled)) || !mIsVehicleTypeMode) {
			cbVehicleType20.setVisibility(View.GONE);
			numOfHiddenCbs += 1;
		}

		// Either a single type number or a comma separated list of them
		String defaultType = getResources().getString(R.string.type_default_on);

		// -1 marks the list form. isInteger fails on a value such as "2,5", so only a single
		// number is parsed here, and 0 selects nothing.
		int defaultCb = -1;
		if (isInteger(defaultType)) {
			defaultCb = Integer.parseInt(defaultType);
		}
		if (defaultCb != 0) {
			if (defaultCb > 0) {
				cbTypeXX = findViewById(getResources().getIdentifier("cbType" + String.valueOf(defaultCb), "id", getPackageName()));
				cbTypeXX.setChecked(true);
			} else {
				// Example: "2,5,7" checks cbType2, then cbType5 in the loop, leaving "7". The step
				// after the loop checks cbType7. Items that are not integers are skipped.
				while (defaultType.contains(",")) {
					String defaultItem = defaultType.substring(0, defaultType.indexOf(","));
					defaultType = defaultType.substring(defaultType.indexOf(",") + 1);
					if (isInteger(defaultItem)) {
						int temp = Integer.parseInt(defaultItem);
						cbTypeXX = findViewById(getResources().getIdentifier("cbType" + String.valueOf(temp), "id", getPackageName()));
						cbTypeXX.setChecked(true);
					}
				}
				if (isInteger(defaultType)) {
					defaultCb = Integer.parseInt(defaultType);
					cbTypeXX = findViewById(getResources().getIdentifier("cbType" + String.valueOf(defaultCb), "id", getPackageName()));
					cbTypeXX.setChecked(true);
				}
			}
		}

		// Hide the options block when every checkbox is hidden
		boolean isVehicleMode = getResources().getBoolean(R.bool.enable_vehicle_types);
		// numOfHiddenCbs counts the 20 type boxes and the 20 vehicle boxes. With vehicle mode off,
		// all 20 vehicle boxes are always hidden, so all are hidden at 40 in that mode too.
		if (!isVehicleMode && numOfHiddenCbs == 40) {
			llOptions.setVisibility(View.GONE);
		} else {
			// The count is taken before the category lists further down hide more type boxes, so
			// those later hides do not change whether the options block is shown.
			if (numOfHiddenCbs == 40) {
				llOptions.setVisibility(View.GONE);
			}
		}

		// Note field; its text is sent as the order remark and is also saved with an unfinished
		// order.
		etNote = findViewById(R.id.etNote);

		// Shows the addresses from the intent first; a restored order replaces the pickup text
		// just below.
		tvLocation.setText(location);
		tvDestinationAddress.setText(destinationAddress);
		// The saved order is written by bookNow when the user must log in first. Its status "true"
		// marks an unfinished order, and getStatus must return non-null for the equals call.
		final UnregisterSettings ss2 = UnregisterSettings
				.getInstance(this);
		String statusex = ss2.getStatus();
		// Restores the order only when arriving with "maintosearch" true. Coordinates that fail to
		// parse keep the values from the intent.
		if (mainBool && statusex.equals("true")) {
			location = ss2.getAddress();
			tvLocation.setText(ss2.getAddress());
			etNote.setText(ss2.getNote());
			try {
				lat = Double.parseDouble(ss2.getLatu());
			} catch (NumberFormatException e) {
			}
			try {
				lon = Double.parseDouble(ss2.getLonu());
			} catch (NumberFormatException e) {
			}

			// Each box is first unchecked and then checked when its saved value is "true". This
			// replaces the type_default_on selection made above.
			cbType1.setChecked(false);
			if (ss2.getType1().equals("true")) {
				cbType1.setChecked(true);
			}
			cbType2.setChecked(false);
			if (ss2.getType2().equals("true")) {
				cbType2.setChecked(true);
			}

			cbType3.setChecked(false);
			if (ss2.getType3().equals("true")) {
				cbType3.setChecked(true);
			}
			cbType4.setChecked(false);
			if (ss2.getType4().equals("true")) {
				cbType4.setChecked(true);
			}
			cbType5.setChecked(false);
			if (ss2.getType5().equals("true")) {
				cbType5.setChecked(true);
			}
			cbType6.setChecked(false);
			if (ss2.getType6().equals("true")) {
				cbType6.setChecked(true);
			}
			cbType7.setChecked(false);
			if (ss2.getType7().equals("true")) {
				cbType7.setChecked(true);
			}
			cbType8.setChecked(false);
			if (ss2.getType8().equals("true")) {
				cbType8.setChecked(true);
			}
			cbType9.setChecked(false);
			if (ss2.getType9().equals("true")) {
				cbType9.setChecked(true);
			}
			cbType10.setChecked(false);
			if (ss2.getType10().equals("true")) {
				cbType10.setChecked(true);
			}
			cbType11.setChecked(false);
			if (ss2.getType11().equals("true")) {
				cbType11.setChecked(true);
			}
			cbType12.setChecked(false);
			if (ss2.getType12().equals("true")) {
				cbType12.setChecked(true);
			}
			cbType13.setChecked(false);
			if (ss2.getType13().equals("true")) {
				cbType13.setChecked(true);
			}
			cbType14.setChecked(false);
			if (ss2.getType14().equals("true")) {
				cbType14.setChecked(true);
			}
			cbType15.setChecked(false);
			if (ss2.getType15().equals("true")) {
				cbType15.setChecked(true);
			}
			cbType16.setChecked(false);
			if (ss2.getType16().equals("true")) {
				cbType16.setChecked(true);
			}
			cbType17.setChecked(false);
			if (ss2.getType17().equals("true")) {
				cbType17.setChecked(true);
			}
			cbType18.setChecked(false);
			if (ss2.getType18().equals("true")) {
				cbType18.setChecked(true);
			}
			cbType19.setChecked(false);
			if (ss2.getType19().equals("true")) {
				cbType19.setChecked(true);
			}
			cbType20.setChecked(false);
			if (ss2.getType20().equals("true")) {
				cbType20.setChecked(true);
			}

			// A missing or malformed person count restores as 0.
			int persCount = 0;
			try {
				persCount = Integer.parseInt(ss2.getPersons());
			} catch (NumberFormatException e) {
			}

			// setProgress from code reaches onProgressChanged with fromUser false, so the rule of
			// at least one person is not applied here and the label is set directly.
			sbNumberOfPeople.setProgress(persCount);
			tvNumberOfPeopleSelected.setText(Integer.toString(persCount));
			// Restores the saved booking time. After a successful booking, onResponse saves -1 for
			// the time.
			try {
				calendar.setTimeInMillis(ss2.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// calendar is assigned earlier in onCreate, so this holds for every restored order.
			// The order switches to Later with the saved time shown, unless preorders are disabled
			// below, which unchecks rbLater again.
			if (calendar != null) {
				rbLater.setChecked(true);
				tvPreOrderDate.setText(dateFormat.format(calendar.getTime()));
				tvPreOrderTime.setText(timeFormat.format(calendar.getTime()));
			}

		}

		// A price estimate is started only when both destination coordinates are non-zero.
		if (destinationLat != 0 && destinationLon != 0) {
			showPriceEstimate();
		}

		// With preorders disabled, rbLater is hidden and unchecked, so no time button may remain
		// checked. bookNow then sends setPreorder false and the current calendar value.
		if (AppSettings.getEnablePreorders()) {
			rbLater.setVisibility(View.VISIBLE);
		} else {
			rbLater.setVisibility(View.GONE);
			rbLater.setChecked(false);
		}

		// The button's own listener runs the checks below before booking. The class-level onClick
		// calls bookNow without them.
		bookBtn = findViewById(R.id.btnBookNow);
		bookBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// processClick ignores taps after a booking has been sent until onResponse
				// re-enables it.
				if (processClick) {
					// With a destination required, the order stops here unless the address is
					// non-empty and both coordinates differ from zero. The dialog only informs and
					// leaves processClick unchanged.
					if (AppSettings.getEnableDestinationObligatory()) {
						if (destinationAddress == null || destinationAddress.length() < 1 || destinationLat.compareTo(0d) == 0 || destinationLon.compareTo(0d) == 0) {
							hapticDialog.showHapticDialog(getResources().getString(R.string.destination_obligatory_title), getResources().getString(R.string.destination_obligatory_message), HapticDialog.HapticDialogButtonType.Close, new HapticDialog.HapticDialogResultListener() {
								@Override
								public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType type, Object extraData) {
								}
							}, HapticDialog.HapticDialogType.DoNothing);
							return;
						}
					}
					// Booking goes ahead when the user is logged in, anonymous orders are allowed,
					// or Ekstra mode is on. Otherwise the login screen opens, and its
					// REQUEST_LOGIN result falls into the default case of onActivityResult.
					if (isLoggedIn() || AppSettings.getEnableAnonymousOrders() || AppSettings.getEnableEkstraMode()) {
						// Price confirmation is only asked for when a destination is set
						if (destinationAddress != null && destinationAddress.length() > 1 && ((destinationLat > 0 || destinationLat < 0) ||
									(destinationLon > 0 || destinationLon < 0))) {
							// Here a destination counts as set when the address has more than one
							// character and at least one coordinate is non-zero. This differs from
							// the stricter required-destination test above.
							if (AppSettings.getPriceConfirmationMandatory()) {
								// The amount shown is zandraPrice, the fixed price of the estimate,
								// rounded to whole units.
								hapticDialog.showHapticDialog(AppSettings.getAppName(), "You can expect to pay " + String.format("%.0f", zandraPrice) + " RSD for this ride", HapticDialog.HapticDialogButtonType.YesNo, new HapticDialog.HapticDialogResultListener() {
									@Override
									public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType type, Object extraData) {
										if(type == HapticDialog.HapticDialogType.ConfirmPrice && response == HapticDialog.HapticDialogResponse.Yes) {
											// Booking proceeds only on Yes in the ConfirmPrice
											// dialog. A No leaves the button enabled and
											// processClick true, so the user can try again.
											bookBtn.setEnabled(false);
											bookBtn.setClickable(false);
											performTaskOnce();
											processClick = false;
										}
									}
								}, HapticDialog.HapticDialogType.ConfirmPrice);
							} else {
								// Disabling the button and clearing processClick before the reply
								// arrives turns a second tap into nothing until onResponse decides
								// the outcome.
								bookBtn.setEnabled(false);
								bookBtn.setClickable(false);
								performTaskOnce();
								processClick = false;
							}
						} else {
							bookBtn.setEnabled(false);
							bookBtn.setClickable(false);
							performTaskOnce();
							processClick = false;
						}
					} else {
						// The form is not saved on this path; only bookNow saves it before opening
						// login.
						Intent mIntent = new Intent(BookingOverview.this, ActivityLogin.class);
						startActivityForResult(mIntent, Globals.REQUEST_LOGIN);
					}
				}
			}
		});

		// The tag of each type checkbox tells whether it is a driver (true) or vehicle (false) category
		if(MainActivity.driverCategories != null && MainActivity.vehicleCategories != null) {
			// With no driver categories, the vehicle names label the boxes in order with tag
			// false. Example: three vehicle categories label cbType1 to cbType3 and hide cbType4
			// to cbType20. These steps only hide boxes, so a box hidden by its resource flag stays
			// hidden even when a name exists for it.
			if (MainActivity.driverCategories.size() == 0) {
				if (MainActivity.vehicleCategories.size() > 0) {
					cbType1.setText(MainActivity.vehicleCategories.get(0));
					cbType1.setTag(false);
				} else {
					cbType1.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 1) {
					cbType2.setText(MainActivity.vehicleCategories.get(1));
					cbType2.setTag(false);
				} else {
					cbType2.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 2) {
					cbType3.setText(MainActivity.vehicleCategories.get(2));
					cbType3.setTag(false);
				} else {
					cbType3.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 3) {
					cbType4.setText(MainActivity.vehicleCategories.get(3));
					cbType4.setTag(false);
				} else {
					cbType4.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 4) {
					cbType5.setText(MainActivity.vehicleCategories.get(4));
					cbType5.setTag(false);
				} else {
					cbType5.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 5) {
					cbType6.setText(MainActivity.vehicleCategories.get(5));
					cbType6.setTag(false);
				} else {
					cbType6.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 6) {
					cbType7.setText(MainActivity.vehicleCategories.get(6));
					cbType7.setTag(false);
				} else {
					cbType7.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 7) {
					cbType8.setText(MainActivity.vehicleCategories.get(7));
					cbType8.setTag(false);
				} else {
					cbType8.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 8) {
					cbType9.setText(MainActivity.vehicleCategories.get(8));
					cbType9.setTag(false);
				} else {
					cbType9.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 9) {
					cbType10.setText(MainActivity.vehicleCategories.get(9));
					cbType10.setTag(false);
				} else {
					cbType10.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 10) {
					cbType11.setText(MainActivity.vehicleCategories.get(10));
					cbType11.setTag(false);
				} else {
					cbType11.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 11) {
					cbType12.setText(MainActivity.vehicleCategories.get(11));
					cbType12.setTag(false);
				} else {
					cbType12.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 12) {
					cbType13.setText(MainActivity.vehicleCategories.get(12));
					cbType13.setTag(false);
				} else {
					cbType13.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 13) {
					cbType14.setText(MainActivity.vehicleCategories.get(13));
					cbType14.setTag(false);
				} else {
					cbType14.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 14) {
					cbType15.setText(MainActivity.vehicleCategories.get(14));
					cbType15.setTag(false);
				} else {
					cbType15.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 15) {
					cbType16.setText(MainActivity.vehicleCategories.get(15));
					cbType16.setTag(false);
				} else {
					cbType16.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 16) {
					cbType17.setText(MainActivity.vehicleCategories.get(16));
					cbType17.setTag(false);
				} else {
					cbType17.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 17) {
					cbType18.setText(MainActivity.vehicleCategories.get(17));
					cbType18.setTag(false);
				} else {
					cbType18.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 18) {
					cbType19.setText(MainActivity.vehicleCategories.get(18));
					cbType19.setTag(false);
				} else {
					cbType19.setVisibility(View.GONE);
				}

				if (MainActivity.vehicleCategories.size() > 19) {
					cbType20.setText(MainActivity.vehicleCategories.get(19));
					cbType20.setTag(false);
				} else {
					cbType20.setVisibility(View.GONE);
				}
			} else {
				// Both lists are non-empty: driver names come first with tag true, then vehicle
				// names with tag false, cut at twenty. Example: 15 driver and 8 vehicle categories
				// fill boxes 1 to 15 with drivers and 16 to 20 with the first five vehicles, and
				// the last three vehicles get no box.
				if (MainActivity.vehicleCategories.size() != 0) {
					ArrayList<CategoryClass> allCategories = new ArrayList<>();

					for (String driverCategory : MainActivity.driverCategories) {
						if(allCategories.size() < 20) {
							allCategories.add(new CategoryClass(driverCategory, true));
						} else {
							break;
						}
					}

					for (String vehicleCategory : MainActivity.vehicleCategories) {
						if(allCategories.size() < 20) {
							allCategories.add(new CategoryClass(vehicleCategory, false));
						} else {
							break;
						}
					}

					if (allCategories.size() > 0) {
						cbType1.setText(allCategories.get(0).displayText);
						cbType1.setTag(allCategories.get(0).isDriver);
					} else {
						cbType1.setVisibility(View.GONE);
					}

					if (allCategories.size() > 1) {
						cbType2.setText(allCategories.get(1).displayText);
						cbType2.setTag(allCategories.get(1).isDriver);
					} else {
						cbType2.setVisibility(View.GONE);
					}

					if (allCategories.size() > 2) {
						cbType3.setText(allCategories.get(2).displayText);
						cbType3.setTag(allCategories.get(2).isDriver);
					} else {
						cbType3.setVisibility(View.GONE);
					}

					if (allCategories.size() > 3) {
						cbType4.setText(allCategories.get(3).displayText);
						cbType4.setTag(allCategories.get(3).isDriver);
					} else {
						cbType4.setVisibility(View.GONE);
					}

					if (allCategories.size() > 4) {
						cbType5.setText(allCategories.get(4).displayText);
						cbType5.setTag(allCategories.get(4).isDriver);
					} else {
						cbType5.setVisibility(View.GONE);
					}

					if (allCategories.size() > 5) {
						cbType6.setText(allCategories.get(5).displayText);
						cbType6.setTag(allCategories.get(5).isDriver);
					} else {
						cbType6.setVisibility(View.GONE);
					}

					if (allCategories.size() > 6) {
						cbType7.setText(allCategories.get(6).displayText);
						cbType7.setTag(allCategories.get(6).isDriver);
					} else {
						cbType7.setVisibility(View.GONE);
					}

					if (allCategories.size() > 7) {
						cbType8.setText(allCategories.get(7).displayText);
						cbType8.setTag(allCategories.get(7).isDriver);
					} else {
						cbType8.setVisibility(View.GONE);
					}

					if (allCategories.size() > 8) {
						cbType9.setText(allCategories.get(8).displayText);
						cbType9.setTag(allCategories.get(8).isDriver);
					} else {
						cbType9.setVisibility(View.GONE);
					}

					if (allCategories.size() > 9) {
						cbType10.setText(allCategories.get(9).displayText);
						cbType10.setTag(allCategories.get(9).isDriver);
					} else {
						cbType10.setVisibility(View.GONE);
					}

					if (allCategories.size() > 10) {
						cbType11.setText(allCategories.get(10).displayText);
						cbType11.setTag(allCategories.get(10).isDriver);
					} else {
						cbType11.setVisibility(View.GONE);
					}

					if (allCategories.size() > 11) {
						cbType12.setText(allCategories.get(11).displayText);
						cbType12.setTag(allCategories.get(11).isDriver);
					} else {
						cbType12.setVisibility(View.GONE);
					}

					if (allCategories.size() > 12) {
						cbType13.setText(allCategories.get(12).displayText);
						cbType13.setTag(allCategories.get(12).isDriver);
					} else {
						cbType13.setVisibility(View.GONE);
					}

					if (allCategories.size() > 13) {
						cbType14.setText(allCategories.get(13).displayText);
						cbType14.setTag(allCategories.get(13).isDriver);
					} else {
						cbType14.setVisibility(View.GONE);
					}

					if (allCategories.size() > 14) {
						cbType15.setText(allCategories.get(14).displayText);
						cbType15.setTag(allCategories.get(14).isDriver);
					} else {
						cbType15.setVisibility(View.GONE);
					}

					if (allCategories.size() > 15) {
						cbType16.setText(allCategories.get(15).displayText);
						cbType16.setTag(allCategories.get(15).isDriver);
					} else {
						cbType16.setVisibility(View.GONE);
					}

					if (allCategories.size() > 16) {
						cbType17.setText(allCategories.get(16).displayText);
						cbType17.setTag(allCategories.get(16).isDriver);
					} else {
						cbType17.setVisibility(View.GONE);
					}

					if (allCategories.size() > 17) {
						cbType18.setText(allCategories.get(17).displayText);
						cbType18.setTag(allCategories.get(17).isDriver);
					} else {
						cbType18.setVisibility(View.GONE);
					}

					if (allCategories.size() > 18) {
						cbType19.setText(allCategories.get(18).displayText);
						cbType19.setTag(allCategories.get(18).isDriver);
					} else {
						cbType19.setVisibility(View.GONE);
					}

					if (allCategories.size() > 19) {
						cbType20.setText(allCategories.get(19).displayText);
						cbType20.setTag(allCategories.get(19).isDriver);
					} else {
						cbType20.setVisibility(View.GONE);
					}
				} else {
					// Only driver categories: every labelled box gets tag true, so bookNow sends
					// no tag-derived vehicle flag for them. When either static list is null, the
					// boxes keep their resource labels and have no tag.
					if (MainActivity.driverCategories.size() > 0) {
						cbType1.setText(MainActivity.driverCategories.get(0));
						cbType1.setTag(true);
					} else {
						cbType1.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 1) {
						cbType2.setText(MainActivity.driverCategories.get(1));
						cbType2.setTag(true);
					} else {
						cbType2.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 2) {
						cbType3.setText(MainActivity.driverCategories.get(2));
						cbType3.setTag(true);
					} else {
						cbType3.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 3) {
						cbType4.setText(MainActivity.driverCategories.get(3));
						cbType4.setTag(true);
					} else {
						cbType4.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 4) {
						cbType5.setText(MainActivity.driverCategories.get(4));
						cbType5.setTag(true);
					} else {
						cbType5.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 5) {
						cbType6.setText(MainActivity.driverCategories.get(5));
						cbType6.setTag(true);
					} else {
						cbType6.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 6) {
						cbType7.setText(MainActivity.driverCategories.get(6));
						cbType7.setTag(true);
					} else {
						cbType7.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 7) {
						cbType8.setText(MainActivity.driverCategories.get(7));
						cbType8.setTag(true);
					} else {
						cbType8.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 8) {
						cbType9.setText(MainActivity.driverCategories.get(8));
						cbType9.setTag(true);
					} else {
						cbType9.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 9) {
						cbType10.setText(MainActivity.driverCategories.get(9));
						cbType10.setTag(true);
					} else {
						cbType10.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 10) {
						cbType11.setText(MainActivity.driverCategories.get(10));
						cbType11.setTag(true);
					} else {
						cbType11.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 11) {
						cbType12.setText(MainActivity.driverCategories.get(11));
						cbType12.setTag(true);
					} else {
						cbType12.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 12) {
						cbType13.setText(MainActivity.driverCategories.get(12));
						cbType13.setTag(true);
					} else {
						cbType13.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 13) {
						cbType14.setText(MainActivity.driverCategories.get(13));
						cbType14.setTag(true);
					} else {
						cbType14.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 14) {
						cbType15.setText(MainActivity.driverCategories.get(14));
						cbType15.setTag(true);
					} else {
						cbType15.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 15) {
						cbType16.setText(MainActivity.driverCategories.get(15));
						cbType16.setTag(true);
					} else {
						cbType16.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 16) {
						cbType17.setText(MainActivity.driverCategories.get(16));
						cbType17.setTag(true);
					} else {
						cbType17.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 17) {
						cbType18.setText(MainActivity.driverCategories.get(17));
						cbType18.setTag(true);
					} else {
						cbType18.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 18) {
						cbType19.setText(MainActivity.driverCategories.get(18));
						cbType19.setTag(true);
					} else {
						cbType19.setVisibility(View.GONE);
					}

					if (MainActivity.driverCategories.size() > 19) {
						cbType20.setText(MainActivity.driverCategories.get(19));
						cbType20.setTag(true);
					} else {
						cbType20.setVisibility(View.GONE);
					}
				}
			}
		}

		// Ekstra mode hides the time row and the options last. Hidden boxes keep their checked
		// state, so default or restored types are still sent with the order.
		if(AppSettings.getEnableEkstraMode()) {
			findViewById(R.id.setPreorder).setVisibility(View.GONE);
			findViewById(R.id.llOptions).setVisibility(View.GONE);
		}
	}

	/**
	 * Pass -1 for year to change only the time, or -1 for hourOfDay to change only the date.
	 * calendar.set with a date keeps the time of day already stored, and setting the time keeps
	 * the stored date.
	 */
	private void changePreOrderDateTime(int year, int month, int day,
			int hourOfDay, int minute) {
		// current is set to the present moment after calendar has been changed, so the check
		// compares the new value with the time of the change.
		Calendar current = Calendar.getInstance();
		SimpleDateFormat format = dateFormat;
		// An hour value selects the time format, because only the time label is updated in that
		// case.
		if (hourOfDay != -1)
			format = timeFormat;
		try {
			if (year != -1) {
				calendar.set(year, month, day);
				tvPreOrderDate.setText(format.format(calendar.getTime()));
			} else {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				tvPreOrderTime.setText(format.format(calendar.getTime()));
			}
			current.setTimeInMillis(System.currentTimeMillis());
			// A past date or time is reported, and on closing the dialog the time is reset to now.
			if (calendar.before(current)) {
				// Example: at 14:30 picking 13:05 for the current day shows the alert. calendar
				// keeps 13:05 until the Close button is pressed, which resets it to now and shows
				// 14:30. The date label is not touched.
				hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.time_in_past_alert), HapticDialog.HapticDialogButtonType.Close, new HapticDialog.HapticDialogResultListener() {
					@Override
					public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType type, Object extraData) {
						calendar.setTimeInMillis(current.getTimeInMillis());
						tvPreOrderTime
								.setText(String.format(Locale.UK, "%02d:%02d",
										current.get(Calendar.HOUR_OF_DAY),
										current.get(Calendar.MINUTE)));
					}
				}, HapticDialog.HapticDialogType.DoNothing);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finishing here skips onBackPressed, so no result is set and MainActivity.returnedFromBooking
	 * is left as it is.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}

	/**
	 * Any parse failure, including null, a blank string or surrounding spaces, gives false. A
	 * leading sign such as "-3" parses and gives true.
	 */
	private boolean isInteger(String input) {
		try {
			Integer.parseInt(input);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Passes the editText field as the View argument, which bookNow does not read.
	 */
	private void performTaskOnce() {
		bookNow(editText, false);
	}

	/**
	 * Neither argument changes what happens: the button listener, the class-level onClick and the
	 * rebook after a status 3 reply all run the same steps. The button is disabled first,
	 * whichever path called.
	 */
	public void bookNow(View v, boolean fromHaptic) {
		bookBtn.setEnabled(false);
		bookBtn.setClickable(false);
		UnregisterSettings ss2 = UnregisterSettings
				.getInstance(this);
		Settings settings = Settings.getInstance(this);
		boolean anonymousOrder = false;
		// Anonymous ordering here comes from the enable_anonymous_orders resource string, while
		// the button listener checks AppSettings.getEnableAnonymousOrders. Ekstra mode forces
		// anonymous in either case.
		if(!isLoggedIn() && getResources().getString(R.string.enable_anonymous_orders).equals("true")) {
			anonymousOrder = true;
		}

		if(AppSettings.getEnableEkstraMode()) {
			anonymousOrder = true;
		}

		// Without login and without anonymous ordering, no request is sent. Pickup, types 1 to 20,
		// person count, time and note are stored in UnregisterSettings for onCreate to restore.
		// Destination, kids and vehicle boxes are not stored.
		if (!isLoggedIn() && !anonymousOrder) {
			// Keep the order so it can be restored after logging in
			ss2.setStatus("true");
			ss2.setAddress(location);
			ss2.setLatu(String.valueOf(lat));
			ss2.setLonu(String.valueOf(lon));
			ss2.setType1(String.valueOf(cbType1.isChecked()));
			ss2.setType2(String.valueOf(cbType2.isChecked()));
			ss2.setType3(String.valueOf(cbType3.isChecked()));
			ss2.setType4(String.valueOf(cbType4.isChecked()));
			ss2.setType5(String.valueOf(cbType5.isChecked()));
			ss2.setType6(String.valueOf(cbType6.isChecked()));
			ss2.setType7(String.valueOf(cbType7.isChecked()));
			ss2.setType8(String.valueOf(cbType8.isChecked()));
			ss2.setType9(String.valueOf(cbType9.isChecked()));
			ss2.setType10(String.valueOf(cbType10.isChecked()));
			ss2.setType11(String.valueOf(cbType11.isChecked()));
			ss2.setType12(String.valueOf(cbType12.isChecked()));
			ss2.setType13(String.valueOf(cbType13.isChecked()));
			ss2.setType14(String.valueOf(cbType14.isChecked()));
			ss2.setType15(String.valueOf(cbType15.isChecked()));
			ss2.setType16(String.valueOf(cbType16.isChecked()));
			ss2.setType17(String.valueOf(cbType17.isChecked()));
			ss2.setType18(String.valueOf(cbType18.isChecked()));
			ss2.setType19(String.valueOf(cbType19.isChecked()));
			ss2.setType20(String.valueOf(cbType20.isChecked()));

			ss2.setPersons(String.valueOf(sbNumberOfPeople.getProgress()));
			// The time is stored in milliseconds and read back by onCreate through getTime.
			ss2.setTime(calendar.getTimeInMillis());
			ss2.setNote(etNote.getText().toString());
			ss2.setTseek(null);
			// Opens login with REQUEST_LOGIN, the same request code the button listener uses.
			Intent mIntent = new Intent(BookingOverview.this, ActivityLogin.class);
			startActivityForResult(mIntent, Globals.REQUEST_LOGIN);
		} else {
			SendMessageTask sendMessageTask = null;
			// The first enabled alternate host whose id matches builds the service URL. When none
			// matches, host stays null and is still passed to the four-argument constructor.
			if(idAlternateHost > 0 && Model.alternateHosts != null && Model.alternateHosts.size() > 0) {
				String host = null;
				for(AlternateHost h : Model.alternateHosts) {
					if(h.IsEnabled && h.IdAlternateHost == idAlternateHost) {
						host = "https://" + h.ConnectionUrl + "/NetCabAppServer.asmx/";
						break;
					}
				}
				sendMessageTask = new SendMessageTask(this, getApplicationContext(), host, true);
			} else {
				sendMessageTask = new SendMessageTask(this, getApplicationContext());
			}

			// onResponse hides this dialog on every reply it receives.
			loadingDialog.showLoading("", null);

			// Falls back to the current moment if calendar is null, so bookAtTime always has a
			// value.
			if (calendar == null) {
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
			}

			// setTypeVehicleN is true only for a checked type box whose tag is false. Example: a
			// checked cbType4 labelled with a vehicle category sends typeVehicle4 true; a tag of
			// true or no tag sends false.
			AddTarget addTarget = new AddTarget(getApplicationContext());
			addTarget.setEmail(settings.getEmail())
					.setPassword(settings.getPassword())
					.setAddress(location)
					.setLat(lat)
					.setLon(lon)
					.setDestinationAddress(destinationAddress)
					.setDestinationLat(destinationLat)
					.setDestinationLon(destinationLon)
					.setType1(cbType1.isChecked())
					.setType2(cbType2.isChecked())
					.setType3(cbType3.isChecked())
					.setType4(cbType4.isChecked())
					.setType5(cbType5.isChecked())
					.setType6(cbType6.isChecked())
					.setType7(cbType7.isChecked())
					.setType8(cbType8.isChecked())
					.setType9(cbType9.isChecked())
					.setType10(cbType10.isChecked())
					.setType11(cbType11.isChecked())
					.setType12(cbType12.isChecked())
					.setType13(cbType13.isChecked())
					.setType14(cbType14.isChecked())
					.setType15(cbType15.isChecked())
					.setType16(cbType16.isChecked())
					.setType17(cbType17.isChecked())
					.setType18(cbType18.isChecked())
					.setType19(cbType19.isChecked())
					.setType20(cbType20.isChecked())
					.setTypeVehicle1(cbType1.getTag() != null && !(boolean)cbType1.getTag() && cbType1.isChecked())
					.setTypeVehicle2(cbType2.getTag() != null && !(boolean)cbType2.getTag() && cbType2.isChecked())
					.setTypeVehicle3(cbType3.getTag() != null && !(boolean)cbType3.getTag() && cbType3.isChecked())
					.setTypeVehicle4(cbType4.getTag() != null && !(boolean)cbType4.getTag() && cbType4.isChecked())
					.setTypeVehicle5(cbType5.getTag() != null && !(boolean)cbType5.getTag() && cbType5.isChecked())
					.setTypeVehicle6(cbType6.getTag() != null && !(boolean)cbType6.getTag() && cbType6.isChecked())
					.setTypeVehicle7(cbType7.getTag() != null && !(boolean)cbType7.getTag() && cbType7.isChecked())
					.setTypeVehicle8(cbType8.getTag() != null && !(boolean)cbType8.getTag() && cbType8.isChecked())
					.setTypeVehicle9(cbType9.getTag() != null && !(boolean)cbType9.getTag() && cbType9.isChecked())
					.setTypeVehicle10(cbType10.getTag() != null && !(boolean)cbType10.getTag() && cbType10.isChecked())
					.setTypeVehicle11(cbType11.getTag() != null && !(boolean)cbType11.getTag() && cbType11.isChecked())
					.setTypeVehicle12(cbType12.getTag() != null && !(boolean)cbType12.getTag() && cbType12.isChecked())
					.setTypeVehicle13(cbType13.getTag() != null && !(boolean)cbType13.getTag() && cbType13.isChecked())
					.setTypeVehicle14(cbType14.getTag() != null && !(boolean)cbType14.getTag() && cbType14.isChecked())
					.setTypeVehicle15(cbType15.getTag() != null && !(boolean)cbType15.getTag() && cbType15.isChecked())
					.setTypeVehicle16(cbType16.getTag() != null && !(boolean)cbType16.getTag() && cbType16.isChecked())
					.setTypeVehicle17(cbType17.getTag() != null && !(boolean)cbType17.getTag() && cbType17.isChecked())
					.setTypeVehicle18(cbType18.getTag() != null && !(boolean)cbType18.getTag() && cbType18.isChecked())
					.setTypeVehicle19(cbType19.getTag() != null && !(boolean)cbType19.getTag() && cbType19.isChecked())
					.setTypeVehicle20(cbType20.getTag() != null && !(boolean)cbType20.getTag() && cbType20.isChecked())
					.setRemark(etNote.getText().toString())
					.setPreorder(rbLater.isChecked())
					.setNumberOfPeople(sbNumberOfPeople.getProgress())
					.setNumberOfKids(sbNumberOfKids.getProgress())
					.setBookAtTime(calendar.getTime())
					.setEnableCompanyOrders(getResources().getBoolean(R.bool.check_company_order_enabled))
					.setCompanyOrder(orderOnCompany.isChecked());

			// In vehicle mode, setTypeVehicle1 to 20 are called again with the separate vehicle
			// boxes, after the tag-derived calls above.
			boolean isVehicleModeEnabled = getResources().getBoolean(R.bool.enable_vehicle_types);
			if (isVehicleModeEnabled) {
				addTarget.setTypeVehicle1(cbVehicleType1.isChecked())
						.setTypeVehicle2(cbVehicleType2.isChecked())
						.setTypeVehicle3(cbVehicleType3.isChecked())
						.setTypeVehicle4(cbVehicleType4.isChecked())
						.setTypeVehicle5(cbVehicleType5.isChecked())
						.setTypeVehicle6(cbVehicleType6.isChecked())
						.setTypeVehicle7(cbVehicleType7.isChecked())
						.setTypeVehicle8(cbVehicleType8.isChecked())
						.setTypeVehicle9(cbVehicleType9.isChecked())
						.setTypeVehicle10(cbVehicleType10.isChecked())
						.setTypeVehicle11(cbVehicleType11.isChecked())
						.setTypeVehicle12(cbVehicleType12.isChecked())
						.setTypeVehicle13(cbVehicleType13.isChecked())
						.setTypeVehicle14(cbVehicleType14.isChecked())
						.setTypeVehicle15(cbVehicleType15.isChecked())
						.setTypeVehicle16(cbVehicleType16.isChecked())
						.setTypeVehicle17(cbVehicleType17.isChecked())
						.setTypeVehicle18(cbVehicleType18.isChecked())
						.setTypeVehicle19(cbVehicleType19.isChecked())
						.setTypeVehicle20(cbVehicleType20.isChecked());
			}

			// Anonymous orders carry the value from AndroidId in the imei field. If the
			// phone-state permission is missing, a request for it is made and the id is still read
			// at once; only this branch catches errors, which leaves the order without an id.
			if(anonymousOrder && !isLoggedIn()) {
				if (!permission.checkReadPhoneStatePermission()) {
					permission.requestPermissionReadPhoneState();
					try {
						AndroidId androidId = new AndroidId(this);
						addTarget.setImei(androidId.getAndroidId()).setEnableAnonymousOrders(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					AndroidId androidId = new AndroidId(this);
					addTarget.setImei(androidId.getAndroidId()).setEnableAnonymousOrders(true);
				}
			} else {
				// Logged-in orders send an empty imei and anonymous ordering switched off.
				addTarget.setImei("").setEnableAnonymousOrders(false);
			}

			if (unitId != null && unitId.length() > 0) {
				addTarget.setUnitId(unitId);
			}

			// The reply arrives in onResponse, which also receives the company-order reply from
			// onCreate.
			sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addTarget);
		}
	}

	/**
	 * Shared callback for both requests this screen sends. It tells them apart by the reply type
	 * and target status, and only a booking reply changes the button or opens a dialog.
	 */
	@Override
	public void onResponse(TaxiMessage taxiMessage,
			TaxiMessageResponse taxiMessageResponse) {
		if (loadingDialog != null) {
			loadingDialog.hideLoading();
		}

		// Reset on each reply, so only a status 3 reply leaves it true for the dialog listener
		// below.
		targetTimeToDestinationReceived = false;
		String dialogContentText = "";
		// The company-order reply only shows or hides the checkbox and returns, leaving the button
		// and processClick unchanged.
		if(taxiMessageResponse instanceof UserHasCompanyOrdersResponse) {
			UserHasCompanyOrdersResponse userHasCompanyOrdersResponse = (UserHasCompanyOrdersResponse)taxiMessageResponse;
			if(userHasCompanyOrdersResponse.getUserHasCompanyOrders()) {
				orderOnCompany.setVisibility(View.VISIBLE);
			} else {
				orderOnCompany.setVisibility(View.GONE);
			}
			return;
		} else  {
			// A failed request comes back as a bare TaxiMessageResponse(1), not a LoginResponse.
			if(taxiMessageResponse instanceof LoginResponse && ((LoginResponse)taxiMessageResponse).getLoginStatus() == 2) {
				// A login status of 2 shows the not-verified message and re-enables the button.
				dialogContentText = getResources().getString(R.string.dialog_login_not_verified_error);
			} else if(taxiMessageResponse instanceof AddTargetResponse && taxiMessageResponse.getResponse() == TaxiMessageResponse.RESPONSE_OK
					&& ((AddTargetResponse) taxiMessageResponse).getTargetStatus() == 0) {
				// Status 0 means the booking was added. The saved order is cleared so that
				// onCreate no longer restores it and onBackPressed no longer returns a result.
				Log.d(TAG, "TARGET_STATUS_ADDED");
				UnregisterSettings ss2 = UnregisterSettings.getInstance(this);
				ss2.setDevicebook("2");
				ss2.setStatus("false");
				ss2.setAddress(null);
				ss2.setLatu(null);
				ss2.setLonu(null);
				ss2.setType1( null);
				ss2.setType2( null);
				ss2.setType3( null);
				ss2.setType4( null);
				ss2.setType5( null);
				ss2.setType6( null);
				ss2.setType7( null);
				ss2.setType8( null);
				ss2.setType9( null);
				ss2.setType10( null);
				ss2.setType11( null);
				ss2.setType12( null);
				ss2.setType13( null);
				ss2.setType14( null);
				ss2.setType15( null);
				ss2.setType16( null);
				ss2.setType17( null);
				ss2.setType18( null);
				ss2.setType19( null);
				ss2.setType20( null);
				ss2.setPersons(null);
				// -1 marks the saved time as empty.
				ss2.setTime(-1L);
				ss2.setNote(null);
				ss2.setTseek(null);
				ss2.setV(true);
				// In Ekstra mode a Mint event records the Ekstra user id, the current service host
				// and the new target id.
				if(AppSettings.getEnableEkstraMode()) {
					Settings settings = Settings.getInstance(getApplicationContext());
					HashMap<String, Object> analyticsData = new HashMap<>();
					analyticsData.put("EkstraIdAppUser", settings.getEkstraIdAppUser());
					analyticsData.put("ServiceHost", SendMessageTask.currentConnection);
					analyticsData.put("IdTarget", ((AddTargetResponse) taxiMessageResponse).getIdTarget());
					Mint.logEvent("AddTargetResponse", MintLogLevel.Info, analyticsData);
				}
				// The destination is stored only after success; onCreate cleared these values when
				// the screen opened.
				Settings settings = Settings.getInstance(getApplicationContext());
				settings.setDestinationLat(String.valueOf(destinationLat));
				settings.setDestinationLon(String.valueOf(destinationLon));
				// MainActivity reads the target id and the returned flag through these static
				// fields.
				MainActivity.idTarget = ((AddTargetResponse) taxiMessageResponse).getIdTarget();
				MainActivity.returnedFromBooking = true;
				Intent mIntent = new Intent(BookingOverview.this, BookingComplete.class);
				mIntent.putExtra("latitude", lat);
				mIntent.putExtra("longitude", lon);
				Log.d("Booked", "Overview lat: " + lat + " lon: " + lon);
				mIntent.putExtra("loginactive", isLoggedIn());
				mIntent.putExtra("location", location);

				// Returns before the button is re-enabled; BookingComplete's result reaches
				// onActivityResult as REQUEST_BOOK_FINISHED.
				startActivityForResult(mIntent, Globals.REQUEST_BOOK_FINISHED);
				return;
			} else if(taxiMessageResponse instanceof AddTargetResponse && taxiMessageResponse.getResponse() == TaxiMessageResponse.RESPONSE_OK
					&& ((AddTargetResponse) taxiMessageResponse).getTargetStatus() == 2) {
				// Status 2: the pickup lies outside the service area; the message is shown and the
				// button is re-enabled.
				Log.d(TAG, "TARGET_OUT_OF_SERVICE_AREA");
				dialogContentText = getResources().getString(R.string.dialog_out_of_service_area);
			} else if(taxiMessageResponse instanceof AddTargetResponse && taxiMessageResponse.getResponse() == TaxiMessageResponse.RESPONSE_OK
					&& ((AddTargetResponse) taxiMessageResponse).getTargetStatus() == 3) {
				// Status 3 carries an arrival time. Closing its dialog calls bookNow again with
				// the same form, and the button stays disabled meanwhile.
				Log.d(TAG, "TARGET_TIME_TO_DESTINATION_RECEIVED");
				dialogContentText = "Time of Arrival is " +  ((AddTargetResponse) taxiMessageResponse).getTargetTimeOfArrival();
				targetTimeToDestinationReceived = true;
			} else if(taxiMessageResponse.getResponse() == TaxiMessageResponse.RESPONSE_NO_CONNECTION) {
				// No connection gets its own message; every other outcome, including an OK reply
				// with another target status, uses the generic error text.
				Log.d(TAG, "RESPONSE_ERROR_NO_CONNECTIVITY");
				dialogContentText = getResources().getString(R.string.dialog_connectivity_error);
			} else {
				Log.d(TAG, "generic: " + taxiMessageResponse.getResponse());
				dialogContentText = getResources().getString(R.string.dialog_error_message);
			}
		}

		if (!targetTimeToDestinationReceived) {
			// The booking was refused or failed: the button takes a new try.
			bookBtn.setEnabled(true);
			bookBtn.setClickable(true);
			processClick = true;
		}
		// A new dialog instance is used here rather than the hapticDialog field.
		HapticDialog hapticDialog = new HapticDialog(this);
		hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), dialogContentText, HapticDialog.HapticDialogButtonType.Close, new HapticDialog.HapticDialogResultListener() {
			@Override
			public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType type, Object extraData) {
				// The flag is read when the button is pressed, not when the dialog opens.
				if(targetTimeToDestinationReceived) {
					Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
					bookNow(null, true);
				}
			}
		}, HapticDialog.HapticDialogType.DoNothing);
	}

	/**
	 * Keeps at least one passenger in total, and reacts only to drags by the user. Example: with
	 * kids at 0, dragging people to 0 snaps back to 1; with kids at 2, people may be 0.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			if (seekBar.getId() == R.id.sbNumberOfPeople) {
				// setProgress from code calls back with fromUser false, so the label is set here
				// directly.
				if (progress == 0 && sbNumberOfKids.getProgress() == 0) {
					seekBar.setProgress(1);
					tvNumberOfPeopleSelected.setText("1");
				} else {
					tvNumberOfPeopleSelected.setText(Integer.toString(progress));
				}
			} else if (seekBar.getId() == R.id.sbNumberOfKids) {
				// Dropping kids to 0 while people is 0 raises people to 1. The kids label still
				// shows the dragged value of 0.
				if (progress == 0 && sbNumberOfPeople.getProgress() == 0) {
					sbNumberOfPeople.setProgress(1);
					tvNumberOfPeopleSelected.setText("1");
				}
				tvNumberOfKidsSelected.setText(Integer.toString(progress));
			}
		}
	}

	/**
	 * Only progress changes matter, so both tracking callbacks are empty.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Returning false declines to start any action mode.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	/**
	 * The menu key is consumed, so no options menu opens; every other key goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Called from a view's click hook and runs the same back handling as the system back button.
	 */
	public void onBOClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The result is set only when a saved, unfinished order exists, before
		// super.onBackPressed finishes the activity and hands the result on.
		MainActivity.returnedFromBooking = false;
		final UnregisterSettings ss2 = UnregisterSettings
				.getInstance(this);
		final String statusex = ss2.getStatus();
		// Status "true" means an unsaved order is still stored. MainActivity then receives
		// "loginactive" with the maintosearch value.
		if (statusex.equals("true")) {
			final Intent data = new Intent(BookingOverview.this,
					MainActivity.class);
			data.putExtra("loginactive", mainBool);
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}

	/**
	 * The book button gets its own listener in onCreate. This path calls bookNow directly, without
	 * the destination, login and price checks or the processClick gate.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBookNow) {
			bookNow(v, false);
		}
	}

	/**
	 * Searches a new pickup. onActivityResult updates the pickup for REQUEST_SEARCH whenever data
	 * is present, and no new price estimate is started.
	 */
	public void layoutBClicked(View v) {
		Intent i = new Intent(BookingOverview.this, SearchActivity.class);
		i.putExtra("maintosearch", isLoggedIn());
		startActivityForResult(i, Globals.REQUEST_SEARCH);
	}

	/**
	 * Searches a destination under request code 666. Only a RESULT_OK reply updates the
	 * destination and starts a new estimate.
	 */
	public void layoutDestinationClicked(View v) {
		Intent i = new Intent(BookingOverview.this, SearchActivity.class);
		i.putExtra("is_destination_address", true);
		i.putExtra("maintosearch", isLoggedIn());
		startActivityForResult(i, 666);
	}

	/**
	 * Estimates the price of the ride from the pickup to the destination: the route summary, the
	 * default tariff, the price text and zandraPrice.
	 */
	private void showPriceEstimate() {
		// The destination is sent as text, and the pickup is sent through the toString of the
		// boxed values.
		String latitude = Double.toString(destinationLat);
		String longitude = Double.toString(destinationLon);

		GetRouteSummaryBetweenPoints getRouteSummaryBetweenPoints = new GetRouteSummaryBetweenPoints();
		getRouteSummaryBetweenPoints.setStartLat(lat.toString());
		getRouteSummaryBetweenPoints.setStartLon(lon.toString());
		getRouteSummaryBetweenPoints.setEndLat(latitude);
		getRouteSummaryBetweenPoints.setEndLon(longitude);
		// The listener is empty because the task is used only through executeSynchronously on the
		// worker thread below.
		SendMessageTask sendMessageTask = new SendMessageTask(new SendMessageTask.OnTaxiServiceResponseListener() {
			@Override
			public void onResponse(TaxiMessage taxiMessage, TaxiMessageResponse taxiMessageResponse) {

			}
		}, this);
		// The route summary and the default tariff come over the network, so they are fetched
		// synchronously off the UI thread (the listener passed in is empty), and the price is
		// shown on it. Without a route summary (no connection) no price is shown.
		new Thread(() -> {
			// A reply of any other type, such as a failed request, ends the thread without showing
			// a price.
			TaxiMessageResponse routeReply = sendMessageTask.executeSynchronously(getRouteSummaryBetweenPoints);
			if (!(routeReply instanceof GetRouteSummaryBetweenPointsResponse)) return;
			GetRouteSummaryBetweenPointsResponse getRouteSummaryBetweenPointsResponse = (GetRouteSummaryBetweenPointsResponse) routeReply;

			Tariff defaultTariff = HelperMethods.getDefaultTariff();

			// View updates and the assignment of zandraPrice run on the UI thread.
			runOnUiThread(() -> {
				double totalPrice = 0;
				double fixedPrice = 0;

				NumberFormat formatter = new DecimalFormat("#0.00");
				NumberFormat formatter2 = new DecimalFormat("#0");

				// Per-distance tariff, for example 60 per km, start fee 200 and 12000 m: 60 × 12 +
				// 200 = 920.
				if (!AppSettings.getEnableTariffCalculationFlatDistance()) {
					fixedPrice = defaultTariff.getPriceKm() * (getRouteSummaryBetweenPointsResponse.getTotalDistance() / 1000.0) + defaultTariff.getStartFee();
				} else {
					// Flat-distance tariff: the first limit kilometres are covered by the start
					// fee. Example with a limit of 3 and 12000 m: 200 + 60 × 9 = 740. Below the
					// limit the price is 200.
					fixedPrice = defaultTariff.getStartFee();
					if (getRouteSummaryBetweenPointsResponse.getTotalDistance() >= AppSettings.getTariffFlatDistanceLimit() * 1000) {
						fixedPrice += defaultTariff.getPriceKm() * ((getRouteSummaryBetweenPointsResponse.getTotalDistance() - (AppSettings.getTariffFlatDistanceLimit() * 1000)) / 1000.0);
					}
				}

				// Adds getWaitTimeHour times the distance in kilometres divided by 100. Example:
				// 500 and 12000 m add 60, so 920 becomes 980.
				totalPrice = fixedPrice + (defaultTariff.getWaitTimeHour() * (getRouteSummaryBetweenPointsResponse.getTotalDistance() / 1000) / 100);

				// Integer division of the route time in seconds: 754 seconds gives 12 minutes.
				int min = getRouteSummaryBetweenPointsResponse.getTotalTime() / 60;
				String priceText = getResources().getString(R.string.str_price_information);
				priceText = priceText.replace("{0}", formatter.format(getRouteSummaryBetweenPointsResponse.getTotalDistance() / 1000.0));
				// With the no-decimals setting, fixed and total prices use the #0 format, so 919.6
				// is shown as 920.
				if (!AppSettings.getTariffPriceNoDecimals()) {
					priceText = priceText.replace("{1}", formatter.format(fixedPrice)).replace("{2}", formatter.format(totalPrice));
				} else {
					priceText = priceText.replace("{1}", formatter2.format(fixedPrice)).replace("{2}", formatter2.format(totalPrice));
				}
				// Fills the distance {0}, minutes {3}, fixed and total prices scaled by 1.31 into
				// {4} and {5}, and the currency {6}. Placeholders that are missing from the string
				// are simply not replaced.
				priceText = priceText.replace("{3}", formatter2.format(min)).replace("{4}", formatter.format(fixedPrice * 1.31)).replace("{5}", formatter.format(totalPrice * 1.31)).replace("{6}", AppSettings.getDefaultCurrency());
				tvPriceText.setText(priceText);
				linearLayoutPrice.setVisibility(View.VISIBLE);
				// The full text is kept in Model.estimatedPrice. zandraPrice keeps the unscaled
				// fixed price, which the confirmation dialog rounds to whole units.
				Model.estimatedPrice = priceText;
				zandraPrice = fixedPrice;
			});
		}).start();
	}

	/**
	 * Request codes other than the three handled here, such as REQUEST_LOGIN, are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Any result code is accepted as long as data is present; a new pickup does not start a
		// new estimate.
		case Globals.REQUEST_SEARCH:
			if (data != null) {
				location = data.getExtras().getString("searchterm");
				tvLocation.setText(location);
				lat = data.getExtras().getDouble("searchLat");
				lon = data.getExtras().getDouble("searchLon");
			}
			break;
		// data must be non-null whenever the result is OK.
		case 666:
			if (resultCode == RESULT_OK) {
				destinationLat = data.getExtras().getDouble("searchLat");
				destinationLon = data.getExtras().getDouble("searchLon");
				destinationAddress = data.getExtras().getString("searchterm");
				tvDestinationAddress.setText(destinationAddress);
				showPriceEstimate();
			}
			break;
		// Passes BookingComplete's result straight back to this screen's caller and closes the
		// screen.
		case Globals.REQUEST_BOOK_FINISHED:
			setResult(RESULT_OK, data);
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Reads Settings on every call, so a login finished while this screen is open is seen by the
	 * next check.
	 */
	private Boolean isLoggedIn() {
		loginBool = Settings.getInstance(getApplicationContext())
				.getLoginActive();
		return loginBool;
	}
}
