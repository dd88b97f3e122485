/*
 * Shared helper for the Robolectric tests. setUp resets the app's static state, gives this phone
 * an enabled NFC adapter and starts MessageServer on the port of R.string.server. waitFor runs the
 * main looper while polling a condition, and started, dialog and await build on it to wait for
 * activities, dialogs and ServerClient answers. register drives the register screen to the main
 * screen. Peer registers a second account through ServerClient and takes from main.buildBeam the
 * keys that account would beam, which send uses up one at a time. setUp must run first in every
 * test, because the other helpers use the database and the server it prepares.
 */
package com.peltedor.eulen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;

import com.peltedor.eulen.server.MessageServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shared test helper: this phone's NFC and the server replacement, the waits for background
 * work, registration through the screens, and the other phone as a second account on the server.
 */
class Phone {
    static final String PASSPHRASE = "correct horse";
    static final String PIN = "1234";

    /** A new account name: the server replacement keeps its accounts while this JVM runs. */
    static String account(String name) {
        // The nanoTime suffix makes each call distinct, so a test that runs again in the same JVM
        // never meets an account already stored on the server.
        return name + System.nanoTime() + "@example.org";
    }

    static String query(String sql, String... args) {
        // Returns the first column of the first row, or null when no row matches. The cursor is
        // closed either way.
        try (Cursor cursor = ((app) context()).getDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Gives this phone an enabled NFC adapter and starts the server replacement. The app's static
     * state outlives a test in this JVM, so it starts over as in a new process.
     */
    static void setUp() throws Exception {
        ((app) context()).closeDatabase();
        // Each entry is "class.field". For example, "login.nfcPassphrase" splits into the class
        // com.peltedor.eulen.login and its field nfcPassphrase. Setting it with a null target only
        // works because these fields are static.
        for (String field : new String[]{"app.databaseFile", "login.nfcPassphrase", "login.savedPassphrase"}) {
            java.lang.reflect.Field f = Class.forName("com.peltedor.eulen." + field.split("\\.")[0]).getDeclaredField(field.split("\\.")[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context())).setEnabled(true);
        // The port is taken from the same server URL that ServerClient reads, so the app's
        // requests reach this replacement.
        MessageServer.start(Uri.parse(context().getString(R.string.server)).getPort());
    }

    /** Runs the UI thread until the condition holds, while background work goes on. */
    static <T> T waitFor(Supplier<T> condition) {
        // Gives up after 800 rounds with a 25 ms sleep each, which is about 20 seconds plus the
        // time spent idling.
        for (int i = 0; i < 800; i++) {
            // Runs the tasks queued on the main looper, so answers that background threads posted
            // there are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            // Null and Boolean.FALSE mean "not yet". Any other value ends the wait and is
            // returned, so a boolean condition returns TRUE and an object condition returns the
            // object.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The next activity of that type started; others started before it are passed over. */
    static Intent started(Class<? extends Activity> type) {
        return waitFor(() -> {
            // Drains the started-activity queue. Intents for other types are consumed here, so a
            // later started() call will not see them. Returning null keeps the wait going.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (next.getComponent().getClassName().equals(type.getName())) return next;
            return null;
        });
    }

    /** Waits for a dialog showing a message that starts with text. */
    static android.app.AlertDialog dialog(String text) {
        return waitFor(() -> {
            android.app.AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is checked, and it must be showing. Matching on a prefix lets
            // callers pass just the start of a longer message.
            return latest != null && latest.isShowing() && dialogMessage().startsWith(text) ? latest : null;
        });
    }

    /** Presses a dialog button; the dialog hands the click on through the UI thread. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click handler runs from the main looper, so idling here makes its effects visible
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setClass points the caller's intent at the type. setup() takes the activity through
        // create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(type, intent.setClass(context(), type)).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers account through the register screen and returns the main screen it reaches. */
    static main register(String account) {
        register screen = launch(register.class, new Intent().putExtra("regid", "regid-1"));
        type(screen, R.id.editTextAccount, account);
        type(screen, R.id.editTextPassphrase, PASSPHRASE);
        type(screen, R.id.editTextPin, PIN);
        // The button handler ignores its View argument here, so null stands in for the clicked
        // button.
        screen.registerButton(null);
        // Robolectric records activity starts without running them, so main is launched by hand
        // from the intent that register started.
        return launch(main.class, started(main.class));
    }

    /** A ServerClient request's answer: onSuccess's JSON, or the error word as a String. */
    static Object await(java.util.function.Consumer<ResponseListener> request) {
        // The listener may be called from a background thread. The AtomicReference makes the
        // answer visible to the thread that polls it in waitFor.
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new ResponseListener() {
            public void onError(int id, String error) {
                answer.set(error);
            }

            public void onSuccess(int id, JSONObject result) {
                answer.set(result);
            }

            public void onCursorResult(int id, Cursor cursor) {
                // A null cursor is stored as the string "null", so that waitFor still sees an
                // answer and stops waiting.
                answer.set(cursor == null ? "null" : cursor);
            }
        });
        return waitFor(answer::get);
    }

    /** The other phone: a second account on the server, with the keys it beamed to this phone. */
    static class Peer {
        final String account;
        final String userId;
        final String password;
        final ServerClient client;
        final List<String[]> sendKeys = new ArrayList<>();
        final BeamMessage beam;

        Peer(Activity activity, String account) throws Exception {
            this.account = account;
            // Casts to JSONObject, which throws if registration answered with an error word
            // instead. In the answer, "data" holds the user id and "password" holds the device
            // password.
            JSONObject registered = (JSONObject) await(listener ->
                    new ServerClient(activity, activity, listener, account).registerDevice("peer-regid", 1));
            userId = registered.getString("data");
            password = registered.getString("password");
            // Built with a null listener: the calls made through it below (sendMessage,
            // listMessages) return their answers directly.
            client = new ServerClient(activity, activity, null, account, password);
            beam = main.buildBeam(userId, account);
            // After the first three fields, the fields come in triples. Only triples whose third
            // value is "1" become send keys. For example, nine fields are read at i=3 and i=6.
            for (int i = 3; i < beam.fields.length; i += 3)
                if (beam.fields[i + 2].equals("1")) sendKeys.add(new String[]{beam.fields[i], beam.fields[i + 1]});
        }

        /** The beamed values as the receiving beam screen parses them. */
        String[] beamed() throws Exception {
            // Reads the first record's payload as a JSON array of strings, using the platform's
            // default charset.
            JSONArray json = new JSONArray(new String(beam.message.getRecords()[0].getPayload()));
            String[] values = new String[json.length()];
            for (int i = 0; i < values.length; i++) values[i] = json.getString(i);
            return values;
        }

        /** Sends text to user to with its next key; returns the server's answer. */
        JSONObject send(String to, String text) {
            // Each key is used once, in beam order. Once all keys are used, remove(0) throws
            // IndexOutOfBoundsException.
            String[] key = sendKeys.remove(0);
            // The text is encrypted with the key's second value, and the first value goes into the
            // Contact alongside the ciphertext.
            return client.sendMessage(new Contact(to, key[0], new ComposeHelper().encryptMessage(text, key[1].toCharArray())));
        }

        JSONArray inbox() throws Exception {
            JSONObject list = client.listMessages();
            // Fails the test if the server reports no success, before the messages array is read.
            assertTrue(list.getBoolean("success"));
            return list.getJSONArray("messages");
        }
    }
}
