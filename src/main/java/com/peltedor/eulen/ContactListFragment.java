/*
 * Shows the stored contacts in a list and lets the user send a quick encrypted message to one,
 * rename it or delete it. ContactManager and ServerClient are given this fragment as listener
 * along with a request code, and the callbacks branch on that code: 1 for the list load and for
 * message sends, 2 for rename and delete, 4 for marking a message sent. listActive gates item taps
 * while a dialog or request is pending, and the application's online flag acts as a
 * one-send-at-a-time lock, cleared when a send starts and set again on success, failure or cancel.
 */
package com.peltedor.eulen;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class ContactListFragment extends ListFragment implements
		ResponseListener {
	ServerClient contactSender;
	public boolean refreshing;
	SharedPreferences prefs;
	ContactManager contactManager;
	/**
	 * Cursor behind the list adapter from the last code 1 load; closed in onDestroy.
	 */
	private Cursor cursor;
	public boolean listActive;
	/**
	 * Non-null while a quick-send dialog is showing; showQuickSendDialog does nothing until it is
	 * reset to null.
	 */
	AlertDialog dialog = null;
	/**
	 * The message being sent, kept so a retry can resend it and onSuccess can read its note.
	 */
	private Contact pendingContact;
	/**
	 * Row id of the tapped contact, used by rename and by the delete confirmation, then cleared.
	 */
	private String selectedContactId;

	/**
	 * Asks for the list with code 1; the cursor arrives later in onCursorResult.
	 */
	public void reloadContacts() {
		contactManager.loadContacts(1);
	}

	@Override
	public void onCursorResult(int code, Cursor cursor) {
		// Code 1 binds the name, key count and time columns to the row views; a null cursor leaves
		// the current adapter in place.
		if (code == 1)
			if (cursor != null) {
				try {
					String[] fromCursor = new String[]{"name", "keyCount", "time"};
					int[] toViews = {R.id.listTextContactName, R.id.listTextKeyCount, R.id.listTextContactDate};
					this.cursor = cursor;
					SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(
							getActivity(), R.layout.item_contact, this.cursor,
							fromCursor, toViews, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
					setListAdapter(simpleCursorAdapter);
					setEmptyText(getActivity().getString(R.string.textNoContacts));
					listActive = true;
				} catch (Exception ignored) {
				}
			}
		// A rename or delete turns auto sync on, sets the "contactadd" pref, then reloads the list.
		if (code == 2) {
			setAutoSync(true);
			prefs.edit().putBoolean("contactadd", true).apply();
			reloadContacts();
		}
		// Code 4 matches the markMessageSent call in onSuccess: the send is finished, so the list
		// reloads and the online lock is released.
		if (code == 4) {
			Toast toast = Toast.makeText(getActivity(), getString(R.string.message_sent), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			reloadContacts();
			((app) getActivity().getApplication()).setOnline(true);
		}
	}

	@Override
	public void onError(int code, String error) {
		// Code 1 errors come from sendMessageAsync; "to" shows its own alert and frees the list,
		// while any other error offers Retry or Discard through retryListener with pendingContact
		// still held.
		if (code == 1) {
			if (error.equals("to")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(getString(R.string.alert_title_error));
				alert.setMessage(getString(R.string.message_to));
				alert.setPositiveButton(getString(R.string.ok), null);
				alert.show();
				((app) getActivity().getApplication()).setOnline(true);
				listActive = true;
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.message_fail))
						.setPositiveButton("Retry", retryListener)
						.setNegativeButton("Discard", retryListener);
				alert.show();
			}
			if (error.equals("full")) {
				AlertDialog.Builder alert2 = new AlertDialog.Builder(getActivity());
				alert2.setTitle(getString(R.string.alert_title_error));
				alert2.setMessage(getString(R.string.message_full));
				alert2.setPositiveButton(getString(R.string.ok), null);
				alert2.show();
				((app) getActivity().getApplication()).setOnline(true);
			}
		}
	}

	@Override
	public void onSuccess(int code, JSONObject result) {
		// pendingContact.note identifies the stored message; it is marked sent with code 4,
		// matching the code 4 branch of onCursorResult.
		if (code == 1) {
			contactManager.markMessageSent(pendingContact.note, 4);
			dialog = null;
			pendingContact = null;
		}
	}

	protected void setAutoSync(Boolean autoSync) {
		((app) getActivity().getApplication()).setAutoSync(autoSync);
	}

	public void showQuickSendDialog(String displayName, final String number, final String keyId,
									final String key, final String note) {
		// Prevents a second dialog from stacking; dialog is reset by send, cancel, onSuccess or
		// Discard.
		if (dialog == null) {
			final ComposeHelper helper = new ComposeHelper();
			View promptsView = View.inflate(
					getActivity(), R.layout.prompt_quick_send, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder.setView(promptsView);
			final EditText messageView = (EditText) promptsView.findViewById(R.id.editTextQuickComposeMessage);
			TextView titleText = (TextView) promptsView.findViewById(R.id.textTitleQuickComposeToDisplay);
			messageView.setFilters(helper.getInputFilters(getActivity()));
			titleText.setText(displayName);
			alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(getString(R.string.button_send),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Get message
									String message = messageView.getText().toString();
									// Encrypts with the key from the tapped row; the result
									// becomes the payload of the Contact sent to the server.
									String contents = helper.encryptMessage(message, key.toCharArray());
									// Create contact
									pendingContact = new Contact(number, keyId, contents, note);
									// Send contact to server
									contactSender.sendMessageAsync(pendingContact, 1);
									// Destroy dialog
									ContactListFragment.this.dialog = null;
								}
							})
					.setNegativeButton(getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Cancel undoes what the list tap set: the list is enabled
									// again and the online lock is released.
									listActive = true;
									pendingContact = null;
									ContactListFragment.this.dialog = null;
									((app) getActivity().getApplication()).setOnline(true);
								}
							});
			dialog = alertDialogBuilder.create();
			dialog.show();
			// Focus is requested after show so the message field takes input straight away.
			messageView.setFocusableInTouchMode(true);
			messageView.requestFocus();
		}
	}

	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		prefs = getActivity().getSharedPreferences("com.peltedor.eulen",
				Context.MODE_PRIVATE);
		// Both flags come from the fragment arguments, so the fragment must be created with a
		// Bundle holding listActive and refreshing.
		listActive = getArguments().getBoolean("listActive");
		refreshing = getArguments().getBoolean("refreshing");
		// The server client uses the password held by the application and the account name saved
		// in preferences.
		String credential = ((app)getActivity().getApplication()).getPassword();

		String userName = prefs.getString("account", null);
		this.contactManager = new ContactManager(getActivity(), getActivity(),
				this);
		this.contactSender = new ServerClient(getActivity(), getActivity(),
				this, userName, credential);
		reloadContacts();
	}

	@Override
	public void onDestroy() {
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		// Taps are ignored while another dialog or send is pending, and rows without a number get
		// no menu.
		if (listActive) {
			// Row columns read in this handler: 1 name, 2 number, 3 key id, 4 key, 5 key count, 7
			// note.
			final String name = ((Cursor) getListView().getItemAtPosition(position)).getString(1);
			String number = ((Cursor) getListView().getItemAtPosition(position)).getString(2);
			selectedContactId = String.valueOf(id);
			if (number != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(new CharSequence[]{getString(R.string.send_message),
						getString(R.string.rename),
						getString(R.string.delete),
						getString(R.string.button_cancel)
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								// Sends only when no other send holds the online lock; the lock is
								// taken before the key check and given back if there are no keys.
								if (((app) getActivity().getApplication()).isOnline()) {
									((app) getActivity().getApplication()).setOnline(false);
									String contactNumber = ((Cursor) getListView().getItemAtPosition(position)).getString(2);
									String sKeyCount = ((Cursor) getListView().getItemAtPosition(position)).getString(5);
									// A missing key count is treated as zero, e.g. null or "0"
									// shows the no-keys alert while "3" opens the quick-send
									// dialog.
									int keyCount = 0;
									if (sKeyCount != null)
										keyCount = Integer.valueOf(sKeyCount);
									if (keyCount > 0) {
										listActive = false;
										String title = ((Cursor) getListView().getItemAtPosition(position)).getString(1);
										String note = ((Cursor) getListView().getItemAtPosition(position)).getString(7);
										String keyId = ((Cursor) getListView().getItemAtPosition(position)).getString(3);
										String key = ((Cursor) getListView().getItemAtPosition(position)).getString(4);
										showQuickSendDialog(title, contactNumber, keyId, key, note);
									} else {
										AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
										alert.setTitle(getString(R.string.alert_title_error));
										alert.setMessage(getString(R.string.no_keys));
										alert.setPositiveButton(getString(R.string.ok), null);
										alert.show();
										((app) getActivity().getApplication()).setOnline(true);
										listActive = true;
									}
								}
								break;
							case 1:
								// Uses the name captured at tap time; code 2 matches the
								// rename/delete branch of onCursorResult.
								contactManager.renameContact(selectedContactId, name, 2);
								selectedContactId = null;
								break;
							case 2:
								listActive = false;
								new AlertDialog.Builder(getActivity()).setMessage(getActivity().getString(R.string.confirm_contact_delete))
										.setPositiveButton("Yes", confirmListener)
										.setNegativeButton("No", confirmListener).show();
								break;
							case 3:
								listActive = true;
								break;
						}
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setListShown(true);
	}

	/**
	 * Answers the delete confirmation; selectedContactId must still hold the tapped row at this
	 * point.
	 */
	DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Deny if refreshing
					if (refreshing) {
						Toast toast = Toast.makeText(getActivity(), getString(R.string.toast_refresh_block), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						// The code 2 result turns auto sync back on and reloads the list.
						setAutoSync(false);
						// Delete contact
						contactManager.deleteContact(selectedContactId, 2);
						selectedContactId = null;
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					selectedContactId = null;
					listActive = true;
					break;
			}
		}
	};

	/**
	 * Handles Retry or Discard after a failed send; Retry resends the same pendingContact with
	 * code 1, so the outcome again reaches onSuccess or onError.
	 */
	DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Retry sending to server
					listActive = false;
					contactSender.sendMessageAsync(pendingContact, 1);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
                    // Re-enable list and fragment
                    listActive = true;
                    pendingContact = null;
                    ContactListFragment.this.dialog = null;
					((app) getActivity().getApplication()).setOnline(true);
					break;
			}
		}
	};
}
