/*
 * Keeps the app's SQLCipher store of settings, contacts, single-use keys, keys waiting from a
 * beam, messages and decrypted photos. Most public methods wrap one SQL job in execute, which runs
 * it on an AsyncTask and reports back to the listener. readPhoto, savePending and storeMessage
 * instead touch the database directly on the caller's thread. Contacts are tied to keys by the
 * number column, which holds the peer's user id. AsyncTask.execute runs jobs one at a time in
 * submission order, so a job queued after saveSession or deleteAll sees the database those left
 * behind.
 */
package com.peltedor.eulen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database layer. Each call with a request code runs off the UI thread and then answers
 * listener.onCursorResult(code, cursor) on the UI thread, with an in-memory copy of the rows it read
 * (or null when it reads none or fails). Key type 1 sends, type 2 receives.
 */
class ContactManager {
	/**
	 * Every statement uses IF NOT EXISTS, so createTables can run on a filled database, as
	 * migrateDatabase does, without touching rows. keys and pending share keyid, key and type so
	 * that processContactRequest can copy pending rows straight across. photos is keyed by the
	 * random token that messages.photo holds.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE IF NOT EXISTS settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)",
			"CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, time TEXT)",
			"CREATE TABLE IF NOT EXISTS keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, keyid TEXT, key TEXT, type INTEGER)",
			"CREATE TABLE IF NOT EXISTS pending (_id INTEGER PRIMARY KEY AUTOINCREMENT, keyid TEXT, key TEXT, type INTEGER)",
			"CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, flag INTEGER, title TEXT, message TEXT, photo TEXT, time TEXT)",
			"CREATE TABLE IF NOT EXISTS photos (photo TEXT PRIMARY KEY, data TEXT)"};

	private final Activity activity;
	private final Context context;
	private final ResponseListener listener;
	private final EulenUtils utils = new EulenUtils();

	/**
	 * One unit of database work; any exception it throws makes execute report a null cursor rather
	 * than propagate.
	 */
	private interface Job {
		Cursor run(SQLiteDatabase db) throws Exception;
	}

	ContactManager(Activity activity, Context context, ResponseListener listener) {
		this.activity = activity;
		this.context = context;
		this.listener = listener;
	}

	private app application() {
		return (app) activity.getApplication();
	}

