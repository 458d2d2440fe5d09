/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for the app. A data message is
 * mapped to an action name and rebroadcast as an ordered broadcast limited to this package. When
 * no foreground process of the app is found, it is also shown as a notification that opens the
 * autologin activity with the same title and body extras. A message with a notification part
 * triggers a separate UPDATE_WAITING_TARGET broadcast. A new token is sent to the server with the
 * device's Android ID and the stored email and password, using the context captured in
 * attachBaseContext.
 */
package com.solteno.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.activity.ActivityAutologin;
import com.solteno.permission.Permission;
import com.solteno.requests.UpdateFirebaseInstanceId;
import com.solteno.responses.UpdateFirebaseInstanceIdResponse;
import com.solteno.util.AndroidId;
import com.solteno.util.NotificationHelper;

import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String UPDATE_WAITING_TARGET = "UPDATE_WAITING_TARGET";
    public static final String NOTIFICATION_GROUP_MESSAGING = "NOTIFICATION_GROUP_MESSAGING";
    private static final String TAG = "FirebaseMessagingSvc";
    Permission permission;
    private Context ctx;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Keeps the base context for onNewToken, which hands it to the static registration helper.
        ctx = base;
        permission =  new Permission(ctx);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Broadcast the data payload and show a notification when in background
        if(remoteMessage.getData().size() >0){
            boolean isBackground = isBackground(this);
            Log.d(TAG, "Message data payload: " + remoteMessage.getData() + " isBackground: " + isBackground);
            String action;
            // The "message" value is parsed as an integer: "1" gives NEW_WAITING_TARGET, "2" gives
            // VEHICLE_ARRIVED, and any other number, such as "7", falls to MESSAGE_TO_CUSTOMER.
            switch (Integer.valueOf(remoteMessage.getData().get("message"))){
                case 1:
                    action = "NEW_WAITING_TARGET";
                    break;
                case 2:
                    action = "VEHICLE_ARRIVED";
                    break;
                default:
                    action = "MESSAGE_TO_CUSTOMER";
                    break;
            }
            Intent intent = new Intent(action);
            intent.putExtra("title", remoteMessage.getData().get("title"));
            intent.putExtra("body", remoteMessage.getData().get("body"));
            // Only this app's receivers get it; the ordered broadcast lets them see the payload in
            // priority order.
            intent.setPackage(getPackageName());
            sendOrderedBroadcast(intent,null);
            if(isBackground){
                NotificationHelper helper = new NotificationHelper();
                Intent notificationIntent = new Intent(this, ActivityAutologin.class);
                // Copies the title and body extras so that tapping the notification delivers the
                // same payload as the broadcast.
                notificationIntent.putExtras(intent.getExtras());
                helper.ShowNotification(this,notificationIntent);
            }
        }
        // Log message body and request a waiting target update
        if(remoteMessage.getNotification()!=null){
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendOrderedBroadcast( new Intent(UPDATE_WAITING_TARGET).setPackage(getPackageName()),null);
        }
    }


    public static void sendRegistrationToServer(String token, Context ctx) {
        AndroidId aid = new AndroidId(ctx);
        String imei = aid.getAndroidId();

        // The callback logs success only when the response is an UpdateFirebaseInstanceIdResponse
        // whose Success flag is set; any other response type is logged as a failure.
        SendMessageTask instance =  new SendMessageTask((message, response) -> {
            if(response instanceof UpdateFirebaseInstanceIdResponse)
                if(((UpdateFirebaseInstanceIdResponse) response).Success)
                    Log.d(TAG,"FirebaseInstanceID updated with " + token);
                else Log.d(TAG,"Failed to update FirebaseInstanceID");
            else Log.d(TAG,"Failed to update FirebaseInstanceID");

        },ctx);
        Settings settings = Settings.getInstance(ctx);
        UpdateFirebaseInstanceId m = new UpdateFirebaseInstanceId(imei,token,settings.getEmail(),settings.getPassword());
        // Runs on the shared thread pool so the request is not queued behind other AsyncTasks on
        // the default serial executor.
        instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token,ctx);
    }



    /**
     * Reports the app as backgrounded unless some process at foreground importance lists this
     * package name, so an empty process list yields true.
     */
    public static boolean isBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
