package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solteno.model.GetStatus;
import com.solteno.requests.AddTarget;
import com.solteno.responses.AddTargetResponse;
import com.solteno.responses.GetStatusResponse;
import com.solteno.util.AppSettings;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

/** Following a ride: each GetStatus poll through SendMessageTask moves it one step, as the main screen reads it. */
@RunWith(RobolectricTestRunner.class)
public class StandInRideStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private GetStatusResponse poll(String email) {
        return (GetStatusResponse) new SendMessageTask(null, app).executeSynchronously(new GetStatus(app).setEmail(email).setPassword("pw").setImei(""));
    }

    @Test
    public void eachPollMovesTheRideOneStep() throws Exception {
        AppSettings.initialize(app);
        DispatchServer.start(app);
        String email = StandInRoundTripTest.user("ride@example.com");
        AddTarget booking = new AddTarget(app).setEmail(email).setPassword("pw").setAddress("Terazije 27").setLat(44.8130).setLon(20.4600)
                .setDestinationLat(44.8133).setDestinationLon(20.4702).setBookAtTime(new Date()).setImei("");
        int id = ((AddTargetResponse) new SendMessageTask(null, app).executeSynchronously(booking)).getIdTarget();

        assertEquals(GetStatusResponse.STATUS_SEARCHING_FOR_TAXI, poll(email).getStatus());
        GetStatusResponse coming = poll(email);
        State.Unit unit = State.order(id).unit;
        assertEquals(GetStatusResponse.STATUS_DRIVING, coming.getStatus());
        assertEquals(String.valueOf(unit.id), coming.getUnitId());
        assertEquals(unit.driver, coming.getDriverName());
        assertFalse(coming.getDriverAtLocation());
        int eta = State.seconds(State.meters(coming.getUnitLat() / 1E6, coming.getUnitLon() / 1E6, 44.8130, 20.4600));
        assertTrue(eta > 0);
        assertEquals(String.format("%02d:%02d", eta / 60, eta % 60), coming.getArrivalTime());
        GetStatusResponse atPickup = poll(email);
        assertTrue(atPickup.getDriverAtLocation());
        assertEquals(44.8130, atPickup.getUnitLat() / 1E6, 1e-6);
        assertEquals(GetStatusResponse.STATUS_CUSTOMER_IN_CAR, poll(email).getStatus());
        assertEquals(GetStatusResponse.STATUS_BOOK_COMPLETE, poll(email).getStatus());
        GetStatusResponse over = poll(email);
        assertEquals(0, over.getResponse());
        assertEquals(GetStatusResponse.STATUS_NO_ORDER, over.getStatus());
    }
}
