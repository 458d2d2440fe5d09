/*
 * Books a ride with AddTarget through SendMessageTask and reads the reply as a LoginResponse,
 * checking the login status codes for a wrong password and an unconfirmed account.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solteno.requests.AddTarget;
import com.solteno.responses.LoginResponse;
import com.solteno.util.AppSettings;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.dispatch.DispatchServer;

/** Exchanges through SendMessageTask and the dispatch-server stand-in that no screen test takes, read as the screens read them. */
@RunWith(RobolectricTestRunner.class)
public class StandInRoundTripTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppSettings.initialize(app);
        DispatchServer.start(app);
    }

    /**
     * Every field except the credentials is fixed (address, coordinates, the current time, an
     * empty IMEI), so only e-mail and password differ between calls; the reply is cast because its
     * login status is what the test reads.
     */
    private LoginResponse book(String email, String password) {
        return (LoginResponse) new SendMessageTask(null, app).executeSynchronously(new AddTarget(app).setEmail(email)
                .setPassword(password).setAddress("Terazije 27").setLat(44.8130).setLon(20.4600).setBookAtTime(new Date()).setImei(""));
    }

    @Test
    public void bookingIsRefusedForAWrongPasswordOrAnUnconfirmedAccount() {
        assertEquals(1, book("demo@example.com", "wrong12").getLoginStatus()); // an array reply
        // Status 2 marks an unconfirmed account with the right password, against 1 for a wrong
        // password; neither account is added here, so both must already exist in State.
        assertEquals(2, book("unconfirmed@example.com", "demo123").getLoginStatus());
    }
}
