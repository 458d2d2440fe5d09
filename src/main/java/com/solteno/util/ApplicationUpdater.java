/*
 * Compares the version the dispatch server reports with this build's VERSION_CODE and ends in one
 * of three outcomes: a connectivity toast, an up-to-date toast, or a dialog whose positive button
 * opens the reported Url. The held activity is the context for the toasts and the dialog, and it
 * also starts the view intent.
 */
package com.solteno.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solteno.SendMessageTask;
import com.solteno.requests.GetApplicationVersion;
import com.solteno.responses.TaxiMessageResponse;
import com.galdavex.crveni.BuildConfig;
import com.galdavex.crveni.R;

/**
 * Self-update of the admin build: asks the dispatch server for the newest version and, when it is
 * newer than this build, offers to open its download address.
 */
public class ApplicationUpdater {
    private final Activity activity;

    public ApplicationUpdater(Activity activity) {
        this.activity = activity;
    }

    public void checkForUpdate() {
        // Runs on AsyncTask's thread pool, so the check does not wait behind tasks queued on the
        // serial executor; the callback gets the parsed reply.
        new SendMessageTask((request, response) -> {
            if (!(response instanceof GetApplicationVersion) || response.getResponse() != TaxiMessageResponse.RESPONSE_OK) {
                Toast.makeText(activity, R.string.dialog_connectivity_error, Toast.LENGTH_LONG).show();
            } else if (((GetApplicationVersion) response).Version <= BuildConfig.VERSION_CODE) {
                Toast.makeText(activity, R.string.app_up_to_date, Toast.LENGTH_LONG).show();
            } else {
                String url = ((GetApplicationVersion) response).Url;
                new AlertDialog.Builder(activity, R.style.AlertDialog)
                        .setMessage(R.string.update_available)
                        .setPositiveButton(R.string.update, (dialog, which) ->
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetApplicationVersion());
    }
}
