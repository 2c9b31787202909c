/*
 * Keeps EPG sources, their channels and their programmes in the SQLite file "epg.db", at schema
 * version 4. openDatabase must run before any other method, since every query goes through the
 * database field. Insert, select and update statements are compiled on first use, reused with
 * their bindings cleared after each run, and released by closeStatements and
 * closeProgrammeStatement. The deleted flag lets rows be marked by removeSourceData(id, false),
 * revived by upsertChannel, restoreChannels or restoreProgrammes, and purged by deleteChannels and
 * deleteExpiredProgrammes. Source settings are stored as resource strings, which writeSource and
 * listSources convert to and from integer codes.
 */
package com.valsano.perfectplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.epg.EpgFile;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.epg.EpgSource;

import java.util.ArrayList;

public class EpgDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Null until openDatabase and again after close; every other method dereferences it.
     */
    public SQLiteDatabase database = null;
    /**
     * Each is compiled against the current database on first use; after closeStatements or
     * closeProgrammeStatement sets one to null, the next use recompiles it.
     */
    private SQLiteStatement selectChannelStatement = null;
    private SQLiteStatement updateChannelStatement = null;
    private SQLiteStatement insertChannelStatement = null;
    private SQLiteStatement insertProgrammeStatement = null;

    /**
     * Fresh installs get the icon and deleted columns and all indexes directly, so onUpgrade is
     * not run for them.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // table with EPG sources list
        database.execSQL("CREATE TABLE " +
                "epg_source(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_user TEXT, " +
                "num_pref INTEGER, " +
                "url TEXT, " +
                "format TEXT, " +
                "download_case TEXT, " +
                "shift INTEGER" +
                ")");
        // table with EPG channels list
        database.execSQL("CREATE TABLE " +
                "epg_channel(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_epg_source INTEGER, " +
                "tvg_id TEXT, " +
                "tvg_name TEXT, " +
                "icon TEXT, " +
                "deleted INTEGER" +
                ")");
        // table with EPG list of programs
        database.execSQL("CREATE TABLE " +
                "epg_programme(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_epg_channel INTEGER, " +
                "id_epg_source INTEGER, " +
                "title TEXT, " +
                "start INTEGER, " +
                "stop INTEGER, " +
                "category TEXT, " +
                "description TEXT, " +
                "deleted INTEGER" +
                ")");
        // Channel lookups in upsertChannel filter on tvg_id and tvg_name, and programmes are
        // indexed by channel, then start, then stop.
        database.execSQL("CREATE INDEX index_epg_channel_1 ON epg_channel(tvg_id)");
        database.execSQL("CREATE INDEX index_epg_channel_2 ON epg_channel(tvg_name)");
        database.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each step is tested independently. Going from 2 to 4 adds icon and then the deleted
        // columns; going from 1 runs all three steps.
        if (oldVersion < 4 && newVersion >= 4) {
            database.execSQL("ALTER TABLE epg_channel ADD COLUMN icon TEXT");
        }
        if (oldVersion < 3 && newVersion >= 3) {
            database.execSQL("ALTER TABLE epg_channel ADD COLUMN deleted INTEGER");
            database.execSQL("ALTER TABLE epg_programme ADD COLUMN deleted INTEGER");

            // SQLite fills a newly added column with NULL, and NULL never matches deleted=0 or
            // deleted=1, so existing rows are set to 0 explicitly.
            ContentValues values = new ContentValues();
            values.put("deleted", 0);
            database.update("epg_programme", values, null, null);
            database.update("epg_channel", values, null, null);
        }
        if (oldVersion == 1 && newVersion > 1) {
            database.execSQL("DROP INDEX IF EXISTS index_epg_programme_1");
            database.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
        }
    }

    public EpgDatabaseHelper(Context context) {
        // The version 4 here must agree with the highest step handled in onUpgrade.
        super(context, "epg.db", null, 4);
    }

    /**
     * Returns the number of updated rows, matched by source.id, when updating, or the new row id
     * when inserting.
     */
    private long writeSource(EpgSource source, boolean isUpdate) {
        ContentValues values = new ContentValues();
        values.put("id_user", source.userId);
        values.put("num_pref", source.numPref);
        values.put("url", source.sourceName);
        // The resource text is stored as is, and listSources compares against the same strings, so
        // changing those resource values makes existing rows read back with the fallback codes.
        values.put("format", source.type == 2 ? MainActivity.appContext.getString(R.string.epg_format_value_jtv) : MainActivity.appContext.getString(R.string.epg_format_value_xmltv));
        values.put("download_case", source.priority == 2 ? MainActivity.appContext.getString(R.string.epg_download_at_each_update_value) :
                (source.priority == 3 ? MainActivity.appContext.getString(R.string.epg_download_once_a_day_value) :
                        (source.priority == 4 ? MainActivity.appContext.getString(R.string.epg_download_once_a_week_value) : MainActivity.appContext.getString(R.string.epg_download_if_no_data_value))));
        values.put("shift", source.shift);

        return isUpdate ? database.update("epg_source", values, "id=" + source.id, null) : database.insert("epg_source", null, values);
    }

    /**
     * Field mapping: channel.name goes to tvg_id, channel.url to tvg_name and channel.fileName to
     * icon. New rows start with deleted=0.
     */
    private long insertChannel(long sourceId, EpgFile channel) {
        if (insertChannelStatement == null)
            insertChannelStatement = database.compileStatement("INSERT INTO epg_channel (id_epg_source, tvg_id, tvg_name, icon, deleted) VALUES(?, ?, ?, ?, 0)");

        insertChannelStatement.bindLong(1, sourceId);
        if (channel.name == null)
            insertChannelStatement.bindNull(2);
        else
            insertChannelStatement.bindString(2, channel.name);
        if (channel.url == null)
            insertChannelStatement.bindNull(3);
        else
            insertChannelStatement.bindString(3, channel.url);
        if (channel.fileName == null)
            insertChannelStatement.bindNull(4);
        else
            insertChannelStatement.bindString(4, channel.fileName);

        long id = insertChannelStatement.executeInsert();

        insertChannelStatement.clearBindings();

        return id;
    }

    /**
     * Programmes are inserted with deleted=0, and start and stop are stored unchanged.
     */
    public long insertProgramme(long channelId, long sourceId, EpgProgramme programme) {
        if (insertProgrammeStatement == null)
            insertProgrammeStatement = database.compileStatement("INSERT INTO epg_programme (id_epg_channel, id_epg_source, title, start, stop, category, description, deleted) VALUES(?, ?, ?, ?, ?, ?, ?, 0)");

        insertProgrammeStatement.bindLong(1, channelId);
        insertProgrammeStatement.bindLong(2, sourceId);
        if (programme.title == null)
            insertProgrammeStatement.bindNull(3);
        else
            insertProgrammeStatement.bindString(3, programme.title);
        insertProgrammeStatement.bindLong(4, programme.start);
        insertProgrammeStatement.bindLong(5, programme.stop);
        if (programme.category == null)
            insertProgrammeStatement.bindNull(6);
        else
            insertProgrammeStatement.bindString(6, programme.category);
        if (programme.description == null)
            insertProgrammeStatement.bindNull(7);
        else
            insertProgrammeStatement.bindString(7, programme.description);

        long id = insertProgrammeStatement.executeInsert();

        insertProgrammeStatement.clearBindings();

        return id;
    }

    /**
     * Only channels of this source that are soft-deleted (deleted=1) and have the same tvg_id and
     * tvg_name are reused. A match gets the new icon and deleted=0 and keeps its id; otherwise a
     * new row is inserted. A null name or url binds NULL, which never equals anything in SQL, so
     * such channels are always inserted.
     */
    public long upsertChannel(long sourceId, EpgFile channel) {
        long id;

        if (selectChannelStatement == null)
            selectChannelStatement = database.compileStatement("SELECT id FROM epg_channel WHERE id_epg_source=? AND tvg_id=? AND tvg_name=? AND deleted=1 LIMIT 1");
        selectChannelStatement.bindLong(1, sourceId);
        if (channel.name == null)
            selectChannelStatement.bindNull(2);
        else
            selectChannelStatement.bindString(2, channel.name);
        if (channel.url == null)
            selectChannelStatement.bindNull(3);
        else
            selectChannelStatement.bindString(3, channel.url);

        try {
            // simpleQueryForLong throws SQLiteDoneException when no row matches, which is how the
            // insert path is chosen. Bindings are cleared on both paths.
            id = selectChannelStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            selectChannelStatement.clearBindings();
            return insertChannel(sourceId, channel);
        }
        selectChannelStatement.clearBindings();

        if (updateChannelStatement == null)
            updateChannelStatement = database.compileStatement("UPDATE epg_channel SET icon=?, deleted=0 WHERE id=?");
        if (channel.fileName == null)
            updateChannelStatement.bindNull(1);
        else
            updateChannelStatement.bindString(1, channel.fileName);
        updateChannelStatement.bindLong(2, id);
        updateChannelStatement.executeUpdateDelete();

        updateChannelStatement.clearBindings();

        return id;
    }

    public long addSource(EpgSource items) {
        return writeSource(items, false);
    }

    /**
     * A priority of 1 selects num_pref=0, 2 selects positive values, 3 selects non-negative values
     * and 4 selects -1; any other value returns every source.
     */
    public ArrayList<EpgSource> listSources(int priority) {
        ArrayList<EpgSource> result = new ArrayList<>();
        Cursor source;
        EpgSource item;
        String sql = "SELECT id, id_user, num_pref, url, format, download_case, shift FROM epg_source";

        if (priority == 2)
            sql += " WHERE num_pref>0";
        else if (priority == 1)
            sql += " WHERE num_pref=0";
        else if (priority == 3)
            sql += " WHERE num_pref>=0";
        else if (priority == 4)
            sql += " WHERE num_pref=-1";

        // id_user is TEXT, so within one num_pref it sorts as text ("10" before "2").
        source = database.rawQuery(sql + " ORDER BY num_pref, id_user", null);
        if (source.moveToFirst()) {
            do {
                item = new EpgSource();
                item.id = source.getLong(0);
                item.userId = source.getString(1);
                item.numPref = source.getInt(2);
                item.sourceName = source.getString(3);
                // Strings that match none of the resource values fall back to type 1 and priority
                // 1.
                item.type = MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(source.getString(4)) ? 2 : 1;
                item.priority = MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(source.getString(5)) ? 2 :
                        (MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(source.getString(5)) ? 3 :
                        (MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(source.getString(5)) ? 4 : 1));
                item.shift = source.getInt(6);
                result.add(item);
            } while (source.moveToNext());
        }

        source.close();

        return result;
    }

    /**
     * Covers only the three channel statements; the programme statement is released separately by
     * closeProgrammeStatement.
     */
    public void closeStatements() {
        if (selectChannelStatement != null) {
            selectChannelStatement.close();
            selectChannelStatement = null;
        }
        if (updateChannelStatement != null) {
            updateChannelStatement.close();
            updateChannelStatement = null;
        }
        if (insertChannelStatement != null) {
            insertChannelStatement.close();
            insertChannelStatement = null;
        }
    }


    public void deleteChannels(long sourceId) {
        // Removes only channels still marked deleted after a reload, so revived channels survive.
        database.delete("epg_channel", "id_epg_source=" + sourceId + " AND deleted=1", null);
    }

    public void deleteExpiredProgrammes(long sourceId, long shiftExpire, long currentExpire, long newExpire) {
        // AND binds tighter than OR in SQL. With shiftExpire 100, currentExpire 500 and newExpire
        // 800, marked rows with start 50, or with start 600 and stop 700, are deleted; a row with
        // start 300 and stop 400 is kept.
        database.delete("epg_programme", "id_epg_source=" + sourceId + " AND (start<" + shiftExpire + " OR start>=" + currentExpire + " AND stop<=" + newExpire + ") AND deleted=1", null);
        // Removes marked programmes whose channel row no longer exists, including those orphaned
        // by an earlier deleteChannels call.
        database.delete("epg_programme", "id_epg_source=" + sourceId + " AND NOT id_epg_channel IN (SELECT id FROM epg_channel) AND deleted=1", null);
    }

    public void removeSourceData(long sourceId, boolean hard) {
        // A hard delete removes rows outright. A soft delete only marks every programme and
        // channel of the source with deleted=1.
        if (hard) {
            database.delete("epg_programme", "id_epg_source=" + sourceId, null);
            database.delete("epg_channel", "id_epg_source=" + sourceId, null);
        }
        else {
            ContentValues values = new ContentValues();

            values.put("deleted", 1);
            database.update("epg_programme", values, "id_epg_source=" + sourceId, null);
            database.update("epg_channel", values, "id_epg_source=" + sourceId, null);
        }
    }

    public void closeProgrammeStatement() {
        if (insertProgrammeStatement != null) {
            insertProgrammeStatement.close();
            insertProgrammeStatement = null;
        }
    }

    public void deleteSource(long sourceId) {
        // Data rows go first, then the source row itself.
        removeSourceData(sourceId, true);
        database.delete("epg_source", "id=" + sourceId, null);
    }

    public boolean hasFreshData(EpgSource item) {
        Cursor days;
        boolean result;

        // MAX over no rows still yields one row, so the else branch runs only if moveToFirst
        // fails.
        days = database.rawQuery("SELECT MAX(stop) FROM epg_programme WHERE id_epg_source=" + item.id, null);
        if (days.moveToFirst()) {
            // shift is in hours: with a shift of 2, data counts as fresh when the latest stop is
            // after two hours before now.
            result = days.getLong(0) > System.currentTimeMillis() - item.shift * 60 * 60 * 1000;
            days.close();
        }
        else {
            days.close();
            result = false;
        }

        return result;
    }

    public long updateSource(EpgSource source) {
        return writeSource(source, true);
    }

    public void openDatabase() {
        database = getWritableDatabase();
    }

    public void restoreChannels(long sourceId) {
        ContentValues values = new ContentValues();

        values.put("deleted", 0);
        // Clears the mark on every channel of the source, undoing a soft removeSourceData.
        database.update("epg_channel", values, "id_epg_source=" + sourceId, null);
    }

    @Override
    public void close() {
        // The database field is nulled, so any later call needs openDatabase again.
        synchronized(this) {
            database.close();
            database = null;

            super.close();
        }
    }

    /**
     * Migrate EPG settings from shared preferences
     */
    public void migrateLegacyPreferences() {
        EpgSource item;

        // Reads keys pref_key_epg_1, pref_key_epg_2 and so on, stopping at the first missing
        // number. A key whose value reads as null is skipped and left in place.
        for (int i = 1; ; i++) {
            String key = "pref_key_epg_" + i;
            if (!MainActivity.prefs.contains(key))
                break;

            String value = MainActivity.prefs.getString(key, null);

            if (value == null)
                continue;

            item = new EpgSource();
            item.userId = Integer.toString(i);
            item.numPref = i;
            // The limit of -1 keeps empty trailing fields. Field 0 is the URL, field 1 the format
            // and field 3 the shift in hours; field 2 is not read. For "src;fmt;x;3" the shift
            // becomes 3, and the type is 1 unless "fmt" equals the jtv resource string.
            String[] parts = value.split(";", -1);
            if (parts.length > 0)
                item.sourceName = parts[0];
            if (parts.length > 1)
                item.type = MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(parts[1]) ? 2 : 1;
            if (parts.length > 3) {
                try {
                    // A shift that fails to parse leaves the EpgSource default in place.
                    item.shift = Integer.parseInt(parts[3]);
                }
                catch (Exception e) {
                    // ignore parse exception
                }
            }

            // Each entry becomes a source whose userId and numPref are its key number, and the key
            // is removed after it is added.
            addSource(item);

            // and remove legacy EPG source preference value
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    public void restoreProgrammes(long sourceId) {
        ContentValues values = new ContentValues();

        values.put("deleted", 0);
        // Clears the mark on every programme of the source, the programme counterpart of
        // restoreChannels.
        database.update("epg_programme", values, "id_epg_source=" + sourceId, null);
    }
}
