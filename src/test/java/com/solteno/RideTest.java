package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galdavex.crveni.R;
import com.solteno.activity.ActivityChangeCreditCard;
import com.solteno.activity.ActivityPayment;
import com.solteno.activity.MessagingActivity;
import com.solteno.activity.RateRideActivity;
import com.solteno.model.MessagingListItem;
import com.solteno.model.Model;
import com.solteno.util.AppSettings;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

/** Following the ride: the main screen's status poll, cancel, chat, rating and payment, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private State.User user;

    @Before
    public void setUp() throws Exception {
        AppSettings.initialize(app);
        DispatchServer.start(app);
        user = State.addUser("ride" + State.users.size() + "@example.com", "pw", "Ana", "A", "+38160");
        user.verified = true;
        Settings s = Settings.getInstance(app);
        s.setEmail(user.email);
        s.setPassword("pw");
        s.setLoginAtive(true);
    }

    @After
    public void freeTheTaxis() {
        synchronized (State.class) {
            for (State.Order o : State.orders) if (o.user == user && o.step != State.NO_ORDER) State.cancel(o, 4);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** An order of the user; taken: a taxi has taken it. */
    private State.Order ride(boolean taken) {
        State.Order o = State.addOrder(user, "", 44.8130, 20.4600, "Terazije 27");
        if (taken) State.step(o);
        return o;
    }

    /** The extras MainActivity hands to the rating (or payment) screen. */
    private Intent rideExtras(Class<?> screen, State.Order o) {
        return new Intent(app, screen).putExtra("DeviceId", "dev1").putExtra("IdTarget", o.id).putExtra("latitude", 44.8)
                .putExtra("longitude", 20.4).putExtra("loginactive", true).putExtra("DriverName", "Marko")
                .putExtra("UnitId", "7").putExtra("maintosearch", true).putExtra("forcedConnectionUrl", (String) null);
    }

    @Test
    public void chatWithTheDriver() throws Exception {
        State.Order o = ride(true);
        MainActivity.idTarget = o.id;
        MessagingActivity chat = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        chat.<EditText>findViewById(R.id.txb_message).setText("I am at the gate");
        chat.onSendClick(null);
        ListView list = chat.findViewById(R.id.lst_messages);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        MessagingListItem mine = (MessagingListItem) list.getAdapter().getItem(0);
        assertEquals("I am at the gate", mine.getMessageText());
        assertEquals(3, mine.getMessageType());
        assertEquals("OK - " + o.unit.driver, ((MessagingListItem) list.getAdapter().getItem(1)).getMessageText());
        assertEquals("", chat.<EditText>findViewById(R.id.txb_message).getText().toString());
    }

    @Test
    public void ratingReachesTheServer() throws Exception {
        State.Order o = ride(false);
        RateRideActivity rate = Robolectric.buildActivity(RateRideActivity.class, rideExtras(RateRideActivity.class, o)).setup().get();
        assertEquals("7 - Marko", rate.<TextView>findViewById(R.id.tvDriverName).getText().toString());
        rate.<RatingBar>findViewById(R.id.ratingBarRide).setRating(4);
        rate.<EditText>findViewById(R.id.etNote).setText("Quick");
        rate.findViewById(R.id.btnConfirmRateRide).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
        assertTrue(rate.isFinishing());
        waitFor(() -> o.rating == 4f);
        assertEquals("Quick", o.ratingNote);
    }

    @Test
    public void cardPaymentIsReportedUnpaidAndHandsTheRideOn() throws Exception {
        State.Order o = ride(false);
        Model.estimatedPrice = "Estimated price: 300 to 350 RSD";
        ActivityPayment pay = Robolectric.buildActivity(ActivityPayment.class, rideExtras(ActivityPayment.class, o)).setup().get();
        assertEquals(app.getString(R.string.no_card_stored), pay.<TextView>findViewById(R.id.tvCard).getText().toString());
        assertEquals(Model.estimatedPrice, pay.<TextView>findViewById(R.id.tvAmount).getText().toString());
        pay.findViewById(R.id.btnPay).performClick();
        assertEquals(app.getString(R.string.payment_unpaid), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(o.id, shadowOf(pay).getResultIntent().getIntExtra("IdTarget", 0));

        ActivityChangeCreditCard card = Robolectric.buildActivity(ActivityChangeCreditCard.class).setup().get();
        assertEquals(app.getString(R.string.no_card_stored), card.<TextView>findViewById(R.id.tvCard).getText().toString());
        card.findViewById(R.id.btnChangeCard).performClick();
        assertEquals(app.getString(R.string.card_payment_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
