/*
 * Small helpers: a random token, an in-memory copy of a cursor, a SHA-1 hex string, and a network
 * check that also tells the user when offline.
 */
package com.peltedor.eulen;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

class EulenUtils {
	static String randomToken() {
		final SecureRandom random = new SecureRandom();
		// 130 random bits in base 32 give at most 26 characters; leading zero bits make the token
		// shorter.
		return new BigInteger(130, random).toString(32);
	}

	/**
	 * Copies every remaining row, as strings, into a MatrixCursor, starting from the cursor's
	 * current position; null input or any read failure gives null.
	 */
	MatrixCursor toMatrixCursor(Cursor cursor) {
		MatrixCursor mxCursor = null;
		if (cursor != null) {
			mxCursor = new MatrixCursor(cursor.getColumnNames());
			int columns = cursor.getColumnCount();
			try {
				while (cursor.moveToNext()) {
					Object[] values = new Object[columns];
					for (int i = 0; i < columns; i++)
						values[i] = cursor.getString(i);
					mxCursor.addRow(values);
				}
			} catch (Exception ignored) {
				mxCursor = null;
			}
		}
		return mxCursor;
	}

	final String sha1(String s) {
		String sha1 = null;
		if (s != null)
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA1");
				digest.reset();
				digest.update(s.getBytes(), 0, s.length());
				// A positive BigInteger in hex drops leading zeros, so the result can be shorter
				// than 40 characters, e.g. a digest starting with byte 0x0f begins with "f".
				sha1 = new BigInteger(+1, digest.digest()).toString(16);
			} catch (NoSuchAlgorithmException ignored) {
			}
		return sha1;
	}

	boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		boolean connected = networkInfo != null
				&& networkInfo.isConnectedOrConnecting();
		if (!connected) {
			Toast toast = Toast.makeText(c, c.getString(R.string.error_network),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		return connected;
	}
}
