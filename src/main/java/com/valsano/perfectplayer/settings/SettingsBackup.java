/*
 * Backs up app settings to a timestamped zip archive and restores them from one. exportBackup
 * gathers the data files that exist in the app's files directory. It calls writeBackup to turn
 * shared preferences and the playlist and EPG stores into settingsBackup.xml, then zips everything
 * into a .ppbck file. importBackup extracts a fixed set of names into the files directory, and
 * restoreBackup parses the XML back into preferences and store rows. The class shares static state
 * with MainActivity (appContext, prefs) and PlaylistSyncThread (playlistStore, epgStore).
 * writeBackup expects both stores to be open, while restoreBackup opens them itself when absent.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.database.EpgDatabaseHelper;
import com.valsano.perfectplayer.database.PlaylistDatabase;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SettingsBackup {
    private final static String TAG = "f";

    /**
     * Set by writeBackup before any element is written; the write helpers append it after each
     * element so every element sits on its own line.
     */
    private String lineSeparator = null;

    /**
     * Resolves filename inside the app's files directory and adds its absolute path only when the
     * file exists, so optional files that were never created are left out of the archive without
     * error.
     */
    private void addExistingFile(ArrayList<String> files, String filename) {
        final File checkFile = new File(MainActivity.appContext.getFilesDir() + File.separator + filename);
        if (checkFile.exists()) {
            files.add(checkFile.getAbsolutePath());
        }
    }

    /**
     * Writes the element only when the key is present, so a preference the user never set stays
     * unset after a restore instead of becoming false; the default passed to getBoolean is never
     * used because of the contains check.
     */
    private void writeBooleanSetting(XmlSerializer serializer, String name, String settingKey) throws IOException {
        if (MainActivity.prefs.contains(settingKey)) {
            serializer.startTag(null, name);
            serializer.text(MainActivity.prefs.getBoolean(settingKey, false) ? "true" : "false");
            serializer.endTag(null, name);
            serializer.text(lineSeparator);
        }
    }

    /**
     * Parses settingsBackup.xml, which importBackup has just extracted into the files directory,
     * handling only START_TAG events. Returns false when the file is missing or on a parse or read
     * error; preferences already applied and rows already added before the error are kept.
     */
    private boolean restoreBackup() {
        InputStream fis = null;
        try {
            fis = MainActivity.appContext.openFileInput("settingsBackup.xml");
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File 'settingsBackup.xml' not found");
            return false;
        }

        final XmlPullParser parser = Xml.newPullParser();
        try {
            // A null encoding lets the pull parser take the encoding from the XML declaration,
            // which writeBackup sets to UTF-8.
            parser.setInput(fis, null);

            // One-based count of Playlist elements seen so far, used as the position when an
            // element has no usable num attribute.
            int cntPl = 0;
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each read helper returns true when the tag name matches and has already
                        // stored the value and consumed the text, so the empty branch body is
                        // intended and the chain stops at the first match. A tag matching nothing
                        // is skipped.
                        if (readStringSetting(parser, name, "IPTVDataServer", "pref_key_iptv_data_server")) {
                            ;
                        } else if ("Playlist".equals(name)) {
                            cntPl++;
                            final PlaylistEntry playlistEntry = new PlaylistEntry();
                            try {
                                // parseInt throws on a missing (null) or non-numeric num; for
                                // example, a third Playlist element without num gets position 3
                                // from cntPl.
                                playlistEntry.position = Integer.parseInt(parser.getAttributeValue(null, "num"));
                            } catch(Exception e) {
                                // Fall back to the running count when 'num' is missing or invalid
                                playlistEntry.position = cntPl;
                            }
                            playlistEntry.name = parser.getAttributeValue(null, "name");
                            // An empty name becomes null, matching writeBackup, which omits the
                            // attribute when the name is empty.
                            if (TextUtils.isEmpty(playlistEntry.name)) {
                                playlistEntry.name = null;
                            }
                            playlistEntry.url = parser.getAttributeValue(null, "url");
                            String format = parser.getAttributeValue(null, "format");
                            // Inverse of the mapping in writeBackup: the xc format value gives
                            // type 2, the xspf value gives 3, and anything else, including m3u or
                            // a missing attribute, gives 1.
                            playlistEntry.type = (MainActivity.appContext.getString(R.string.playlist_format_value_xc).equals(format)) ?
                                      2 :
                             ((MainActivity.appContext.getString(R.string.playlist_format_value_xspf).equals(format)) ?
                                      3 :
                                      1);
                            // Each flag is true unless its attribute is literally "false", so a
                            // missing attribute turns the flag on. vod, checked and active pair
                            // with disabled, visible and enabled exactly as writeBackup writes
                            // them.
                            playlistEntry.disabled = (!"false".equals(parser.getAttributeValue(null, "vod")));
                            playlistEntry.visible = (!"false".equals(parser.getAttributeValue(null, "checked")));
                            playlistEntry.enabled = (!"false".equals(parser.getAttributeValue(null, "active")));

                            // The store is opened on demand when no handle exists; importBackup
                            // closes it and clears the handle after the restore.
                            if (PlaylistSyncThread.playlistStore == null) {
                                PlaylistSyncThread.playlistStore = new PlaylistDatabase(MainActivity.appContext);
                                PlaylistSyncThread.playlistStore.open();
                            }
                            PlaylistSyncThread.playlistStore.addPlaylist(playlistEntry);
                        } else if ("EPG".equals(name)) {
                            // Any failure here, such as a missing numPref or shift making parseInt
                            // throw, drops only this EPG source; the error is logged and parsing
                            // goes on with the next element.
                            try {
                                final EpgSource epgEntry = new EpgSource();
                                epgEntry.userId = parser.getAttributeValue(null, "idUser");
                                epgEntry.numPref = Integer.parseInt(parser.getAttributeValue(null, "numPref"));
                                epgEntry.sourceName = parser.getAttributeValue(null, "url");
                                String format = parser.getAttributeValue(null, "format");
                                // The jtv format value gives type 2; every other value, including
                                // xmltv or none, gives 1.
                                epgEntry.type = (MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(format)) ? 2 : 1;
                                // Maps the stored downloadCase string to priority 1 to 4, the
                                // inverse of writeBackup; an unknown or missing value falls back
                                // to 1.
                                int download_case = 1;
                                String downloadCase = parser.getAttributeValue(null, "downloadCase");
                                if (MainActivity.appContext.getString(R.string.epg_download_if_no_data_value).equals(downloadCase)) {
                                    download_case = 1;
                                } else if (MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(downloadCase)) {
                                    download_case = 2;
                                } else if (MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(downloadCase)) {
                                    download_case = 3;
                                } else if (MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(downloadCase)) {
                                    download_case = 4;
                                } else {
                                    download_case = 1;
                                }
                                epgEntry.priority = download_case;
                                // shift has no default, so an EPG element without it is dropped by
                                // the catch below.
                                epgEntry.shift = Integer.parseInt(parser.getAttributeValue(null, "shift"));

                                if (PlaylistSyncThread.epgStore == null) {
                                    PlaylistSyncThread.epgStore = new EpgDatabaseHelper(MainActivity.appContext);
                                    PlaylistSyncThread.epgStore.openDatabase();
                                }
                                PlaylistSyncThread.epgStore.addSource(epgEntry);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        } else if (readStringSetting(parser, name, "LogosDir", "pref_key_logos_dir")) {
                            ;
                        } else if (readStringSetting(parser, name, "PluginsDir", "pref_key_plugins_dir")) {
                            ;
                        } else if (readStringSetting(parser, name, "udpxy", "pref_key_udpxy_server")) {
                            ;
                        } else if (readStringSetting(parser, name, "Language", "pref_key_language")) {
                            ;
                        } else if (readStringSetting(parser, name, "Theme", "pref_key_theme")) {
                            ;
                        } else if (readStringSetting(parser, name, "FontSize", "pref_key_font_size")) {
                            ;
                        } else if (readStringSetting(parser, name, "Transparency", "pref_key_transparency")) {
                            ;
                        } else if (readStringSetting(parser, name, "InfoBarPosition", "pref_key_info_bar_position")) {
                            ;
                        } else if (readStringSetting(parser, name, "InfoBarTimeout", "pref_key_info_bar_timeout")) {
                            ;
                        } else if (readStringSetting(parser, name, "PIN", "pref_key_pin")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "EnablePerfectRemote", "pref_key_enable_perfect_remote")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "AutostartAtBootup", "pref_key_autostart_at_bootup")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "ShowChannelsGroupsAsFolders", "pref_key_show_channels_groups_as_folders")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "ShowClock", "pref_key_show_clock")) {
                            ;
                        } else if (readStringSetting(parser, name, "ClockFontSize", "pref_key_clock_font_size")) {
                            ;
                        } else if (readStringSetting(parser, name, "ClockPosition", "pref_key_clock_position")) {
                            ;
                        } else if (readStringSetting(parser, name, "Decoder", "pref_key_decoder")) {
                            ;
                        } else if (readStringSetting(parser, name, "BufferType", "pref_key_buffer_type")) {
                            ;
                        } else if (readStringSetting(parser, name, "UserAgent", "pref_key_user_agent")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "AFR", "pref_key_afr")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "PlaybackInBackground", "pref_key_playback_in_background")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "ChangeSystemVolume", "pref_key_change_system_volume")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "ChangeVolumeByLeftRightKeys", "pref_key_change_volume_by_left_right_keys")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "PlayLastChannelAtStartup", "pref_key_play_last_channel_at_startup")) {
                            ;
                        } else if (name.equals("DownloadSupposedLogos")) {
                            // Legacy setting, mapped onto the logo source preferences
                            final String DownloadSupposedLogos = parser.nextText();
                            SharedPreferences.Editor editor = MainActivity.prefs.edit();
                            if ("true".equals(DownloadSupposedLogos)) {
                                editor.putBoolean("pref_key_logos_source_playlist", true);
                            } else {
                                editor.putBoolean("pref_key_logos_source_playlist", false);
                            }
                            editor.putBoolean("pref_key_logos_source_logos_dir", true);
                            editor.apply();
                        } else if (readBooleanSetting(parser, name, "LogosSourcePlaylist", "pref_key_logos_source_playlist")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "LogosSourceLogosDir", "pref_key_logos_source_logos_dir")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "LogosSourceEPG", "pref_key_logos_source_epg")) {
                            ;
                        } else if (readStringSetting(parser, name, "DefaultDeintMode", "pref_key_default_deint_mode")) {
                            ;
                        } else if (readStringSetting(parser, name, "DefaultAspectRatio", "pref_key_default_aspect_ratio")) {
                            ;
                        } else if (readStringSetting(parser, name, "DefaultZoomMode", "pref_key_default_zoom_mode")) {
                            ;
                        } else if (readStringSetting(parser, name, "ChannelsListViewMode", "pref_key_channels_list_view_mode")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "ChannelsWindowAdditionalSelected", "pref_key_channels_window_additional_selected")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "ChannelsListAdaptiveSorting", "pref_key_channels_list_adaptive_sorting")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "ChannelsListSortByName", "pref_key_channels_list_sort_by_name")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "Preview", "pref_key_preview")) {
                            ;
                        } else if (readStringSetting(parser, name, "PluginListViewMode", "pref_key_plugin_list_view_mode")) {
                            ;
                        } else if (readBooleanSetting(parser, name, "PluginWindowInfoSelected", "pref_key_plugin_window_info_selected")) {
                            ;
                        } else if (readStringSetting(parser, name, "PiPPlayerPosition", "pref_key_pip_player_position")) {
                            ;
                        } else if (readStringSetting(parser, name, "PiPPlayerSize", "pref_key_pip_player_size")) {
                            ;
                        }
                        break;
                }
                // After nextText the parser rests on the element's END_TAG, so this call moves
                // past it to the next event.
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing 'settingsBackup.xml'");
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Error reading 'settingsBackup.xml'");
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        }

        return true;
    }

    /**
     * Only the exact text "true" stores true; any other text, including empty, stores false. A
     * match returns true even so, which ends the caller's chain. nextText throws if the element
     * holds a child element, and that aborts the whole restore.
     */
    private boolean readBooleanSetting(XmlPullParser parser, String name, String settingName, String settingKey) throws IOException, XmlPullParserException {
        boolean result = false;
        if (name.equals(settingName)) {
            final String value = parser.nextText();
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            if ("true".equals(value)) {
                editor.putBoolean(settingKey, true);
            } else {
                editor.putBoolean(settingKey, false);
            }
            editor.apply();

            result = true;
        }
        return result;
    }

    /**
     * Null or empty strings are not written, so on restore no element appears and the existing
     * preference is left as it is.
     */
    private void writeStringSetting(XmlSerializer serializer, String name, String settingKey) throws IOException {
        final String value = MainActivity.prefs.getString(settingKey, null);
        if (!TextUtils.isEmpty(value)) {
            serializer.startTag(null, name);
            serializer.text(value);
            serializer.endTag(null, name);
            serializer.text(lineSeparator);
        }
    }

    /**
     * Overwrites settingsBackup.xml in the private files directory. Both
     * PlaylistSyncThread.playlistStore and epgStore are dereferenced without a null check, so they
     * must be open before this runs. Returns false if the file cannot be created or written.
     */
    private boolean writeBackup() {
        OutputStream fout = null;
        try {
            fout = MainActivity.appContext.openFileOutput("settingsBackup.xml", Context.MODE_PRIVATE);
        } catch(FileNotFoundException e) {
            Log.e(TAG, "Error creating 'settingsBackup.xml'");
            return false;
        }

        try {
            final XmlSerializer serializer = Xml.newSerializer();
            // The writer's UTF-8 charset matches the encoding declared by startDocument below.
            serializer.setOutput(new OutputStreamWriter(fout, "UTF-8"));

            lineSeparator = System.getProperty("line.separator");

            serializer.startDocument("UTF-8", null);
            serializer.text(lineSeparator);
            serializer.startTag("", "SettingsBackup");
            serializer.text(lineSeparator);

            writeStringSetting(serializer, "IPTVDataServer", "pref_key_iptv_data_server");

            // Playlists
            List<PlaylistEntry> playlist = PlaylistSyncThread.playlistStore.loadPlaylists(1);
            // Entries are written in the order the store returns them, each with its position as
            // num, which restoreBackup reads back as the position.
            for (PlaylistEntry playlistEntry : playlist) {
                serializer.startTag("", "Playlist");
                serializer.attribute("", "num", Integer.toString(playlistEntry.position));
                serializer.attribute("", "url", playlistEntry.url);
                serializer.attribute("", "format",
                        (playlistEntry.type == 2) ? MainActivity.appContext.getString(R.string.playlist_format_value_xc) :
                        ((playlistEntry.type == 3) ? MainActivity.appContext.getString(R.string.playlist_format_value_xspf) :
                        MainActivity.appContext.getString(R.string.playlist_format_value_m3u)));
                // The name attribute is optional; restoreBackup turns an absent or empty name into
                // null.
                if (!TextUtils.isEmpty(playlistEntry.name)) {
                    serializer.attribute("", "name", playlistEntry.name);
                }
                serializer.attribute("", "vod", (playlistEntry.disabled) ? "true" : "false");
                serializer.attribute("", "checked", (playlistEntry.visible) ? "true" : "false");
                serializer.attribute("", "active", (playlistEntry.enabled) ? "true" : "false");
                serializer.endTag("", "Playlist");
                serializer.text(lineSeparator);
            }
            // EPG sources
            List<EpgSource> epgList = PlaylistSyncThread.epgStore.listSources(2);
            for (EpgSource epgEntry : epgList) {
                serializer.startTag("", "EPG");
                // idUser and url are optional, but numPref and shift are always written because
                // restoreBackup parses them with parseInt and drops the source without them.
                if (!TextUtils.isEmpty(epgEntry.userId)) {
                    serializer.attribute("", "idUser", epgEntry.userId);
                }
                serializer.attribute("", "numPref", Integer.toString(epgEntry.numPref));
                if (!TextUtils.isEmpty(epgEntry.sourceName)) {
                    serializer.attribute("", "url", epgEntry.sourceName);
                }
                serializer.attribute("", "format",
                        (epgEntry.type == 2) ? MainActivity.appContext.getString(R.string.epg_format_value_jtv) :
                        MainActivity.appContext.getString(R.string.epg_format_value_xmltv));
                // Priorities 2, 3 and 4 get their own values; any other priority, 1 included, is
                // written as the if-no-data value. A priority of 7, for example, exports as
                // if-no-data and restores as 1.
                serializer.attribute("", "downloadCase",
                        (epgEntry.priority == 2) ? MainActivity.appContext.getString(R.string.epg_download_at_each_update_value) :
                        ((epgEntry.priority == 3) ? MainActivity.appContext.getString(R.string.epg_download_once_a_day_value) :
                        ((epgEntry.priority == 4) ? MainActivity.appContext.getString(R.string.epg_download_once_a_week_value) :
                        MainActivity.appContext.getString(R.string.epg_download_if_no_data_value)))
                );
                serializer.attribute("", "shift", Integer.toString(epgEntry.shift));
                serializer.endTag("", "EPG");
                serializer.text(lineSeparator);
            }

            // Settings
            writeStringSetting(serializer, "LogosDir", "pref_key_logos_dir");
            writeStringSetting(serializer, "PluginsDir", "pref_key_plugins_dir");
            writeStringSetting(serializer, "udpxy", "pref_key_udpxy_server");
            writeStringSetting(serializer, "Language", "pref_key_language");
            writeStringSetting(serializer, "Theme", "pref_key_theme");
            writeStringSetting(serializer, "FontSize", "pref_key_font_size");
            writeStringSetting(serializer, "Transparency", "pref_key_transparency");
            writeStringSetting(serializer, "InfoBarPosition", "pref_key_info_bar_position");
            writeStringSetting(serializer, "InfoBarTimeout", "pref_key_info_bar_timeout");
            writeStringSetting(serializer, "PIN", "pref_key_pin");
            writeBooleanSetting(serializer, "EnablePerfectRemote", "pref_key_enable_perfect_remote");
            writeBooleanSetting(serializer, "AutostartAtBootup", "pref_key_autostart_at_bootup");
            writeBooleanSetting(serializer, "ShowChannelsGroupsAsFolders", "pref_key_show_channels_groups_as_folders");
            writeBooleanSetting(serializer, "ShowClock", "pref_key_show_clock");
            writeStringSetting(serializer, "ClockFontSize", "pref_key_clock_font_size");
            writeStringSetting(serializer, "ClockPosition", "pref_key_clock_position");
            writeStringSetting(serializer, "Decoder", "pref_key_decoder");
            writeStringSetting(serializer, "BufferType", "pref_key_buffer_type");
            writeStringSetting(serializer, "UserAgent", "pref_key_user_agent");
            writeBooleanSetting(serializer, "AFR", "pref_key_afr");
            writeBooleanSetting(serializer, "PlaybackInBackground", "pref_key_playback_in_background");
            writeBooleanSetting(serializer, "ChangeSystemVolume", "pref_key_change_system_volume");
            writeBooleanSetting(serializer, "ChangeVolumeByLeftRightKeys", "pref_key_change_volume_by_left_right_keys");
            writeBooleanSetting(serializer, "PlayLastChannelAtStartup", "pref_key_play_last_channel_at_startup");
            writeBooleanSetting(serializer, "LogosSourcePlaylist", "pref_key_logos_source_playlist");
            writeBooleanSetting(serializer, "LogosSourceLogosDir", "pref_key_logos_source_logos_dir");
            writeBooleanSetting(serializer, "LogosSourceEPG", "pref_key_logos_source_epg");
            writeStringSetting(serializer, "DefaultDeintMode", "pref_key_default_deint_mode");
            writeStringSetting(serializer, "DefaultAspectRatio", "pref_key_default_aspect_ratio");
            writeStringSetting(serializer, "DefaultZoomMode", "pref_key_default_zoom_mode");
            writeStringSetting(serializer, "ChannelsListViewMode", "pref_key_channels_list_view_mode");
            writeBooleanSetting(serializer, "ChannelsWindowAdditionalSelected", "pref_key_channels_window_additional_selected");
            writeBooleanSetting(serializer, "ChannelsListAdaptiveSorting", "pref_key_channels_list_adaptive_sorting");
            writeBooleanSetting(serializer, "ChannelsListSortByName", "pref_key_channels_list_sort_by_name");
            writeBooleanSetting(serializer, "Preview", "pref_key_preview");
            writeStringSetting(serializer, "PluginListViewMode", "pref_key_plugin_list_view_mode");
            writeBooleanSetting(serializer, "PluginWindowInfoSelected", "pref_key_plugin_window_info_selected");
            writeStringSetting(serializer, "PiPPlayerPosition", "pref_key_pip_player_position");
            writeStringSetting(serializer, "PiPPlayerSize", "pref_key_pip_player_size");

            serializer.endTag("", "SettingsBackup");
            serializer.endDocument();

            // The serializer writes through an OutputStreamWriter that buffers. Closing fout in
            // the finally block does not flush that writer, so without this flush the tail of the
            // document could be lost.
            serializer.flush();
            fout.flush();

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error creating 'settingsBackup.xml' - unsupported encoding");
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Error creating 'settingsBackup.xml' - IO exception");
            return false;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        }

        return true;
    }

    /**
     * An empty text counts as a match and stops the caller's chain, but it leaves the existing
     * preference unchanged, mirroring writeStringSetting, which never writes empty values.
     */
    private boolean readStringSetting(XmlPullParser parser, String name, String settingName, String settingKey) throws IOException, XmlPullParserException {
        boolean result = false;
        if (name.equals(settingName)) {
            final String value = parser.nextText();
            if (!TextUtils.isEmpty(value)) {
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putString(settingKey, value);
                editor.apply();
            }

            result = true;
        }
        return result;
    }

    /**
     * path names a target directory; a trailing separator is added when missing, so "/backups"
     * becomes "/backups/". Returns false for an empty path, otherwise the zip result. If
     * writeBackup fails, the archive is still made without settingsBackup.xml, and isBackup will
     * then reject it.
     */
    public boolean exportBackup(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        ArrayList<String> listFiles = new ArrayList<>();

        // These seven names, plus settingsBackup.xml, are exactly the whitelist importBackup
        // accepts when extracting.
        addExistingFile(listFiles, "epgCustoms.xml");
        addExistingFile(listFiles, "logosCustoms.xml");
        addExistingFile(listFiles, "channelsCustoms.xml");
        addExistingFile(listFiles, "pluginsCustoms.xml");
        addExistingFile(listFiles, "playedURLs.xml");
        addExistingFile(listFiles, "channelsOrder.txt");
        addExistingFile(listFiles, "groupsOrder.txt");

        // settingsBackup.xml is added only when writeBackup succeeded, so a partly written file is
        // never archived.
        if (writeBackup()) {
            addExistingFile(listFiles, "settingsBackup.xml");
        }

        // Uses a '.ppbck' extension for the final file
        final Calendar now = GregorianCalendar.getInstance();
        // Builds a name like yyyyMMddHHmmss from the local time: Calendar months start at 0, hence
        // the +1, so index 0 becomes 01; each field is zero-padded, so hour 9 becomes 09.
        // Locale.US keeps the digits ASCII.
        final String dstFilename = path + String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)) + ".ppbck";

        return LogoFileUtils.zipFiles(listFiles, dstFilename);
    }

    /**
     * Whether path is a backup importBackup can restore: an archive that reads whole and holds a
     * settingsBackup.xml that parses. Checked before the restore clears anything.
     */
    public boolean isBackup(String path) {
        boolean settings = false;
        // try-with-resources closes the archive on every path, including when an exception is
        // thrown.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            final byte[] buffer = new byte[1024];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if ("settingsBackup.xml".equals(entry.getName())) {
                    final XmlPullParser parser = Xml.newPullParser();
                    // The parser reads straight from the zip stream, which reports end of data at
                    // the end of the current entry, so the parse covers only this entry.
                    parser.setInput(zip, null);
                    while (parser.next() != XmlPullParser.END_DOCUMENT) ;
                    // Set only after the parser reaches END_DOCUMENT, so malformed XML throws
                    // before the archive is accepted.
                    settings = true;
                }
                // a damaged entry fails its check when read to its end
                while (zip.read(buffer) != -1) ;
            }
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "Not a backup: " + path, e);
            return false;
        }
        // A readable archive with no settingsBackup.xml entry still returns false.
        return settings;
    }

    /**
     * Extracts only the whitelisted names into the files directory, then restores from
     * settingsBackup.xml. Returns false when extraction fails, otherwise the result of
     * restoreBackup. Restored playlists and EPG sources are added through the stores' add methods.
     */
    public boolean importBackup(String path) {
        // Limits extraction to the names exportBackup writes, so no other entry of the archive
        // reaches the files directory.
        final HashSet<String> whiteList = new HashSet<>();
        whiteList.add("epgCustoms.xml");
        whiteList.add("logosCustoms.xml");
        whiteList.add("channelsCustoms.xml");
        whiteList.add("pluginsCustoms.xml");
        whiteList.add("playedURLs.xml");
        whiteList.add("channelsOrder.txt");
        whiteList.add("groupsOrder.txt");
        whiteList.add("settingsBackup.xml");

        if (LogoFileUtils.unzipFiles(path, MainActivity.appContext.getFilesDir().getAbsolutePath(), whiteList)) {
            // restoreBackup reads the settingsBackup.xml that the unzip above just wrote, so the
            // order of these two steps matters.
            final boolean succ = restoreBackup();

            // Close and release the database handles
            if (PlaylistSyncThread.playlistStore != null) {
                PlaylistSyncThread.playlistStore.close();
                PlaylistSyncThread.playlistStore = null;
            }
            if (PlaylistSyncThread.epgStore != null) {
                PlaylistSyncThread.epgStore.close();
                PlaylistSyncThread.epgStore = null;
            }

            return succ;
        }

        return false;
    }
}
