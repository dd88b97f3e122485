/*
 * Callback contract that delivers request results, errors or cursor results, each tagged with a
 * request id.
 */
package com.peltedor.eulen;

import android.database.Cursor;

import org.json.JSONObject;

public interface ResponseListener {
    void onError(int id, String error);

    void onSuccess(int id, JSONObject result);

    void onCursorResult(int id, Cursor cursor);
}
