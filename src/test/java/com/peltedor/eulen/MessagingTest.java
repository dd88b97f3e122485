/*
 * Robolectric tests of messaging with a peer account that is already a contact. They cover syncing
 * pushed messages, reading text and photo messages with their countdown, deleting one or several
 * messages, and quick-sending from the contact menu. They also cover renaming and deleting
 * contacts, plus the failure paths around each. setUp stores the peer's beamed values through
 * ContactManager.addContacts, so the peer has ten keys, five of type 1 for sending, and the peer's
 * inbox starts with the contact request.
 */
package com.peltedor.eulen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.peltedor.eulen.server.MessageServer;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    main screen;
    Phone.Peer peer;
    String myId;
    MessageListFragment messages;
    ContactListFragment contacts;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        screen = Phone.register(Phone.account("me"));
        myId = ((app) screen.getApplication()).getUsername();
        peer = new Phone.Peer(screen, Phone.account("peer"));
        String[] values = peer.beamed();
        ((Cursor) Phone.await(listener -> new ContactManager(screen, screen, listener)
                .addContacts(Arrays.copyOf(values, values.length - 1), values[values.length - 1], myId, 1))).close();
        messages = (MessageListFragment) screen.getFragmentManager().findFragmentById(R.id.messageContainer);
        contacts = (ContactListFragment) screen.getFragmentManager().findFragmentById(R.id.contactContainer);
        // Reloading fills the contact list with the contact just stored.
        contacts.reloadContacts();
    }

    private void sync() {
        // Same action and extra that main's receiver listens for.
        screen.sendBroadcast(new Intent(main.class.getName()).putExtra("message", "sync"));
    }

    private void receive(String text, int rows) throws Exception {
        assertEquals(true, peer.send(myId, text).getBoolean("success"));
        sync();
        // rows is the total the list should reach, which includes messages received earlier.
        Phone.waitFor(() -> rows(messages) == rows);
    }

    private static AlertDialog click(android.app.ListFragment list, int position) {
        ListView view = list.getListView();
        view.performItemClick(null, position, view.getItemIdAtPosition(position));
        // Idling the main looper runs what the click posted, so the dialog it opens is showing
        // when it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int rows(android.app.ListFragment list) {
        // Returns -1 while the list has no adapter, so a wait for 0 rows cannot pass before the
        // list has loaded.
        return list.getListAdapter() == null ? -1 : list.getListAdapter().getCount();
    }

    @Test
    public void pushedSyncStoresOpensAndErasesMessage() throws Exception {
        assertEquals(true, peer.send(myId, "hello there").getBoolean("success"));
        // Opening the message must use up exactly one receive key, which is checked by the count
        // after sync.
        String receiveKeys = Phone.query("SELECT COUNT(*) FROM keys WHERE type = 2");
        sync();
        Phone.waitFor(() -> rows(messages) == 1);
        assertEquals("hello there", Phone.query("SELECT message FROM messages WHERE flag = 2"));
        assertEquals(Integer.parseInt(receiveKeys) - 1, Integer.parseInt(Phone.query("SELECT COUNT(*) FROM keys WHERE type = 2")));
        // The server holds nothing more for this account, because sync erases every message it
        // stores.
        JSONArray left = new ServerClient(screen, screen, null, screen.prefs.getString("account", null),
                ((app) screen.getApplication()).getPassword()).listMessages().getJSONArray("messages");
        assertEquals(0, left.length());
    }

    @Test
    public void readingTextShowsItWithCountdownAndDeleteRemovesIt() throws Exception {
        receive("read me", 1);
        AlertDialog prompt = click(messages, 0);
        assertEquals("read me", text(prompt, R.id.textMessage));
        assertEquals(peer.account, text(prompt, R.id.textTitleMessageFrom));
        // The countdown starts at no more than 30 and drops by one each second, so ten seconds
        // later it reads ten less.
        int counter = Integer.parseInt(text(prompt, R.id.textMessageCounter));
        assertTrue(counter <= 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(String.valueOf(counter - 10), text(prompt, R.id.textMessageCounter));
        Phone.press(prompt, AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor(() -> rows(messages) == 0);
    }

    @Test
    public void photoIsKeptDecryptedAndShown() throws Exception {
        // Takes the peer's next send key as keyid and key, removing it so that no later send
        // reuses it.
        String[] key = peer.sendKeys.remove(0);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        String encrypted = ImageCrypto.encryptBitmap(photo, key[1], 90);
        assertEquals(true, ((JSONObject) Phone.await(listener -> new ServerClient(screen, screen, listener, peer.account,
                peer.password).sendPhoto(new Contact(myId, key[0], encrypted), 1))).getBoolean("success"));
        sync();
        Phone.waitFor(() -> rows(messages) == 1);
        click(messages, 0);
        // The photo is loaded after the dialog opens, so this waits for a showing dialog whose
        // thumbnail view exists.
        AlertDialog prompt = Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.photoThumb) != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.photoFrame).getVisibility());
        // The 8-pixel width shows the bitmap came back through encryption, storage and decryption.
        assertEquals(8, ((BitmapDrawable) ((ImageView) prompt.findViewById(R.id.photoThumb)).getDrawable()).getBitmap().getWidth());
        // leaving the screen deletes the photo with its message
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        Phone.waitFor(() -> rows(messages) == 0);
        assertEquals("0", Phone.query("SELECT COUNT(*) FROM photos"));
    }

    @Test
    public void checkedMessagesAreDeletedTogether() throws Exception {
        receive("one", 1);
        receive("two", 2);
        ListView list = messages.getListView();
        // The long press starts the action mode; row 1 is then checked as well, so delete covers
        // both rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        list.setItemChecked(1, true);
        messages.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        Phone.waitFor(() -> rows(messages) == 0);
    }

    @Test
    public void messageListErrorPaths() throws Exception {
        // the end of the countdown deletes the message
        receive("gone soon", 1);
        click(messages, 0);
        // 31 seconds passes the countdown of at most 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Phone.waitFor(() -> rows(messages) == 0);
        // so does leaving the screen
        receive("gone on pause", 1);
        click(messages, 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        Phone.waitFor(() -> rows(messages) == 0);
        // delete with nothing checked deletes nothing
        receive("kept", 1);
        ListView list = messages.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        // Unchecking the long-pressed row leaves nothing selected.
        list.setItemChecked(0, false);
        messages.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", Phone.query("SELECT COUNT(*) FROM messages"));
        // a photo that cannot be read shows error_photo
        String[] key = peer.sendKeys.remove(0);
        String encrypted;
        // a wrong key passes the padding check about once in 150 tries, and Robolectric's
        // BitmapFactory makes a bitmap even of the junk that gives: use a try that fails
        do encrypted = ImageCrypto.encryptBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), key[1] + "x", 90);
        while (ImageCrypto.decryptBase64(encrypted, key[1]) != null);
        String photo = encrypted;
        Phone.await(listener -> new ServerClient(screen, screen, listener, peer.account, peer.password)
                .sendPhoto(new Contact(myId, key[0], photo), 1));
        sync();
        Phone.waitFor(() -> rows(messages) == 2);
        // Messages list newest first, so the broken photo is at 0 and "kept" is at 1.
        click(messages, 0);
        Phone.waitFor(() -> screen.getString(R.string.error_photo).equals(ShadowToast.getTextOfLatestToast()));
    }

    private int contactRow(String name) {
        for (int i = 0; i < rows(contacts); i++)
            if (name.equals(((Cursor) contacts.getListAdapter().getItem(i)).getString(1))) return i;
        return -1;
    }

    private String keyCount() {
        // Column 5 is keyCount, the number of type 1 keys left.
        return ((Cursor) contacts.getListAdapter().getItem(contactRow(peer.account))).getString(5);
    }

    /** Contact menu, Send message, the text, Send. */
    private void quickSend(String name, String text) {
        Phone.waitFor(() -> contactRow(name) >= 0);
        // Menu item 0 is Send message.
        shadowOf(click(contacts, contactRow(name))).clickOnItem(0);
        AlertDialog compose = ShadowAlertDialog.getLatestAlertDialog();
        // A contact without keys gets no compose field, so there is nothing to type into.
        if (compose.findViewById(R.id.editTextQuickComposeMessage) == null) return;
        ((EditText) compose.findViewById(R.id.editTextQuickComposeMessage)).setText(text);
        Phone.press(compose, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void quickSendEncryptsWithNextKeyAndPeerOpensIt() throws Exception {
        Phone.waitFor(() -> contactRow(peer.account) >= 0);
        // Five send keys come from setUp's ten beamed keys.
        assertEquals("5", keyCount());
        quickSend(peer.account, "quick hello");
        Phone.waitFor(() -> screen.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Sending deletes the key it used, leaving four.
        Phone.waitFor(() -> "4".equals(keyCount()));
        // Index 0 of the peer's inbox is setUp's contact request, so the quick message is at 1.
        JSONObject message = peer.inbox().getJSONObject(1);
        String key = null;
        // Finds the key by keyid in the peer's own beamed fields, then decrypts as a receiver
        // does.
        for (int i = 3; i < peer.beam.fields.length; i += 3)
            if (peer.beam.fields[i].equals(message.getString("key"))) key = peer.beam.fields[i + 1];
        assertEquals("quick hello", new String(Base64.decode(ImageCrypto.decryptBase64(message.getString("data"), key), Base64.NO_WRAP)));
    }

    @Test
    public void renameStoresAndListsTheNewName() {
        Phone.waitFor(() -> contactRow(peer.account) >= 0);
        // Item 1 is Rename; its view is an EditText prefilled with the current name, the peer's
        // account.
        shadowOf(click(contacts, contactRow(peer.account))).clickOnItem(1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals(peer.account, name.getText().toString());
        name.setText("Petra");
        Phone.press(rename, AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor(() -> contactRow("Petra") >= 0);
    }

    @Test
    public void deleteRemovesContactAndKeys() {
        Phone.waitFor(() -> contactRow(peer.account) >= 0);
        // Item 2 is Delete.
        shadowOf(click(contacts, contactRow(peer.account))).clickOnItem(2);
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor(() -> rows(contacts) == 0);
        // The contact's keys are deleted along with it.
        assertEquals("0", Phone.query("SELECT COUNT(*) FROM keys"));
    }

    @Test
    public void contactListErrorPaths() throws Exception {
        // a contact without keys
        Phone.await(listener -> new ContactManager(screen, screen, listener).addContact("424242", "Zed", 1));
        contacts.reloadContacts();
        quickSend("Zed", "no way");
        assertEquals(screen.getString(R.string.no_keys), Phone.dialogMessage());
        // a full inbox: the retry dialog, whose Discard frees the list, and message_full
        for (int i = 0; i < MessageServer.INBOX_SIZE - 1; i++) peer.client.sendMessage(new Contact(peer.userId, "", "filler"));
        quickSend(peer.account, "too many");
        Phone.waitFor(() -> screen.getString(R.string.message_full).equals(Phone.dialogMessage()));
        // The retry dialog is the one shown just before the message_full dialog.
        AlertDialog retry = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals(screen.getString(R.string.message_fail), shadowOf(retry).getMessage().toString());
        Phone.press(retry, AlertDialog.BUTTON_NEGATIVE);
        // Discard leaves the list active and the app online.
        assertTrue(contacts.listActive);
        assertTrue(((app) screen.getApplication()).isOnline());
        // Retry sends the same message again once there is room
        quickSend(peer.account, "again");
        Phone.waitFor(() -> screen.getString(R.string.message_full).equals(Phone.dialogMessage()));
        // Erasing the first filler, which sits after the contact request at 0, frees room for one
        // message.
        JSONObject filler = peer.inbox().getJSONObject(1);
        peer.client.eraseMessage(filler.getString("id"));
        retry = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        Phone.press(retry, AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor(() -> screen.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
        // an unknown recipient
        Phone.await(listener -> new ServerClient(screen, screen, listener, peer.account, peer.password).deleteAccount(1));
        quickSend(peer.account, "anyone there?");
        Phone.waitFor(() -> screen.getString(R.string.message_to).equals(Phone.dialogMessage()));
        // No keeps the contact, and so does Yes while refreshing
        shadowOf(click(contacts, contactRow(peer.account))).clickOnItem(2);
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // While refreshing, the Yes of Delete is refused with a toast.
        contacts.refreshing = true;
        shadowOf(click(contacts, contactRow(peer.account))).clickOnItem(2);
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.toast_refresh_block), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Both contacts, the peer and Zed, are still stored.
        assertEquals("2", Phone.query("SELECT COUNT(*) FROM contacts"));
    }
}
