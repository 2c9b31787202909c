/*
 * Stores playlists and their channels in a SQLite database with two tables, whose channel rows
 * point back to a playlist row through id_playlist. open() has to be called first, because it sets
 * the db field that every other method uses. saveChannels rewrites the whole channel table in one
 * transaction through a compiled insert statement. loadChannels joins channels to playlists,
 * filtered by the sign of num_pref and the vod flag, and attaches each channel's PlaylistEntry.
 * migratePreferences moves playlists kept under numbered SharedPreferences keys into the playlist
 * table. Playlist formats are kept as string resource values in the table and as the ints 1, 2 or
 * 3 in PlaylistEntry.type.
 */
package com.valsano.perfectplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.catchup.CatchupUrlTemplate;
import com.valsano.perfectplayer.epg.EpgFile;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.util.ArrayList;

public class PlaylistDatabase extends SQLiteOpenHelper {
	/**
	 * Version given to SQLiteOpenHelper; the helper compares it with the version stored in the
	 * file to decide whether onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "playlist.db";

	private static final String TABLE_PLAYLIST = "playlist";

	private static final String PLAYLIST_COLUMN_ID = "id";
	/**
	 * writePlaylist writes 1 here on both insert and update.
	 */
	private static final String PLAYLIST_COLUMN_ACTIVE = "active";
	/**
	 * Holds PlaylistEntry.position; its sign sorts playlists into groups, with values above zero
	 * read by mode 1 and -1 read by mode 2 and the Xtream branch of loadChannels.
	 */
	private static final String PLAYLIST_COLUMN_VISIBLE_LIMIT = "num_pref";
	private static final String PLAYLIST_COLUMN_TYPE = "format";
	private static final String PLAYLIST_COLUMN_SOURCE = "url";
	private static final String PLAYLIST_COLUMN_NAME = "name";
	/**
	 * Holds PlaylistEntry.disabled as 1 or 0; loadChannels selects vod=1 or vod=0 playlists from
	 * it.
	 */
	private static final String PLAYLIST_COLUMN_VOD = "vod";
	private static final String PLAYLIST_COLUMN_CHECKED = "checked";


	private static final String TABLE_CHANNEL = "channel";

	/**
	 * Each ChannelItem field goes into a column by its position in the INSERT in insertChannel,
	 * not by the column's name, and loadChannels reads them back in the same order.
	 */
	private static final String CHANNEL_COLUMN_ID = "id";
	private static final String CHANNEL_COLUMN_ID_PLAYLIST = "id_playlist";
	private static final String CHANNEL_COLUMN_NUMBER = "num";
	private static final String CHANNEL_COLUMN_EXTVLCOPT_STREAMURL = "url";
	private static final String CHANNEL_COLUMN_LOGO = "logo_url";
	private static final String CHANNEL_COLUMN_TVG_ID = "tvg_id";
	private static final String CHANNEL_COLUMN_TVG_NAME = "tvg_name";
	private static final String CHANNEL_COLUMN_TVG_LOGO = "tvg_logo";
	private static final String CHANNEL_COLUMN_TVG_SHIFT = "tvg_shift";
	private static final String CHANNEL_COLUMN_TVG_COUNTRY = "group_title";
	private static final String CHANNEL_COLUMN_TVG_LANGUAGE= "name";
	private static final String CHANNEL_COLUMN_RADIO = "radio";
	private static final String CHANNEL_COLUMN_SHORTNAME = "description";
	private static final String CHANNEL_COLUMN_STREAMURL = "user_agent";
	private static final String CHANNEL_COLUMN_CATCHUP_URL = "x_forwarded_for";
	private static final String CHANNEL_COLUMN_EXT_CTRL = "ext_ctrl";
	private static final String CHANNEL_COLUMN_EPG_FOUND = "epg_found";
	private static final String CHANNEL_COLUMN_CATCHUP_TYPE = "catchup_type";
	private static final String CHANNEL_COLUMN_CATCHUP_SOURCE = "catchup_source";
	private static final String CHANNEL_COLUMN_CATCHUP_DURATION = "catchup_duration";

	private static final String CREATE_TABLE_PLAYLIST = "CREATE TABLE " + TABLE_PLAYLIST +
			"(" + PLAYLIST_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PLAYLIST_COLUMN_VISIBLE_LIMIT +
			" INTEGER, " + PLAYLIST_COLUMN_SOURCE + " TEXT, " + PLAYLIST_COLUMN_TYPE + " TEXT, " + PLAYLIST_COLUMN_NAME +
			" TEXT, " + PLAYLIST_COLUMN_VOD + " INTEGER, " + PLAYLIST_COLUMN_CHECKED + " INTEGER, " + PLAYLIST_COLUMN_ACTIVE +
			" INTEGER)";

