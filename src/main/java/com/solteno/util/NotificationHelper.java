/*
 * Posts a high-priority notification built from an intent. channel makes sure the channel exists
 * and supplies its id, and ShowNotification wraps the same intent in a PendingIntent so that
 * tapping the notification opens it.
 */
package com.solteno.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galdavex.crveni.R;

/**
 * Shows a notification whose title and text come from the intent's "title" and "body" extras and
 * which opens that intent when tapped.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "ride_messages";

    /** The app's notification channel, created when first needed (Android 8+ drops a notification without one). */
    public static String channel(Context context) {
        // Below API 26 channels do not exist, so only the id is returned; creating an existing
        // channel again does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        return CHANNEL_ID;
    }

    public void ShowNotification(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TOP reuses an open
        // instance; the caller's own intent object is changed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The cast keeps the low 32 bits of the time in milliseconds, so notifications posted in
        // different milliseconds get different ids and do not replace one another.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
