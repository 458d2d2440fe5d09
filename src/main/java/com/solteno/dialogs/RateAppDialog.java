/*
 * Counts app launches in private preferences and, once enough launches and days have passed since
 * the first one, overlays a rate-the-app panel on the activity. appLaunched updates the counters
 * and decides whether to show the panel. showRateDialog builds the panel and wires its three
 * buttons. Both share one preferences editor, so the never-show choice is written through it. With
 * extra mode on and a view given, the panel's background becomes a blurred copy of that view.
 */
package com.solteno.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.renderscript.RenderScript;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solteno.util.AppSettings;
import com.solteno.util.BlurProcessor;
import com.solteno.util.LowMemoryBitmap;
import com.galdavex.crveni.R;

public class RateAppDialog {
    /**
     * Both thresholds must be met: at least three launches and at least three days since the first
     * recorded launch.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;


    public static void appLaunched(Context context, View smartUserView) {

        SharedPreferences prefs = context.getSharedPreferences("AppRate", Context.MODE_PRIVATE);
        // Once the never-show button has set this, the method returns before counting, so the
        // launch count stops growing.
        if (prefs.getBoolean("neverShowAgain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
        // Zero means no first launch was stored, so the current time is recorded and this launch
        // starts the day count.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_first_launch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The day offset is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int.
            // Once both checks pass, the panel appears on every later launch until the never-show
            // button is pressed.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                Bitmap blurredScreen = null;
                if (smartUserView != null && AppSettings.getEnableEkstraMode()) {
                    LowMemoryBitmap bmpBlur = BlurProcessor.getLowMemoryBitmapFromView(smartUserView, context);
                    // The RenderScript context is created for this one blur and destroyed right
                    // after it.
                    RenderScript rs = RenderScript.create(context.getApplicationContext());
                    blurredScreen = new BlurProcessor(rs).blur(bmpBlur.getBitmap(), 10, 1);
                    rs.destroy();
                }

                View rlRateAppDialog = showRateDialog(context, editor);

                if (rlRateAppDialog != null && blurredScreen != null && AppSettings.getEnableEkstraMode()) {
                    rlRateAppDialog.setBackground(new BitmapDrawable(context.getResources(), blurredScreen));
                }
            }
        }

        // Saves the launch count and the first-launch date. The never-show button writes later
        // through this same editor, using commit.
        editor.apply();
    }



    /**
     * The context must be an Activity, since the panel is added to its content view. Returns the
     * inner layout, which is the view that receives the blurred background.
     */
    private static View showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        RelativeLayout rateAppDialog = (RelativeLayout) inflater.inflate(R.layout.rate_app_dialog, null);
        activity.addContentView(rateAppDialog, activity.getWindow().getAttributes());
        RelativeLayout rlRateAppDialog = rateAppDialog.findViewById(R.id.rlRateAppDialog);
        TextView tvRateAppMessage = rateAppDialog.findViewById(R.id.tvRateAppMessage);
        String message = context.getResources().getString(R.string.rate_app_message).replace("{0}", AppSettings.getAppName());
        tvRateAppMessage.setText(message);
        rateAppDialog.setVisibility(View.VISIBLE);
        rateAppDialog.bringToFront();
        Button btnRate = rateAppDialog.findViewById(R.id.btnRate);
        Button btnRemindMeLater = rateAppDialog.findViewById(R.id.btnRemindMeLater);
        Button btnNeverShowAgain = rateAppDialog.findViewById(R.id.btnNeverShowAgain);
        btnRate.setOnClickListener(v -> {
            rateAppDialog.setVisibility(View.GONE);
            // Opens the store page for this package; nothing opens if no app handles market links.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });

        // Only hides the panel and leaves the counters untouched, so the panel shows again on the
        // next launch.
        btnRemindMeLater.setOnClickListener(v -> rateAppDialog.setVisibility(View.GONE));

        btnNeverShowAgain.setOnClickListener(v -> {
            rateAppDialog.setVisibility(View.GONE);
            if (editor != null) {
                editor.putBoolean("neverShowAgain", true);
                editor.commit();
            }
        });
        return rlRateAppDialog;
    }
}
