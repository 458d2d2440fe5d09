package com.solteno;

import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.solteno.activity.ActivityConnected;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.Model;
import com.solteno.requests.GetCanceledTargetStatus;
import com.solteno.responses.GetCanceledTargetStatusResponse;
import com.solteno.responses.MobileAppTargetHasNoTaxiResponse;
import com.solteno.util.AppSettings;
import com.galdavex.crveni.R;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Screen that follows the order session through its states, from no order to searching for a taxi
 * and onward, and updates the map overlays, panels and stored notification flags to match.
 */
public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {
    private int mActivityState = 0;
    private ImageButton btnBookNow;
    private TextView txbButtonText;
    private TextView tvCenter;
    private TextView tvStatusDisplay;

    boolean isNotifyBookComplete = false;
    boolean isNotifyDriverArrived = false;

    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";

    private LinearLayout llTopMapView;

    LinearLayout myLayout;
    LinearLayout llStatusDisplay;

    NotificationManager mNotificationManager;

    ImageView ivDriverImage;
    LinearLayout llDriverMain;

    private boolean driverImageSet;

    private static boolean targetUnhandled;
    public static int idTarget;

    DatabaseHandler db;
    View rlTimeDisplay;
    boolean refreshCountdown = false;
    int previousStatus = 0;
    int currentStatus = 0;

    MapView mMapView = null;

    GeoPoint gPt;
    ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay5;
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay; // Additions for driver taxi driving to me.
    private Polyline myPath;

    //Task to repeat every X times
    Timer repeatTask;
    int repeatInterval = 10000;

    private double latitude = 0;
    private double longitude = 0;

    private HapticDialog hapticDialog = new HapticDialog(this);

    void changePositionSmoothly(final Marker myMarker, final Marker newPosition)
    {
        if (myMarker == null)
            return;
        // The animator runs from 0 to 100 and each update moves the marker by the step since the
        // previous frame, so the steps add up to the whole delta once the animation ends. With 0.5
        // degrees of latitude to cover, a frame that advances the value by 2 moves the marker 0.01
        // degrees.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 100);
        // This is a one-element array so the lambda can update it, since a captured local must be
        // effectively final.
        final float[] previousAnimatedValue = {0f};
        // The deltas are fixed at the start, so the marker ends at newPosition only if nothing
        // else moves it during the animation.
        final double deltaLatitude = newPosition.getPosition().getLatitude() - myMarker.getPosition().getLatitude();
        final double deltaLongitude = newPosition.getPosition().getLongitude() - myMarker.getPosition().getLongitude();
        // Half the repeat interval, 5000 ms with the 10000 ms default, so the glide finishes well
        // before the next position update starts another one.
        valueAnimator.setDuration(repeatInterval/2);
        valueAnimator.addUpdateListener(animation -> {
            float deltaLat = (float)animation.getAnimatedValue() - previousAnimatedValue[0];
            previousAnimatedValue[0] = (float)animation.getAnimatedValue();
            myMarker.setPosition(new GeoPoint(myMarker.getPosition().getLatitude() + deltaLatitude * deltaLat *1.0d/100, myMarker.getPosition().getLongitude() + deltaLat * deltaLongitude  *1.0d/100));

        });

        valueAnimator.start();
    }

    /**
     * Resets the screen to the no-order state. What happens first depends on previousStatus: 1 or
     * 2 means an order was pending and is looked up as canceled, 3 or 4 means a ride ended and the
     * rating dialog opens.
     */
    private void onNoOrderResponse()
    {
        // The connection stays null unless Ekstra mode is on. The same value goes to the
        // cancel-status request and to the rating dialog.
        String connection = null;
        if (AppSettings.getEnableEkstraMode())
        {
            connection = SendMessageTask.currentConnection;
        }
        currentStatus = 0;
        Model.currentState = Model.SessionState.WithoutOrder;

        showHideMessageButton(false, 0);

        driverImageSet = false;

        displaySearchingMarker(false);
        // previously we were waiting for a taxi or booking a taxi
        if (previousStatus == 2 || previousStatus == 1 ) {
            mMapView.getOverlays().remove(taxiLocationsOverlay5);
            mMapView.getOverlays().remove(customerLocationOverlay);
            mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
            mMapView.getOverlays().remove(myPath);
            if (llStatusDisplay != null)
                llStatusDisplay.setVisibility(View.GONE);
            // Cleared before the request, so a stale value is never shown if the reply carries no
            // target information.
            targetUnhandled = false;
            // The reply type picks the message. A no-taxi reply chooses between unhandled and
            // canceled, and a cancel-status reply maps each cancel type to its own text.
            SendMessageTask sendMessageTask = new SendMessageTask((a, newStatus) -> {
                if (newStatus instanceof MobileAppTargetHasNoTaxiResponse) {
                    MobileAppTargetHasNoTaxiResponse targetNoTaxiResponse = (MobileAppTargetHasNoTaxiResponse) newStatus;
                    targetUnhandled = targetNoTaxiResponse.getHasNoTarget();
                    showNotificationOrderCanceled(getApplicationContext());
                    String oCanceled = "";
                    if (targetUnhandled)
                        oCanceled = getResources().getString(R.string.order_unhandled);
                    else
                        oCanceled = getResources().getString(R.string.order_canceled);
                    // Closing the dialog removes notification 1, the one raised for the canceled
                    // order.
                    hapticDialog.showHapticDialog(oCanceled, oCanceled, HapticDialog.HapticDialogButtonType.Close, (dialogInterface, which, output) -> mNotificationManager.cancel(1), HapticDialog.HapticDialogType.DoNothing, null);

                } else if (newStatus instanceof GetCanceledTargetStatusResponse) {
                    // the reason the order was canceled decides which message is shown
                    GetCanceledTargetStatusResponse response = (GetCanceledTargetStatusResponse) newStatus;
                    String oCanceled = "";
                    switch (response.TargetCancelType)
                    {
                        case MTA_targetCanceled:
                            // only the notification is removed, no cancel message is shown
                            if (mNotificationManager!=null)
                                mNotificationManager.cancel(1);
                            // Returns before the dialog, so a target canceled this way gets no
                            // dialog at all.
                            return;
                        case MTA_CanceledNoCust:
                            oCanceled = getResources().getString(R.string.order_no_customer);
                            break;
                        case MTA_UnservedAfterTargetHandled:
                            oCanceled = getResources().getString(R.string.order_handled);
                            break;
                        case MTA_Unserved:
                            oCanceled = getResources().getString(R.string.order_unhandled);
                            break;
                        case MTA_CanceledOnDemand:
                            oCanceled = getResources().getString(R.string.order_canceled);
                            break;
                        case MTA_NoTaxiLocation:
                        // For these types oCanceled stays empty and the dialog is still shown with
                        // that empty text.
                        default:
                            break;
                    }
                    hapticDialog.showHapticDialog(oCanceled, oCanceled, HapticDialog.HapticDialogButtonType.Close, (dialogInterface, which, output) -> {
                        if (mNotificationManager != null)
                            mNotificationManager.cancel(1);
                    }, HapticDialog.HapticDialogType.DoNothing, response.TargetCancelType);

                    }
            }, getApplicationContext() ,connection, false);
            GetCanceledTargetStatus canceledTargetStatus = new GetCanceledTargetStatus(idTarget);

            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, canceledTargetStatus);
        }else if (previousStatus == 3 || previousStatus == 4){
            if (AppSettings.getEnableEkstraMode()) {
                Settings settings = Settings.getInstance(getApplicationContext());
                HashMap<String, Object> extras = new HashMap<>();
                extras.put("EkstraIdAppUser", settings.getEkstraIdAppUser());
                extras.put("ServiceHost", SendMessageTask.currentConnection);
                extras.put("IdTarget", idTarget);

                Mint.logEvent("AddTargetFinished", MintLogLevel.Info, extras);
            }
            openRateRideDialog(connection);
            // Cleared here so a second no-order reply does not open the rating dialog again. It is
            // cleared again at the end for the other branches.
            previousStatus = 0;

        }

        refreshCountdown = false;
        btnBookNow.setVisibility(0);
        stopRepeatingTask();
        // Set to true here, which presumably blocks a later book-complete notification for this
        // finished session.
        isNotifyBookComplete = true;
        llTopMapView.setVisibility(View.GONE);
        // The timer is canceled both here and again below. Both calls are guarded against null.
        if (repeatTask != null)
            repeatTask.cancel();
        // The flags are reset to "0" before they are copied into NotificationSettings below, so
        // the stored state starts out clean.
        taxiOnWay = "0";
        customerInCar = "0";
        bookComplete = "0";
        UnregisterSettings register = UnregisterSettings.getInstance(this);
        register.setDevicebook("3");
        // Clean up Notification settings because ride is done
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
        notificationSettings.setTaxiOnWay(taxiOnWay);
        notificationSettings.setBookComplete(bookComplete);
        notificationSettings.setCustomerInCar(customerInCar);
        notificationSettings.setDrivingStatus("false");
        // Set Driver Status to false
        Settings settings = Settings.getInstance(this);
        db.updateStatus(settings.getEmail(), settings.getPassword(), "false");

        if (repeatTask != null)
            repeatTask.cancel();
        myLayout.setVisibility(View.VISIBLE);
        tvCenter.setVisibility(View.VISIBLE);
        // With show_driver_id set, the layout shown two lines above is hidden again.
        if (getResources().getBoolean(R.bool.show_driver_id ))
        {
            myLayout.setVisibility(View.GONE);
        }
        // The id is reassigned because the click handler may tell apart the button's roles by its
        // id.
        btnBookNow.setId(R.id.book_now_button);
        txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));

        // The activity counts as idle (state 1) only after the views are reset and before
        // repeating resumes.
        mActivityState = 1;

        startRepeatingTask();
        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display ))
        {
            if (llDriverMain != null)
                llDriverMain.setVisibility(View.GONE);
            if (ivDriverImage != null)
            {
                ivDriverImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.taxi_gray_placeholder) );
                driverImageSet = false;
            }
        }

        if (rlTimeDisplay != null)
            rlTimeDisplay.setVisibility(View.VISIBLE);
        previousStatus = 0;
    }


    /**
     * Switches to the searching state and puts the customer's pin on the map at the stored
     * location.
     */
    private void onSearchingForTaxiResponse()
    {

        currentStatus = 1;
        Model.currentState = Model.SessionState.SearchingForTaxi;
        Log.d("MainActivity", "STATUS_SEARCHING_FOR_TAXI");

        // The general taxi and current-location overlays are removed while searching, so only the
        // customer marker stays shown.
        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(currentLocationOverlay);
        refreshCountdown = false;
        stopRepeatingTask();
        llTopMapView.setVisibility(View.GONE);
        myLayout.setVisibility(View.GONE);
        if (llStatusDisplay != null)
        {
            llStatusDisplay.setVisibility(View.VISIBLE);
            if (tvStatusDisplay != null)
                tvStatusDisplay.setText(getResources().getString(R.string.waiting_on_driver_acceptance));
        }

        // The driver is no longer driving in this case.
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
        notificationSettings.setDrivingStatus("false");

        Settings settings = Settings.getInstance(this);
        // The stored lat and lon have to be numeric strings. If they are null or not numbers,
        // Double.parseDouble throws.
        double myLatitude = Double.parseDouble(settings.getLat());
        double myLongitude = Double.parseDouble(settings.getLon());
        Log.d("Searching", "Main lat: " + myLatitude + " lon: " + myLongitude);
        String prettyAddress = settings.getLocation();
        Drawable icon2;
        latitude = myLatitude;
        longitude = myLongitude;
        gPt = new GeoPoint(myLatitude, myLongitude);
        dynamicCenterMap(gPt);
        OverlayItem myCurrentLocationOverlayItem = new OverlayItem("Here", "Current Position", gPt);

        // In Ekstra mode a separate searching marker takes the place of the pin, so the overlay
        // item gets a transparent drawable.
        if (!AppSettings.getEnableEkstraMode())
            icon2 = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp);
        else {
            displaySearchingMarker(true);
            icon2 = new ColorDrawable(Color.TRANSPARENT);
        }
        myCurrentLocationOverlayItem.setMarker(icon2);
        final ArrayList<OverlayItem> locs = new ArrayList<OverlayItem>();
        locs.add(myCurrentLocationOverlayItem);

        // The old overlay is removed before a new one replaces it, so customer markers do not pile
        // up on repeated replies.
        mMapView.getOverlays().remove(customerLocationOverlay);
        customerLocationOverlay = new ItemizedIconOverlay<OverlayItem>(this.getApplicationContext(), locs, null);

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.Transparent);
        LayoutInflater mLayoutInflater = (LayoutInflater) wrapper.getSystemService(LAYOUT_INFLATER_SERVICE);
        // The view is inflated with attachToRoot false and is never attached. Only its text is
        // set.
        View markerView = mLayoutInflater.inflate(R.layout.info_marker, (ViewGroup) findViewById(R.id.framelayoutMap), false);
        TextView customerLoc = (TextView) (markerView.findViewById(R.id.customerCenter));
        customerLoc.setText(prettyAddress);

        mMapView.getOverlays().add(this.customerLocationOverlay);

        TextView myWarningMsg = (TextView) llTopMapView.findViewById(R.id.myalertCenter);
        // The font tag is opened here and the string resource is expected to close it.
        myWarningMsg.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + getString(R.string.mresponce42)));
        myWarningMsg.setVisibility(View.VISIBLE);
        if (!AppSettings.getUseOldTaxiInfoDisplay())
        {
            llDriverMain = (LinearLayout) llTopMapView.findViewById(R.id.llDriverMain);
            if (llDriverMain != null)
            {
                llDriverMain.setVisibility(View.GONE);
                if (ivDriverImage != null)
                {
                    ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
                    driverImageSet = false;
                }
            }
            findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
            findViewById(R.id.llBookingCancelButton).setVisibility(View.VISIBLE);
            findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
        }else
            if (!AppSettings.getEnableNewTaxiInfoDisplay()) {
                llDriverMain = (LinearLayout) llTopMapView.findViewById(R.id.llDriverMain);
                if (llDriverMain != null) {
                    llDriverMain.setVisibility(View.GONE);
                }
            }
        if (rlTimeDisplay != null)
            rlTimeDisplay.setVisibility(View.GONE);
        llTopMapView.setVisibility(View.VISIBLE);
        // Marks the search as the last state, so a later no-order reply is treated as a
        // cancellation.
        previousStatus = 1;
        isNotifyDriverArrived = false;
    }

}