	private void execute(final int code, final Job job) {
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... voids) {
				try {
					// The database is fetched inside the background job, so a job queued after
					// saveSession gets the database that saveSession reopened.
					return job.run(application().getDatabase());
				} catch (Exception e) {
					// Every failure, SQL errors included, looks to the listener exactly like a job
					// that returns no rows.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Cursor cursor) {
				// Called on the UI thread even when the job returned null, so each request code
				// gets exactly one answer.
				listener.onCursorResult(code, cursor);
			}
		}.execute();
	}

	private Cursor query(SQLiteDatabase db, String sql, String... args) {
		// The live cursor is closed as soon as its rows are copied, so the listener only ever
		// holds the copy.
		try (Cursor cursor = db.rawQuery(sql, args)) {
			return utils.toMatrixCursor(cursor);
		}
	}

	/**
	 * The first column of the first row, or null when there is none.
	 */
	private static String single(SQLiteDatabase db, String sql, String... args) {
		try (Cursor cursor = db.rawQuery(sql, args)) {
			// COUNT(*) callers always get one row here, so they receive a numeric string such as
			// "0" rather than null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	/**
	 * Builds the one-row status cursor that processContactRequest and addContacts answer with.
	 */
	private static Cursor answer(String success, String value, String name) {
		MatrixCursor cursor = new MatrixCursor(new String[]{"success", "value", "name"});
		cursor.addRow(new Object[]{success, value, name});
		return cursor;
	}

	private static String now() {
		// Stored as locale-formatted text for display; nothing orders by it, since messages are
		// ordered by _id.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
	}

	private static void createTables(SQLiteDatabase db) {
		for (String sql : SCHEMA)
			db.execSQL(sql);
	}

	/**
	 * Adds a contact with that number unless there is one; returns whether it was added.
	 */
	private static boolean addContactIfNew(SQLiteDatabase db, String number, String name) {
		// Duplicates are judged by number only: adding the same number again under another name
		// changes nothing.
		if (single(db, "SELECT _id FROM contacts WHERE number = ?", number) != null)
			return false;
		db.execSQL("INSERT INTO contacts (name, number, time) VALUES (?, ?, ?)", new Object[]{name, number, now()});
		return true;
	}

	private static String keyCount(SQLiteDatabase db, String number) {
		// Counts only type 1 keys, the ones left for sending to this number, as a string from the
		// single COUNT row.
		return single(db, "SELECT COUNT(*) FROM keys WHERE number = ? AND type = 1", number);
	}

	/**
	 * Starts over with a new database under token holding the server credentials.
	 */
	void saveSession(final String userId, final String password, final String token, int code) {
		// The job's own database argument goes unused because that database is closed and replaced
		// below.
		execute(code, old -> {
			app application = application();
			application.closeDatabase();
			// The file is deleted after closing, so nothing from an earlier session carries into
			// the database opened with token.
			android.database.sqlite.SQLiteDatabase.deleteDatabase(application.getDatabaseFile());
			application.openDatabase(token);
			SQLiteDatabase db = application.getDatabase();
			// The tables must exist before the two credential rows go in; settings then holds
			// exactly these two rows.
			createTables(db);
			db.execSQL("INSERT INTO settings (key, value) VALUES (?, ?)", new Object[]{"userid", userId});
			db.execSQL("INSERT INTO settings (key, value) VALUES (?, ?)", new Object[]{"password", password});
			return null;
		});
	}

	void loadCredentials(int code) {
		execute(code, db -> query(db, "SELECT _id, key, value FROM settings"));
	}

	void migrateDatabase(int code) {
		execute(code, db -> {
			createTables(db);
			return null;
		});
	}

	void deleteAll(int code) {
		execute(code, db -> {
			application().closeDatabase();
			android.database.sqlite.SQLiteDatabase.deleteDatabase(application().getDatabaseFile());
			// commit writes synchronously, so the preferences are already cleared when the
			// listener is called.
			context.getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE).edit().clear().commit();
			return null;
		});
	}

	/**
	 * Columns _id, name, number, keyid, key, keyCount, time, note: keyid and key of the contact's
	 * next type 1 key, note that key's _id.
	 */
	void loadContacts(int code) {
		// The LEFT JOIN keeps contacts with no type 1 keys, giving null keyid, key and note.
		// MIN(_id) picks the oldest remaining send key, so keys are used in stored order. Example:
		// with type 1 keys _id 7 and 9 for a number, the row carries key 7, note 7 and keyCount 2.
		// keyCount is column 5 and name column 1.
		execute(code, db -> query(db, "SELECT c._id AS _id, c.name AS name, c.number AS number, k.keyid AS keyid, "
				+ "k.key AS key, (SELECT COUNT(*) FROM keys WHERE number = c.number AND type = 1) AS keyCount, "
				+ "c.time AS time, k._id AS note FROM contacts c LEFT JOIN keys k ON k._id = "
				+ "(SELECT MIN(_id) FROM keys WHERE number = c.number AND type = 1) ORDER BY c.name"));
	}

	void markMessageSent(final String note, int code) {
		execute(code, db -> {
			// The contact is found through the key row, so this must run before the delete below;
			// reversed, the subquery would find no number and no time would change.
			db.execSQL("UPDATE contacts SET time = ? WHERE number = (SELECT number FROM keys WHERE _id = ?)", new Object[]{now(), note});
			db.execSQL("DELETE FROM keys WHERE _id = ?", new Object[]{note});
			return null;
		});
	}

	void renameContact(final String id, String name, final int code) {
		final EditText input = new EditText(activity);
		input.setText(name);
		new AlertDialog.Builder(activity).setTitle(R.string.rename).setView(input)
				.setPositiveButton(R.string.ok, (dialog, which) -> execute(code, db -> {
					db.execSQL("UPDATE contacts SET name = ? WHERE _id = ?", new Object[]{input.getText().toString(), id});
					return null;
				}))
				.setNegativeButton(R.string.button_cancel, null).show();
	}

	void deleteContact(final String id, int code) {
		execute(code, db -> {
			// Keys are removed first because they are found through the contact's number; deleting
			// the contact first would leave its keys behind.
			db.execSQL("DELETE FROM keys WHERE number = (SELECT number FROM contacts WHERE _id = ?)", new Object[]{id});
			db.execSQL("DELETE FROM contacts WHERE _id = ?", new Object[]{id});
			return null;
		});
	}

	void addContact(final String number, final String name, int code) {
		execute(code, db -> {
			addContactIfNew(db, number, name);
			return null;
		});
	}

	void loadMessages(int code) {
		execute(code, db -> query(db, "SELECT _id, name, flag, title, message, photo, time FROM messages ORDER BY _id DESC"));
	}

	void deleteMessage(final String id, int code) {
		execute(code, db -> {
			db.execSQL("DELETE FROM messages WHERE _id = ?", new Object[]{id});
			return null;
		});
	}

	void deletePhotoMessage(final String id, final String photoKey, int code) {
		execute(code, db -> {
			db.execSQL("DELETE FROM messages WHERE _id = ?", new Object[]{id});
			// The decrypted photo stored under photoKey goes together with the message that
			// pointed to it.
			db.execSQL("DELETE FROM photos WHERE photo = ?", new Object[]{photoKey});
			return null;
		});
	}

	void deleteMessages(final List<String> ids, final List<String> photoKeys, int code) {
		execute(code, db -> {
			// Empty lists delete nothing, but the listener is still called.
			for (String id : ids)
				db.execSQL("DELETE FROM messages WHERE _id = ?", new Object[]{id});
			for (String photoKey : photoKeys)
				db.execSQL("DELETE FROM photos WHERE photo = ?", new Object[]{photoKey});
			return null;
		});
	}

	/**
	 * Reads on the calling thread: the stored photo as base64 JPEG, or null.
	 */
	String readPhoto(String photoKey) {
		return single(application().getDatabase(), "SELECT data FROM photos WHERE photo = ?", photoKey);
	}

	/**
	 * Contact request id came from user name: with pending keys, that contact gets them and the
	 * answer is ("true", its key count); without, ("false", number, name).
	 */
	void processContactRequest(final String id, final String name, int code) {
		execute(code, db -> {
			db.execSQL("DELETE FROM messages WHERE _id = ?", new Object[]{id});
			// The request message is deleted in both branches. COUNT(*) comes back as text, so "0"
			// means no beamed keys are waiting.
			if ("0".equals(single(db, "SELECT COUNT(*) FROM pending")))
				return answer("false", name, name);
			// The requesting user id is used as both number and name.
			addContactIfNew(db, name, name);
			// All pending keys move under that number with their types kept, and pending is
			// emptied, so one beam verifies only one request.
			db.execSQL("INSERT INTO keys (number, keyid, key, type) SELECT ?, keyid, key, type FROM pending", new Object[]{name});
			db.execSQL("DELETE FROM pending");
			// Example: ten pending keys, five of type 1, give the answer ("true", "5").
			return answer("true", keyCount(db, name), null);
		});
	}

	void queryPending(int code) {
		execute(code, db -> query(db, "SELECT _id, keyid, key, type FROM pending"));
	}

	void clearPending(int code) {
		execute(code, db -> {
			db.execSQL("DELETE FROM pending");
			return null;
		});
	}

	/**
	 * Writes on the calling thread: the beamed keys, entries after the first of fields, replace the
	 * pending ones.
	 */
	void savePending(String[] fields) {
		SQLiteDatabase db = application().getDatabase();
		// Replacing rather than appending means only the latest completed push's keys wait.
		db.execSQL("DELETE FROM pending");
		// Steps by three from index 3 while a whole triple fits: for 34 entries i runs 3, 6, ...,
		// 30, ten keys, and the lone last entry at 33 is skipped because 35 is not below 34.
		for (int i = 3; i + 2 < fields.length; i += 3)
			db.execSQL("INSERT INTO pending (keyid, key, type) VALUES (?, ?, ?)", new Object[]{fields[i], fields[i + 1], fields[i + 2]});
	}

	/**
	 * values as beamed, less the account that ends them: (number, name, type) of the beaming user,
	 * then of each key.
	 * Stores the contact and its keys and sends it the contact request; answers ("true", keys added)
	 * for a new contact, ("false", number) for one there was.
	 */
	void addContacts(final String[] values, String inviteList, final String userId, int code) {
		execute(code, db -> {
			String number = values[0];
			boolean added = addContactIfNew(db, number, values[1]);
			int keys = 0;
			// Same walk as savePending, skipping values[2], the user's own type. For 33 entries it
			// stores ten keys of both types, so keys ends at 10.
			for (int i = 3; i + 2 < values.length; i += 3, keys++)
				db.execSQL("INSERT INTO keys (number, keyid, key, type) VALUES (?, ?, ?, ?)", new Object[]{number, values[i], values[i + 1], values[i + 2]});
			// account is this phone's own, read from preferences; the request goes to the new
			// contact's number and carries userId.
			String account = context.getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE).getString("account", null);
			// The contact request is sent even when the contact already existed.
			new ServerClient(activity, context, listener, account, application().getPassword())
					.sendMessage(new Contact(number, "", userId));
			return added ? answer("true", String.valueOf(keys), null) : answer("false", number, null);
		});
	}

	void completeContact(final String number, final String name, int code) {
		execute(code, db -> {
			// COALESCE keeps the stored name when name is null, so a call can refresh only the
			// time.
			db.execSQL("UPDATE contacts SET time = ?, name = COALESCE(?, name) WHERE number = ?", new Object[]{now(), name, number});
			return null;
		});
	}

	/**
	 * Writes on the calling thread a message that the server listed. Key "" is a contact request
	 * from the user in data; otherwise the type 2 key with that id opens it and is deleted.
	 */
	void storeMessage(JSONObject message) throws JSONException {
		SQLiteDatabase db = application().getDatabase();
		String keyId = message.getString("key");
		// An empty key id marks a contact request. data holds the requester's user id, which is
		// stored as both name and title, with flag 0 and no body.
		if (keyId.isEmpty()) {
			String data = message.getString("data");
			db.execSQL("INSERT INTO messages (name, flag, title, time) VALUES (?, 0, ?, ?)", new Object[]{data, data, now()});
			return;
		}
		try (Cursor key = db.rawQuery("SELECT k._id, k.key, c.name FROM keys k LEFT JOIN contacts c ON c.number = k.number "
				+ "WHERE k.keyid = ? AND k.type = 2", new String[]{keyId})) {
			// With no matching type 2 key, no row is stored; main's sync still erases the message
			// from the server.
			if (!key.moveToFirst())
				return;
			String text = null;
			String photoKey = null;
			if (message.has("photo")) {
				// A photo is stored decrypted under a fresh random token, and the message row
				// points to it by that token.
				photoKey = EulenUtils.randomToken();
				db.execSQL("INSERT INTO photos (photo, data) VALUES (?, ?)",
						new Object[]{photoKey, ImageCrypto.decryptBase64(message.getString("photo"), key.getString(1))});
			} else {
				// Text decrypts to base64 and is then decoded into UTF-8 bytes, reversing
				// ComposeHelper.encryptMessage.
				text = new String(Base64.decode(ImageCrypto.decryptBase64(message.getString("data"), key.getString(1)),
						Base64.NO_WRAP), StandardCharsets.UTF_8);
			}
			// Flag 2 marks a received message. Name and title come from the contact joined on the
			// key's number, or are null when there is no such contact.
			db.execSQL("INSERT INTO messages (name, flag, title, message, photo, time) VALUES (?, 2, ?, ?, ?, ?)",
					new Object[]{key.getString(2), key.getString(2), text, photoKey, now()});
			// Each receive key opens one message; once it is deleted, a second message with the
			// same key id finds nothing.
			db.execSQL("DELETE FROM keys WHERE _id = ?", new Object[]{key.getString(0)});
		}
	}
}
