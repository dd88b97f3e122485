/*
 * Robolectric tests for the register and login screens against MessageServer. Registering stores
 * the account and the registered flag, an empty account fails validation, an unreachable server is
 * reported as "http", and login succeeds with the right PIN and is refused with a wrong one. Each
 * test starts from Phone.setUp.
 */
package com.peltedor.eulen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterLoginTest {
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        prefs = Phone.context().getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE);
    }

    @Test
    public void registrationReachesMain() {
        String account = Phone.account("anna");
        main screen = Phone.register(account);
        assertFalse(screen.isFinishing());
        assertEquals(account, prefs.getString("account", null));
        assertTrue(prefs.getBoolean("registered", false));
    }

    @Test
    public void emptyAccountShowsValidationErrorAndSendsNothing() {
        register screen = Phone.launch(register.class, new Intent().putExtra("regid", "r"));
        Phone.type(screen, R.id.editTextPassphrase, Phone.PASSPHRASE);
        Phone.type(screen, R.id.editTextPin, Phone.PIN);
        screen.registerButton(null);
        // Checked right away without waiting, so the validation dialog is shown synchronously by
        // registerButton.
        assertEquals(screen.getString(R.string.alert_validation),
                Phone.dialogMessage());
        assertTrue(screen.findViewById(R.id.buttonRegister).isEnabled());
    }

    @Test
    public void unreachableServerIsReportedAsHttp() {
        register screen = Phone.launch(register.class, new Intent().putExtra("regid", "r"));
        Resources base = screen.getResources();
        // These Resources answer port 1 of localhost for the server URL, where nothing listens,
        // and defer to the real resources for every other string.
        Resources offline = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.server ? "https://localhost:1/" : base.getString(id);
            }
        };
        // the request, off the UI thread, goes to a port where no server listens
        Context context = new ContextWrapper(screen) {
            @Override
            public Resources getResources() {
                // Only lookups made off the UI thread see the offline URL, so the screen itself
                // keeps its real resources while the request fails.
                return Looper.myLooper() == Looper.getMainLooper() ? base : offline;
            }
        };
        // The failed connection reaches onError with the word "http", which await returns as a
        // String.
        assertEquals("http", Phone.await(listener -> new ServerClient(screen, context, listener, Phone.account("dora")).registerDevice("r", 1)));
    }

    /**
     * A fresh login screen submitted with the registered passphrase and the given PIN.
     */
    private login loginWith(String pin) {
        login screen = Phone.launch(login.class, new Intent());
        Phone.type(screen, R.id.editTextPassphraseLogin, Phone.PASSPHRASE);
        Phone.type(screen, R.id.editTextPinLogin, pin);
        screen.loginButton(null);
        return screen;
    }

    @Test
    public void loginWithRegisteredPassphraseAndPinReachesMain() {
        Phone.register(Phone.account("bert"));
        ((app) Phone.context()).closeDatabase();
        loginWith(Phone.PIN);
        Intent next = Phone.started(main.class);
        assertEquals(main.class.getName(), next.getComponent().getClassName());
        assertFalse(Phone.launch(main.class, next).isFinishing());
    }

    @Test
    public void wrongPinShowsLoginErrorAndResetsForm() {
        Phone.register(Phone.account("carl"));
        ((app) Phone.context()).closeDatabase();
        login screen = loginWith("9999");
        assertEquals(screen.getString(R.string.alert_login_error),
                Phone.dialogMessage());
        // A refused login clears the PIN field and re-enables the login button for another try.
        assertEquals("", ((EditText) screen.findViewById(R.id.editTextPinLogin)).getText().toString());
        assertTrue(screen.findViewById(R.id.buttonLogin).isEnabled());
    }
}
