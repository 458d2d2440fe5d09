/*
 * Shows the general terms in an alert with accept and cancel buttons and reports the choice to a
 * TermsInterface callback. A static flag keeps one terms alert open at a time across all
 * instances. Either button or the window detaching clears the flag.
 */
package com.solteno.dialogs;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galdavex.crveni.R;

public class TermsDialog {
    private AlertDialog dialog;
    /**
     * Shared by every TermsDialog, so an open alert from any instance blocks showTermsDialog on
     * all of them.
     */
    private static boolean alertOn;
    private Activity activity;
    /**
     * Overwritten on each showTermsDialog call, even while the alert is already open, and read
     * when a button is pressed. So the latest callback given to this instance receives the answer.
     */
    private TermsInterface callback;


    public interface TermsInterface {
        void onTermsAccepted();
        void onTermsCanceled();
    }

    public TermsDialog(Activity activity) {
        this.activity = activity;
    }

    public void showTermsDialog(TermsInterface terms) {
        this.callback = terms;
        if (!alertOn) {
            alertOn = true;
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity, R.style.AlertDialog);
            dlgAlert.setTitle(activity.getResources().getString(R.string.terms))
                    .setMessage(activity.getResources().getString(R.string.general_terms));
            dlgAlert.setPositiveButton(activity.getResources().getString(R.string.accept), (dialog, which) -> {
                        if (callback != null) {
                            callback.onTermsAccepted();
                        }
                        // Reports the callback first and then hides; hiding clears the flag, and
                        // the later detach clears it again.
                        hideTermsDialog();
                    }
            );
            dlgAlert.setNegativeButton(activity.getResources().getString(R.string.cancel),
                    (dialog, which) -> {
                        if (callback != null) {
                            callback.onTermsCanceled();
                        }
                        hideTermsDialog();
                    }
            );
            dialog = dlgAlert.create();
            // A window that goes without a button (back, outside tap, its activity destroyed)
            // clears the flag too, or no later terms dialog could open.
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

    private void hideTermsDialog() {
        if (alertOn && dialog != null) {
            dialog.hide();
            alertOn = false;
        }
    }
}
