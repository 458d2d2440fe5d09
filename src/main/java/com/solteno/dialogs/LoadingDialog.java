/*
 * Overlays a loading layout with a message on top of an activity's content and removes it again. A
 * static flag allows one overlay at a time across all instances, so showLoading is ignored until
 * hideLoading runs on the instance that added the overlay.
 */
package com.solteno.dialogs;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdavex.crveni.R;

public class LoadingDialog {
    private LinearLayout loadingDialog;
    private static boolean alertOn;
    private String TAG = "LoadingDialog";
    private Activity activity;

    public LoadingDialog(Activity activity){
        this.activity = activity;
    }

    /**
     * The second parameter is not read.
     */
    public void showLoading(String txtMsg, View SmartUserView) {
        if (!alertOn) {
            Log.d(TAG, "showLoading");
            alertOn = true;
            LayoutInflater inflater = activity.getLayoutInflater();
            loadingDialog = (LinearLayout) inflater.inflate(R.layout.loading_dialog, null);
            // Each show adds a new view; hideLoading removes it again.
            activity.addContentView(loadingDialog, activity.getWindow().getAttributes());
            TextView tv = loadingDialog.findViewById(R.id.tvProgress);
            tv.setText(txtMsg);
            loadingDialog.setVisibility(View.VISIBLE);
            loadingDialog.bringToFront();
        }
    }
    public void hideLoading() {
        if (loadingDialog != null && alertOn) {
            Log.d(TAG, "hideLoading");
            loadingDialog.setVisibility(View.GONE);
            ((ViewGroup) loadingDialog.getParent()).removeView(loadingDialog);
            alertOn = false;
        }
    }
}
