/*
 * Loads the app's configuration from Android resources into static fields once and hands it out
 * through static getters, so any class can read a setting without holding a Context. initialize
 * reads every string, boolean and integer resource into its matching field, then walks all
 * declared fields by reflection and writes each name and value to the debug log. Getters do no
 * work beyond returning the stored value, so a getter called before initialize returns Java's
 * default: null for strings, false for booleans and 0 for integers. Two getters compute their
 * result instead: the anonymous-orders getter parses a stored string, and the admin-mode getter
 * checks the build type.
 */
package com.solteno.util;

import android.content.Context;
import android.util.Log;

import com.galdavex.crveni.BuildConfig;
import com.galdavex.crveni.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * All members are static, so the values are shared by the whole process. A second call to
 * initialize reads every resource again and overwrites the earlier values.
 */
public class AppSettings {
    /**
     * Endpoint strings are kept exactly as the resources hold them. Nothing here trims or
     * validates them, so any format a caller relies on must already be in the resource text.
     */
    private static String host;
    private static String ekstraWsHost;
    private static String ekstraIntermediateWcfHost;

    /**
     * Coordinates and currency are held as strings, not numbers. Each caller has to parse them and
     * deal with a value that does not parse.
     */
    private static String defaultLat;
    private static String defaultLon;
    private static String defaultCurrency;

    private static String appName;
    private static String APPID;
    /**
     * This is the raw resource string, not a parsed color int.
     */
    private static String mainColor;

    /**
     * This is filled from the google_autocomplete_api_key resource. It is the only field that the
     * settings dump in initialize hides.
     */
    private static String googleMapsApiKey;
    private static String googleSearchRadius;
    private static String googleAutocompleteHost;

    /**
     * The per-type flags are strings, not booleans, and each one comes from its own numbered
     * resource. To add a twenty-first type you need a field, a resource, an assignment in
     * initialize and a getter, because nothing loops over the numbers.
     */
    private static String assignUnitDisplayLabelType;
    private static String type1Enabled;
    private static String type2Enabled;
    private static String type3Enabled;
    private static String type4Enabled;
    private static String type5Enabled;
    private static String type6Enabled;
    private static String type7Enabled;
    private static String type8Enabled;
    private static String type9Enabled;
    private static String type10Enabled;
    private static String type11Enabled;
    private static String type12Enabled;
    private static String type13Enabled;
    private static String type14Enabled;
    private static String type15Enabled;
    private static String type16Enabled;
    private static String type17Enabled;
    private static String type18Enabled;
    private static String type19Enabled;
    private static String type20Enabled;

    /**
     * These mirror the type flags above: twenty string fields, each read from its own
     * vehicle_typeN_enabled resource and returned unchanged by its getter.
     */
    private static String vehicleType1Enabled;
    private static String vehicleType2Enabled;
    private static String vehicleType3Enabled;
    private static String vehicleType4Enabled;
    private static String vehicleType5Enabled;
    private static String vehicleType6Enabled;
    private static String vehicleType7Enabled;
    private static String vehicleType8Enabled;
    private static String vehicleType9Enabled;
    private static String vehicleType10Enabled;
    private static String vehicleType11Enabled;
    private static String vehicleType12Enabled;
    private static String vehicleType13Enabled;
    private static String vehicleType14Enabled;
    private static String vehicleType15Enabled;
    private static String vehicleType16Enabled;
    private static String vehicleType17Enabled;
    private static String vehicleType18Enabled;
    private static String vehicleType19Enabled;
    private static String vehicleType20Enabled;
    private static String typeDefaultOn;

    /**
     * These are strings even where the name reads like a switch; only enableAnonymousOrders is
     * turned into a boolean by its getter.
     */
    private static String enableSharing;
    private static String shareUrl;
    private static String shareName;
    private static String callCenterPhoneNumber;
    private static String companyWebsite;

