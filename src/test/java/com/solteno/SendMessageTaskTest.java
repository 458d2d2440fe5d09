/*
 * Checks SendMessageTask against DispatchServer in three ways. An asynchronous run must call its
 * listener on the main looper. A synchronous run must parse an array reply back into the request
 * object. A run aimed at an address where nothing answers must come back with response code 1.
 * Each test seeds users or orders through State after setUp has started the server. The static
 * currentConnection override is cleared after every test so that one test's address does not carry
 * into the next.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.solteno.requests.GetOrderHistory;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UserHasCompanyOrders;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UserHasCompanyOrdersResponse;
import com.solteno.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.dispatch.DispatchServer;
import standin.dispatch.State;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so the State seeding inside each test happens only after the server
     * has been started.
     */
    @Before
    public void setUp() throws Exception {
        AppSettings.initialize(app);
        DispatchServer.start(app);
    }

    @After
    public void tearDown() {
        // currentConnection is static and survives between tests; noServerGivesResponseOne points
        // it at a dead port, so it is set back to null here.
        SendMessageTask.currentConnection = null;
    }

    @Test
    public void objectReplyReachesTheListenerOnTheMainThread() throws Exception {
        // The company flag on this user is what the final assertion expects to come back as true
        // from UserHasCompanyOrders.
        State.addUser("firm@example.com", "pw", "Ana", "Firm", "+381601").company = true;
        UserHasCompanyOrders request = new UserHasCompanyOrders();
        request.setEmail("firm@example.com");
        // A one-element array lets the lambda store the response, since locals captured by a
        // lambda must be effectively final.
        TaxiMessageResponse[] got = new TaxiMessageResponse[1];
        SendMessageTask task = new SendMessageTask((sent, response) -> {
            // Fails inside the callback if the listener runs on a worker thread instead of the
            // main looper.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            got[0] = response;
        }, app);
        // get() waits only for the background work on the pool thread; the result is posted to the
        // main looper, so the listener has not run yet here.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request).get();
        // Drains the main looper so the posted result reaches the listener before got[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((UserHasCompanyOrdersResponse) got[0]).getUserHasCompanyOrders());
    }

    @Test
    public void arrayReplyGoesToTheArrayParser() {
        State.User user = State.addUser("rider@example.com", "secret", "Ivo", "Rider", "+381602");
        user.verified = true;
        // The next line advances the order through State until its step is State.NO_ORDER; the
        // assertions then expect exactly one history entry for it.
        State.Order order = State.addOrder(user, "", 44.8130, 20.4600, "Knez Mihailova 1");
        while (order.step != State.NO_ORDER) State.step(order);
        GetOrderHistory history = new GetOrderHistory().setEmail("rider@example.com").setPassword("secret");
        // Sent through its base type TaxiMessage, but the parsed list lands on the concrete
        // history object, which is why history is kept for the assertions.
        TaxiMessage request = history;
        // With a null listener, executeSynchronously hands the response back directly, so no
        // callback is involved.
        TaxiMessageResponse response = new SendMessageTask(null, app).executeSynchronously(request);
        // 0 is the success code, in contrast with 1 for an unreachable server in the last test.
        assertEquals(0, response.getResponse());
        // OrderHistoryArray is filled on the request object itself, not on the returned response.
        assertEquals(1, history.OrderHistoryArray.size());
        assertEquals("Knez Mihailova 1", history.OrderHistoryArray.get(0).Street);
        assertEquals(order.unit.code, history.OrderHistoryArray.get(0).UnitCode);
    }

    @Test
    public void noServerGivesResponseOne() throws Exception {
        SendMessageTask.currentConnection = "localhost:9"; // nothing listens on the discard port
        UserHasCompanyOrders request = new UserHasCompanyOrders();
        request.setEmail("firm@example.com");
        // 1 is the code for a failed connection; the e-mail never has to exist in State because no
        // request arrives anywhere.
        assertEquals(1, new SendMessageTask(null, app).executeSynchronously(request).getResponse());
    }
}
