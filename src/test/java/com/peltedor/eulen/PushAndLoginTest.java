/*
 * Robolectric tests for push handling, wiping, re-registering, NFC tag writing and tag login, the
 * remembered passphrase and the account chooser. Each test starts from Phone.setUp and a fresh
 * account name, and most register first so that a database and preferences exist. A push is
 * simulated by sending the GCM receive broadcast and then running the GcmIntentService it starts
 * on this thread. Screens are driven through their button handlers, and started activities are
 * launched by hand.
 */
package com.peltedor.eulen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushAndLoginTest {
    /**
     * The MIME type of the NDEF record that login tags carry. It is checked on the written tag and
     * used to build the read tag.
     */
    static final String LOGIN = "application/vnd.com.peltedor.eulen.login";
    SharedPreferences prefs;
    String account;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // These are the app's own preferences, so tests can seed keys such as synctime and regid
        // and check keys such as account and passphrase.
        prefs = Phone.context().getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE);
        account = Phone.account("me");
    }

    /** GCM delivers a push: the broadcast, then the wakeful service it started. */
    private void push(String message) {
        // The message extra selects the push case. The tests below use "sync", "full" and
        // "password".
        Phone.context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the service start instead of running it, so the intent is taken here
        // and handed to buildIntentService, which runs handleIntent synchronously.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        // Requires that the latest wake lock has been released by the time the service has
        // finished.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String lastNotification() {
        List<Notification> all = notifications();
        // Reads the text of the most recently posted notification.
        return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushNotifiesAndTellsMainToSync() throws Exception {
        main screen = Phone.register(account);
        Phone.Peer peer = new Phone.Peer(screen, Phone.account("peer"));
        // The peer sends this phone's user a message, so the sync push has something to fetch.
        peer.client.sendMessage(new Contact(((app) screen.getApplication()).getUsername(), "", peer.userId));
        // synctime is seeded with 5, so the assertion below shows that the sync push reset it to
        // 0.
        prefs.edit().putLong("synctime", 5).commit();
        push("sync");
        assertEquals(screen.getString(R.string.notification_gcm), lastNotification());
        assertEquals(0, prefs.getLong("synctime", -1));
        ListFragment messages = (ListFragment) screen.getFragmentManager().findFragmentById(R.id.messageContainer);
        // Waits until main's message list shows the single message, which shows that main synced
        // after the push.
        Phone.waitFor(() -> messages.getListAdapter().getCount() == 1);
        push("full");
        assertEquals(screen.getString(R.string.message_inbox_full_server), lastNotification());
        push("password");
        assertEquals(screen.getString(R.string.gcm_bad_password), lastNotification());
        prefs.edit().putBoolean("notifications", false).commit();
        // With notifications turned off, the next push must post nothing new. The count taken here
        // is compared after it.
        int posted = notifications().size();
        push("sync");
        assertEquals(posted, notifications().size());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // Action and message are compared in one string. Even without a notification, main is
        // still told to sync.
        assertEquals(main.class.getName() + "sync", last.getAction() + last.getStringExtra("message"));
    }

    @Test
    public void wipeDeletesDatabaseAndPreferencesThenRegisters() {
        Phone.register(account);
        // The file is read while it exists, so the wait at the end can check that the wipe deleted
        // it.
        File database = ((app) Phone.context()).getDatabaseFile();
        assertTrue(database.exists());
        // settings that would send start on to login at once: it waits for the wipe instead
        prefs.edit().putString("regid", "r1").putInt("versioncode", 1).commit();
        start screen = Phone.launch(start.class, new Intent().putExtra("delete", "delete"));
        // background work runs in turn: the wipe, then what its answer started, have run
        for (int i = 0; i < 2; i++) Phone.await(listener -> new ContactManager(screen, screen, listener).queryPending(1));
        // Exactly one activity, register, is started. The second check shows that login was not
        // started as well.
        assertEquals(register.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Polls, because the file and the account key may be removed after register has started.
        Phone.waitFor(() -> !database.exists() && !prefs.contains("account"));
    }

    @Test
    public void reregisteringAsksAndYesDeletesTheOldAccount() {
        Phone.register(account);
        // A new regid for an account that is already registered, so registering asks before
        // replacing it.
        register screen = Phone.launch(register.class, new Intent().putExtra("regid", "r2"));
        Phone.type(screen, R.id.editTextAccount, account);
        Phone.type(screen, R.id.editTextPassphrase, Phone.PASSPHRASE);
        Phone.type(screen, R.id.editTextPin, Phone.PIN);
        screen.registerButton(null);
        // Declining keeps the old account and re-enables the register button, as the next line
        // checks.
        Phone.press(Phone.dialog(screen.getString(R.string.alert_reregister)), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen.findViewById(R.id.buttonRegister).isEnabled());
        screen.registerButton(null);
        // Accepting deletes the old account, and registration goes on to the main screen.
        Phone.press(Phone.dialog(screen.getString(R.string.alert_reregister)), AlertDialog.BUTTON_POSITIVE);
        Phone.launch(main.class, Phone.started(main.class));
    }

    @Test
    public void tagTappedWhileRegisteringGetsThePassphraseHash() {
        register screen = Phone.launch(register.class, new Intent().putExtra("regid", "r3"));
        Phone.type(screen, R.id.editTextAccount, account);
        Phone.type(screen, R.id.editTextPassphrase, Phone.PASSPHRASE);
        Phone.type(screen, R.id.editTextPin, Phone.PIN);
        NdefMessage[] written = new NdefMessage[1];
        // A proxy stands in for the NFC service behind the Tag. It keeps the message passed as
        // ndefWrite's second argument, answers true to boolean calls and 0 to int calls, and null
        // otherwise.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) written[0] = (NdefMessage) args[1];
                    return method.getReturnType() == boolean.class ? (Object) true : method.getReturnType() == int.class ? (Object) 0 : null;
                });
        // One technology entry with empty extras, backed by the proxy. setConnectedTechnology
        // below uses the same value.
        Tag tag = new Tag(new byte[]{1}, new int[]{6}, new Bundle[]{new Bundle()}, 1, 0, service);
        // Robolectric's connect() leaves the tag unmarked: mark it as the NFC service would
        tag.setConnectedTechnology(6);
        // Delivered straight to onNewIntent, the way the system hands a discovered tag to a
        // running activity.
        screen.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        NdefRecord record = written[0].getRecords()[0];
        assertEquals(LOGIN, record.toMimeType());
        // The tag holds the passphrase's hash as computed by EulenUtils.sha1, not the passphrase
        // itself.
        assertEquals(new EulenUtils().sha1(Phone.PASSPHRASE), new String(record.getPayload()));
        Phone.launch(main.class, Phone.started(main.class));
    }

    @Test
    public void tagLoginNeedsOnlyThePin() {
        Phone.register(account);
        ((app) Phone.context()).closeDatabase();
        // A tag like the one written in the test above: the login MIME type and the passphrase
        // hash.
        NdefMessage tag = new NdefMessage(NdefRecord.createMime(LOGIN, new EulenUtils().sha1(Phone.PASSPHRASE).getBytes()));
        login screen = Phone.launch(login.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(LOGIN)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag}));
        EditText passphrase = screen.findViewById(R.id.editTextPassphraseLogin);
        // A tag login shows placeholder text in a disabled passphrase field, so only the PIN is
        // typed.
        assertEquals(screen.getString(R.string.text_passphrase), passphrase.getText().toString());
        assertFalse(passphrase.isEnabled());
        Phone.type(screen, R.id.editTextPinLogin, Phone.PIN);
        screen.loginButton(null);
        Phone.launch(main.class, Phone.started(main.class));
    }

    @Test
    public void rememberedPassphraseNeedsOnlyThePinUntilCleared() {
        Phone.register(account);
        ((app) Phone.context()).closeDatabase();
        login screen = Phone.launch(login.class, new Intent());
        Phone.type(screen, R.id.editTextPassphraseLogin, Phone.PASSPHRASE);
        Phone.type(screen, R.id.editTextPinLogin, Phone.PIN);
        // Ticking remember before logging in makes login store the passphrase for the next launch.
        screen.findViewById(R.id.checkRemember).performClick();
        screen.loginButton(null);
        Phone.launch(main.class, Phone.started(main.class));
        ((app) Phone.context()).closeDatabase();

        screen = Phone.launch(login.class, new Intent());
        EditText passphrase = screen.findViewById(R.id.editTextPassphraseLogin);
        // The stored passphrase shows as a marker text in a disabled field.
        assertEquals(screen.getString(R.string.text_saved), passphrase.getText().toString());
        assertFalse(passphrase.isEnabled());
        // Clearing empties and re-enables the field and removes the stored passphrase from the
        // preferences.
        screen.clearButton(null);
        assertEquals("", passphrase.getText().toString());
        assertTrue(passphrase.isEnabled());
        assertFalse(prefs.contains("passphrase"));
    }

    @Test
    public void chosenAccountFillsTheAccountField() {
        register screen = Phone.launch(register.class, new Intent().putExtra("regid", "r4"));
        screen.selectAccount(null);
        // selectAccount starts the system account chooser for a result, and Robolectric records
        // that start.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertTrue(chooser.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));
        // Returns the chosen name as the chooser would. The register screen copies it into the
        // account field.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        assertEquals(account, ((EditText) screen.findViewById(R.id.editTextAccount)).getText().toString());
    }
}