	/**
	 * id_playlist has no foreign key constraint, so deletePlaylist removes a playlist's channels
	 * itself before the playlist row.
	 */
	private static final String CREATE_TABLE_CHANNEL = "CREATE TABLE " + TABLE_CHANNEL +
			"(" + CHANNEL_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CHANNEL_COLUMN_ID_PLAYLIST +
			" INTEGER, " + CHANNEL_COLUMN_NUMBER + " INTEGER, " + CHANNEL_COLUMN_EXTVLCOPT_STREAMURL + " TEXT, " +
			CHANNEL_COLUMN_TVG_ID + " TEXT, " + CHANNEL_COLUMN_TVG_NAME + " TEXT, " + CHANNEL_COLUMN_TVG_LOGO + " TEXT, " +
			CHANNEL_COLUMN_TVG_SHIFT + " INTEGER, " + CHANNEL_COLUMN_TVG_COUNTRY + " TEXT, " + CHANNEL_COLUMN_TVG_LANGUAGE +
			" TEXT, " + CHANNEL_COLUMN_RADIO + " INTEGER, " + CHANNEL_COLUMN_SHORTNAME + " TEXT, " + CHANNEL_COLUMN_LOGO +
			" TEXT, " + CHANNEL_COLUMN_STREAMURL + " TEXT, " + CHANNEL_COLUMN_CATCHUP_URL + " TEXT, " + CHANNEL_COLUMN_EXT_CTRL +
			" TEXT, " + CHANNEL_COLUMN_EPG_FOUND + " INTEGER, " + CHANNEL_COLUMN_CATCHUP_TYPE + " TEXT, " + CHANNEL_COLUMN_CATCHUP_SOURCE +
			" TEXT, " + CHANNEL_COLUMN_CATCHUP_DURATION + " INTEGER)";

	/**
	 * Serves the ORDER BY on num in loadChannels.
	 */
	private static final String INDEX_CHANNEL_NUMBER = "CREATE INDEX " + "index_channel_1" + " ON " + TABLE_CHANNEL +
			"(" + CHANNEL_COLUMN_NUMBER + ")";

	/**
	 * Compiled on the first insertChannel, reused for each row of a saveChannels call, and
	 * released by closeInsertStatement when that call ends.
	 */
	private SQLiteStatement insertStatement = null;

	/**
	 * Null until open() runs and set back to null by close().
	 */
	public SQLiteDatabase db = null;

