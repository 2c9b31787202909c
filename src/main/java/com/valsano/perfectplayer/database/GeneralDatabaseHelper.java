package com.valsano.perfectplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class for general purposes app database. SQLite database file is "general.db" and is located in app data folder
 */
public class GeneralDatabaseHelper extends SQLiteOpenHelper {
    public SQLiteDatabase database = null;

    public GeneralDatabaseHelper(Context context) {
        super(context, "general.db", null, 1);
    }

    public void openDatabase() {
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // openDatabase must have run first; the helper itself is closed afterwards.
        database.close();
        database = null;
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // table for EPG programme notifications
        database.execSQL("CREATE TABLE " +
                "epg_programme_notification(id INTEGER PRIMARY KEY AUTOINCREMENT, start INTEGER, stop INTEGER, title TEXT, channel_name TEXT, channel_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldDbVersion, int newDbVersion) {
        // Any version change drops the notifications table, so stored notifications are lost and
        // onCreate rebuilds the schema.
        database.execSQL("DROP TABLE IF EXISTS epg_programme_notification");

        // recreate database structure
        onCreate(database);
    }
}
