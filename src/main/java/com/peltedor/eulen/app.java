/*
 * Application-wide state: login flag, credentials, auto-sync and online flags, and one SQLCipher
 * database opened with a passphrase. The database and its file live in static fields, so every
 * caller of getDatabase shares one handle until closeDatabase clears it.
 */
package com.peltedor.eulen;

import android.app.Application;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class app extends Application {

    private boolean loggedIn;
    private boolean autoSync = true;
    private static SQLiteDatabase database = null;
    private static File databaseFile = null;
    private String username;
    private String password;
    public boolean online = true;

    public void openDatabase(String passphrase) {

        // The native SQLCipher libraries have to be loaded before any database can be opened.
        SQLiteDatabase.loadLibs(getApplicationContext());

        // Creates eulen.db when it does not exist yet, encrypted with the given passphrase.
        database = SQLiteDatabase.openOrCreateDatabase(getApplicationContext().getDatabasePath("eulen.db"), passphrase, null);
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void setAutoSync(boolean value) {
        autoSync = value;
    }

    public void closeDatabase() {
            if (database != null) {
                database.close();
                // Nulling the field makes repeated calls harmless and makes getDatabase return
                // null until the database is reopened.
                database = null;
            }
    }

    public void setOnline(boolean value) {
        this.online = value;
    }

    public File getDatabaseFile() {
        // Resolved lazily on first use and cached afterwards.
        if (databaseFile==null) {
            databaseFile = getApplicationContext().getDatabasePath("eulen.db");
        }
        return databaseFile;
    }

    public Boolean getAutoSync() {
        return autoSync;
    }

    public Boolean isOnline() {
        return online;
    }

    public String getUsername() { return username; }

    public String getPassword() { return password; }

    @Override
    public void onTerminate() {
        super.onTerminate();
        closeDatabase();
    }
}
