/*
 * Keeps one process-wide static map from channel name to ChannelMapping and persists it in the
 * app-private file epgCustoms.xml. load empties the map and refills it from EPGCustom elements.
 * save writes every entry back as one EPGCustom element. getMapping, putMapping and removeMapping
 * use the lower-cased channel name as the key, so lookups ignore case. All callers share the same
 * map.
 */
package com.valsano.perfectplayer.epg;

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

public class CustomEpgStore {
	private static final String TAG = "c";
	/**
	 * "BBC One" and "bbc one" reach the same entry through getMapping, putMapping and
	 * removeMapping.
	 */
	private static HashMap<String, ChannelMapping> mappings = new HashMap<>();
	
	public static ChannelMapping getMapping(String channelName) {
		// A null channelName (a channel without a name) has no mapping; putMapping and
		// removeMapping ignore null too.
		return channelName == null ? null : mappings.get(channelName.toLowerCase());
	}
	
	/**
	 * A null name or mapping is ignored without error, and an existing entry under the same
	 * lower-cased name is replaced.
	 */
	public static void putMapping(String channelName, ChannelMapping mapping) {
		if (channelName != null && mapping != null) {
			mappings.put(channelName.toLowerCase(), mapping);
		}
	}
	
	public static boolean load() {
		// The map is cleared before the file is opened. A missing file therefore leaves it empty,
		// and a parse error keeps only the entries read before the error.
		mappings.clear();
		
		InputStream customEpgsFile;
		try {
			customEpgsFile = MainActivity.appContext.openFileInput("epgCustoms.xml");
		} catch (FileNotFoundException e) {
			Log.w(TAG, "File 'epgCustoms.xml' not found");
			return false;
		}
		
		XmlPullParser parser = Xml.newPullParser();
		try {
			// A null encoding lets the parser work it out from the document.
			parser.setInput(customEpgsFile, null);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// getName is null for events that are not tags, so the START_TAG check below must
				// come before name.equals.
				String name = parser.getName();
				// These are reset on every event, so only the current EPGCustom element can
				// produce an entry.
				String channelName = null;
				String tvgName = null;
				String epgId = null;
				if (event == XmlPullParser.START_TAG && name.equals("EPGCustom")) {
					channelName = parser.getAttributeValue(null, "channelName");
					tvgName = parser.getAttributeValue(null, "tvgName");
					epgId = parser.getAttributeValue(null, "epgIDUser");
					if (epgId == null) { // fall back to the alternative attribute
						epgId = parser.getAttributeValue(null, "epgSourceNum");
					}
				}
				// An element that lacks the channel name, the tvg name or both id attributes is
				// skipped without error.
				if (channelName != null && tvgName != null && epgId != null) {
					mappings.put(channelName, new ChannelMapping(tvgName, epgId));
				}
				// Each call advances one event, and the loop stops once END_DOCUMENT is reached.
				event = parser.next();
			}
		} catch (XmlPullParserException ex) {
			Log.e(TAG, "Error parsing 'epgCustoms.xml'");
			return false;
		} catch (IOException ex) {
			Log.e(TAG, "Error reading 'epgCustoms.xml'");
			return false;
		} finally {
			if (customEpgsFile != null) {
				try {
					customEpgsFile.close();
				} catch (IOException ex) {
					Log.e(TAG, "Exception", ex);
				}
			}
		}
		return true;
	}
	
	public static void save() {
		OutputStream customEpgsFile;
		try {
			// Mode 0 is Context.MODE_PRIVATE, which truncates any existing file, so every save
			// rewrites the whole map.
			customEpgsFile = MainActivity.appContext.openFileOutput("epgCustoms.xml", 0);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error creating 'epgCustoms.xml'");
			return;
		}
		
		try {
			XmlSerializer serializer = Xml.newSerializer();
			// The writer buffers output, which is why serializer.flush runs before the underlying
			// stream is flushed and closed.
			serializer.setOutput(new OutputStreamWriter(customEpgsFile, "UTF-8"));
			String LS = System.getProperty("line.separator");
			
			serializer.startDocument("UTF-8", null);
			serializer.text(LS);
			
			serializer.startTag("", "EPGCustoms");
			serializer.text(LS);
			
			// HashMap iteration order is unspecified, so the order of elements in the file can
			// change from one save to the next.
			for (String channelName : mappings.keySet()) {
				serializer.startTag("", "EPGCustom");
				if (channelName != null) {
					serializer.attribute("", "channelName", channelName);
				}
				String tvgName = mappings.get(channelName).getTvgName();
				if (tvgName != null) {
					serializer.attribute("", "tvgName", tvgName);
				}
				String epgId = mappings.get(channelName).getEpgId();
				if (epgId != null) {
					// The id is always written as epgIDUser, so an entry loaded through the
					// epgSourceNum fallback is saved back under epgIDUser.
					serializer.attribute("", "epgIDUser", epgId);
				}
				serializer.text(LS);
				serializer.endTag("", "EPGCustom");
				serializer.text(LS);
			}
			
			serializer.endTag("", "EPGCustoms");
			
			serializer.endDocument();
			serializer.flush();
			customEpgsFile.flush();
		} catch (UnsupportedEncodingException ex) {
			Log.e(TAG, "Error creating 'epgCustoms.xml' - unsupported encoding");
		} catch (IOException ex) {
			Log.e(TAG, "Error creating 'epgCustoms.xml' - IO exception");
		} finally {
			if (customEpgsFile != null) {
				try {
					customEpgsFile.close();
				} catch (IOException ex) {
					Log.e(TAG, "Exception", ex);
				}
			}
		}

	}
	
	/**
	 * Null is ignored, matching the null handling in getMapping and putMapping.
	 */
	public static void removeMapping(String channelName) {
		if (channelName == null) {
			return;
		}
		mappings.remove(channelName.toLowerCase());
	}
}
