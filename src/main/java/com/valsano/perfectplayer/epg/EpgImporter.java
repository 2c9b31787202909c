/*
 * Imports an XMLTV guide file for one EPG source into the epg store inside a single database
 * transaction. importEpg opens the stored file and picks a decoder from its first bytes: plain,
 * gzip with an optional tar layer, xz, or the first zip entry. It hands that stream to the inner
 * pull parser, which upserts each channel and inserts its programmes as their end tags are
 * reached. The parser writes the outer minTime and maxTime fields and reports progress through the
 * outer fileStream and fileSize, so importEpg sets all four before parse runs. Afterwards
 * importEpg deletes or restores channels and prunes programmes, depending on how many channels
 * were read.
 */
package com.valsano.perfectplayer.epg;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpgImporter {
    private static final String TAG = "l";
    /**
     * Size in bytes of the raw EPG file; together with fileStream it is passed to the progress
     * report on each handled end tag while parsing.
     */
    private long fileSize;
    private PlaylistSyncThread player = null;
    private FileInputStream fileStream = null;
    /**
     * Earliest programme start and latest programme stop, in UTC milliseconds, among inserted
     * programmes; importEpg resets both to -1, meaning none seen yet.
     */
    private long minTime;
    private long maxTime;

    /**
     * Streaming XMLTV reader: channel and programme hold the element being built, and channels
     * maps each stored channel id to its record so that programmes can find their channel.
     */
    private class XmltvParser {
        private InputStream input = null;
        private EpgFile channel = null;
        private EpgProgramme programme = null;
        /**
         * A channel is put here only when its end tag is reached, so a programme that appears
         * before its channel's closing tag is skipped.
         */
        private HashMap<String, EpgFile> channels = new HashMap<>();
        /**
         * Parses the 14-digit local part; the UTC zone set in the constructor makes the offset
         * subtracted in parseTime the only shift applied.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        private long playlistId = 0;
        /**
         * When set, literal &quot; and &apos; sequences left in title, desc and category text are
         * turned into quote characters.
         */
        private boolean decodeEntities = false;

        public XmltvParser(InputStream in, long playlistId, boolean decodeEntities) {
            input = in;
            this.playlistId = playlistId;
            this.decodeEntities = decodeEntities;
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            channels.clear();
        }

        // Parses an XMLTV time such as "20200101120000 +0100" into UTC milliseconds, 0 on failure
        private long parseTime(String timeValue) {
            long time = 0;
            int timeZone = 0;

            if (timeValue == null) return 0;

            try {
                if (timeValue.length() >= 18) {
                    // The hour part of the offset: with '+' at index 15 the sign is skipped,
                    // otherwise chars 15 to 17 are parsed, so "-01" yields -1 hour, or -60
                    // minutes.
                    timeZone = Integer.parseInt(timeValue.substring((timeValue.charAt(15) == '+') ? 16 : 15, 18)) * 60;
                }
                if (timeValue.length() >= 19) {
                    // Offset minutes from char 18 on are added. For example, "20200101120000
                    // +0100" gives 60 + 0 = 60 minutes, so 12:00 local becomes 11:00 UTC.
                    // They take the offset's sign: "-0130" gives -60 - 30 = -90 minutes.
                    timeZone += (timeValue.charAt(15) == '-' ? -1 : 1) * Integer.parseInt(timeValue.substring(18));
                }

                // A value shorter than 14 chars or not a valid date throws here, so 0 is returned,
                // which parse treats as invalid.
                time = dateFormat.parse(timeValue.substring(0, 14)).getTime() - timeZone * 60 * 1000;
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }

            return time;
        }

        public void parse() throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();

            // Relaxed mode lets the parser tolerate loosely formed markup, and a null encoding
            // leaves encoding detection to the parser.
            parser.setFeature(Xml.FEATURE_RELAXED, true);
            parser.setInput(input, null);

            int next = parser.getEventType();
            while (next != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (next) {
                    case XmlPullParser.START_TAG:
                        if ("channel".equalsIgnoreCase(name)) {
                            String id = parser.getAttributeValue(null, "id");

                            // A repeated id, or a channel without an id, starts no new record, so
                            // its children and end tag are ignored while channel is null.
                            if ((id != null) && (channels.containsKey(id) == false)) {
                                channel = new EpgFile();
                                channel.name = id;
                            }
                        } else if ("programme".equalsIgnoreCase(name)) {
                            String channelName = parser.getAttributeValue(null, "channel");

                            // Programmes are kept only for channels already stored; channel is
                            // pointed at that stored record so its lastModified value is at hand
                            // at the end tag.
                            if (channels.containsKey(channelName)) {
                                EpgProgramme newProgramme = new EpgProgramme();

                                programme = newProgramme;
                                channel = channels.get(channelName);
                                programme.start = parseTime(parser.getAttributeValue(null, "start"));
                                programme.stop = parseTime(parser.getAttributeValue(null, "stop"));
                                // A missing or unparsable start or stop gives 0; clearing both
                                // references drops the programme together with its child elements.
                                if ((programme.start == 0) || (programme.stop == 0)) {
                                    channel = null;
                                    programme = null;
                                }
                                
                            } else {
                                channel = null;
                            }
                        } else if ((channel != null) && ("display-name".equalsIgnoreCase(name))) {
                            // nextText consumes the text and the closing tag, so that end tag
                            // never reaches the END_TAG branch. Example: "BBC One HD" becomes
                            // "BBC_ONE_HD".
                            channel.url = parser.nextText().replace(' ', '_').toUpperCase();
                        } else if ((channel != null) && (programme != null)) {
                            if ("title".equalsIgnoreCase(name)) {
                                programme.title = parser.nextText();
                                if (decodeEntities && (programme.title != null))
                                    programme.title = programme.title.replace("&quot;", "\"").replace("&apos;", "'");
                            }
                            if ("desc".equalsIgnoreCase(name)) {
                                programme.description = parser.nextText();
                                if (decodeEntities && (programme.description != null))
                                    programme.description = programme.description.replace("&quot;", "\"").replace("&apos;", "'");
                            }
                            if ("category".equalsIgnoreCase(name))
                            {
                                programme.category = parser.nextText();
                                if (decodeEntities && (programme.category != null))
                                    programme.category = programme.category.replace("&quot;", "\"").replace("&apos;", "'");
                            }
                        } else if (channel != null) {
                            if ("icon".equalsIgnoreCase(name)) {
                                String icon = parser.getAttributeValue(null, "src");

                                if (TextUtils.isEmpty(icon) == false)
                                    channel.fileName = icon;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (channel != null) {
                            if ("channel".equalsIgnoreCase(name)) {
                                // The value returned by upsertChannel is kept in lastModified and
                                // later passed as the first argument of insertProgramme for this
                                // channel's programmes.
                                channel.lastModified = PlaylistSyncThread.epgStore.upsertChannel(playlistId, channel);
                                channels.put(channel.name, channel);
                                channel = null;
                            } else if ("programme".equalsIgnoreCase(name)) {
                                if (programme != null) {
                                    PlaylistSyncThread.epgStore.insertProgramme(channel.lastModified, playlistId, programme);
                                    // Example: programmes starting at 1000 and then 500 leave
                                    // minTime at 500, since -1 is replaced by the first value
                                    // seen.
                                    if ((minTime == -1) || (minTime > programme.start))
                                        minTime = programme.start;
                                    if ((maxTime == -1) || (maxTime < programme.stop))
                                        maxTime = programme.stop;
                                    programme = null;
                                }
                                channel = null;
                            }
                        }
                        // Runs for every end tag that reaches this branch, whether or not a record
                        // was stored.
                        LogoFileUtils.reportStreamProgress(fileStream, fileSize, 100.0f, player);
                        break;
                }

                try {
                    next = parser.next();
                } catch (XmlPullParserException e) {
                    // The error is logged and rethrown so that importEpg maps it to -2.
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    throw e;
                }
            }
        }
    }

    public EpgImporter(PlaylistSyncThread playlistSyncThread) {
        player = playlistSyncThread;
    }

    // Returns the number of parsed channels, -2 on a parse error or -3 on a read error
    public int importEpg(EpgSource playlist) {
        boolean tarred = false;

        // Everything below, including cleanup after a failed read, runs in one transaction that is
        // marked successful and ended at the bottom.
        PlaylistSyncThread.epgStore.database.beginTransaction();
        PlaylistSyncThread.epgStore.removeSourceData(playlist.id, false);
        // For sources whose name contains "torrent-tv", this flag turns on entity decoding in the
        // parser; it does not select tar handling.
        if ((playlist.sourceName != null) && (playlist.sourceName.toLowerCase().contains("torrent-tv")))
            tarred = true;
        XmltvParser parser = null;

        minTime = -1;
        maxTime = -1;
        // Stays -3 unless success or the parse-error path changes it, so an IOException returns
        // -3.
        int result = -3;
        int count = 0;
        try {
            String fname = playlist.getXmlFileName();
            fileStream = MainActivity.appContext.openFileInput(fname);
            fileSize = fileStream.getChannel().size();

            // Detect the compression by the file header: 0 plain, 1 gzip, 2 xz, 3 zip, -1 unknown
            int format = -1;
            // A file shorter than 6 bytes, or a short read, keeps -1, which falls through to the
            // gzip branch below.
            if (fileSize >= 6) {
                byte[] buf = new byte[6];
                if (fileStream.read(buf) == buf.length) {
                    // Rewinds so that the chosen decoder reads the header bytes too.
                    fileStream.getChannel().position(0);
                    // The gzip header starts with 1F 8B, zip with "PK" 03 04, and xz with FD
                    // "7zXZ" 00.
                    if ((buf[0] == 0x1F) && (buf[1] == (byte) 0x8B)) {
                        format = 1;
                    } else if ((buf[0] == 0x50) && (buf[1] == 0x4B) && (buf[2] == 0x03) && (buf[3] == 0x04)) {
                        format = 3;
                    } else if ((buf[0] == (byte)0xFD)
                            && (buf[1] == 0x37)
                            && (buf[2] == 0x7A)
                            && (buf[3] == 0x58)
                            && (buf[4] == 0x5A)
                            && (buf[5] == 0x00)) {
                       format = 2;
                    } else format = 0;
                }
            }

            if (format == 0) parser = new XmltvParser(fileStream, playlist.id, tarred); else
            if (format == 2) parser = new XmltvParser(new XZCompressorInputStream(fileStream), playlist.id, tarred); else
            if (format != 3) {
                InputStream inZip = new GZIPInputStream(fileStream);
                // Tar unpacking is tried only when the source name contains ".tar".
                if ((playlist.sourceName != null) && (playlist.sourceName.toLowerCase().contains(".tar"))) {
                    boolean found = false;
                    try {
                        TarArchiveInputStream tar = new TarArchiveInputStream(inZip);
                        while (true) {
                            TarArchiveEntry tarEntry = tar.getNextEntry();

                            if (tarEntry == null) break;
                            // use the first entry that is not a directory
                            if (!tarEntry.isDirectory()) {
                                found = true;
                                break;
                            }
                        }
                        // The tar stream now sits at that entry's data, so only that one file is
                        // parsed.
                        if (found) inZip = tar;
                    } catch (IOException e) {
                        Log.w(TAG, "Error reading TARed EPG XMLTV file: " + playlist.getXmlFileName());
                    }
                    // fall back to reading the file as plain gzip
                    if (!found) {
                        // The tar reader has already consumed bytes, so the file is rewound and a
                        // fresh gzip stream is built.
                        fileStream.getChannel().position(0);
                        inZip = new GZIPInputStream(fileStream);
                    }
                }
                parser = new XmltvParser(inZip, playlist.id, tarred);
            } else {
                ZipInputStream inZip = new ZipInputStream(fileStream);
                ZipEntry inZipEntry;
                try {
                    // Only the first zip entry is parsed; any later entries are ignored.
                    inZipEntry = inZip.getNextEntry();
                } catch (Exception e) {
                    throw new IOException("Corrupted ZIP file");
                }
                if (inZipEntry == null) throw new IOException("Empty ZIP file");

                parser = new XmltvParser(inZip, playlist.id, tarred);
            }

            parser.parse();
            // count is set only after parse returns, so it stays 0 when parsing throws.
            count = parser.channels.size();
            result = 0;
        } catch (XmlPullParserException e1) {
            Log.w(TAG, "Error parsing EPG XMLTV file: " + playlist.getXmlFileName(), e1);
            result = -2;
        } catch (IOException e2) {
            Log.w(TAG, "Error reading EPG XMLTV file: " + playlist.getXmlFileName());
        } finally {
            // Clears the id map; this runs on every path, including after a parse or read error.
            if (parser != null) parser.channels.clear();
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        }

        LogoFileUtils.reportProgress(25, false, player);
        // With at least one channel read, deleteChannels runs; after a failure or an empty file,
        // restoreChannels runs instead.
        if (count > 0) PlaylistSyncThread.epgStore.deleteChannels(playlist.id); else PlaylistSyncThread.epgStore.restoreChannels(playlist.id);

        LogoFileUtils.reportProgress(50, false, player);
        // Seven days is 7 * 86,400,000 = 604,800,000 ms, which fits in int arithmetic before it is
        // widened to long.
        long lastWeek = System.currentTimeMillis() - 7 * 1000 * 60 * 60 * 24;

        // minTime and maxTime are passed only when channels were read; otherwise both are passed
        // as 0.
        PlaylistSyncThread.epgStore.deleteExpiredProgrammes(playlist.id, lastWeek, (count > 0) ? minTime : 0, (count > 0) ? maxTime : 0);
        
        LogoFileUtils.reportProgress(75, false, player);
        PlaylistSyncThread.epgStore.restoreProgrammes(playlist.id);        
        
        LogoFileUtils.reportProgress(100, true, player);
        PlaylistSyncThread.epgStore.database.setTransactionSuccessful();
        PlaylistSyncThread.epgStore.database.endTransaction();
        // Prepared statements are closed only after the transaction has ended.
        PlaylistSyncThread.epgStore.closeStatements();
        PlaylistSyncThread.epgStore.closeProgrammeStatement();
        Log.i(TAG, "EPG XMLTV parsed with " + count + " channels");
        
        // On success the channel count is returned, which can be 0 for a file with no channels.
        return (result != 0) ? result : count;
    }
}
