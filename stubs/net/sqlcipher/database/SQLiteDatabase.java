// Stand-in for SQLCipher's SQLiteDatabase, whose native library does not load off-device. It hands
// on to Android's own SQLite without encrypting; like SQLCipher it refuses a database opened with
// another passphrase than the one it was created with ("file is not a database").
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * This is empty here, while SQLCipher's loadLibs loads its native libraries, which this stub
     * never needs.
     */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        android.database.sqlite.SQLiteDatabase database =
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory);
        String check = digest(password);
        // This adds a cipher_check table to every database, which SQLCipher does not, so the table
        // shows in the schema beside the app's own tables.
        database.execSQL("CREATE TABLE IF NOT EXISTS cipher_check (digest TEXT)");
        try (Cursor cursor = database.rawQuery("SELECT digest FROM cipher_check", null)) {
            if (!cursor.moveToFirst()) {
                database.execSQL("INSERT INTO cipher_check (digest) VALUES (?)", new Object[]{check});
            } else if (!check.equals(cursor.getString(0))) {
                database.close();
                throw new SQLiteException("file is not a database");
            }
        }
        return new SQLiteDatabase(database);
    }

    private static String digest(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes()))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }
}
