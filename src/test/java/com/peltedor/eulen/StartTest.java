/*
 * Robolectric tests for how the start screen routes. With no stored registration it starts
 * register with a regid extra. When registered, regid and versioncode are stored, it starts login
 * and passes the stored regid on.
 */
package com.peltedor.eulen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    @Test
    public void firstRunReachesRegisterWithRegistrationId() {
        Phone.launch(start.class, new Intent());
        Intent next = Phone.started(register.class);
        assertEquals(register.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("regid"));
    }

    @Test
    public void registeredRunReachesLogin() {
        // All three keys are set. With them, start goes on to login instead of registering again.
        Phone.context().getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE).edit()
                .putBoolean("registered", true).putString("regid", "r1").putInt("versioncode", 1).commit();
        Phone.launch(start.class, new Intent());
        Intent next = Phone.started(login.class);
        assertEquals(login.class.getName(), next.getComponent().getClassName());
        assertEquals("r1", next.getStringExtra("regid"));
    }
}
