/*
 * Shows the user's messages in a list loaded through a ContactManager and opens each one in a
 * prompt that deletes it after reading. Requests go out with a numeric code and come back through
 * onCursorResult. Code 1 binds the list, 2 follows a delete and reloads, and 4 reports a contact
 * request and reloads. A tap opens a text or photo message in showPrompt, where a 30 second timer
 * or the Delete button removes it. A long press starts a contextual action mode for bulk delete.
 * The listActive and refreshing flags gate taps and long presses, and auto sync is off while the
 * action mode or a contact request is open.
 */
package com.peltedor.eulen;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageListFragment extends ListFragment implements ResponseListener {
    /**
     * While true, long presses and taps on contact requests are refused with a toast instead of
     * starting any work.
     */
    public boolean refreshing;
    /**
     * Gates long presses and ordinary taps. It is cleared while a prompt or the action mode is
     * open, and set again by endActionMode or when a code 1 list result is bound.
     */
    public boolean listActive;
    Toolbar toolbar;
    ContactManager messageManager;
    /**
     * Non-null while a message prompt is counting down; onPause checks it to decide whether an
     * open prompt must be closed and its message deleted.
     */
    CountDownTimer countDownTimer = null;
    /**
     * Only one prompt may exist at a time; showPrompt does nothing while this is non-null.
     */
    AlertDialog promptDialog = null;
    /**
     * Last bound list cursor, kept so onDestroy can close it.
     */
    private Cursor cursor;
    /**
     * Id from column 0 of the row last tapped. The prompt's timer and Delete button read this
     * field when they fire, not a value captured when the prompt opened.
     */
    private String selectedId;
    /**
     * Photo key of the open prompt, or null for a text message; onPause uses it to pick the
     * matching delete call.
     */
    private String selectedPhotoKey;
    private SimpleCursorAdapter adapter;
    /**
     * Non-null while the bulk-delete action bar is shown; onListItemClick uses it to switch from
     * opening messages to tracking the selection.
     */
    protected ActionMode actionMode;

    public MessageListFragment() {
        // Required empty public constructor
    }

    /**
     * Opens a non-cancelable dialog showing either the message text or, when photo is non-null,
     * the photo in place of the text, and starts a 30 second countdown. The message is deleted
     * with code 2 when the countdown finishes or when Delete is pressed, and onCursorResult then
     * reloads the list. A call made while a prompt is already open is ignored.
     */
    private void showPrompt(String title, String message, Bitmap photo, final String photoKey) {
        if (promptDialog == null) {
            // Blocks other taps until the delete and reload that follow rebind the list with code
            // 1.
            listActive = false;
            // Stored for onPause, which must issue the right kind of delete if the screen is left
            // mid-countdown.
            selectedPhotoKey = photoKey;
            final View promptView = View.inflate(getActivity(), R.layout.prompt_message, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setView(promptView);
            final TextView counterText = (TextView) promptView.findViewById(R.id.textMessageCounter);
            final TextView messageText = (TextView) promptView.findViewById(R.id.textMessage);
            TextView titleText = (TextView) promptView.findViewById(R.id.textTitleMessageFrom);

            if (photo != null) {
                messageText.setVisibility(View.GONE);
                LinearLayout photoFrame = (LinearLayout) promptView.findViewById(R.id.photoFrame);
                ImageView photoThumb = (ImageView) promptView.findViewById(R.id.photoThumb);
                photoThumb.setImageBitmap(photo);
                photoFrame.setVisibility(View.VISIBLE);
            } else {
                messageText.setText(message);
            }
            titleText.setText(title);
            // Ticks every 1000 ms over 30000 ms, and each tick shows the whole seconds left; for
            // example, 29400 ms left shows 29.
            countDownTimer = new CountDownTimer(30000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    counterText.setText(String.valueOf((int) (millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    // The dialog is closed here only if it is still up, but the message is deleted
                    // either way.
                    if (promptDialog != null && promptDialog.isShowing()) {
                        messageText.setText("");
                        promptDialog.dismiss();
                        promptDialog = null;
                        countDownTimer = null;
                    }
                    // photo is the method parameter, so a text prompt uses the plain delete and a
                    // photo prompt also passes its key.
                    if (photo == null) {
                        messageManager.deleteMessage(selectedId, 2);
                    } else {
                        messageManager.deletePhotoMessage(selectedId, photoKey, 2);
                    }
                }
            };
            countDownTimer.start();

            // Because the dialog is non-cancelable, it closes only through the Delete button, the
            // timer or onPause.
            alert.setCancelable(false)
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling first stops onFinish from issuing a second delete for the
                            // same message.
                            countDownTimer.cancel();
                            countDownTimer = null;
                            promptDialog.dismiss();
                            promptDialog = null;
                            if (photo == null) {
                                messageText.setText("");
                                messageManager.deleteMessage(selectedId, 2);
                            } else {
                                messageManager.deletePhotoMessage(selectedId, photoKey, 2);
                            }
                        }
                    });
            // Stored before show so the timer and button callbacks can dismiss it, and so the null
            // check at the top blocks a second prompt.
            promptDialog = alert.create();
            promptDialog.show();
        }
    }

    /**
     * Leaves bulk-selection mode. It finishes the action mode if it is still open, clears the
     * checked rows, re-attaches the adapter, and then re-enables taps and auto sync. It is reached
     * from the action-item handler and from onDestroyActionMode, so it tolerates a null
     * actionMode.
     */
    private void endActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;
        getListView().clearChoices();
        // Re-attaching the adapter makes the list rebuild its row views after the checked state
        // was cleared.
        setListAdapter(adapter);
        listActive = true;
        setAutoSync(true);
    }

    /**
     * Requests the messages with code 1; onCursorResult handles that code by binding the returned
     * cursor to a new adapter.
     */
    public void reloadList() {
        messageManager.loadMessages(1);
    }

    /**
     * Dispatches on the request code. Code 1 binds a new message cursor and installs long-press
     * handling, and code 2 follows a delete or add and only reloads. Code 4 reports the outcome of
     * a contact request, then turns auto sync back on and reloads.
     */
    @Override
    public void onCursorResult(int code, Cursor result) {
        if (code == 1) {
            try {
                if (result != null) {
                    // from and to pair up by position: name and time fill the two text views, and
                    // flag goes to the icon, which the ViewBinder below draws itself.
                    int to[] = {R.id.listTextMessageName, R.id.listTextMessageDate, R.id.iconMessage};
                    String from[] = {"name", "time", "flag"};
                    this.cursor = result;
                    // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for
                    // content changes.
                    adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_message, this.cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                        // Handles only the flag column: flag 0 (a contact request) shows the
                        // add-person icon, 2 (a message) shows the mail icon, and any other value
                        // leaves the icon unchanged. Returning false for name and time lets the
                        // adapter bind them as plain text.
                        @Override
                        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                            boolean handled = false;
                            // The flag is read for every column bound. getColumnIndex gives -1
                            // when the column is absent, so the cursor must always include flag.
                            int flagIndex = cursor.getColumnIndex("flag");
                            int flagValue = cursor.getInt(flagIndex);
                            if (flagIndex == columnIndex) {
                                ImageView image = (ImageView) view.findViewById(R.id.iconMessage);
                                switch (flagValue) {
                                    case 0:
                                        image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_add_person));
                                        break;
                                    case 2:
                                        image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_email));
                                        break;
                                    default:
                                        break;
                                }
                                handled = true;
                            }
                            return handled;
                        }
                    });
                }
                // Runs even when result is null, re-attaching the previous adapter, which is null
                // before the first successful load.
                setListAdapter(adapter);
                setEmptyText(getActivity().getString(R.string.textNoMessage));
                getListView().setSelector(R.drawable.selector);

                // A long press is accepted only when the list is active and no refresh is running.
                // It then freezes the list, turns auto sync off and starts the action bar with the
                // pressed row checked.
                getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        // Start the CAB using an ActionMode.Callback
                        boolean handled = false;
                        if (listActive) {
                            if (refreshing) {
                                Toast toast = Toast.makeText(getActivity(), getString(R.string.toast_refresh_block), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                listActive = false;
                                setAutoSync(false);
                                AppCompatActivity activity = (AppCompatActivity) getActivity();
                                actionMode = activity.startSupportActionMode(new ActionMode.Callback() {

                                    // Called when the action mode is created
                                    @Override
                                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                        // Inflate a menu resource providing context menu items
                                        MenuInflater inflater = mode.getMenuInflater();
                                        inflater.inflate(R.menu.contextual, menu);
                                        return true;
                                    }

                                    @Override
                                    public boolean onPrepareActionMode(ActionMode mode,
                                                                       Menu menu) {
                                        // Here you can perform updates to the CAB due to
                                        // an invalidate() request
                                        return false;
                                    }

                                    @Override
                                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                        boolean handled = false;
                                        switch (item.getItemId()) {
                                            case R.id.action_delete:
                                                // Every position is tested instead of iterating the
                                                // array, since getCheckedItemPositions can hold
                                                // entries whose value is false.
                                                int count = getListView().getCount();
                                                List<String> messageIds = new ArrayList<>();
                                                List<String> photoKeyIds = new ArrayList<>();
                                                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                                                // With no checked entries nothing is deleted;
                                                // breaking out here leaves the action mode open and
                                                // returns false.
                                                if (checked.size() < 1) {
                                                    listActive = true;
                                                    break;
                                                } else {
                                                    for (int k = 0; k < count; k++) {
                                                        if (checked.get(k)) {
                                                            // Column 0 holds the message id and column 5 the
                                                            // photo key, the same columns onListItemClick reads.
                                                            messageIds.add(((Cursor) getListView().getItemAtPosition(k)).getString(0)); // add message ID
                                                            String photoKey = ((Cursor) getListView().getItemAtPosition(k)).getString(5);
                                                            // Only non-empty keys are collected, so photoKeyIds
                                                            // can be shorter than messageIds and is not
                                                            // index-aligned with it.
                                                            if (photoKey != null && !photoKey.isEmpty()) {
                                                                photoKeyIds.add(photoKey);
                                                            }
                                                        }
                                                    }
                                                    listActive = false;
                                                    // One call deletes all selected rows with code 2,
                                                    // which onCursorResult answers with a reload.
                                                    messageManager.deleteMessages(messageIds, photoKeyIds, 2);
                                                    endActionMode(); // End mode.
                                                    handled = true;
                                                    break;
                                                }

                                            // Any other menu item only closes the mode.
                                            default:
                                                endActionMode(); // End mode.
                                                break;
                                        }
                                        return handled;
                                    }

                                    // Called when the user exits the action mode
                                    @Override
                                    public void onDestroyActionMode(ActionMode mode) {
                                        endActionMode();

                                    }

                                });
                                // Multiple choice lets later taps toggle rows; onListItemClick
                                // ends the mode once none is left checked.
                                getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                getListView().setItemChecked(position, true);
                                getListView().setSelection(position);
                                getListView().setSelected(true);
                                handled = true;
                            }
                        }
                        return handled;
                    }
                });
                // Reached only if binding finished; any exception in this block is swallowed and
                // leaves listActive unchanged.
                listActive = true;
            } catch (Exception e) {

            }
        }
        // A completed delete or add is followed by a fresh load so the list matches the stored
        // messages.
        if (code == 2)
            reloadList();
        // Answers processContactRequest. Column 0 is the text true or false, column 1 is shown
        // after the keys message or used as the number, and column 2 is the contact's name.
        if (code == 4) {
            if (result != null) {
                if (result.moveToFirst()) {
                    if (result.getString(0).equals("true")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.info_contactVerified));
                        alert.setMessage(getString(R.string.info_contact_keys) + " " + result.getString(1) + ".");
                        alert.setPositiveButton(getString(R.string.ok), null);
                        alert.show();
                    }
                    // For an unverified contact, pressing Yes adds it through addContact with code
                    // 2, which leads to another reload.
                    if (result.getString(0).equals("false")) {
                        final String newName = result.getString(2);
                        final String number = result.getString(1);
                        String question = getString(R.string.info_contact_unver_start) + " " + newName;
                        new AlertDialog.Builder(getActivity())
                                .setMessage(question)
                                .setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        messageManager.addContact(number, "", 2);
                                    }
                                })
                                .show();
                    }
                }
                // Unlike the list cursor, this one is not kept, so it is closed as soon as it has
                // been read.
                result.close();
            }
            // Undoes the setAutoSync(false) made before processContactRequest in onListItemClick.
            setAutoSync(true);
            reloadList();
        }
    }

    @Override
    public void onError(int code, String response) {
    }

    @Override
    public void onSuccess(int code, JSONObject result) {
    }


    /**
     * Forwards to the application object, so the setting is shared app-wide. Each false set in
     * this class is paired with a true in endActionMode or in the code 4 result.
     */
    protected void setAutoSync(Boolean autoSync) {
        ((app) getActivity().getApplication()).setAutoSync(autoSync);
    }

    /**
     * Requires arguments carrying listActive and refreshing; with no arguments getArguments() is
     * null and this throws. The manager gets this fragment as its listener, and the first load
     * fills the list through onCursorResult code 1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listActive = getArguments().getBoolean("listActive");
        refreshing = getArguments().getBoolean("refreshing");
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbarMain);
        messageManager = new ContactManager(getActivity(), getActivity(), this);
        reloadList(); // start initial load of the message list
    }

    @Override
    public void onDestroy() {
        // Closes the last bound list cursor; code 4 cursors are closed where they are read.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    /**
     * In action mode a tap only changes the selection, and the mode ends once no row remains
     * checked. Otherwise, if the list is active, the row's columns are read: 0 id, 1 name, 2 flag,
     * 3 title, 4 text, 5 photo key. Flag 0 starts a contact request, refused while refreshing.
     * Flag 2 opens the message, either as a photo loaded in the background when a key is present
     * or as text.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (actionMode != null) {
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            boolean anythingSelected = false;

            // getCheckedItemPositions may keep false entries, so each position is tested rather
            // than relying on the array's size.
            for (int i = 0; i < getListView().getCount(); i++) {
                if (checked.get(i)) {
                    anythingSelected = true;
                }
            }
            if (!anythingSelected) {
                endActionMode();
            }
        } else if (listActive) {
            // Kept in a field because the prompt's timer and Delete button read it later.
            selectedId = ((Cursor) getListView().getItemAtPosition(position))
                    .getString(0);
            String name = ((Cursor) getListView().getItemAtPosition(position))
                    .getString(1);
            String flag = ((Cursor) getListView().getItemAtPosition(position))
                    .getString(2);
            String title = ((Cursor) getListView().getItemAtPosition(position))
                    .getString(3);
            String message = ((Cursor) getListView().getItemAtPosition(position))
                    .getString(4);
            String photoKey = ((Cursor) getListView().getItemAtPosition(position))
                    .getString(5);

            if (flag.equals("0")) {
                if (refreshing) {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.toast_refresh_block), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Auto sync stays off until the code 4 result arrives.
                    setAutoSync(false);
                    messageManager.processContactRequest(selectedId, name, 4);
                }
            }
            if (flag.equals("2")) {
                if (photoKey != null && !photoKey.isEmpty()) {
                    new PhotoTask(title, photoKey).execute();
                } else {
                    showPrompt(title, message, null, null);
                }
            }
        }
    }

    /**
     * Leaving the screen during a countdown is handled like expiry: the timer and dialog are
     * closed and the message is deleted at once, with selectedPhotoKey choosing the text or photo
     * delete.
     */
    @Override
    public void onPause() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            promptDialog.dismiss();
            promptDialog = null;
            if (selectedPhotoKey == null) {
                messageManager.deleteMessage(selectedId, 2);
            } else {
                messageManager.deletePhotoMessage(selectedId, selectedPhotoKey, 2);
            }
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Shows the list container straight away; the rows fill in when the code 1 result arrives.
        setListShown(true);
    }

    /**
     * Reads and decodes a photo off the main thread behind a non-cancelable progress dialog, then
     * opens it in showPrompt. Any failure while reading or decoding becomes a null bitmap, which
     * showPhoto turns into an error toast.
     */
    private class PhotoTask extends AsyncTask<Void, Void, Bitmap> {
        private String contactName;
        private String photoKey;
        /**
         * Built when the task is constructed, so the fragment must be attached to an activity at
         * that moment.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        PhotoTask(String name, String key) {
            contactName = name;
            photoKey = key;
        }

        protected Bitmap loadPhoto(Void... voids) {
            Bitmap photo = null;
            try {
                String photoBase64 = messageManager.readPhoto(photoKey);
                photo = ImageCrypto.decodeBase64Bitmap(photoBase64);
            } catch (Exception e) {
                photo = null;
            }
            return photo;
        }

        /**
         * Dismisses the progress dialog first so it also closes on failure; a null photo is sent
         * through the catch so it shares the error toast.
         */
        protected void showPhoto(Bitmap photo) {
            try {
                progressDialog.dismiss();
                if (photo == null) {
                    throw new Exception();
                }
                showPrompt(contactName, null, photo, photoKey);
            } catch (Exception e) {
                Toast.makeText(getContext(), getActivity().getString(R.string.error_photo), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadPhoto();
        }

        @Override
        protected void onPostExecute(Bitmap photo) {
            showPhoto(photo);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(getActivity().getApplicationContext().getString(R.string.photo_loading));
            progressDialog.setMessage(getActivity().getString(R.string.progress));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

}