	/**
	 * Binds one channel row and returns executeInsert's row id, which is -1 if the insert fails;
	 * channelNumber is the running position from saveChannels, not the item's own channelNumber.
	 */
	private long insertChannel(long idPlaylist, ChannelItem channelItem, int channelNumber){

		if(insertStatement == null){
			insertStatement = db.compileStatement("INSERT INTO " + TABLE_CHANNEL + " ("+CHANNEL_COLUMN_ID_PLAYLIST+", "+CHANNEL_COLUMN_NUMBER+", "+CHANNEL_COLUMN_EXTVLCOPT_STREAMURL+
					", "+CHANNEL_COLUMN_TVG_ID+", "+CHANNEL_COLUMN_TVG_NAME+", "+CHANNEL_COLUMN_TVG_LOGO+", "+CHANNEL_COLUMN_TVG_SHIFT+", "+CHANNEL_COLUMN_TVG_COUNTRY+", "+
					CHANNEL_COLUMN_TVG_LANGUAGE+", "+CHANNEL_COLUMN_RADIO+", "+CHANNEL_COLUMN_SHORTNAME+", "+CHANNEL_COLUMN_LOGO+", "+CHANNEL_COLUMN_STREAMURL+", "+
					CHANNEL_COLUMN_CATCHUP_URL+", "+CHANNEL_COLUMN_EXT_CTRL+", "+CHANNEL_COLUMN_EPG_FOUND+", "+
						CHANNEL_COLUMN_CATCHUP_TYPE+", "+CHANNEL_COLUMN_CATCHUP_SOURCE+", "+CHANNEL_COLUMN_CATCHUP_DURATION+
						") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		}
		// Positions 3 to 19 follow the column list of the INSERT above, and loadChannels reads the
		// same columns back at cursor indices 1 to 17.
		insertStatement.bindLong(1, idPlaylist);
		insertStatement.bindLong(2, channelNumber);
		// Each text field is checked for null because bindString throws IllegalArgumentException
		// on a null value, so bindNull is used instead.
		if(channelItem.name == null){
			insertStatement.bindNull(3);
		}else{
			insertStatement.bindString(3, channelItem.name);
		}
		if(channelItem.logoUrl == null){
			insertStatement.bindNull(4);
		}else{
			insertStatement.bindString(4, channelItem.logoUrl);
		}
		if(channelItem.groupTitle == null){
			insertStatement.bindNull(5);
		}else{
			insertStatement.bindString(5, channelItem.groupTitle);
		}
		if(channelItem.language == null){
			insertStatement.bindNull(6);
		}else{
			insertStatement.bindString(6, channelItem.language);
		}
		// The item's own channelNumber goes into tvg_shift and comes back as cursor index 5,
		// separate from the running number in position 2.
		insertStatement.bindLong(7, channelItem.channelNumber);
		if(channelItem.country == null){
			insertStatement.bindNull(8);
		}else{
			insertStatement.bindString(8, channelItem.country);
		}
		if(channelItem.uniqueKey == null){
			insertStatement.bindNull(9);
		}else{
			insertStatement.bindString(9, channelItem.uniqueKey);
		}

		insertStatement.bindLong(10, channelItem.favorite ? (long) 1 : (long) 0);
		if(channelItem.tvgName == null){
			insertStatement.bindNull(11);
		}else{
			insertStatement.bindString(11, channelItem.tvgName);
		}
		if(channelItem.tvgId == null){
			insertStatement.bindNull(12);
		}else{
			insertStatement.bindString(12, channelItem.tvgId);
		}
		if(channelItem.shortName == null){
			insertStatement.bindNull(13);
		}else{
			insertStatement.bindString(13, channelItem.shortName);
		}
		if(channelItem.streamUrl == null){

			insertStatement.bindNull(14);
		}else{
			insertStatement.bindString(14, channelItem.streamUrl);
		}

		if(channelItem.tvgLogo == null){

			insertStatement.bindNull(15);
		}else{
			insertStatement.bindString(15, channelItem.tvgLogo);
		}

		// Only whether an EPG schedule exists is stored; loadChannels creates a fresh EpgFile when
		// this is 1.
		insertStatement.bindLong(16, channelItem.epgSchedule == null ? (long) 0 : (long) 1);

		String catchupType;
		// catchupType is assigned inside the condition. A missing streamInfo or an empty format
		// name leaves all three catchup columns null, and loadChannels then leaves streamInfo
		// null.
		if(channelItem.streamInfo == null || TextUtils.isEmpty(catchupType = channelItem.streamInfo.getFormatName())) {
			insertStatement.bindNull(17);
			insertStatement.bindNull(18);
			insertStatement.bindNull(19);
		} else {
			insertStatement.bindString(17, catchupType);
			if (channelItem.streamInfo.template == null) {
				insertStatement.bindNull(18);
			} else {
				insertStatement.bindString(18, channelItem.streamInfo.template);
			}
			// delayMillis is stored in catchup_duration and read back with getLong.
			insertStatement.bindLong(19, channelItem.streamInfo.delayMillis);
		}

		long id = insertStatement.executeInsert();
		// Clears the bound values so the reused statement holds none of this row's values between
		// calls.
		insertStatement.clearBindings();
		return id;
	}

	// type: 2 = Xtream Codes, 3 = XSPF, anything else = M3U
	private long writePlaylist (PlaylistEntry playlist, boolean update) {
		// For an update, playlist.lastUpdate is the row id in the WHERE clause. An insert returns
		// the new row id, while an update returns db.update's count of changed rows widened to
		// long.
		ContentValues values = new ContentValues();
		values.put(PLAYLIST_COLUMN_VISIBLE_LIMIT, playlist.position);
		values.put(PLAYLIST_COLUMN_NAME, playlist.name);
		values.put(PLAYLIST_COLUMN_SOURCE, playlist.url);
		// For example, type 2 stores the playlist_format_value_xc string and type 3 stores the
		// xspf string; 1 or any other value stores the m3u string.
		values.put(PLAYLIST_COLUMN_TYPE, playlist.type == 2 ? MainActivity.appContext.getString(R.string.playlist_format_value_xc) :
				(playlist.type == 3 ? MainActivity.appContext.getString(R.string.playlist_format_value_xspf) :
						MainActivity.appContext.getString(R.string.playlist_format_value_m3u)));
		values.put(PLAYLIST_COLUMN_VOD, playlist.disabled ? 1 : 0);
		values.put(PLAYLIST_COLUMN_CHECKED, playlist.visible ? 1 : 0);
		values.put(PLAYLIST_COLUMN_ACTIVE, 1);
		return update ? db.update(TABLE_PLAYLIST, values, PLAYLIST_COLUMN_ID + "=" + playlist.lastUpdate, null) :
				db.insert(TABLE_PLAYLIST, null, values);
	}

	/**
	 * Removes every channel row belonging to one playlist id.
	 */
	private void deleteChannels(long idPlaylist){
		db.delete(TABLE_CHANNEL, CHANNEL_COLUMN_ID_PLAYLIST + "=" + idPlaylist, null);
	}

	/**
	 * Empties the channel table for all playlists, so saveChannels can rebuild it from its lists.
	 */
	private void clearChannels(){
		db.delete(TABLE_CHANNEL, null, null);
	}

	/**
	 * Nulls the field after closing, so the next saveChannels compiles a new statement.
	 */
	private void closeInsertStatement(){
		if(insertStatement != null){
			insertStatement.close();
			insertStatement = null;
		}
	}

	/**
	 * Creates only the helper; no database is opened until open() is called.
	 */
	public PlaylistDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns the new playlist row id; the entry's lastUpdate is not set by this call.
	 */
	public long addPlaylist(PlaylistEntry playlist){
		return writePlaylist(playlist, false);
	}

	// mode 1: playlists with num_pref>0, mode 2: playlists with num_pref=-1, otherwise all
	public ArrayList<PlaylistEntry> loadPlaylists(int mode) {
		String SQL_SELECT = "SELECT " + PLAYLIST_COLUMN_ID + ", " + PLAYLIST_COLUMN_VISIBLE_LIMIT + ", " + PLAYLIST_COLUMN_SOURCE +
				", " + PLAYLIST_COLUMN_TYPE + ", " + PLAYLIST_COLUMN_NAME + ", " + PLAYLIST_COLUMN_VOD +
				", " + PLAYLIST_COLUMN_CHECKED + " FROM " + TABLE_PLAYLIST;
		if(mode == 1){
			SQL_SELECT += " WHERE " + PLAYLIST_COLUMN_VISIBLE_LIMIT + ">0";
		}else if(mode == 2){
			SQL_SELECT += " WHERE " + PLAYLIST_COLUMN_VISIBLE_LIMIT + "=-1";
		}
		// Rows come back sorted by num_pref ascending, and an empty ArrayList is returned when
		// there are none.
		SQL_SELECT += " ORDER BY " + PLAYLIST_COLUMN_VISIBLE_LIMIT;

		ArrayList<PlaylistEntry> result=new ArrayList<>();

		Cursor cursor = db.rawQuery(SQL_SELECT, null);
		if(cursor.moveToFirst()){
			do {
				PlaylistEntry entry = new PlaylistEntry();
				entry.lastUpdate = cursor.getLong(0);
				entry.position = cursor.getInt(1);
				entry.url = cursor.getString(2);
				// A stored format that equals neither the xc nor the xspf resource, null included,
				// becomes type 1.
				entry.type = MainActivity.appContext.getString(R.string.playlist_format_value_xc).equals(cursor.getString(3)) ?
						2 : (MainActivity.appContext.getString(R.string.playlist_format_value_xspf).equals(cursor.getString(3)) ?
						3 : 1);
				entry.name = cursor.getString(4);
				entry.disabled = cursor.getInt(5) == 1;
				entry.visible = cursor.getInt(6) == 1;

				result.add(entry);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	public ArrayList<ChannelItem> loadChannels(boolean isXtream, boolean vod, PlaylistSyncThread checkedThread){
		// The playlist filter matches the SQL below (mode 2 with num_pref=-1, mode 1 with
		// num_pref>0), so each joined channel finds its PlaylistEntry in this map.
		ArrayList<PlaylistEntry> playlists = loadPlaylists(isXtream ? 2 : 1);
		SparseArray<PlaylistEntry> playlistMap = new SparseArray<>(playlists.size());
		for(PlaylistEntry p : playlists) {
			// Keyed by playlist row id, so each channel row is linked to its entry without another
			// query.
			playlistMap.put((int)p.lastUpdate, p);
		}
		// Implicit join on id_playlist, filtered by the same num_pref sign and by the vod flag, in
		// ascending channel-number order.
		String SQL_SELECT = "SELECT c."+CHANNEL_COLUMN_ID_PLAYLIST+", c."+CHANNEL_COLUMN_EXTVLCOPT_STREAMURL+", c."+CHANNEL_COLUMN_TVG_ID+", c."+
				CHANNEL_COLUMN_TVG_NAME+", c."+CHANNEL_COLUMN_TVG_LOGO+", c."+CHANNEL_COLUMN_TVG_SHIFT+", c."+CHANNEL_COLUMN_TVG_COUNTRY+
				", c."+CHANNEL_COLUMN_TVG_LANGUAGE+", c."+CHANNEL_COLUMN_RADIO+", c."+CHANNEL_COLUMN_SHORTNAME+
				", c."+CHANNEL_COLUMN_LOGO+", c."+CHANNEL_COLUMN_STREAMURL+", c."+CHANNEL_COLUMN_CATCHUP_URL+", c."+CHANNEL_COLUMN_EXT_CTRL+
				", c."+CHANNEL_COLUMN_EPG_FOUND+", c."+CHANNEL_COLUMN_CATCHUP_TYPE+
				", c."+CHANNEL_COLUMN_CATCHUP_SOURCE+", c."+CHANNEL_COLUMN_CATCHUP_DURATION+
				" FROM "+TABLE_CHANNEL+" c, "+TABLE_PLAYLIST+" p WHERE c."+CHANNEL_COLUMN_ID_PLAYLIST+"=p."+PLAYLIST_COLUMN_ID+" AND p."+PLAYLIST_COLUMN_VISIBLE_LIMIT+(isXtream ? "=-1" : ">0")+ " "
				+ " AND " + (vod ? "p." + PLAYLIST_COLUMN_VOD + "=1 " : "p." + PLAYLIST_COLUMN_VOD + "=0 ") +
				"ORDER BY c." + CHANNEL_COLUMN_NUMBER;

		Cursor cursor = db.rawQuery(SQL_SELECT, null);
		ArrayList<ChannelItem> channels=new ArrayList<>();
		int total = cursor.getCount();
		// Keeps total at least 1, so the progress division below never divides by zero. With 4
		// rows, progress is reported as 0, 25, 50 and 75, then 100 as the final call.
		if(total == 0){
			total = 1;
		}
		int count = 0;
		if(cursor.moveToFirst()){
			do {
				ChannelItem item = new ChannelItem();
				item.programInfo = playlistMap.get(cursor.getInt(0));
				item.name = cursor.getString(1);
				item.logoUrl = cursor.getString(2);
				item.groupTitle = cursor.getString(3);
				item.language = cursor.getString(4);
				item.channelNumber = cursor.getInt(5);
				item.country = cursor.getString(6);
				item.uniqueKey = cursor.getString(7);
				item.favorite = cursor.getInt(8) == 1;

				item.tvgName = cursor.getString(9);
				item.tvgId = cursor.getString(10);
				item.shortName = cursor.getString(11);
				item.streamUrl = cursor.getString(12);
				item.tvgLogo = cursor.getString(13);
				item.epgSchedule = cursor.getInt(14) == 0 ? null : new EpgFile();
				String catchupType = cursor.getString(15);
				// A non-null catchup_type rebuilds the template from its stored format name,
				// template and delay.
				if (catchupType != null) {
					item.streamInfo = new CatchupUrlTemplate(cursor.getString(15));
					item.streamInfo.template = cursor.getString(16);
					item.streamInfo.delayMillis = cursor.getLong(17);
					// The result of validate() replaces the template that was just read.
					// An "unknown" (tvg-rec) template was stored already validated, with its delay
					// cleared, which validate() would reject, so it is kept as read.
					if (item.streamInfo.format != 1000) item.streamInfo = item.streamInfo.validate();
				}

				channels.add(item);

				LogoFileUtils.reportProgress(100.0F * count / total, false, checkedThread);
				count++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		LogoFileUtils.reportProgress(100.0F, true, checkedThread);
		// An empty result comes back as null, not as an empty list.
		return channels.size() == 0 ? null : channels;
	}

	public void open() {
		// On the first run getWritableDatabase creates the file and calls onCreate, which builds
		// the tables.
		db = getWritableDatabase();
	}

	/**
	 * The argument is the playlist row id; its channels are deleted first, then its row, in two
	 * statements outside any transaction.
	 */
	public void deletePlaylist(long lastUpdate){
		deleteChannels(lastUpdate);
		db.delete(TABLE_PLAYLIST, PLAYLIST_COLUMN_ID + "=" + lastUpdate, null);
	}
	/**
	 * Rebuilds the whole channel table. count goes up even for channels with no programInfo, so
	 * the stored numbers keep list positions, and epgChannels continue after the main list. With
	 * three channels whose second has no programInfo, rows get numbers 1 and 3, and the first EPG
	 * channel gets 4.
	 */
	public void saveChannels(ArrayList<ChannelItem> channels, ArrayList<ChannelItem> epgChannels){
		// The clear and all inserts commit together, so a reader sees the old table or the new
		// one, not a partial mix.
		db.beginTransaction();
		clearChannels();
		int count = 0;
		for(ChannelItem channelItem : channels){
			count++;
			if(channelItem.programInfo == null){
				continue;
			}
			insertChannel(channelItem.programInfo.lastUpdate, channelItem, count);
		}
		if(epgChannels != null) {
			for (ChannelItem channelItem : epgChannels) {
				count++;
				if (channelItem.programInfo == null) {
					continue;
				}
				insertChannel(channelItem.programInfo.lastUpdate, channelItem, count);
			}
		}
		// Without setTransactionSuccessful, endTransaction would roll back the clear and all the
		// inserts.
		db.setTransactionSuccessful();
		db.endTransaction();
		closeInsertStatement();
	}

	/**
	 * entry.lastUpdate must hold the row id; the return value is the number of rows changed.
	 */
	public long updatePlaylist(PlaylistEntry entry) {
		return writePlaylist(entry, true);
	}

	/**
	 * Reads pref_key_playlist_1, _2 and so on, each holding "url;type;name;disabled", and adds
	 * each one as a playlist row before removing its keys.
	 */
	public void migratePreferences() {
		String PREF_KEY_PLAYLIST = "pref_key_playlist_";
		String PREF_KEY_PLAYLIST_CHECKED = "pref_key_playlist_checked_";

		for(int i = 1; ; i++) {
			String key = PREF_KEY_PLAYLIST + i;
			String keyChecked = PREF_KEY_PLAYLIST_CHECKED + i;
			// Stops at the first missing index, so after a gap at 2, key 3 is never read.
			if(!MainActivity.prefs.contains(key)){
				break;
			}
			String value = MainActivity.prefs.getString(key, null);
			// A key present with a null value is skipped and left in place.
			if(value != null) {
				PlaylistEntry entry = new PlaylistEntry();
				entry.position = i;
				String type = MainActivity.instance.getString(R.string.playlist_format_value_m3u);
				String name = null;
				String url = null;

				// The limit of -1 keeps empty fields, so "a;;b" gives three fields with an empty
				// type.
				String[] values = value.split(";", -1);
				if(values.length > 0){
					url = values[0];
				}
				if(values.length > 1){
					type = values[1];
				}
				if(values.length > 2){
					name = values[2];
				}
				if(values.length > 3){
					entry.disabled = "1".equals(values[3]);
				}
				// Same mapping as loadPlaylists, so a missing or unknown type becomes 1.
				entry.type = MainActivity.instance.getString(R.string.playlist_format_value_xc).equals(type) ?
						2 : (MainActivity.instance.getString(R.string.playlist_format_value_xspf).equals(type) ?
						3 : 1);

				// Empty url or name fields leave the entry's defaults untouched.
				if(!TextUtils.isEmpty(url)){
					entry.url = url;
				}
				if(!TextUtils.isEmpty(name)){
					entry.name = name;
				}
				// A missing checked key means visible.
				entry.visible = MainActivity.prefs.getBoolean(keyChecked, true);
				// position is i, which is above zero, so migrated playlists fall under mode 1 and
				// the non-Xtream branch of loadChannels.
				addPlaylist(entry);

				// Removing the keys after each insert keeps a later run from adding the same
				// playlist again; apply() writes the change asynchronously.
				SharedPreferences.Editor editor = MainActivity.prefs.edit();
				editor.remove(key);
				if (MainActivity.prefs.contains(keyChecked))
					editor.remove(keyChecked);

				editor.apply();
			}
		}
	}

	@Override
	public void close() {
		// Closes the open database handle and clears the field, then lets the helper close its own
		// reference.
		synchronized (this) {
			db.close();
			db = null;
			super.close();
		}
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_PLAYLIST);
		db.execSQL(CREATE_TABLE_CHANNEL);
		db.execSQL(INDEX_CHANNEL_NUMBER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
