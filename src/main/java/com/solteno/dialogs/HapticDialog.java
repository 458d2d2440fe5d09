/*
 * Shows a titled alert whose buttons are chosen by HapticDialogButtonType. It reports the press to
 * a listener along with the dialog type and an optional object the caller supplied. Both public
 * overloads go to showHapticDialogFinal, with the shorter one passing null as that object. A
 * static flag allows only one such alert to be open across all instances; it is set when a dialog
 * opens and cleared by any button or by cancelling.
 */
package com.solteno.dialogs;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.galdavex.crveni.R;

public class HapticDialog {
    private AlertDialog dialog;
    /**
     * Shared by every HapticDialog; while it is true, new show calls are ignored.
     */
    private static boolean alertOn;
    private Activity activity;

    public enum HapticDialogType{
        /**
         * Does not pick any behaviour here; it is only handed back to the listener, so one
         * listener can tell several dialogs apart.
         */
        Login, DoNothing, CancelTaxi, OrderCancelled, RemoveFrameMapView, DidntGetTaxi, CloseApp, OrderOnSelectedRide, ConfirmDifferentLocation, ConfirmPrice
    }
    public enum HapticDialogButtonType{
        YesNo, Close, Confirm
    }

    public enum HapticDialogResponse{
        Yes, No, Neutral
    }

    public interface HapticDialogResultListener{
        void onButtonPressed(HapticDialogResponse result, HapticDialogType dialogType, @Nullable Object retObject);
    }

    public HapticDialog(Activity activity){
        this.activity = activity;
    }


    /**
     * Returns false in every case, so the return value does not report whether the alert opened.
     */
    public boolean showHapticDialog(String title, String message,
                                 HapticDialogButtonType hapticDialogButtonType,
                                 HapticDialogResultListener hapticDialogResultListener,
                                 HapticDialogType hapticDialogType, Object retObject){
        showHapticDialogFinal(title, message, hapticDialogButtonType
                , hapticDialogResultListener
                , hapticDialogType, retObject);
        return false;
    }

    public boolean showHapticDialog(String title, String message,
                                    HapticDialogButtonType hapticDialogButtonType,
                                    HapticDialogResultListener hapticDialogResultListener,
                                    HapticDialogType hapticDialogType) {
        showHapticDialogFinal(title, message, hapticDialogButtonType, hapticDialogResultListener, hapticDialogType, null);
        return false;
    }
    private void showHapticDialogFinal(String title, String message,
                                 HapticDialogButtonType hapticDialogButtonType,
                                 HapticDialogResultListener hapticDialogResultListener,
                                 HapticDialogType hapticDialogType, Object retObject) {
        if (!alertOn) {
            alertOn = true;
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity, R.style.AlertDialog);
            dlgAlert.setTitle(title).setMessage(message);
            // Cancelling, for example with back, only clears the flag; the listener is not called
            // in that case.
            dlgAlert.setOnCancelListener(dialog1 -> alertOn = false);

            // YesNo gives two buttons answering Yes or No. Close and Confirm each give a single
            // neutral button answering Neutral, and differ only in its label.
            switch (hapticDialogButtonType){
                case YesNo:
                    dlgAlert.setPositiveButton(R.string.myyes, (dialog, which) -> {
                        alertOn = false;
                        // retObject is passed back exactly as given, so the caller gets back
                        // whatever it attached when showing the dialog.
                        hapticDialogResultListener.onButtonPressed(HapticDialogResponse.Yes, hapticDialogType, retObject);
                    }).setNegativeButton(R.string.myno, (dialog, which) -> {
                        alertOn = false;
                        hapticDialogResultListener.onButtonPressed(HapticDialogResponse.No, hapticDialogType, retObject);
                    });
                    break;
                case Close:
                    dlgAlert.setNeutralButton(R.string.close, (dialog, which) -> {
                        alertOn = false;
                        hapticDialogResultListener.onButtonPressed(HapticDialogResponse.Neutral, hapticDialogType, retObject);
                    });
                    break;
                case Confirm:
                    dlgAlert.setNeutralButton(R.string.done, (dialog, which) -> {
                        alertOn = false;
                        hapticDialogResultListener.onButtonPressed(HapticDialogResponse.Neutral, hapticDialogType, retObject);
                    });
                    break;
            }
            dialog = dlgAlert.create();
            dialog.show();
        }
    }

    /**
     * Acts only once this instance has created a dialog. Because the flag is static, it can be
     * true because of another instance's alert, and in that case this call leaves it set.
     */
    public void hideHapticDialog(){
        if (alertOn) {
            if (dialog != null) {
                dialog.hide();
                alertOn = false;
            }
        }
    }

}
