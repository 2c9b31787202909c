/*
 * Keeps a process-wide map from lower-cased channel names to custom logo entries, and persists it
 * as the app-private XML file logosCustoms.xml. getLogoFileName, putCustomLogo and
 * removeCustomLogo work on the in-memory map only. loadCustomLogos replaces the map's contents
 * from the file, and saveCustomLogos rewrites the file from the map, so edits last only after a
 * save. The map is static and unsynchronized, so every caller shares one state.
 */
package com.valsano.perfectplayer.logo;

import android.content.Context;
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
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CustomLogoStore {

    private static final String TAG = "a";

    /**
     * One mapping target: logoName is either a bare name that gets ".png" appended or, when local
     * is true, a file name used unchanged.
     */
    private static class LogoEntry {
        public String logoName = null;
        public boolean local = false;
    }

    /**
     * Keys are lowered with the default locale in put, get and remove, so lookups ignore case, and
     * a second put for the same name replaces the earlier entry.
     */
    private static HashMap<String, LogoEntry> customLogos = new HashMap<>();

    public static String getLogoFileName(String channelName) {
        if (channelName == null) return null;

        LogoEntry logoEntry = customLogos.get(channelName.toLowerCase());
        if (logoEntry == null) return null;

        // Example: an entry with logoName "news" and local false yields "news.png"; with local
        // true it yields "news".
        return logoEntry.local ? logoEntry.logoName : logoEntry.logoName + ".png";
    }

    public static void putCustomLogo(String channelName, String logoName, boolean local) {
        // Null arguments are ignored rather than stored, so this path never puts a null key or a
        // null logoName into the map.
        if ((channelName == null) || (logoName == null))
            return;

        LogoEntry logoEntry = new LogoEntry();
        logoEntry.logoName = logoName;
        logoEntry.local = local;

        customLogos.put(channelName.toLowerCase(), logoEntry);
    }

    public static boolean loadCustomLogos() {
        // Clearing first means a missing or unreadable file leaves the map empty, and a parse
        // error partway through leaves only the entries read before it.
        customLogos.clear();

        InputStream in;
        try {
            in = MainActivity.appContext.openFileInput("logosCustoms.xml");
        } catch (java.io.FileNotFoundException e) {
            Log.w(TAG, "File 'logosCustoms.xml' not found");
            return false;
        }

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in, null);
            int eventType = parser.getEventType();
            // Walks every pull event; only START_TAG events for LogoCustom elements produce an
            // entry, and all other events leave channelName null and are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();

                String channelName = null;
                LogoEntry logoEntry = null;

                if ((eventType == XmlPullParser.START_TAG) && tagName.equals("LogoCustom")) {
                    channelName = parser.getAttributeValue(null, "channelName");
                    logoEntry = new LogoEntry();
                    logoEntry.logoName = parser.getAttributeValue(null, "logoName");
                    // Any value other than "yes" (in any case), or a missing attribute, leaves
                    // local false, which matches saveCustomLogos writing the attribute only for
                    // local entries.
                    if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "local"))) {
                        logoEntry.local = true;
                    }
                }

                // Elements lacking either the channelName or the logoName attribute are dropped;
                // logoEntry is non-null here whenever channelName is.
                if ((channelName != null) && (logoEntry.logoName != null)) {
                    customLogos.put(channelName, logoEntry);
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing 'logosCustoms.xml'");
            return false;
        } catch (java.io.IOException e) {
            Log.e(TAG, "Error reading 'logosCustoms.xml'");
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        }

        return true;
    }

    public static void saveCustomLogos() {
        OutputStream out;

        try {
            // MODE_PRIVATE replaces any existing file, so the file reflects the whole current map
            // rather than being appended to.
            out = MainActivity.appContext.openFileOutput("logosCustoms.xml", Context.MODE_PRIVATE);
        } catch (java.io.FileNotFoundException fnf) {
            Log.e(TAG, "Error creating 'logosCustoms.xml'");
            return; // error
        }

        try {
            XmlSerializer serializer = Xml.newSerializer();
            // The writer encodes as UTF-8 to match the encoding declared by startDocument below.
            serializer.setOutput(new OutputStreamWriter(out, "UTF-8"));
            String newline = System.getProperty("line.separator");
            serializer.startDocument("UTF-8", null);
            serializer.text(newline);
            serializer.startTag("", "LogosCustoms");
            serializer.text(newline);

            String channelName;
            LogoEntry logoEntry;

            // Each entry becomes a LogoCustom element with channelName and logoName attributes,
            // plus local="yes" when set, followed by line separators.
            for (Iterator<String> it = customLogos.keySet().iterator(); it.hasNext(); ) {
                channelName = it.next();

                serializer.startTag("", "LogoCustom");

                if (channelName != null) {
                    serializer.attribute("", "channelName", channelName);
                }

                logoEntry = customLogos.get(channelName);
                if (logoEntry != null) {
                    if (logoEntry.logoName != null) {
                        serializer.attribute("", "logoName", logoEntry.logoName);
                    }
                    if (logoEntry.local) {
                        serializer.attribute("", "local", "yes");
                    }
                }

                serializer.text(newline);
                serializer.endTag("", "LogoCustom");
                serializer.text(newline);
            }

            serializer.endTag("", "LogosCustoms");
            serializer.endDocument();
            // The serializer writes through the OutputStreamWriter, which can still hold encoded
            // bytes; closing out alone would not push that buffer, so it must be flushed first.
            serializer.flush();
            out.flush();
        } catch (java.io.UnsupportedEncodingException uee) {
            Log.e(TAG, "Error creating 'logosCustoms.xml' - unsupported encoding");
        } catch (IOException ioe) {
            Log.e(TAG, "Error creating 'logosCustoms.xml' - IO exception");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        }
    }

    public static void removeCustomLogo(String channelName) {
        if (channelName == null) return;

        customLogos.remove(channelName.toLowerCase());
    }
}
