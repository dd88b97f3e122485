/*
 * Registers this device for an account. `registerButton` or `onTagWritten` starts
 * `startRegistration` after `isWriteMode` has validated the form and stored the account, the
 * passphrase hash and the pin in fields. `startRegistration` builds a `ServerClient` for request
 * code 1, and the replies arrive in `onSuccess`/`onError`. On success the session is saved through
 * `ContactManager`, and its cursor result finishes the flow by writing preferences and opening the
 * main screen. An "exists" error asks the user whether to delete the old account (request code 2),
 * and a successful deletion reruns registration with the same stored values.
 */
package com.peltedor.eulen;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;

import org.json.JSONObject;

/*
Register Activity
Handles registration and authentication process. Expects "regid" extra.
 */
public class register extends NfcActivity implements ResponseListener {
    /**
     * Passed as the state argument of the first `registerDevice` call.
     */
    final int initialState = 1;

    private String regId;
    private String pin;
    /**
     * Counts results with request code 2 in `onActivityResult`, so only the first one retries
     * registration.
     */
    private int retryCount = 0;
    /**
     * Kept after `startRegistration` so the dialog's delete request goes through the same client
     * and account.
     */
    private ServerClient registrationTask;
    /**
     * Supplies both the sha1 hashing and the network check used in `isWriteMode`.
     */
    private EulenUtils hasher = new EulenUtils();

    /*
    Starts registration by sending the initial request to the server
     */
    private void startRegistration(String account, String passphrase, String pin, String regId) {
        // Inputs stay locked while a request is pending; `enableFields` unlocks them after an
        // error or when the user declines re-registration.
        disableFields();

        // hash passphrase with pin
        passphrase = passphrase + pin;
        // The `passphrase` argument already holds a sha1 hash from `isWriteMode`, so the cached
        // token is sha1(sha1(input) + pin), for example sha1(hash + "1234").
        passphrase = hasher.sha1(passphrase);

        // store hash in memory
        cachedToken = passphrase;

        // A new client is built for every attempt, so a retry or re-registration always uses the
        // account passed in now.
        registrationTask = new ServerClient(this, this, this, account);
        registrationTask.registerDevice(regId, initialState);
    }

    private void disableFields() {
        EditText editTextAccount = (EditText) findViewById(R.id.editTextAccount);
        EditText editTextPassphrase = (EditText) findViewById(R.id.editTextPassphrase);
        EditText editTextPin = (EditText) findViewById(R.id.editTextPin);
        Button buttonRegister = (Button) findViewById(R.id.buttonRegister);

        // If any of the four views is missing, none of them is toggled.
        boolean fieldsAvailable = ((editTextAccount != null) && (editTextPassphrase != null) && (editTextPin != null) && (buttonRegister != null));
        if (fieldsAvailable) {
            editTextAccount.setEnabled(false);
            editTextPassphrase.setEnabled(false);
            editTextPin.setEnabled(false);
            buttonRegister.setEnabled(false);
        }
    }

    private void enableFields() {
        EditText editTextAccount = (EditText) findViewById(R.id.editTextAccount);
        EditText editTextPassphrase = (EditText) findViewById(R.id.editTextPassphrase);
        EditText editTextPin = (EditText) findViewById(R.id.editTextPin);
        Button buttonRegister = (Button) findViewById(R.id.buttonRegister);

        boolean fieldsAvailable = ((editTextAccount != null) && (editTextPassphrase != null) && (editTextPin != null) && (buttonRegister != null));
        if (fieldsAvailable) {
            editTextAccount.setEnabled(true);
            editTextPassphrase.setEnabled(true);
            editTextPin.setEnabled(true);
            buttonRegister.setEnabled(true);
        }
    }

    /*
    Handles responses from the server
     */

    @Override
    public void onSuccess(int requestCode, JSONObject response) {
        // Request code 1 is the reply to `registerDevice`.
        if (requestCode == 1) {

            try {
                // A missing key throws before `password` is read; the exception is swallowed, and
                // the null check below decides the outcome.
                userId = response.getString("data");
                password = response.getString("password");
            } catch (Exception e) {
            }

            boolean hasCredentials = userId != null && password != null;
            if (hasCredentials) {
                // hand session credentials and token hash to the contact manager
                ContactManager contactManager = new ContactManager(this, this, this);
                // Code 1 routes the save result to `onCursorResult`, which completes registration.
                contactManager.saveSession(userId, password, cachedToken, 1);
            } else {
                // Missing credentials take the general error branch: fields are re-enabled and a
                // toast is shown.
                onError(requestCode, "JSON");
            }
        }

        // Request code 2 is the reply to the deletion started from the dialog.
        if (requestCode == 2) {
            // delete successful, rerun the register process
            startRegistration(account, passphrase, pin, regId);
        }
    }

