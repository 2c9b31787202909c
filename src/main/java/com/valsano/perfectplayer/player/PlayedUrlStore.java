/*
 * Keeps per-URL playback state (position, progress, picture and audio settings, watch count,
 * archive range) in a static map, loaded from and saved to the private file playedURLs.xml. load
 * replaces the map with the file's contents, dropping stale and empty records. save rewrites the
 * whole file from the map. Records written under an id attribute keep that key and are reached
 * through the hash-key fallback in getEntry until putEntry stores them under their URL. The
 * getters return fixed defaults when no entry exists.
 */
package com.valsano.perfectplayer.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PlayedUrlStore {

	private static final String logTag = "c";

	private static HashMap<String, Entry> entries = new HashMap<String, Entry>();
	/**
	 * Set by load only when some record came from an id attribute, so the hash lookup is skipped
	 * otherwise.
	 */
	private static boolean useLegacyHashKeys = false;

	public static Entry getEntry(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Entry entry = entries.get(url);
		// Fallback for entries added previously where url.hashCode() was used as a key
		if (entry == null && useLegacyHashKeys) {
			entry = entries.get(Integer.toString(url.hashCode()));
			// Only records loaded from an id attribute may be found through the hash key, so a URL
			// entry whose key happens to equal that number is not returned for another URL.
			if (entry != null && !entry.fromId) {
				return null;
			}
		}
		return entry;
	}

	public static void putEntry(String url, Entry entry) {
		if (!TextUtils.isEmpty(url) && entry != null) {
			// Migrates a record found through the hash key: the old key is removed and the record
			// is saved with a url attribute from now on.
			if (entry.fromId) {
				entries.remove(Integer.toString(url.hashCode()));
				entry.fromId = false;
			}
			entries.put(url, entry);
		}
	}

	public static boolean load() {
		// The map is cleared before the file is opened, so a missing file leaves it empty and the
		// method returns false.
		entries.clear();
		useLegacyHashKeys = false;
		InputStream in;
		try {
			in = MainActivity.appContext.openFileInput("playedURLs.xml");
		} catch (FileNotFoundException e) {
            Log.w(logTag, "File 'playedURLs.xml' not found");
			return false;
		}
		// xml pull stuff
		final XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, null);
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				String url = null;
				String name = parser.getName();
				Entry entry = null;
				// The event type is tested first because getName returns null for text and
				// document events.
				if (eventType == XmlPullParser.START_TAG && name.equals("PlayedURL")) {
					entry = new Entry();
					url = parser.getAttributeValue(null, "url");
					if (TextUtils.isEmpty(url)) {
						url = parser.getAttributeValue(null, "id");
						if (TextUtils.isEmpty(url)) {
							url = null;
						} else {
							entry.fromId = true;
							useLegacyHashKeys = true;
						}
					}
				}
				// Skips every event except a PlayedURL start tag that has a url or id attribute.
				if (url == null) {
					continue;
				}
				// Each attribute is parsed separately; a missing or malformed value throws and
				// leaves that field at its Entry default.
				try {
					entry.position = Long.parseLong(parser.getAttributeValue(null, "pos"));
				} catch (Exception e) {
				}
				try {
					entry.progress = Float.parseFloat(parser.getAttributeValue(null, "progress"));
				} catch (Exception e) {
				}
				entry.deintMode = parser.getAttributeValue(null, "deintMode");
				entry.aspectRatio = parser.getAttributeValue(null, "aspectRatio");
				entry.zoom = parser.getAttributeValue(null, "zoom");
				try {
					entry.audioTrack = Integer.parseInt(parser.getAttributeValue(null, "audioTrack"));
					// Any negative track or subtitle index is normalized to -1, meaning unset.
					if (entry.audioTrack < 0) {
						entry.audioTrack = -1;
					}
				} catch (Exception e) {
				}
				try {
					entry.audioShift = Integer.parseInt(parser.getAttributeValue(null, "audioShift"));
				} catch (Exception e) {
				}
				try {
					entry.subtitles = Integer.parseInt(parser.getAttributeValue(null, "subtitles"));
					if (entry.subtitles < 0) {
						entry.subtitles = -1;
					}
				} catch (Exception e) {
				}
				try {
					entry.watchedCount = Integer.parseInt(parser.getAttributeValue(null, "watchedCnt"));
				} catch (Exception e) {
				}
				entry.decoder = parser.getAttributeValue(null, "decoder");
				try {
					entry.archiveStart = Long.parseLong(parser.getAttributeValue(null, "archiveStart"));
					// The stop time is read only with a nonzero start, matching how save writes
					// the pair.
					if (entry.archiveStart != 0) {
						entry.archiveStop = Long.parseLong(parser.getAttributeValue(null, "archiveStop"));
					}
				} catch (Exception e) {
				}
				try {
					entry.lastModified = Long.parseLong(parser.getAttributeValue(null, "lastModified"));
				} catch (Exception e) {
				}
				// 28 days is 2,419,200,000 ms, and a record with no lastModified counts as older.
				// Position, progress and watch count do not keep an old record.
				if ((System.currentTimeMillis() - entry.lastModified) // check last modified
						>(28 * 24 * 60 * 60 * 1000L) && // drop records older than 28 days if they
								(entry.deintMode == null) && // have no played parameters
								(entry.aspectRatio == null) &&
								(entry.zoom == null) &&
								(entry.audioTrack < 0) &&
								(entry.audioShift == 0) &&
								(entry.subtitles < 0) &&
								(entry.decoder == null) ) {
					url = null;
				}
				if (url != null && !isEmptyEntry(entry)) {
					entries.put(url, entry);
				}
			}
		} catch (XmlPullParserException e) {
            Log.e(logTag, "Error parsing 'playedURLs.xml'");
			return false;
		} catch (IOException e) {
            Log.e(logTag, "Error reading 'playedURLs.xml'");
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
                    Log.e(logTag, "Exception", e);
				}
			}
		}
		return true;
	}

	/**
	 * An entry is empty when it has no usable position (negative position, or progress negative or
	 * NaN) and every setting, the watch count and the archive start are at their defaults. It is
	 * also empty whenever lastModified is 0.
	 */
	private static boolean isEmptyEntry(Entry entry) {
		return ((entry.position < 0 || !(entry.progress >= 0)) && (entry.deintMode == null)
				&& (entry.aspectRatio == null) && (entry.zoom == null)
				&& (entry.audioTrack < 0) && (entry.audioShift == 0)
				&& (entry.subtitles < 0) && (entry.watchedCount <= 0)
				&& (entry.decoder == null) && (entry.archiveStart == 0))
				|| (entry.lastModified == 0);
	}

	/**
	 * Rewrites the whole file from the map in HashMap order; MODE_PRIVATE replaces the previous
	 * contents.
	 */
	public static void save() {
		OutputStream out = null;
		try {
			out = MainActivity.appContext.openFileOutput("playedURLs.xml", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
            Log.e(logTag, "Error creating 'playedURLs.xml'");
			return;
		}
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(new OutputStreamWriter(out, "UTF-8"));
			String lineSeparator = System.getProperty("line.separator");
			serializer.startDocument("UTF-8", null);
			serializer.text(lineSeparator);
			serializer.startTag("", "PlayedURLs");
			serializer.text(lineSeparator);
			for (String url : entries.keySet()) {
				Entry entry = entries.get(url);
				if (entry == null) {
					continue;
				}
				serializer.startTag("", "PlayedURL");
				// Records that were never migrated are written back under id, so load marks them
				// again.
				serializer.attribute("", entry.fromId ? "id" : "url", url);
				// Attributes at their default values are omitted; load then restores those
				// defaults.
				if (entry.position >= 0) {
					serializer.attribute("", "pos", Long.toString(entry.position));
				}
				if (entry.progress >= 0) {
					serializer.attribute("", "progress", Float.toString(entry.progress));
				}
				if (entry.deintMode != null) {
					serializer.attribute("", "deintMode", entry.deintMode);
				}
				if (entry.aspectRatio != null) {
					serializer.attribute("", "aspectRatio", entry.aspectRatio);
				}
				if (entry.zoom != null) {
					serializer.attribute("", "zoom", entry.zoom);
				}
				if (entry.audioTrack >= 0) {
					serializer.attribute("", "audioTrack", Integer.toString(entry.audioTrack));
				}
				if (entry.audioShift != 0) {
					serializer.attribute("", "audioShift", Integer.toString(entry.audioShift));
				}
				if (entry.subtitles >= 0) {
					serializer.attribute("", "subtitles", Integer.toString(entry.subtitles));
				}
				if (entry.watchedCount > 0) {
					serializer.attribute("", "watchedCnt", Integer.toString(entry.watchedCount));
				}
				if (entry.decoder != null) {
					serializer.attribute("", "decoder", entry.decoder);
				}
				if (entry.archiveStart != 0) {
					serializer.attribute("", "archiveStart", Long.toString(entry.archiveStart));
					if (entry.archiveStop != 0) {
						serializer.attribute("", "archiveStop", Long.toString(entry.archiveStop));
					}
				}
				if (entry.lastModified != 0) {
					serializer.attribute("", "lastModified", Long.toString(entry.lastModified));
				}
				serializer.text(lineSeparator);
				serializer.endTag("", "PlayedURL");
				serializer.text(lineSeparator);
			}
			serializer.endTag("", "PlayedURLs");
			serializer.endDocument();
			serializer.flush();
			out.flush();
		} catch (UnsupportedEncodingException e) {
            Log.e(logTag, "Error creating 'playedURLs.xml' - unsupported encoding");
		} catch (IOException e) {
            Log.e(logTag, "Error creating 'playedURLs.xml' - IO exception");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
                    Log.e(logTag, "Exception", e);
				}
			}
		}
	}

	public static long[] getArchiveRange(String url) {
		Entry entry = getEntry(url);
		long archiveEnd = System.currentTimeMillis();
		// A range is returned only when the entry was modified in the last hour, 3,600,000 ms.
		if (entry == null || entry.archiveStart == 0 || (archiveEnd - entry.lastModified > 60 * 60 * 1000L)) {
			return null;
		}
		return new long[] { entry.archiveStart, entry.archiveStop };
	}

	/**
	 * Gets saved position for the stream with given URL.
	 * @param url URL to get saved position for
	 * @return saved position if playback was stopped at no more than 95% of progress,
	 * 		-1 when no saved progress is available or playback was stopped above 95% of progress.
	 */
	public static long getPosition(String url) {
		Entry entry = getEntry(url);
		// The negated comparison also rejects a NaN progress.
		if (entry == null || !(entry.progress >= 0)) {
			return -1;
		}
		if (entry.progress > 0.95f) {
			return -1;
		}
		return entry.position;
	}

	/**
	 * Gets saved playback progress for the stream with given URL.
	 * @param url URL to get saved playback progress for
	 * @return saved playback progress, from 0.0 to 1.0. 0.0 if progress has no saved position.
	 */
	public static float getProgress(String url) {
		Entry entry = getEntry(url);
		if (entry == null || !(entry.progress >= 0)) {
			return 0;
		}
		return entry.progress;
	}

	/**
	 * Get watch count.
	 * @param url stream URL
	 * @return watch count
	 */
	public static int getWatchCount(String url) {
		Entry entry = getEntry(url);
		if (entry == null) {
			return 0;
		}
		return entry.watchedCount;
	}

	public static class Entry {

		/**
		 * True only for a record loaded from an id attribute and not yet stored again by putEntry.
		 */
		private boolean fromId = false;

		/**
		 * The initial values -1, null and 0 mark a field as unset, and save omits such fields.
		 */
		public long position = -1;
		public float progress = -1;
		public String deintMode = null;
		public String aspectRatio = null;
		public String zoom = null;
		public int audioTrack = -1;
		public int audioShift = 0;
		public int subtitles = -1;
		public int watchedCount = 0;
		public String decoder = null;
		public long archiveStart = 0;
		public long archiveStop = 0;
		public long lastModified = 0;

	}

}
