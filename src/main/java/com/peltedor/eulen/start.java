/*
 * Launch screen that decides between login and registration and supplies the GCM registration id
 * both need. `onCreate` first opens the shared preferences file, which `loadSettings` and
 * `registerGcm` depend on. With a "delete" extra it clears contacts first and calls `loadSettings`
 * only once `onCursorResult` reports code 1. `loadSettings` reuses a stored id when the app
 * version is unchanged; otherwise `registerGcm` fetches a new one in the background, retrying on a
 * delay. Either path ends in `launchNextActivity`, or in `showGcmFailure` if Play Services or GCM
 * is unavailable.
 */
package com.peltedor.eulen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONObject;

/*
Start Activity:
Initially launched activity.
Checks for Google Play Services and Eulen Registration and then
redirects to Login OR Register Activity.
 */

public class start extends BaseActivity implements ResponseListener {
    /**
     * Set from the "registered" preference written by the register activity.
     */
    Boolean registered;
    int versionCode;
    /**
     * Version stored by the last `launchNextActivity`, 0 if none.
     */
    int savedVersionCode;
    /**
     * Failed token requests so far, capped at 5 retries.
     */
    int gcmRetryCount = 0;
    GoogleCloudMessaging gcm;

    private void launchNextActivity(String regId) {
        Intent intent;
        if (registered) {
            intent = new Intent(this, login.class);
        } else {
            intent = new Intent(this, register.class);
        }

        // Recording the current version here lets the next launch skip fetching a token.
        prefs.edit().putInt("versioncode", versionCode).apply();
        intent.putExtra("regid", regId);
        // Clears the task so back navigation cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Remove activity transition animation
        startActivity(intent);
        // Zero for both resources removes the transition.
        overridePendingTransition(0, 0);
    }

    private void loadSettings() {
        // get versionCode and saved version code from previous install
        try {
            // Fallback 0 on lookup failure.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }

        // check registration status
        registered = prefs.getBoolean("registered", false);

        // check for existing registration id
        String regId = prefs.getString("regid", null);

        // retrieve version code from last update
        savedVersionCode = prefs.getInt("versioncode", 0);

        // if regId defined and version code is unchanged
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);

            // A token is reused only for the same build; for example, saved 11 and current 12
            // forces a new request.
            if ((regId != null) && (versionCode == savedVersionCode)) {
                launchNextActivity(regId);
            } else {
                // request a new registration id
                registerGcm();
            }
        }

        // Start animating loading indicator
        ImageView imageProgress = (ImageView) findViewById(R.id.imageProgress);
        // One full turn about the image centre every 1500 ms, repeating forever.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1500);
        if (imageProgress != null) {
            imageProgress.startAnimation(rotate);
        }
    }

    /**
     * Finishes the activity after the toast, so the app cannot continue without GCM.
     */
    private void showGcmFailure() {
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.alert_gcm_fail), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        finish();
    }

    /**
     * Nothing is handled here; server replies are not used by this screen.
     */
    @Override
    public void onSuccess(int requestCode, JSONObject response) {
    }

    @Override
    public void onError(int requestCode, String error) {
    }

    /*
    receive account deletion response
     */
    @Override
    public void onCursorResult(int requestCode, Cursor cursor) {
        // Code 1 is the completion of `deleteAll` from `onCreate`.
        if (requestCode == 1) {
            loadSettings();
        }
    }

    protected boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any result other than 0, success, stops the flow, either with a resolution dialog or
        // with the failure toast.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // 0 means success
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                // 9000 is only the request code for the dialog.
                googleAPI.getErrorDialog(this, result, 9000).show();
            } else {
                showGcmFailure();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Bundle extras = getIntent().getExtras();

        // store settings
        prefs = getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE);

        // check if delete process initiated
        if (extras != null) {
            String value = extras.getString("delete");
            if (value != null && value.equals("delete")) {
                // The completion arrives in `onCursorResult`, which then loads settings.
                new ContactManager(this, this, this).deleteAll(1);
                setAutoSync(true);

                // settings are loaded once the deletion is reported
            } else {
                loadSettings();
            }
        } else {
            loadSettings();
        }
    }

    @Override
    public void onResume() {
        // check google play availability
        super.onResume();
        // Runs on every resume, so the resolution dialog reappears until the problem is fixed.
        checkPlayServices();
    }

    protected void registerGcm() {
        // request a GCM registration id in the background
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // synchronous request for the registration id
                    msg = InstanceID.getInstance(getApplicationContext()).getToken(getString(R.string.gcm_defaultSenderId),
                            "GCM", null);

                    // store registration id
                    prefs.edit().putString("regid", msg).apply();
                    // Stored together with the id so both are saved only when a token was actually
                    // received.
                    prefs.edit().putBoolean("regupdated", true).apply();
                } catch (IOException ex) {
                    // A failed request yields null, which `onPostExecute` treats as a retry case.
                    msg = null;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String regId) {
                if (regId == null) {
                    // The first attempt plus 5 retries gives 6 attempts in total, spaced 9 s
                    // apart; after that the failure toast ends the activity.
                    if (gcmRetryCount < 5) {
                        gcmRetryCount++;

                        // the next try comes 9 s later, without holding up the UI thread
                        new Handler().postDelayed(start.this::registerGcm, 9000);
                    } else {
                        try {
                            showGcmFailure();
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    try {
                        // Runs on the UI thread, so it may start the next activity directly.
                        launchNextActivity(regId);
                    } catch (Exception ex) {
                    }
                }
            }
        }.execute();
    }

}
