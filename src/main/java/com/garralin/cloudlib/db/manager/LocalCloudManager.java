/*
 * Keeps one process-wide SQLite connection: init opens or creates the database at the given path,
 * creating missing parent folders first, and getDatabase returns whatever init last opened, or
 * null before any init.
 */
package com.garralin.cloudlib.db.manager;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the signed-in user's cloud database, which holds the query list and the results.
 */
public class LocalCloudManager {
    private static SQLiteDatabase database;

    public static synchronized void init(String dbPath, int version) {
        if (database != null) {
            // The same path still open means nothing to do; a different or closed path closes the
            // old connection before opening the new one.
            if (database.getPath().equals(dbPath) && database.isOpen()) return;
            database.close();
        }
        File parent = new File(dbPath).getParentFile();
        if (parent != null) parent.mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        if (database.getVersion() != version) database.setVersion(version);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return database;
    }
}
