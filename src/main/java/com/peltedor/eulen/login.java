/*
 * Opens the app's database with a key derived from a passphrase and a PIN, then moves on to the
 * main screen, or to beam when launched with values. The passphrase comes from an NFC tag, from a
 * remembered value in preferences, or from the SHA-1 of the typed text. After the database opens,
 * a ContactManager answers through onCursorResult: code 2 ends a one-time migration and code 1
 * delivers the stored userid and password. The two static passphrase fields decide both what the
 * form shows and which source loginButton uses.
 */
package com.peltedor.eulen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class login extends NfcActivity implements ResponseListener {
    /**
     * Static, so an NFC or remembered passphrase survives the activity being recreated; resetForm
     * clears both.
     */
    private static String nfcPassphrase = null;
    private static String savedPassphrase = null;
    private ContactManager dbManager;
    /**
     * Values from the launching intent; when present they are passed on to beam after login
     * instead of opening the main screen.
     */
    private String[] launchValues = null;

    EulenUtils hasher = new EulenUtils();

    /**
     * Replaces the inherited filter so foreground dispatch catches NDEF intents, which
     * handleNfcIntent expects.
     */
    public login() {
        intentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
    }

    /**
     * Returns the form to typed entry. It forgets both passphrase sources, including the stored
     * preference, unlocks and masks the passphrase field, and re-enables the inputs that
     * loginButton disabled.
     */
    private void resetForm() {
        final EditText passphrase = (EditText) findViewById(R.id.editTextPassphraseLogin);
        final EditText pin = (EditText) findViewById(R.id.editTextPinLogin);
        final CheckBox remember = (CheckBox) findViewById(R.id.checkRemember);
        savedPassphrase = null;
        nfcPassphrase = null;
        prefs.edit().remove("passphrase").apply();
        remember.setChecked(false);
        remember.setEnabled(true);
        passphrase.setText(null);
        passphrase.setEnabled(true);
        pin.setText(null);
        passphrase.setTransformationMethod(new PasswordTransformationMethod());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        pin.clearFocus();
        passphrase.clearFocus();
        updateButtons();
    }

    private void updateButtons() {
        final EditText passphrase = (EditText) findViewById(R.id.editTextPassphraseLogin);
        final EditText pin = (EditText) findViewById(R.id.editTextPinLogin);
        final Button submit = (Button) findViewById(R.id.buttonLogin);
        final Button clear = (Button) findViewById(R.id.buttonClear);
        // The passphrase field is unlocked only when no NFC passphrase is held.
        if (nfcPassphrase == null && passphrase != null)
            passphrase.setEnabled(true);
        if (clear != null && pin != null && submit != null) {
            pin.setEnabled(true);
            submit.setEnabled(true);
            clear.setEnabled(true);
        }
    }


    /**
     * Code 1 carries rows whose column 1 is a key and column 2 its value; only userid and password
     * are used. Without both, the form resets with an error. With both, the session is stored and
     * the user goes on to main, or to beam with launchValues. Code 2 means the migration finished.
     */
    @Override
    public void onCursorResult(int code, Cursor result) {
        // callback
        if (code == 1) {
            if (result != null) {
                try {
                    while (result.moveToNext()) {
                        String key = result.getString(1);
                        String value = result.getString(2);
                        if (key.equals("userid"))
                            userId = value;
                        if (key.equals("password"))
                            password = value;
                    }
                    result.close();
                } catch (Exception e) {
                    showError(getString(R.string.alert_login_error));
                    resetForm();
                    return;
                }
            }
            // check data from DB
            if (userId == null || password == null) {
                showError(getString(R.string.alert_login_error));
                resetForm();
            } else {
                ((app) getApplication()).setLoggedIn(false);
                storeSession();
                if (launchValues == null) {
                    nfcPassphrase = null;
                    redirectToMain(this);
                    finish();
                } else {
                    Intent loginIntent = new Intent(this, beam.class);
                    loginIntent.putExtra("values", launchValues);
                    // NEW_TASK with CLEAR_TASK starts beam in a fresh task, so back does not
                    // return to this screen.
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                    finish();
                }
            }
        }
        if (code == 2) {
            // Recorded before the load so later logins skip migration and go straight to
            // loadCredentials.
            prefs.edit().putInt("dbversion", 2).apply();
            dbManager.loadCredentials(1); // load login data
        }
    }

    @Override
    public void onError(int code, String response) {
    }

    @Override
    public void onSuccess(int code, JSONObject result) {
    }

    /**
     * Reads a passphrase from an NDEF message of the app's login MIME type, but only when none is
     * held yet and the activity was launched by NDEF discovery. If a remembered passphrase exists,
     * the tag is refused with an error. The launch check uses getIntent(), while the MIME type and
     * payload come from the intent argument.
     */
    @Override
    public void handleNfcIntent(Intent intent) {
        // prepare to enable credential scan
        ((app) getApplication()).setLoggedIn(true);
        try {
            if (nfcPassphrase == null) {
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
                    if (savedPassphrase != null) {
                        showError(getString(R.string.diaglog_nfc_saved_error));
                    } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()) &&
                            "application/vnd.com.peltedor.eulen.login".equals(intent.getType())) {
                        Parcelable[] rawMsgs = intent
                                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                        if (rawMsgs != null) {
                            NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                            for (int i = 0; i < rawMsgs.length; i++) {
                                msgs[i] = (NdefMessage) rawMsgs[i];
                                // msgs[0] and records[0] are read on every pass, so only the first
                                // record of the first message becomes nfcPassphrase.
                                NdefRecord[] records = msgs[0].getRecords();
                                byte[] payload = records[0].getPayload();
                                nfcPassphrase = new String(payload);
                            }
                        }
                    }
                }
            }
        } catch (Exception e1) {
            // Any failure while reading shows a toast and leaves nfcPassphrase as it was.
            Toast.makeText(getApplicationContext(), getString(R.string.toast_nfcfail),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void clearButton(View v) {
        resetForm();
    }

    /**
     * Called from onResume; rereads the remembered passphrase. When either source is present, only
     * the PIN remains to type, so focus moves there with the keyboard shown.
     */
    @Override
    protected void prepareInput() {
        savedPassphrase = prefs.getString("passphrase", null);
        if (nfcPassphrase != null || savedPassphrase != null) {
            final EditText input = (EditText) findViewById(R.id.editTextPinLogin);
            if (input != null) {
                input.setFocusableInTouchMode(true);
                input.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

    /**
     * Picks the passphrase in the order NFC, remembered, then typed and hashed with SHA-1. It
     * appends the PIN and hashes the pair again to get the database key, which is also kept in
     * cachedToken. For example, a typed passphrase P with PIN 1234 gives sha1(sha1(P) + "1234").
     */
    public void loginButton(View v) {
        final EditText passphrase = (EditText) findViewById(R.id.editTextPassphraseLogin);
        final EditText pin = (EditText) findViewById(R.id.editTextPinLogin);
        final Button submit = (Button) findViewById(R.id.buttonLogin);
        final Button clear = (Button) findViewById(R.id.buttonClear);
        final CheckBox remember = (CheckBox) findViewById(R.id.checkRemember);
        String passCheck;

        // if needed, fetch passphrase
        if (nfcPassphrase == null && savedPassphrase == null) {
            // hash the typed passphrase
            passCheck = hasher.sha1(passphrase.getText().toString());
        } else if (nfcPassphrase != null) {
            passCheck = nfcPassphrase;
        } else {
            passCheck = savedPassphrase;
        }

        // Requires at least 8 characters in the passphrase field and 4 in the PIN; otherwise the
        // form resets with an error.
        if (passphrase.getText().length() >= 8 && pin.getText().length() >= 4 && passCheck != null) {
            // action to proceed; blocked if length is not OK
            String pinCheck = pin.getText().toString();
            String passpin = passCheck + pinCheck;
            String mainPin = hasher.sha1(passpin);

            cachedToken = mainPin;

            // The inputs stay disabled until resetForm runs after a failure.
            passphrase.setEnabled(false); // disable inputs
            pin.setEnabled(false);
            submit.setEnabled(false);
            clear.setEnabled(false);

            try {
                openDatabase(mainPin);
                dbManager = new ContactManager(this, this, this);
                // Remembering stores passCheck, which for a typed passphrase is its SHA-1, so a
                // later login with it still needs the PIN.
                if (remember.isChecked()) {
                    savedPassphrase = passCheck;
                    prefs.edit().putString("passphrase", savedPassphrase).apply();
                } else
                    prefs.edit().remove("passphrase").apply();
            } catch (Exception e) {
                // A failed open leaves dbManager null so nothing below runs, and drops any
                // remembered passphrase.
                dbManager = null;
                showError(getString(R.string.alert_login_error));
                resetForm();
                prefs.edit().remove("passphrase").apply();
            }
            if (dbManager != null) {
                // A missing dbversion counts as 1, so the first run migrates with code 2 before
                // the credentials are loaded.
                if (prefs.getInt("dbversion", 1) == 1)
                    dbManager.migrateDatabase(2); // db migration
                else
                    dbManager.loadCredentials(1);
            }
        } else {
            showError(getString(R.string.alert_login));
            resetForm();
        }
    }

    /**
     * Keeps optional launch values, sets up NFC and reads a passphrase from the launching tag,
     * then loads preferences and sets the passphrase field to show which source is in use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String[] values = extras.getStringArray("values");
            if (values != null) {
                launchValues = values;
            }
        }

        // defaults
        ((app) getApplication()).setLoggedIn(true);
        setupNfc(this);
        handleNfcIntent(getIntent()); // catch intent

        prefs = getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE);
        savedPassphrase = prefs.getString("passphrase", null);

        setContentView(R.layout.activity_login);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarLogin);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.title_activity_login));
        }

        final EditText passphrase = (EditText) findViewById(R.id.editTextPassphraseLogin);
        final EditText pin = (EditText) findViewById(R.id.editTextPinLogin);
        final CheckBox remember = (CheckBox) findViewById(R.id.checkRemember);

        // An NFC passphrase takes priority over a remembered one, the same order loginButton uses.
        if (nfcPassphrase != null) {
            passphrase.setText(getString(R.string.text_passphrase));
            passphrase.setTransformationMethod(null);
            passphrase.setEnabled(false); // disable passphrase input
        } else if (savedPassphrase != null) {
            passphrase.setText(getString(R.string.text_saved));
            passphrase.setTransformationMethod(null);
            passphrase.setEnabled(false); // disable passphrase input
            remember.setChecked(true);
            remember.setEnabled(false);
            pin.setFocusableInTouchMode(true);
            pin.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); // bring focus to PIN field
        } else {
            remember.setChecked(false);
            remember.setEnabled(true);
        }
    }
}