    /**
     * Each boolean below is read with Resources.getBoolean and stays false until initialize
     * assigns it.
     */
    private static boolean callCenterInsteadOfDriver;
    private static boolean enableEkstraMode;
    private static boolean useGoogleSearch;
    private static boolean exclusivelyUseGoogleSearch;
    private static boolean useAndroidSearch;
    private static boolean estimatedPriceShownAfterRide;
    private static boolean showNavigationBar;
    private static boolean enableCallCenterButton;
    private static boolean enableVehicleTypes;
    private static boolean showDriverId;
    private static boolean getStatusExtended;
    private static boolean hideGpsIconeIfNoLocation;
    /**
     * This is stored as text rather than a boolean; getEnableAnonymousOrders parses it again on
     * every call.
     */
    private static String enableAnonymousOrders;
    private static boolean checkCompanyOrderEnabled;
    private static boolean enableRequestCategories;
    private static boolean showNumOfPeopleBooking;
    private static boolean showNumOfKidsBooking;
    private static boolean useOldTaxiInfoDisplay;
    private static boolean enableNewTaxiInfoDisplay;
    private static boolean enableOrderHistoryView;
    private static boolean enableDestinationAndPrice;
    private static boolean enableNearestTaxiTimeDisplay;
    private static boolean enableMessagingAndPushNotifications;
    private static boolean enableRijndaelEncryption;
    private static boolean enableDisplayOnlyNearestNVehicles;
    private static boolean enableMarkerClickable;
    private static boolean enableUnitDisplayForUnregisteredUsers;
    private static boolean enableDestinationObligatory;
    private static boolean enableTariffCalculationFlatDistance;
    private static boolean tariffPriceNoDecimals;
    private static boolean enableZandraTariff;
    private static boolean priceConfirmationMandatory;
    private static boolean hideAvailableTaxisDisplay;
    private static boolean hideBookAtView;
    /**
     * These integers are read with Resources.getInteger. Nothing in this class converts their
     * units or checks their ranges.
     */
    private static int distanceMovedUpdateThreshold;
    private static int locationUpdateAllowRefreshTime;
    private static int nearestVehicleDisplayNumber;
    private static int tariffFlatDistanceLimit;
    private static int preorderTimeMinInFuture;
    private static int markerDisplayType;
    private static boolean enableMapZoomControls;
    private static boolean enablePreorders;

