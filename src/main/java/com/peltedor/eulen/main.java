/*
 * Main screen: hosts the message and contact lists, pulls waiting messages from the server into
 * the local store, and arms NFC to hand out this user's id and fresh keys. A sync runs on resume
 * while no sync time is saved, and whenever a broadcast arrives whose action is this class name
 * and whose extra message is "sync". Each sync lists the messages, stores and erases every one,
 * saves the sync time, then reloads both fragments.
 */
package com.peltedor.eulen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;

/*
Main Activity
Lists messages and contacts, syncs them with the server and offers fresh keys by NFC.
 */
public class main extends BaseActivity implements ResponseListener {
    /**
     * Keys per beam; buildBeam alternates their types, so half of them, five here, are type 1.
     */
    static final int NUM_KEYS = 10;

    private ContactManager contactManager;

    // a push asks for a sync through GcmIntentService
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("sync".equals(intent.getStringExtra("message"))) {
                sync();
            }
        }
    };

    /**
     * Both lists start active and not refreshing.
     */
    private static Bundle listArguments() {
        Bundle arguments = new Bundle();
        arguments.putBoolean("listActive", true);
        arguments.putBoolean("refreshing", false);
        return arguments;
    }

    /*
    Fetches the messages from the server in the background, stores and erases each, then reloads
    both lists
     */
    private void sync() {
        // The client is built on the UI thread with the current account and the password the
        // application holds.
        final ServerClient client = new ServerClient(this, this, this, account, ((app) getApplication()).getPassword());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                JSONObject result = client.listMessages();
                if (result == null || !result.optBoolean("success")) {
                    return false;
                }
                JSONArray messages = result.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject message = messages.optJSONObject(i);
                    try {
                        // A message that cannot be stored is skipped but still erased below, so
                        // one bad message cannot stall every later sync.
                        contactManager.storeMessage(message);
                    } catch (Exception ignored) {
                    }
                    client.eraseMessage(message.optString("id"));
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean synced) {
                if (synced) {
                    // synctime is saved only after a successful listing, so onResume keeps
                    // retrying a first sync that failed.
                    prefs.edit().putLong("synctime", System.currentTimeMillis()).apply();
                }
                // the lists are gone with a main that was left meanwhile
                if (isDestroyed()) {
                    return;
                }
                ((MessageListFragment) getFragmentManager().findFragmentById(R.id.messageContainer)).reloadList();
                ((ContactListFragment) getFragmentManager().findFragmentById(R.id.contactContainer)).reloadContacts();
            }
        }.execute();
    }

    /*
    The user's id and account, then NUM_KEYS fresh keys typed as the receiver will use them
     */
    static BeamMessage buildBeam(String userId, String account) {
        EulenUtils utils = new EulenUtils();
        BeamMessage beamMessage = new BeamMessage(account, NUM_KEYS);
        // The leading entry carries the user id and account, with type 0 because it is not a key.
        beamMessage.addEntry(userId, account, 0);
        // i % 2 + 1 gives 1, 2, 1, 2, and so on, so NUM_KEYS 10 yields five keys of each type.
        // Each keyid is a random token, and each key is a digest of one token followed by another
        // token.
        for (int i = 0; i < NUM_KEYS; i++) {
            beamMessage.addEntry(EulenUtils.randomToken(),
                    utils.sha1(EulenUtils.randomToken()) + EulenUtils.randomToken(), i % 2 + 1);
        }
        beamMessage.buildMessage();
        return beamMessage;
    }

    /*
    Offers this user's id and fresh keys to the next phone touched; once pushed they wait as pending
    keys for that phone's contact request
     */
    private void setupBeam() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            return;
        }
        final BeamMessage beamMessage = buildBeam(userId, account);
        // Set only in onCreate, so these same keys are offered to every phone touched until main
        // is created again.
        nfcAdapter.setNdefPushMessage(beamMessage.message, this);
        // Keys become pending only when a push completes, so a touch that fails leaves pending as
        // it was.
        nfcAdapter.setOnNdefPushCompleteCallback(event -> contactManager.savePending(beamMessage.fields), this);
    }

    /**
     * The ContactManager calls made here run on the calling thread, so these callbacks have no
     * results to act on.
     */
    @Override
    public void onCursorResult(int requestCode, Cursor cursor) {
    }

    @Override
    public void onSuccess(int requestCode, JSONObject response) {
    }

    @Override
    public void onError(int requestCode, String error) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session this returns before contactManager is set or the receiver registered,
        // which onDestroy relies on.
        if (!requireSession()) {
            return;
        }
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarMain));
        contactManager = new ContactManager(this, this, this);

        // Fragments are added only on a fresh start; on recreation the fragment manager restores
        // them.
        if (savedInstanceState == null) {
            MessageListFragment messageList = new MessageListFragment();
            messageList.setArguments(listArguments());
            ContactListFragment contactList = new ContactListFragment();
            contactList.setArguments(listArguments());
            getFragmentManager().beginTransaction()
                    .add(R.id.messageContainer, messageList)
                    .add(R.id.contactContainer, contactList)
                    .commit();
        }
        // The action is this class's name, matching the sync broadcasts the tests send.
        registerReceiver(syncReceiver, new IntentFilter(main.class.getName()));
        setupBeam();
    }

    @Override
    public void onResume() {
        super.onResume();
        redirectIfSessionInvalid(this);
        // Only a main that has never recorded a sync time syncs on resume; later syncs come
        // through the broadcast.
        if (!isFinishing() && prefs.getLong("synctime", 0) == 0) {
            sync();
        }
    }

    @Override
    protected void onDestroy() {
        // only a main that got past the session check registered the receiver
        if (contactManager != null) {
            unregisterReceiver(syncReceiver);
        }
        super.onDestroy();
    }
}
