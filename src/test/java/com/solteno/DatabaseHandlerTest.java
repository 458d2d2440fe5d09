/*
 * Checks, with Robolectric's application context, that DatabaseHandler holds a single booking
 * status: with nothing stored it reads "false", and each addStatus overwrites the stored value.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @Test
    public void storesOneBookingAndReadsItsStatusBack() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // A fresh database has no booking yet and reads as "false".
        assertEquals("false", db.getStatus());

        db.addStatus(new Booking("ana@example.com", "secret", "true"));
        assertEquals("true", db.getStatus());

        // the next booking replaces the first one
        db.addStatus(new Booking("ana@example.com", "secret", "false"));
        assertEquals("false", db.getStatus());
    }
}