    /**
     * Call this with any Context before the first getter is used. Each line looks up one resource
     * by its generated id, in source order. An exception from a lookup leaves the fields assigned
     * before it set and the fields after it unchanged, and the exception propagates out of this
     * method.
     */
    public static void initialize(Context context) {
        Log.d("AppSettings", "initialized");

        host = context.getResources().getString(R.string.host);
        ekstraWsHost = context.getResources().getString(R.string.ekstra_ws_host);
        ekstraIntermediateWcfHost = context.getResources().getString(R.string.ekstra_intermediate_wcf_host);
        defaultLat = context.getResources().getString(R.string.default_lat);
        defaultLon = context.getResources().getString(R.string.default_lon);
        // The app name is looked up through the osmdroid library's R class, not the app's own R.
        appName = context.getResources().getString(org.osmdroid.library.R.string.app_name);
        APPID = context.getResources().getString(R.string.APP_ID);
        mainColor = context.getResources().getString(R.string.main_color);

        // The key field is filled from the autocomplete key resource, not from a separate maps key
        // resource.
        googleMapsApiKey = context.getResources().getString(R.string.google_autocomplete_api_key);
        googleSearchRadius = context.getResources().getString(R.string.google_search_radius);
        googleAutocompleteHost = context.getResources().getString(R.string.google_autocomplete_host);
        assignUnitDisplayLabelType = context.getResources().getString(R.string.assign_unit_display_label_type);

        type1Enabled = context.getResources().getString(R.string.type1_enabled);
        type2Enabled = context.getResources().getString(R.string.type2_enabled);
        type3Enabled = context.getResources().getString(R.string.type3_enabled);
        type4Enabled = context.getResources().getString(R.string.type4_enabled);
        type5Enabled = context.getResources().getString(R.string.type5_enabled);
        type6Enabled = context.getResources().getString(R.string.type6_enabled);
        type7Enabled = context.getResources().getString(R.string.type7_enabled);
        type8Enabled = context.getResources().getString(R.string.type8_enabled);
        type9Enabled = context.getResources().getString(R.string.type9_enabled);
        type10Enabled = context.getResources().getString(R.string.type10_enabled);
        type11Enabled = context.getResources().getString(R.string.type11_enabled);
        type12Enabled = context.getResources().getString(R.string.type12_enabled);
        type13Enabled = context.getResources().getString(R.string.type13_enabled);
        type14Enabled = context.getResources().getString(R.string.type14_enabled);
        type15Enabled = context.getResources().getString(R.string.type15_enabled);
        type16Enabled = context.getResources().getString(R.string.type16_enabled);
        type17Enabled = context.getResources().getString(R.string.type17_enabled);
        type18Enabled = context.getResources().getString(R.string.type18_enabled);
        type19Enabled = context.getResources().getString(R.string.type19_enabled);
        type20Enabled = context.getResources().getString(R.string.type20_enabled);

        vehicleType1Enabled = context.getResources().getString(R.string.vehicle_type1_enabled);
        vehicleType2Enabled = context.getResources().getString(R.string.vehicle_type2_enabled);
        vehicleType3Enabled = context.getResources().getString(R.string.vehicle_type3_enabled);
        vehicleType4Enabled = context.getResources().getString(R.string.vehicle_type4_enabled);
        vehicleType5Enabled = context.getResources().getString(R.string.vehicle_type5_enabled);
        vehicleType6Enabled = context.getResources().getString(R.string.vehicle_type6_enabled);
        vehicleType7Enabled = context.getResources().getString(R.string.vehicle_type7_enabled);
        vehicleType8Enabled = context.getResources().getString(R.string.vehicle_type8_enabled);
        vehicleType9Enabled = context.getResources().getString(R.string.vehicle_type9_enabled);
        vehicleType10Enabled = context.getResources().getString(R.string.vehicle_type10_enabled);
        vehicleType11Enabled = context.getResources().getString(R.string.vehicle_type11_enabled);
        vehicleType12Enabled = context.getResources().getString(R.string.vehicle_type12_enabled);
        vehicleType13Enabled = context.getResources().getString(R.string.vehicle_type13_enabled);
        vehicleType14Enabled = context.getResources().getString(R.string.vehicle_type14_enabled);
        vehicleType15Enabled = context.getResources().getString(R.string.vehicle_type15_enabled);
        vehicleType16Enabled = context.getResources().getString(R.string.vehicle_type16_enabled);
        vehicleType17Enabled = context.getResources().getString(R.string.vehicle_type17_enabled);
        vehicleType18Enabled = context.getResources().getString(R.string.vehicle_type18_enabled);
        vehicleType19Enabled = context.getResources().getString(R.string.vehicle_type19_enabled);
        vehicleType20Enabled = context.getResources().getString(R.string.vehicle_type20_enabled);
        // This is kept as raw text alongside the type flags; its meaning is left to the caller of
        // getTypeDefaultOn.
        typeDefaultOn = context.getResources().getString(R.string.type_default_on);

        enableSharing = context.getResources().getString(R.string.enable_sharing);
        shareUrl = context.getResources().getString(R.string.share_url);
        shareName = context.getResources().getString(R.string.share_name);
        callCenterPhoneNumber = context.getResources().getString(R.string.call_center_phone_number);
        // This is read as a string resource, not a bool resource, so the XML entry must be a
        // string; getEnableAnonymousOrders parses it.
        enableAnonymousOrders = context.getResources().getString(R.string.enable_anonymous_orders);
        companyWebsite = context.getResources().getString(R.string.company_website);

        // These booleans are independent of one another, so the order in which they are assigned
        // does not change any result.
        enableEkstraMode = context.getResources().getBoolean(R.bool.enable_ekstra_mode);
        useGoogleSearch = context.getResources().getBoolean(R.bool.use_google_search);
        exclusivelyUseGoogleSearch = context.getResources().getBoolean(R.bool.exclusively_use_google_search);
        useAndroidSearch = context.getResources().getBoolean(R.bool.use_android_search);
        showNavigationBar = context.getResources().getBoolean(R.bool.show_navigation_bar);
        enableVehicleTypes = context.getResources().getBoolean(R.bool.enable_vehicle_types);
        showDriverId = context.getResources().getBoolean(R.bool.show_driver_id);
        getStatusExtended = context.getResources().getBoolean(R.bool.get_status_extended);
        hideGpsIconeIfNoLocation = context.getResources().getBoolean(R.bool.hide_gps_icone_if_no_location);
        enableCallCenterButton = context.getResources().getBoolean(R.bool.enable_call_center_button);
        checkCompanyOrderEnabled = context.getResources().getBoolean(R.bool.check_company_order_enabled);
        enableRequestCategories = context.getResources().getBoolean(R.bool.enable_request_categories);
        showNumOfPeopleBooking = context.getResources().getBoolean(R.bool.show_num_of_people_booking);
        showNumOfKidsBooking = context.getResources().getBoolean(R.bool.show_num_of_kids_booking);
        useOldTaxiInfoDisplay = context.getResources().getBoolean(R.bool.use_old_taxi_info_display);
        enableNewTaxiInfoDisplay = context.getResources().getBoolean(R.bool.enable_new_taxi_info_display);
        enableOrderHistoryView = context.getResources().getBoolean(R.bool.enable_order_history_view);
        enableDestinationAndPrice = context.getResources().getBoolean(R.bool.enable_destination_and_price);
        enableNearestTaxiTimeDisplay = context.getResources().getBoolean(R.bool.enable_nearest_taxi_time_display);
        enableMessagingAndPushNotifications = context.getResources().getBoolean(R.bool.enable_messaging_and_push_notifications);
        enableRijndaelEncryption = context.getResources().getBoolean(R.bool.enable_rijndael_encryption);
        enableDisplayOnlyNearestNVehicles = context.getResources().getBoolean(R.bool.display_only_nearest_n_vehicles);
        enableMarkerClickable = context.getResources().getBoolean(R.bool.marker_clickable);
        enableUnitDisplayForUnregisteredUsers = context.getResources().getBoolean(R.bool.enable_unit_display_for_unregistered_users);
        enableDestinationObligatory = context.getResources().getBoolean(R.bool.destination_obligatory);
        enableTariffCalculationFlatDistance = context.getResources().getBoolean(R.bool.tariff_calculation_flat_distance);
        tariffPriceNoDecimals = context.getResources().getBoolean(R.bool.tariff_price_no_decimals);
        estimatedPriceShownAfterRide = context.getResources().getBoolean(R.bool.estimated_price_shown_after_ride);
        enableZandraTariff = context.getResources().getBoolean(R.bool.enable_zandra_tariff);
        priceConfirmationMandatory = context.getResources().getBoolean(R.bool.price_confirmation_mandatory);
        hideAvailableTaxisDisplay = context.getResources().getBoolean(R.bool.hide_available_taxis_display);
        hideBookAtView = context.getResources().getBoolean(R.bool.hide_book_at_view);

        // The integers and the last few settings are read after the booleans. No field's value
        // depends on another field, so this order matters only for logging and for where a failing
        // lookup would stop.
        distanceMovedUpdateThreshold = context.getResources().getInteger(R.integer.distance_moved_update_threshold);
        locationUpdateAllowRefreshTime = context.getResources().getInteger(R.integer.location_update_allow_refresh_time);
        nearestVehicleDisplayNumber = context.getResources().getInteger(R.integer.nearest_vehicle_display_number);
        preorderTimeMinInFuture = context.getResources().getInteger(R.integer.preorder_time_min_in_future);
        tariffFlatDistanceLimit = context.getResources().getInteger(R.integer.flat_distance_limit);
        markerDisplayType = context.getResources().getInteger(R.integer.marker_display_type);
        enableMapZoomControls = context.getResources().getBoolean(R.bool.enable_map_zoom_controls);
        enablePreorders = context.getResources().getBoolean(R.bool.enable_preorder);
        defaultCurrency = context.getResources().getString(R.string.default_currency);
        callCenterInsteadOfDriver = context.getResources().getBoolean(R.bool.call_center_instead_of_driver);

        // Dump every setting to the debug log; the API key is masked.
        for (Field f : AppSettings.class.getDeclaredFields()) {
            // getDeclaredFields returns every field of this class, and Java documents its order as
            // unspecified, so the log order can differ from the source order. f.get(null) works
            // because every field here is static. Reading the private fields succeeds because the
            // caller is AppSettings itself.
            try {
                // The mask matches the exact field name. If googleMapsApiKey is renamed without
                // changing this string, the real key will be printed to the log.
                Object value = "googleMapsApiKey".equals(f.getName()) ? "***" : f.get(null);
                // Worked example: for the host field this yields "private static String host = "
                // followed by its value. Modifier.toString gives the modifiers in a fixed order,
                // and getSimpleName drops the package, so the other fields show as "boolean" or
                // "int". Fields not yet assigned show as null, false or 0.
                Log.d("AppSettings", String.format("%s %s %s = %s", Modifier.toString(f.getModifiers()), f.getType().getSimpleName(), f.getName(), value));
            } catch (IllegalAccessException e) {
                // A failed read only prints a stack trace. The loop moves on to the next field,
                // and initialize still returns normally.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null if called before initialize.
     */
    public static String getHost() {
        return host;
    }

    public static String getEkstraWsHost() {
        return ekstraWsHost;
    }

    public static String getEkstraIntermediateWcfHost() {
        return ekstraIntermediateWcfHost;
    }

    /**
     * Returns the raw resource text. A caller that needs a double must parse it, for example with
     * Double.parseDouble, and handle a format error.
     */
    public static String getDefaultLat() {
        return defaultLat;
    }

    public static String getDefaultLon() {
        return defaultLon;
    }

    /**
     * Returns the value read through the osmdroid R class in initialize.
     */
    public static String getAppName() {
        return appName;
    }

    public static String getAPPID() {
        return APPID;
    }


    public static String getMainColor() {
        return mainColor;
    }

    /**
     * Returns the real key, unmasked; only the log lines written by initialize hide it.
     */
    public static String getGoogleMapsApiKey() {
        return googleMapsApiKey;
    }

    /**
     * The radius is returned as text and not converted to a number here.
     */
    public static String getGoogleSearchRadius() {
        return googleSearchRadius;
    }

    public static String getGoogleAutocompleteHost() {
        return googleAutocompleteHost;
    }

    public static String getAssignUnitDisplayLabelType() {
        return assignUnitDisplayLabelType;
    }

    /**
     * Returns the raw resource text, not a boolean. The other nineteen type getters below behave
     * the same way.
     */
    public static String getType1Enabled() {
        return type1Enabled;
    }

    public static String getType2Enabled() {
        return type2Enabled;
    }

    public static String getType3Enabled() {
        return type3Enabled;
    }

    public static String getType4Enabled() {
        return type4Enabled;
    }

    public static String getType5Enabled() {
        return type5Enabled;
    }

    public static String getType6Enabled() {
        return type6Enabled;
    }

    public static String getType7Enabled() {
        return type7Enabled;
    }

    public static String getType8Enabled() {
        return type8Enabled;
    }

    public static String getType9Enabled() {
        return type9Enabled;
    }

    public static String getType10Enabled() {
        return type10Enabled;
    }

    public static String getType11Enabled() {
        return type11Enabled;
    }

    public static String getType12Enabled() {
        return type12Enabled;
    }

    public static String getType13Enabled() {
        return type13Enabled;
    }

    public static String getType14Enabled() {
        return type14Enabled;
    }

    public static String getType15Enabled() {
        return type15Enabled;
    }

    public static String getType16Enabled() {
        return type16Enabled;
    }

    public static String getType17Enabled() {
        return type17Enabled;
    }

    public static String getType18Enabled() {
        return type18Enabled;
    }

    public static String getType19Enabled() {
        return type19Enabled;
    }

    public static String getType20Enabled() {
        return type20Enabled;
    }

    /**
     * Like the type getters, this and the nineteen vehicle-type getters after it return the stored
     * string unchanged, or null before initialize.
     */
    public static String getVehicleType1Enabled() {
        return vehicleType1Enabled;
    }

    public static String getVehicleType2Enabled() {
        return vehicleType2Enabled;
    }

    public static String getVehicleType3Enabled() {
        return vehicleType3Enabled;
    }

    public static String getVehicleType4Enabled() {
        return vehicleType4Enabled;
    }

    public static String getVehicleType5Enabled() {
        return vehicleType5Enabled;
    }

    public static String getVehicleType6Enabled() {
        return vehicleType6Enabled;
    }

    public static String getVehicleType7Enabled() {
        return vehicleType7Enabled;
    }

    public static String getVehicleType8Enabled() {
        return vehicleType8Enabled;
    }

    public static String getVehicleType9Enabled() {
        return vehicleType9Enabled;
    }

    public static String getVehicleType10Enabled() {
        return vehicleType10Enabled;
    }

    public static String getVehicleType11Enabled() {
        return vehicleType11Enabled;
    }

    public static String getVehicleType12Enabled() {
        return vehicleType12Enabled;
    }

    public static String getVehicleType13Enabled() {
        return vehicleType13Enabled;
    }

    public static String getVehicleType14Enabled() {
        return vehicleType14Enabled;
    }

    public static String getVehicleType15Enabled() {
        return vehicleType15Enabled;
    }

    public static String getVehicleType16Enabled() {
        return vehicleType16Enabled;
    }

    public static String getVehicleType17Enabled() {
        return vehicleType17Enabled;
    }

    public static String getVehicleType18Enabled() {
        return vehicleType18Enabled;
    }

    public static String getVehicleType19Enabled() {
        return vehicleType19Enabled;
    }

    public static String getVehicleType20Enabled() {
        return vehicleType20Enabled;
    }

    /**
     * Returns the raw type_default_on text, or null before initialize.
     */
    public static String getTypeDefaultOn() {
        return typeDefaultOn;
    }

    /**
     * Unlike most enable getters, this returns the stored String as is, not a parsed boolean.
     */
    public static String getEnableSharing() {
        return enableSharing;
    }

    public static String getShareUrl() {
        return shareUrl;
    }

    public static String getShareName() {
        return shareName;
    }

    /**
     * Returns the number exactly as the resource holds it, with no formatting or validation.
     */
    public static String getCallCenterPhoneNumber() {
        return callCenterPhoneNumber;
    }

    public static String getCompanyWebsite() {
        return companyWebsite;
    }

    /**
     * Each boolean getter from here on returns false until initialize has run.
     */
    public static boolean getEnableEkstraMode() {
        return enableEkstraMode;
    }

    public static boolean getUseGoogleSearch() {
        return useGoogleSearch;
    }

    public static boolean getExclusivelyUseGoogleSearch() {
        return exclusivelyUseGoogleSearch;
    }

    public static boolean getUseAndroidSearch() {
        return useAndroidSearch;
    }

    public static boolean getShowNavigationBar() {
        return showNavigationBar;
    }

    public static boolean getEnableVehicleTypes() {
        return enableVehicleTypes;
    }

    public static boolean getShowDriverId() {
        return showDriverId;
    }

    public static boolean getGetStatusExtended() {
        return getStatusExtended;
    }

    public static boolean getHideGpsIconeIfNoLocation() {
        return hideGpsIconeIfNoLocation;
    }

    public static boolean getEnableCallCenterButton() {
        return enableCallCenterButton;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. For example, "TRUE"
     * gives true, while "yes", "1" and an empty string give false. Before initialize the field is
     * null, and parseBoolean returns false for null rather than throwing.
     */
    public static boolean getEnableAnonymousOrders() {
        return Boolean.parseBoolean(enableAnonymousOrders);
    }

    public static boolean getCheckCompanyOrderEnabled() {
        return checkCompanyOrderEnabled;
    }

    public static boolean getEnableRequestCategories() {
        return enableRequestCategories;
    }

    public static boolean getShowNumOfPeopleBooking() {
        return showNumOfPeopleBooking;
    }

    public static boolean getShowNumOfKidsBooking() {
        return showNumOfKidsBooking;
    }

    public static boolean getUseOldTaxiInfoDisplay() {
        return useOldTaxiInfoDisplay;
    }

    public static boolean getEnableNewTaxiInfoDisplay() {
        return enableNewTaxiInfoDisplay;
    }

    public static boolean getEnableOrderHistoryView() {
        return enableOrderHistoryView;
    }

    public static boolean getEnableDestinationAndPrice() {
        return enableDestinationAndPrice;
    }

    public static boolean getEnableNearestTaxiTimeDisplay() {
        return enableNearestTaxiTimeDisplay;
    }

    public static boolean getEnableMessagingAndPushNotifications() {
        return enableMessagingAndPushNotifications;
    }

    public static boolean getEnableRijndaelEncryption() {
        return enableRijndaelEncryption;
    }

    public static boolean getEnableDisplayOnlyNearestNVehicles() {
        return enableDisplayOnlyNearestNVehicles;
    }

    public static boolean getEnableMarkerClickable() {
        return enableMarkerClickable;
    }

    public static boolean getEnableUnitDisplayForUnregisteredUsers() {
        return enableUnitDisplayForUnregisteredUsers;
    }

    // Admin mode is on only for the "admin" build type.
    public static boolean getEnableAdminMode() {
        // The comparison ignores case, so "Admin" also matches. The value comes from BuildConfig,
        // not from resources, so it is fixed when the app is built and is correct even before
        // initialize.
        return BuildConfig.BUILD_TYPE.equalsIgnoreCase("admin");
    }

    public static boolean getEnableDestinationObligatory() {
        return enableDestinationObligatory;
    }

    public static boolean getEnableTariffCalculationFlatDistance() {
        return enableTariffCalculationFlatDistance;
    }

    public static boolean getTariffPriceNoDecimals() {
        return tariffPriceNoDecimals;
    }

    public static boolean getEstimatedPriceShownAfterRide() {
        return estimatedPriceShownAfterRide;
    }

    public static boolean getEnableZandraTariff() {
        return enableZandraTariff;
    }

    public static boolean getPriceConfirmationMandatory() {
        return priceConfirmationMandatory;
    }

    public static boolean getHideAvailableTaxisDisplay() {
        return hideAvailableTaxisDisplay;
    }

    public static boolean getHideBookAtView() {
        return hideBookAtView;
    }

    /**
     * Each int getter from here on returns 0 until initialize has run.
     */
    public static int getDistanceMovedUpdateThreshold() {
        return distanceMovedUpdateThreshold;
    }

    public static int getLocationUpdateAllowRefreshTime() {
        return locationUpdateAllowRefreshTime;
    }

    /**
     * Returns the value read from the nearest_vehicle_display_number resource.
     */
    public static int getnNearestVehicleDisplayNumber() {
        return nearestVehicleDisplayNumber;
    }

    /**
     * Returns the value read from the flat_distance_limit resource.
     */
    public static int getTariffFlatDistanceLimit() {
        return tariffFlatDistanceLimit;
    }

    public static int getPreorderTimeMinInFuture() {
        return preorderTimeMinInFuture;
    }

    public static int getMarkerDisplayType() {
        return markerDisplayType;
    }

    public static boolean getEnableMapZoomControls() {
        return enableMapZoomControls;
    }

    /**
     * Returns the value read from the enable_preorder resource.
     */
    public static boolean getEnablePreorders() {
        return enablePreorders;
    }

    /**
     * Returns the raw currency text, or null before initialize.
     */
    public static String getDefaultCurrency() {
        return defaultCurrency;
    }

    /**
     * Returns the value read from the call_center_instead_of_driver resource, or false before
     * initialize.
     */
    public static boolean getCallCenterInsteadOfDriver() {
        return callCenterInsteadOfDriver;
    }
}
