/*
 * Robolectric tests that feed MyFirebaseMessagingService a new token and incoming messages, then
 * check their effects. The effects checked are the token stored on the server's user, the message
 * count and arrival dialog on the main screen, and reloads of the chat and waiting-order lists. A
 * last test checks the notification that opens autologin when the app is in the background. setUp
 * logs a user in and creates the service, whose onMessageReceived is then called directly. The
 * push helper confirms that each message went out as a broadcast, and await polls until the
 * screens have caught up.
 */
package com.solteno.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdavex.crveni.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.solteno.Booking;
import com.solteno.DatabaseHandler;
import com.solteno.MainActivity;
import com.solteno.Settings;
import com.solteno.activity.ActivityAutologin;
import com.solteno.activity.MessagingActivity;
import com.solteno.activity.WaitingTargetsActivity;
import com.solteno.dialogs.HapticDialog;
import com.solteno.util.AppSettings;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh in setUp for each test.
     */
    private MyFirebaseMessagingService service;
    private State.User user;
    /**
     * Set only by the test that builds MainActivity; tearDown checks it for null.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        AppSettings.initialize(app);
        DispatchServer.start(app);
        // Resets HapticDialog's private static alertOn to false through reflection, so a value
        // left by an earlier test in the same process does not carry over.
        Field open = HapticDialog.class.getDeclaredField("alertOn");
        open.setAccessible(true);
        open.set(null, false);
        // The same login as the screen tests: a verified user with matching credentials in
        // Settings, set before any screen or the service is built.
        user = State.addUser("push@example.com", "pw", "Pera", "Push", "+381607");
        user.verified = true;
        Settings settings = Settings.getInstance(app);
        settings.setEmail("push@example.com");
        settings.setPassword("pw");
        settings.setLoginActive(true);
        // Built and created through Robolectric so that its context is the test application;
        // onNewToken and onMessageReceived are then called on it directly.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy(); // its timers would run on into later tests
    }

    /**
     * Sends a data message whose message field holds the code the test picks, plus a title and
     * body. At least one broadcast must have been sent, or the get throws. The looper is then
     * idled so the receivers' work runs before the caller checks.
     */
    private void push(String message) {
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("message", message)
                .addData("title", "Crveni").addData("body", "Taxi news").build());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage()); // for this app's receivers alone
        ShadowLooper.idleMainLooper();
    }

    /**
     * The same polling as in the screen tests: up to 400 rounds of 25 ms sleep and 25 ms of looper
     * time, then an assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        service.onNewToken("token-42");
        // The token reaches State through UpdateFirebaseInstanceId, which stores it only for an
        // account whose credentials match.
        await(() -> "token-42".equals(user.firebaseToken));
    }

    @Test
    public void mainScreenCountsMessagesAndShowsTheArrival() throws Exception {
        app.getSharedPreferences("GDPR", Context.MODE_PRIVATE).edit().putBoolean("neverShowAgain", true).commit();
        // the driver writes during a ride, which the main screen follows (not polling the map's taxis, which ends the count)
        MainActivity.idTarget = State.addOrder(user, "", 44.8125, 20.4612, "Slavija 3").id;
        new DatabaseHandler(app).addStatus(new Booking("push@example.com", "pw", "true"));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The menu title without a count. After one message it must read as that title plus "
        // (1)".
        CharSequence plain = main.get().getText(R.string.btn_messages_text);
        NavigationView nav = main.get().findViewById(R.id.nav_view);
        push("3");
        assertEquals(plain + " (1)", nav.getMenu().findItem(R.id.nav_messages).getTitle().toString());

        // opening the chat reads the messages: the count goes back to none
        Robolectric.buildActivity(MessagingActivity.class).setup();
        // Compares the title as a CharSequence, so the count suffix must be gone entirely.
        await(() -> plain.equals(nav.getMenu().findItem(R.id.nav_messages).getTitle()));

        // A second push with code "2" must leave a dialog whose message is the taxi_arrived text.
        push("2");
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.taxi_arrived), text.getText().toString());
    }

    @Test
    public void chatReloadsOnAMessageToTheCustomer() throws Exception {
        State.Order order = State.addOrder(user, "", 44.8125, 20.4612, "Slavija 3");
        // The chat reads its messages for MainActivity.idTarget, so it must be set before the
        // screen is built.
        MainActivity.idTarget = order.id;
        MessagingActivity chat = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        ListView messages = chat.findViewById(R.id.lst_messages);
        await(() -> messages.getAdapter() != null);
        // The message is added only after the first load, so the list can reach one entry only
        // through the reload that the push triggers.
        State.addMessage(order, "I am outside", 1);
        push("3");
        await(() -> messages.getAdapter().getCount() == 1);
    }

    @Test
    public void waitingTargetsReloadOnNewAndUpdatedOrders() throws Exception {
        WaitingTargetsActivity screen = Robolectric.buildActivity(WaitingTargetsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvWaitingTargets);
        await(() -> list.getAdapter() != null);
        // Baseline count of waiting orders left by earlier tests; each step below expects exactly
        // one more.
        int count = list.getAdapter().getItemCount();
        State.addOrder(user, "", 44.8125, 20.4612, "Vracar 9");
        push("1");
        await(() -> list.getAdapter().getItemCount() == count + 1);

        // a notification message (no data) asks for an update of the list
        State.addOrder(user, "", 44.8125, 20.4612, "Vracar 11");
        // Called directly rather than through push, so no broadcast check is made here.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("gcm.n.e", "1").addData("gcm.n.body", "New order").build());
        await(() -> list.getAdapter().getItemCount() == count + 2);
    }

    @Test
    public void inTheBackgroundANotificationOpensAutologin() throws Exception {
        // The only running process listed is this app's, marked IMPORTANCE_CACHED, so the service
        // finds the app not in the foreground and posts a notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pkgList = new String[] {app.getPackageName()};
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push("2");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification's PendingIntent must open ActivityAutologin and carry the pushed body
        // as the body extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityAutologin.class.getName(), opens.getComponent().getClassName());
        assertEquals("Taxi news", opens.getStringExtra("body"));
    }
}
