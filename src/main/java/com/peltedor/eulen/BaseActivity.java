/*
 * Base screen that routes to the login, main and start screens with a cleared task, checks for a
 * stored session, and hands auto-sync, database and credential calls to the application object.
 * hasValidSession fills userId, password and account from the application object and preferences,
 * and storeSession writes userId and password back, so a subclass must set those fields or call
 * hasValidSession first.
 */
package com.peltedor.eulen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
	SharedPreferences prefs;
	String userId = null;
	String password = null;
	String account = null;
	String cachedToken = null;

	/**
	 * Closes the shared database before leaving, so the login screen starts without an open one;
	 * the new-task and clear-task flags drop every screen already on the back stack.
	 */
	protected void redirectToLogin(Activity activity) {
		((app) getApplication()).closeDatabase();
		Intent intent = new Intent(activity, login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	protected void setAutoSync(Boolean autoSync) {
		((app) getApplication()).setAutoSync(autoSync);
	}

	protected void openDatabase(String token) {
		((app)getApplication()).openDatabase(token);
	}


	protected void redirectIfSessionInvalid(Activity activity) {
		if (((app) getApplication()).isLoggedIn()
				|| ((app) getApplication()).getDatabase() == null
				|| !((app) getApplication()).getDatabase().isOpen()) {
			redirectToLogin(activity);
		}
	}

	public void showError(String error) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.alert_title_error));
		alert.setMessage(error);
		alert.setPositiveButton(getString(R.string.ok), null);
		alert.show();
	}

	protected void redirectToMain(Activity activity) {
		Intent intent = new Intent(activity, main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	protected Boolean getAutoSync() {
		return ((app) getApplication()).getAutoSync();
	}

	protected void redirectToStart() {
		Intent intent = new Intent(this, start.class);
		intent.setAction("");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	protected void storeSession() {
		((app) getApplication()).setCredentials(userId, password);
	}

	protected boolean hasValidSession() {
		prefs = getSharedPreferences("com.peltedor.eulen", Context.MODE_PRIVATE);
		account = prefs.getString("account", null);
		userId = ((app)getApplication()).getUsername();
		password = ((app)getApplication()).getPassword();
		// A session counts only when the stored account, both application credentials and a
		// database object all exist; whether that database is open is not checked here.
		if (account != null && userId != null && password != null
				&& ((app) getApplication()).getDatabase() != null)
			return true;
		return false;
	}

	protected boolean requireSession() {
		if (hasValidSession()) {
			return true;
		} else {
			redirectToStart();
			return false;
		}
	}
}
