/*
 * Checks the launcher screen that starts from credentials kept in Settings. It must check them
 * with DispatchServer, finish, and start MainActivity with a connection-state extra. launch writes
 * the credentials, builds ActivityAutologin, polls the main looper until it finishes and returns
 * that extra. The tests compare the extra with the Globals states for a confirmed login, an
 * unconfirmed login and an empty one.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solteno.Globals;
import com.solteno.MainActivity;
import com.solteno.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAutologinTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DispatchServer.start(app);
    }

    /** Starts the launcher with this stored login and returns the connection state it hands to MainActivity. */
    private int launch(String email, String password) throws InterruptedException {
        Settings.getInstance(app).setEmail(email);
        Settings.getInstance(app).setPassword(password);
        ActivityAutologin a = Robolectric.buildActivity(ActivityAutologin.class).setup().get();
        // Polls for up to about 15 s, draining the main looper and sleeping so the request thread
        // can answer.
        for (int i = 0; i < 1500 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(a.isFinishing());
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // -1 comes back when the extra is missing, which matches none of the expected states.
        return main.getIntExtra(Globals.EXTRA_CONNECTION_STATE, -1);
    }

    @Test
    public void storedLoginIsCheckedWithTheServer() throws Exception {
        assertEquals(Globals.REGISTERED, launch("demo@example.com", "demo123"));
        assertTrue(Settings.getInstance(app).getLoginActive());
        // The name stored in Settings comes from the server's answer, since the test stored only
        // e-mail and password.
        assertEquals("Demo", Settings.getInstance(app).getName());
    }

    @Test
    public void unconfirmedOrMissingLoginOpensMainLoggedOut() throws Exception {
        assertEquals(Globals.NOT_VERIFIED, launch("unconfirmed@example.com", "demo123"));
        // Empty credentials still lead to MainActivity, with NOT_LOGGED_IN.
        assertEquals(Globals.NOT_LOGGED_IN, launch("", ""));
    }
}