    @Override
    public void onError(int requestCode, String error) {
        // Only an "exists" reply to registration opens the dialog; every other error unlocks the
        // form at once.
        if ((requestCode == 1) && error.equals("exists")) {
            // this account was already registered, ask user if we should try again
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_reregister))
                    .setPositiveButton(getString(R.string.yes), dialogListener)
                    .setNegativeButton(getString(R.string.no), dialogListener)
                    .show();
        } else {
            enableFields();

            // general error
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_register), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onCursorResult(int requestCode, Cursor cursor) {
        // store account as preference for later use in login activity
        if (requestCode == 1) {
            // The start activity reads this same preferences file, and "registered" = true makes
            // it open login instead of this screen.
            SharedPreferences prefs = getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE);
            prefs.edit().putString("account", account).apply();
            prefs.edit().putBoolean("registered", true).apply();
            prefs.edit().putInt("dbversion", 2).apply();

            storeSession();

            redirectToMain(this);
        }
    }

    /*
    React to request for deletion of previous account
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // yes button clicked, try to delete old account (unregister)
                    registrationTask.deleteAccount(2);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // no button clicked, re-enable fields to start over
                    enableFields();
                    break;
            }
        }
    };

    /*
    Activity routines
     */

    // handle account selection and registration retry
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the account picker opened by `selectAccount`; a cancelled pick leaves the
        // field unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            ((EditText) findViewById(R.id.editTextAccount)).setText(accountName);
        } else if (requestCode == 2) {
            // With `retryCount` at 0 the registration reruns and the count becomes 1; any later
            // code 2 result shows the error instead.
            if (retryCount < 1) {

                // retry registration procedure
                startRegistration(account, passphrase, pin, regId);
            } else {
                showError(getString(R.string.alert_registration));
            }
            retryCount++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A "regid" extra is required, and the activity finishes if it or the extras are absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            regId = extras.getString("regid");
            if (regId == null) {
                finish();
            }
        } else {
            finish();
        }

        // setup nfc, setup layout
        setupNfc(this);
        setContentView(R.layout.activity_register);

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarRegister);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.title_activity_register));
        }
    }

    // check if fields are filled out correctly
    @Override
    protected boolean isWriteMode() {
        EditText editTextAccount = (EditText) findViewById(R.id.editTextAccount);
        EditText editTextPassphrase = (EditText) findViewById(R.id.editTextPassphrase);
        EditText editTextPin = (EditText) findViewById(R.id.editTextPin);
        // The hash is taken before validation, and a null hash counts as invalid input.
        String passphraseHash = hasher.sha1(editTextPassphrase.getText().toString());

        boolean valid = false;

        // Without a network the method returns false and shows no message.
        if (hasher.isNetworkAvailable(this)) {
            valid = true;
            // Requires a non-empty account, a passphrase of at least 8 characters and a pin of at
            // least 4; for example, "abc1234" (7 characters) is rejected.
            if (TextUtils.isEmpty(editTextAccount.getText().toString()) ||
                    (editTextPassphrase.getText().length() < 8) ||
                    (editTextPin.getText().length() < 4) ||
                    (passphraseHash == null)) {
                valid = false;
                showError(getString(R.string.alert_validation));
            } else {
                // These fields are what `registerButton`, `onTagWritten` and the retry paths pass
                // to `startRegistration`.
                account = editTextAccount.getText().toString();
                passphrase = passphraseHash;
                pin = editTextPin.getText().toString();
            }
        }

        return valid;
    }

    // start registration with the stored input
    @Override
    protected void onTagWritten() {
        // Uses the values stored when `isWriteMode` last returned true.
        startRegistration(account, passphrase, pin, regId);
    }

    /*
    UI Callbacks
     */
    public void registerButton(View view) {
        if (isWriteMode()) {
            startRegistration(account, passphrase, pin, regId);
        }
    }

    public void selectAccount(View view) {
        // Offers only "com.google" accounts, and the chosen name returns as request code 1 in
        // `onActivityResult`.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
        startActivityForResult(intent, 1);
    }

}
