/*
 * Robolectric tests of the NFC key exchange between this phone and a peer account the test drives.
 * They cover what main offers by beam, how pushed keys wait as pending keys, how a received beam
 * makes a contact and sends it a contact request, and how a contact request is settled against
 * pending keys. Each test starts from a fresh Phone setup with a registered user "me" and a peer.
 */
package com.peltedor.eulen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    /**
     * MIME type that the beam record carries and that the beam activity is launched with.
     */
    static final String BEAM = "application/vnd.com.peltedor.eulen.beam";
    main screen;
    String myId;
    Phone.Peer peer;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        screen = Phone.register(Phone.account("me"));
        myId = ((app) screen.getApplication()).getUsername();
        peer = new Phone.Peer(screen, Phone.account("peer"));
    }

    private ShadowNfcAdapter nfc() {
        return shadowOf(NfcAdapter.getDefaultAdapter(screen));
    }

    /** The peer's keys arrive by NFC and Done is pressed. */
    private beam receive() {
        // Builds the intent the platform delivers for a discovered NDEF message of the beam type,
        // holding the peer's message.
        beam screen = Phone.launch(beam.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(BEAM)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{peer.beam.message}));
        screen.nextButton(null);
        return screen;
    }

    private String keysAssigned() {
        // With NUM_KEYS 10 this is the dialog text followed by " 10.".
        return screen.getString(R.string.diag_keys_assigned) + " " + main.NUM_KEYS + ".";
    }

    @Test
    public void beamOutOffersIdAndFreshKeysThenKeepsThemPending() throws Exception {
        NdefRecord record = nfc().getNdefPushMessage().getRecords()[0];
        assertEquals(BEAM, record.toMimeType());
        JSONArray beamed = new JSONArray(new String(record.getPayload()));
        String account = screen.prefs.getString("account", null);
        // 34 entries: three for the user (id, account, 0), three for each of ten keys, and the
        // account once more at the end.
        assertEquals(3 * main.NUM_KEYS + 4, beamed.length());
        assertEquals(myId + account + "0" + account,
                beamed.getString(0) + beamed.getString(1) + beamed.getString(2) + beamed.getString(beamed.length() - 1));
        int sendKeys = 0;
        // Type fields sit at 5, 8, ..., 32; the alternating types give five of type 1.
        for (int i = 5; i < beamed.length(); i += 3) sendKeys += beamed.getString(i).equals("1") ? 1 : 0;
        assertEquals(main.NUM_KEYS / 2, sendKeys);
        // Index 4 is the first key, which is expected to be a digest plus a token, at least 40
        // characters long.
        assertTrue(beamed.getString(4).length() >= 40);

        // Fires the push-complete callback as a finished push would.
        nfc().getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        assertEquals(String.valueOf(main.NUM_KEYS), Phone.query("SELECT COUNT(*) FROM pending"));
        // The pending copy carries the opposite type to the beamed one, since a key that one side
        // sends with, the other receives with.
        assertEquals(beamed.getString(5).equals("1") ? "2" : "1",
                Phone.query("SELECT type FROM pending WHERE keyid = ?", beamed.getString(3)));
    }

    @Test
    public void receivedKeysMakeAContactThatGetsTheContactRequest() throws Exception {
        receive();
        // Neutral dismisses the keys-assigned dialog, after which beam has started main.
        Phone.press(Phone.dialog(keysAssigned()), AlertDialog.BUTTON_NEUTRAL);
        main next = Phone.launch(main.class, Phone.started(main.class));
        ListFragment contacts = (ListFragment) next.getFragmentManager().findFragmentById(R.id.contactContainer);
        Phone.waitFor(() -> contacts.getListAdapter() != null && contacts.getListAdapter().getCount() == 1);
        // Column 5 of loadContacts is keyCount: five of the peer's ten keys are type 1 for
        // sending.
        assertEquals(String.valueOf(main.NUM_KEYS / 2), ((Cursor) contacts.getListAdapter().getItem(0)).getString(5));
        // The request has an empty key id and carries this user's id, which is how storeMessage
        // recognises it.
        assertEquals("", peer.inbox().getJSONObject(0).getString("key"));
        assertEquals(myId, peer.inbox().getJSONObject(0).getString("data"));
    }

    @Test
    public void pendingKeysAndKnownContactBranches() {
        // Pending keys now exist, so the next received beam first asks whether to drop them.
        nfc().getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        // pending keys: Cancel finishes
        beam first = receive();
        Phone.press(Phone.dialog(screen.getString(R.string.dialog_inprog)), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        // Continue clears them and goes on
        receive();
        Phone.press(Phone.dialog(screen.getString(R.string.dialog_inprog)), AlertDialog.BUTTON_POSITIVE);
        Phone.press(Phone.dialog(keysAssigned()), AlertDialog.BUTTON_NEUTRAL);
        // Continue emptied pending before the peer's keys were stored.
        assertEquals("0", Phone.query("SELECT COUNT(*) FROM pending"));
        // the same user's keys again complete that contact
        receive();
        Phone.press(Phone.dialog(screen.getString(R.string.contact_beam_success)), AlertDialog.BUTTON_NEUTRAL);
        // A second beam from a known user adds no second contact.
        assertEquals("1", Phone.query("SELECT COUNT(*) FROM contacts"));
        // without a session the values go through login and back to beam
        ((app) screen.getApplication()).closeDatabase();
        receive();
        login login = Phone.launch(login.class, Phone.started(login.class));
        Phone.type(login, R.id.editTextPassphraseLogin, Phone.PASSPHRASE);
        Phone.type(login, R.id.editTextPinLogin, Phone.PIN);
        login.loginButton(null);
        Phone.launch(beam.class, Phone.started(beam.class));
        Phone.dialog(screen.getString(R.string.contact_beam_success));
    }

    @Test
    public void contactRequestIsVerifiedWithPendingKeysOrAddedUnverified() throws Exception {
        nfc().getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        Phone.Peer other = new Phone.Peer(screen, Phone.account("other"));
        // Both peers send contact requests: an empty key id with their own user id as data.
        peer.client.sendMessage(new Contact(myId, "", peer.userId));
        other.client.sendMessage(new Contact(myId, "", other.userId));
        // Starts main's sync through its registered receiver.
        screen.sendBroadcast(new Intent(main.class.getName()).putExtra("message", "sync"));
        ListFragment messages = (ListFragment) screen.getFragmentManager().findFragmentById(R.id.messageContainer);
        Phone.waitFor(() -> messages.getListAdapter() != null && messages.getListAdapter().getCount() == 2);
        ListView list = messages.getListView();
        // the older request takes the pending keys
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        // The verified request answers with the new contact's type 1 keys, five of ten, and all
        // ten pending keys now belong to the peer.
        Phone.dialog(screen.getString(R.string.info_contact_keys) + " " + main.NUM_KEYS / 2 + ".");
        assertEquals(String.valueOf(main.NUM_KEYS), Phone.query("SELECT COUNT(*) FROM keys WHERE number = ?", peer.userId));
        // The handled request row is deleted, which leaves only the other user's request.
        Phone.waitFor(() -> messages.getListAdapter().getCount() == 1);
        // the next finds none: Yes adds the unverified contact
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // Neutral here is the Yes that adds the contact without keys.
        Phone.press(Phone.dialog(screen.getString(R.string.info_contact_unver_start) + " " + other.userId), AlertDialog.BUTTON_NEUTRAL);
        Phone.waitFor(() -> "1".equals(Phone.query("SELECT COUNT(*) FROM contacts WHERE number = ?", other.userId)));
    }
}
