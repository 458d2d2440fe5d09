/*
 * Shows a three-button alert offering statistics, messaging or blocking for one driver, and
 * reports the chosen button through an IAction callback. A static flag allows only one such alert
 * to be open at a time across all instances. Any button, a cancel or the window detaching clears
 * the flag, so a later show can open again.
 */
package com.solteno.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galdavex.crveni.R;

public class ActionDialog {
    /**
     * Static, so it is shared by every ActionDialog; while it is true, show does nothing except
     * store the callback.
     */
    private static boolean alertOn;
    private Context activity;
    private String mDriverName;
    private IAction callback;
    private AlertDialog dialog;

    public ActionDialog(Context activity, String driverName) {
        this.activity = activity;
        this.mDriverName = driverName;
    }

    public void show(IAction callback) {
        // Stored before the flag check, so calling show again on the same instance while its alert
        // is open makes the open buttons report to the new callback.
        this.callback = callback;
        if (!alertOn) {
            alertOn = true;
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity, R.style.AlertDialog);
            dlgAlert.setTitle(activity.getResources().getString(R.string.select_action))
                    .setMessage(String.format("%s\n%s", activity.getResources().getString(R.string.what_would_you_like_to_do), mDriverName));
            dlgAlert.setPositiveButton(
                    activity.getResources().getString(R.string.statistics),
                    (dialog, which) -> {
                        if (this.callback != null){
                            this.callback.onStatisticsClicked();
                        }
                        // Each button reports first and then clears the flag through hide.
                        hide();
                    }
            );

            dlgAlert.setNegativeButton(
                    activity.getResources().getString(R.string.title_activity_messaging),
                    (dialog, which) -> {
                        if (this.callback != null){
                            this.callback.onMessagingClicked();
                        }
                        hide();
                    }
            );
            dlgAlert.setNeutralButton( activity.getResources().getString(R.string.title_activity_block_driver),
                    (dialog, which) -> {
                        if(this.callback != null){
                            this.callback.onBlockClicked();
                        }
                        hide();
                    }
            );
            dlgAlert.setOnCancelListener(dialog1 -> hide());
            dialog = dlgAlert.create();
            // So must a window that goes without either, as when its activity is destroyed.
            dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    alertOn = false;
                }
            });
            dialog.show();
        }
    }

    private void hide() {
        // Clearing here and again on detach is harmless, since both paths only set the flag to
        // false.
        if (alertOn && dialog != null) {
            dialog.hide();
            alertOn = false;
        }
    }

    public interface IAction {
        void onStatisticsClicked();

        void onMessagingClicked();

        void onBlockClicked();
    }
}
