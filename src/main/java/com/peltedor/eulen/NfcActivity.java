/*
 * Base activity that routes NFC tags found while it is in the foreground back to itself and can
 * write a passphrase to a tag. setupNfc must run before onResume, because enableNfc and disableNfc
 * use the adapter and pending intent it creates. Foreground dispatch is active between onResume
 * and onPause, and tag intents go through onNewIntent to handleNfcIntent. Subclasses adapt it
 * through isWriteMode, onTagWritten, onNfcPause and prepareInput, or by replacing intentFilter.
 */
package com.peltedor.eulen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;

public class NfcActivity extends BaseActivity {
    protected String passphrase;
    PendingIntent pendingIntent;
    NfcAdapter nfcAdapter;
    /**
     * Subclasses may replace this before onResume to change which intents foreground dispatch
     * catches.
     */
    IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

    /**
     * Writes passphrase as a single MIME record. A tag that already holds NDEF is overwritten, an
     * unformatted tag is formatted with the message, and any other tag is left untouched without
     * an error.
     */
    protected void writeTag(Tag tag) throws FormatException, IOException {
        Ndef ndefTag = Ndef.get(tag);
        NdefRecord record = NdefRecord
                .createMime("application/vnd.com.peltedor.eulen.login",
                        passphrase.getBytes());
        NdefMessage message = new NdefMessage(record);
        if (ndefTag != null) {
            ndefTag.connect();
            ndefTag.writeNdefMessage(message);
            ndefTag.close();
        } else {
            NdefFormatable formatable = NdefFormatable.get(tag);
            if (formatable != null) {
                formatable.connect();
                formatable.format(message);
                formatable.close();
            }
        }
    }

    protected void handleNfcIntent(Intent intent) {
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                try {
                    // With the default isWriteMode of false, a discovered tag triggers nothing.
                    if (isWriteMode()) {
                        writeTag(tag);
                        onTagWritten();
                    }

                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.alert_title_error));
                    builder.setMessage(getString(R.string.alert_error_nfc));
                    builder.setPositiveButton(getString(R.string.ok), null);
                    builder.show();
                }
            }
        }
    }

    public void setupNfc(Activity activity) {
        // CLEAR_TOP with SINGLE_TOP brings the running instance forward, so a dispatched tag
        // arrives in onNewIntent instead of starting a new activity.
        pendingIntent = PendingIntent
                .getActivity(
                        activity,
                        0,
                        new Intent(activity, getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        0);
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // Without an NFC adapter the activity finishes and the process exits; when NFC is only
        // switched off, the wireless settings screen opens instead.
        if (nfcAdapter == null) {
            Toast toast = Toast.makeText(this, getString(R.string.alert_nfc_no),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
            System.exit(0);
        } else if (!nfcAdapter.isEnabled()) {
            Toast toast = Toast.makeText(this, getString(R.string.alert_nfc_on),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    protected void prepareInput() {
    }

    @Override
    public void onNewIntent(Intent intent) {
        handleNfcIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        disableNfc();
        onNfcPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        enableNfc();
        prepareInput();
    }

    protected boolean isWriteMode() {
        return false;
    }

    protected void onTagWritten() {
    }

    protected void onNfcPause() {
    }

    /**
     * Must not run before setupNfc has set nfcAdapter and pendingIntent.
     */
    protected void enableNfc() {
        IntentFilter[] writeFilters = new IntentFilter[]{intentFilter};
        nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                writeFilters, null);
    }

    protected void disableNfc() {
        nfcAdapter.disableForegroundDispatch(this);
    }

}
