/*
 * Receives a list of contact strings, either as a JSON array in an NFC NDEF payload or as a
 * "values" string-array extra, and submits them through ContactManager once a valid session
 * exists. The submission is a chain of callbacks into onCursorResult: query 3 looks for pending
 * entries, clear 4 follows the user's confirmation, add 1 sends the contacts, and complete 2
 * follows an add that reported "false". Without a session, the values are handed to the login
 * activity and this activity finishes. The activity also finishes itself whenever it pauses.
 */
package com.peltedor.eulen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class beam extends BaseActivity implements ResponseListener {
	ContactManager sender;
	private String[] values;

	/**
	 * Reads only the first NDEF message and its first record, and decodes the payload with the
	 * platform default charset; any failure is swallowed, leaving values unchanged.
	 */
	private void handleNdefIntent(Intent intent) {
		try {
			NdefMessage msg = (NdefMessage) intent.getParcelableArrayExtra(
					NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
			parseContacts(new String(msg.getRecords()[0].getPayload()));
		} catch (Exception e) {

		}
	}

	/**
	 * values is assigned only after the whole array is read, so a parse failure keeps the previous
	 * content; for example, ["a","b","inv"] yields three strings.
	 */
	private void parseContacts(String received) {
		try {
			JSONArray beam = new JSONArray(received);
			List<String> s = new ArrayList<>();
			for (int i = 0; i < beam.length(); i++) {
				s.add(beam.getString(i));
			}
			values = s.toArray(new String[s.size()]);
		} catch (Exception e) {

		}
	}

	/**
	 * The query result returns through onCursorResult with id 3.
	 */
	private void startBeam() {
		sender = new ContactManager(this, this, this);
		sender.queryPending(3);
	}

	private void resetNoContacts() {
		prefs.edit().putBoolean("nocontacts", false).apply();
		redirectToMain(this);
	}

	/**
	 * The last element is the invite list and the rest are contacts: {"a","b","inv"} sends
	 * {"a","b"} with "inv", and a one-element array sends an empty contact array. When the
	 * "contactadd" preference is false, an error dialog is shown instead, and dismissing it
	 * returns to main.
	 */
	private void sendContacts() {
		if (values == null || values.length == 0) {
			redirectToMain(this);
			return;
		}
		if (prefs.getBoolean("contactadd", true)) {
			String inviteList = values[values.length - 1];
			String[] contacts = new String[values.length - 1];
			System.arraycopy(values, 0, contacts, 0, values.length - 1);
			sender.addContacts(contacts, inviteList, userId, 1);
		} else {
			final Activity activity = this;
			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_error).setCancelable(false)
					.setMessage(R.string.error_contact_overquota)
					.setPositiveButton(getString(R.string.ok), null).show()
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							redirectToMain(activity);
						}
					});
		}
	}

	/**
	 * Continue clears with id 4, whose callback then calls sendContacts; Cancel just finishes.
	 */
	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int val) {
			switch (val) {
			case DialogInterface.BUTTON_POSITIVE:
				sender.clearPending(4);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				finish();
				break;
			}
		}
	};

	@Override
	public void onCursorResult(int id, Cursor result) {
		// For id 1, column 0 holds "true" or "false"; "false" passes column 1 to completeContact,
		// whose result comes back as id 2, and any other value does nothing.
		if (id == 1 && result != null && result.moveToFirst()) {
			String success = result.getString(0);
			if (success.equals("true")) {
				new AlertDialog.Builder(this)
						.setMessage(
								getString(R.string.diag_keys_assigned) + " "
										+ result.getString(1) + ". "
										+ getString(R.string.contact_beam_success_OK))
						.setCancelable(false).setNeutralButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										resetNoContacts();
									}
								}).show();
				return;
			}
			if (success.equals("false")) {
				sender.completeContact(result.getString(1), null, 2);
			}
		}
		if (id == 2) {
			new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.contact_beam_success) + " "
									+ getString(R.string.contact_beam_success_OK))
					.setCancelable(false).setNeutralButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									resetNoContacts();
								}
							}).show();

		}
		if (id == 3) {
			// Rows found make the user choose between continuing and cancelling; a null or empty
			// result sends at once.
			if (result != null && result.getCount() > 0) {
				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.dialog_inprog))
						.setPositiveButton(getString(R.string.button_continue),
								dialogListener)
						.setNegativeButton(getString(R.string.button_cancel),
								dialogListener).show();
			} else {
				sendContacts();
			}
		}
		if (id == 4) {
			sendContacts();
		}
	}

	@Override
	public void onSuccess(int id, JSONObject result) {
	}

	@Override
	public void onError(int id, String result) {
	}

	public void nextButton(View view) {

		// The button is disabled so that repeated taps cannot start a second send.
		Button bnext = (Button) findViewById(R.id.buttonDone);
		bnext.setEnabled(false);

		if (hasValidSession()) {
			startBeam();
		} else {
			Intent loginIntent = new Intent(this, login.class);
			loginIntent.putExtra("values", values);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(loginIntent);
			Toast toast = Toast.makeText(this, getString(R.string.beam_login),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Values from the extras are sent immediately only with a valid session; otherwise they
		// wait for nextButton.
		if (extras != null) {
			String[] received = extras.getStringArray("values");
			if (received != null) {
				values = received;
				if (hasValidSession()) {
					startBeam();
				}
			}
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_beam);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Because setFlags replaces the flags, only SINGLE_TOP remains; setIntent makes onResume
		// read this newest intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		setIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing on every pause means the activity never survives leaving the foreground.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, so an NDEF intent is parsed after both onCreate and onNewIntent.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			handleNdefIntent(getIntent());
		}
	}
}
