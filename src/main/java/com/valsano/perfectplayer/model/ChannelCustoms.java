/*
 * Keeps per-channel and per-group user customizations in two static maps, answers lookups for
 * them, applies them to channel lists and persists them to an app-private XML file. Channel
 * entries are keyed by the lowercased unique key alone (channel-wide) or paired with the
 * lowercased program-info name (playlist-specific), and getters check the channel-wide entry
 * before the paired one. Setters store only entries that differ from defaults and drop an entry
 * once it returns to defaults. load() replaces both maps from the file and save() rewrites the
 * file from them; both maps are static and shared by every caller.
 */
package com.valsano.perfectplayer.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import app.tallanex.ServerListener;
import com.valsano.perfectplayer.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ChannelCustoms {
    private static final String TAG = ChannelCustoms.class.getSimpleName();
    /**
     * Maps a channel key to its settings; playlistName is null for channel-wide entries. Setters
     * always store lowercased keys, while load() inserts keys exactly as written in the file.
     */
    private static HashMap<ChannelKey, ChannelSettings> channelSettings = new HashMap<>();
    /**
     * Keyed by the group title exactly as given, without lowercasing, so group lookups are
     * case-sensitive.
     */
    private static HashMap<String, GroupSettings> groupSettings = new HashMap<>();

    /**
     * True when every field still holds its initial value; setters use it to decide that an entry
     * can be dropped instead of stored.
     */
    private static boolean isDefault(ChannelSettings set) {
        return !set.locked && !set.favorite && TextUtils.isEmpty(set.groupTitle) && (set.epgShift == 0);
    }

    /**
     * True when neither flag is set, so the group entry carries nothing worth keeping.
     */
    private static boolean isDefault(GroupSettings set) {
        return !set.locked && !set.hidden;
    }

    // key: 1 = favorite, 2 = locked
    private static void setSettingFlag(ChannelSettings sets, boolean value, int key) {
        // Any other key leaves the settings unchanged.
        switch (key) {
            case 1:
                sets.favorite = value;
                break;
            case 2:
                sets.locked = value;
                break;
        }
    }

    // key: 1 = locked, 2 = hidden
    private static void setGroupSettingFlag(GroupSettings sets, boolean value, int key) {
        switch (key) {
            case 1:
                sets.locked = value;
                break;
            case 2:
                sets.hidden = value;
                break;
        }
    }

    /**
     * The channel-wide entry is checked first and returns true at once if its flag is set; a
     * cleared flag there does not decide the result, so the playlist-specific entry is consulted
     * next. Example: channel "News" in playlist "A" with only {news, a} marked favorite gets no
     * hit from the first lookup and true from the second.
     */
    private static boolean hasChannelFlag(ChannelItem channel, int key) {
        if ((channel != null) && !TextUtils.isEmpty(channel.uniqueKey)) {
            ChannelKey k = new ChannelKey();
            k.channelName = channel.uniqueKey.toLowerCase();
            ChannelSettings sets = channelSettings.get(k);
            if (sets != null) {
                switch (key) {
                    case 1:
                        if (sets.favorite) {
                            return true;
                        }
                        break;
                    case 2:
                        if (sets.locked) {
                            return true;
                        }
                        break;
                }
            }
            if ((channel.programInfo != null) && !TextUtils.isEmpty(channel.programInfo.name)) {
                // Reusing the key object works because it was only used for lookups and was never
                // stored in the map.
                k.playlistName = channel.programInfo.name.toLowerCase();
                sets = channelSettings.get(k);
                if (sets != null) {
                    switch (key) {
                        case 1:
                            return sets.favorite;
                        case 2:
                            return sets.locked;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The group title is uniqueKey for hidden channels and country otherwise; the condition
     * requires the chosen one to be non-empty, else the result is false.
     */
    private static boolean hasGroupFlag(ChannelItem channel, int key) {
        if ((channel != null) && ((!channel.hidden) || !TextUtils.isEmpty(channel.uniqueKey)) && ((channel.hidden) || !TextUtils.isEmpty(channel.country))) {
            String gt = channel.hidden ? channel.uniqueKey : channel.country;
            GroupSettings sets = groupSettings.get(gt);
            if (sets == null) {
                return false;
            } else {
                switch (key) {
                    case 1:
                        return sets.locked;
                    case 2:
                        return sets.hidden;
                }
            }
        }
        return false;
    }

    /**
     * When the channel has a program name, setting a flag writes only the playlist-specific entry,
     * while clearing also clears it on the channel-wide entry, so a channel-wide true cannot keep
     * overriding the cleared value in hasChannelFlag.
     */
    private static void setChannelFlag(ChannelItem channel, boolean value, int key) {
        if ((channel != null) && !TextUtils.isEmpty(channel.uniqueKey)) {
            ChannelKey k = new ChannelKey();
            ChannelSettings sets;
            k.channelName = channel.uniqueKey.toLowerCase();
            sets = channelSettings.get(k);
            if ((channel.programInfo != null) && !TextUtils.isEmpty(channel.programInfo.name)) {
                // Only clearing touches the channel-wide entry; it is removed here if nothing else
                // remains set on it.
                if ((sets != null) && !value) {
                    setSettingFlag(sets, false, key);
                    if (isDefault(sets)) {
                        channelSettings.remove(k);
                    }
                }
                // From here k names the playlist-specific entry, so the put or remove below
                // targets it instead of the channel-wide one.
                k.playlistName = channel.programInfo.name.toLowerCase();
                sets = channelSettings.get(k);
            }
            // A fresh entry that is still default after the change, for example clearing a flag
            // that was never set, is not stored.
            if (sets == null) {
                sets = new ChannelSettings();
                setSettingFlag(sets, value, key);
                if (isDefault(sets)) {
                    return;
                }
            } else {
                setSettingFlag(sets, value, key);
                if (isDefault(sets)) {
                    channelSettings.remove(k);
                    return;
                }
            }
            // For an existing entry this replaces it with itself; for a new entry this is the only
            // insertion.
            channelSettings.put(k, sets);
        }
    }

    /**
     * Clearing a flag on a group with no entry does nothing; setting one creates the entry; an
     * existing entry is removed once both flags are false.
     */
    private static void setGroupFlag(ChannelItem channel, boolean value, int key) {
        if ((channel != null) && ((!channel.hidden) || !TextUtils.isEmpty(channel.uniqueKey)) && ((channel.hidden) || !TextUtils.isEmpty(channel.country))) {
            String gt = channel.hidden ? channel.uniqueKey : channel.country;
            GroupSettings sets = groupSettings.get(gt);
            if (sets == null) {
                if (!value) {
                    return;
                } else {
                    sets = new GroupSettings();
                    setGroupSettingFlag(sets, true, key);
                    groupSettings.put(gt, sets);
                }
            } else {
                setGroupSettingFlag(sets, value, key);
                if (isDefault(sets)) {
                    groupSettings.remove(gt);
                }
            }
        }
    }

    public static boolean isFavorite(ChannelItem channel) {
        return hasChannelFlag(channel, 1);
    }

    public static void setFavorite(ChannelItem channel, boolean value) {
        setChannelFlag(channel, value, 1);
    }

    public static boolean isLocked(ChannelItem channel) {
        return hasChannelFlag(channel, 2);
    }

    public static void setLocked(ChannelItem channel, boolean value) {
        setChannelFlag(channel, value, 2);
    }

    /**
     * Follows the same pattern as setChannelFlag: a null or empty value also clears the title on
     * the channel-wide entry, while a non-empty value goes only to the playlist-specific entry
     * when the channel has a program name.
     */
    public static void setGroupTitle(ChannelItem channel, String value) {
        if ((channel != null) && !TextUtils.isEmpty(channel.uniqueKey)) {
            ChannelKey k = new ChannelKey();
            k.channelName = channel.uniqueKey.toLowerCase();
            ChannelSettings sets = channelSettings.get(k);
            if ((channel.programInfo != null) && !TextUtils.isEmpty(channel.programInfo.name)) {
                if ((sets != null) && TextUtils.isEmpty(value)) {
                    sets.groupTitle = value;
                    if (isDefault(sets)) {
                        channelSettings.remove(k);
                    }
                }
                k.playlistName = channel.programInfo.name.toLowerCase();
                sets = channelSettings.get(k);
            }
            if (sets == null) {
                sets = new ChannelSettings();
                sets.groupTitle = value;
                if (isDefault(sets)) {
                    return;
                }
            } else {
                sets.groupTitle = value;
                if (isDefault(sets)) {
                    channelSettings.remove(k);
                    return;
                }
            }
            channelSettings.put(k, sets);
        }
    }

    /**
     * Returns the channel-wide title when non-empty, else the playlist-specific one, else null.
     */
    public static String getGroupTitle(ChannelItem channel) {
        if ((channel != null) && !TextUtils.isEmpty(channel.uniqueKey)) {
            ChannelKey k = new ChannelKey();
            k.channelName = channel.uniqueKey.toLowerCase();
            ChannelSettings sets = channelSettings.get(k);
            if ((sets != null) && !TextUtils.isEmpty(sets.groupTitle)) {
                return sets.groupTitle;
            }
            if ((channel.programInfo != null) && !TextUtils.isEmpty(channel.programInfo.name)) {
                k.playlistName = channel.programInfo.name.toLowerCase();
                sets = channelSettings.get(k);
                if ((sets != null) && !TextUtils.isEmpty(sets.groupTitle)) {
                    return sets.groupTitle;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup order as getGroupTitle; zero means no shift, so a zero on the channel-wide entry
     * falls through to the playlist-specific one.
     */
    public static int getEpgShift(ChannelItem channel) {
        if ((channel != null) && !TextUtils.isEmpty(channel.uniqueKey)) {
            ChannelKey k = new ChannelKey();
            k.channelName = channel.uniqueKey.toLowerCase();
            ChannelSettings sets = channelSettings.get(k);
            if ((sets != null) && (sets.epgShift != 0)) {
                return sets.epgShift;
            }
            if ((channel.programInfo != null) && !TextUtils.isEmpty(channel.programInfo.name)) {
                k.playlistName = channel.programInfo.name.toLowerCase();
                sets = channelSettings.get(k);
                if ((sets != null) && (sets.epgShift != 0)) {
                    return sets.epgShift;
                }
            }
        }
        return 0;
    }

    /**
     * A value of 0 clears the shift on both entries; a non-zero value is written only to the
     * playlist-specific entry when the channel has a program name.
     */
    public static void setEpgShift(ChannelItem channel, int value) {
        if ((channel != null) && !TextUtils.isEmpty(channel.uniqueKey)) {
            ChannelKey k = new ChannelKey();
            k.channelName = channel.uniqueKey.toLowerCase();
            ChannelSettings sets = channelSettings.get(k);
            if ((channel.programInfo != null) && !TextUtils.isEmpty(channel.programInfo.name)) {
                if ((sets != null) && (value == 0)) {
                    sets.epgShift = value;
                    if (isDefault(sets)) {
                        channelSettings.remove(k);
                    }
                }
                k.playlistName = channel.programInfo.name.toLowerCase();
                sets = channelSettings.get(k);
            }
            if (sets == null) {
                sets = new ChannelSettings();
                sets.epgShift = value;
                if (isDefault(sets)) {
                    return;
                }
            } else {
                sets.epgShift = value;
                if (isDefault(sets)) {
                    channelSettings.remove(k);
                    return;
                }
            }
            channelSettings.put(k, sets);
        }
    }

    /**
     * The empty check skips the lookup when no group has any customization.
     */
    public static boolean isGroupLocked(ChannelItem channel) {
        return !groupSettings.isEmpty() && hasGroupFlag(channel, 1);
    }

    public static void setGroupLocked(ChannelItem channel, boolean value) {
        setGroupFlag(channel, value, 1);
    }

    public static boolean isGroupHidden(ChannelItem channel) {
        return !groupSettings.isEmpty() && hasGroupFlag(channel, 2);
    }

    public static void setGroupHidden(ChannelItem channel, boolean value) {
        setGroupFlag(channel, value, 2);
    }

    /**
     * For each item, copies the locked result into catchupEnabled and the favorite result into
     * recordable, replaces country with a stored group title, and optionally moves the previous
     * country into website and adds the stored shift to channelNumber.
     */
    public static void applyCustoms(ArrayList<ChannelItem> items, boolean applyTitles, boolean applyNumbers) {
        String gt;
        int shift;
        for (ChannelItem channel : items) {
            channel.catchupEnabled = isLocked(channel);
            channel.recordable = isFavorite(channel);
            gt = getGroupTitle(channel);
            if (!TextUtils.isEmpty(gt)) {
                if (applyTitles) {
                    // Keeps the previous country, or an empty string when it was null, before it
                    // is overwritten below.
                    channel.website = ((channel.country == null) ? "" : channel.country);
                }
                channel.country = gt;
            }
            // The shift is added to the current number, e.g. 12 with shift -2 becomes 10; calling
            // again on the same items adds it again.
            if (applyNumbers) {
                shift = getEpgShift(channel);
                if (shift != 0) {
                    channel.channelNumber += shift;
                }
            }
        }
    }

    /**
     * Both maps are cleared first, so a missing file leaves them empty and returns false; after a
     * parse or read error, entries read before the error stay in the maps.
     */
    public static boolean load() {
        InputStream inputFile = null;
        channelSettings.clear();
        groupSettings.clear();
        try {
            inputFile = MainActivity.appContext.openFileInput("channelsCustoms.xml");
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File 'channelsCustoms.xml' not found");
            return false;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            // A null encoding lets the parser detect it from the document itself.
            parser.setInput(inputFile, null);
            String tag;
            int eventType = parser.getEventType();
            for (;;) {
                // Only START_TAG events are handled; text, end tags and unknown elements are
                // passed over by advancing to the next event.
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                tag = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (tag.equals("ChannelCustom")) {
                            ChannelKey k = new ChannelKey();
                            // Entries without channelName are skipped; a missing playlistName
                            // yields a channel-wide key with null playlistName.
                            k.channelName = parser.getAttributeValue(null, "channelName");
                            if (k.channelName != null) {
                                k.playlistName = parser.getAttributeValue(null, "playlistName");
                                ChannelSettings sets = new ChannelSettings();
                                // Only "yes", in any letter case, sets a flag; any other value or
                                // a missing attribute leaves it false.
                                if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "locked"))) {
                                    sets.locked = true;
                                }
                                if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "favorite"))) {
                                    sets.favorite = true;
                                }
                                String gt = parser.getAttributeValue(null, "groupTitle");
                                if (!TextUtils.isEmpty(gt)) {
                                    sets.groupTitle = gt;
                                }
                                gt = parser.getAttributeValue(null, "epgShift");
                                if (!TextUtils.isEmpty(gt)) {
                                    // An unparsable shift is ignored and the entry keeps a shift
                                    // of 0.
                                    try {
                                        sets.epgShift = Integer.parseInt(gt);
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Stored even when all settings are default, unlike with the
                                // setters.
                                channelSettings.put(k, sets);
                            }
                        } else if (tag.equals("GroupCustom")) {
                            String gt = parser.getAttributeValue(null, "groupTitle");
                            // An empty title is accepted; only a missing attribute skips the
                            // group.
                            if (gt != null) {
                                GroupSettings sets = new GroupSettings();
                                if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "locked"))) {
                                    sets.locked = true;
                                }
                                if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "hidden"))) {
                                    sets.hidden = true;
                                }
                                groupSettings.put(gt, sets);
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing 'channelsCustoms.xml'");
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Error reading 'channelsCustoms.xml'");
            return false;
        } finally {
            try {
                if (inputFile != null) {
                    inputFile.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception", e);
            }
        }
        return true;
    }

    /**
     * Overwrites the private file with one ChannelCustom element per channel entry and one
     * GroupCustom element per group, writing only non-default attributes so load() reads back the
     * same values. Failures are only logged, and element order follows HashMap iteration, which is
     * unspecified.
     */
    public static void save() {
        OutputStream outputFile = null;
        try {
            outputFile = MainActivity.appContext.openFileOutput("channelsCustoms.xml", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error creating 'channelsCustoms.xml'");
            return;
        }
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(new OutputStreamWriter(outputFile, "UTF-8"));
            String endline = System.getProperty("line.separator");
            serializer.startDocument("UTF-8", null);
            serializer.text(endline);
            serializer.startTag("", "ChannelsCustoms");
            serializer.text(endline);
            for (ChannelKey key : channelSettings.keySet()) {
                serializer.startTag("", "ChannelCustom");
                if (key.channelName != null) {
                    serializer.attribute("", "channelName", key.channelName);
                }
                if (key.playlistName != null) {
                    serializer.attribute("", "playlistName", key.playlistName);
                }
                if (channelSettings.get(key).locked) {
                    serializer.attribute("", "locked", "yes");
                }
                if (channelSettings.get(key).favorite) {
                    serializer.attribute("", "favorite", "yes");
                }
                String gt = channelSettings.get(key).groupTitle;
                if (!TextUtils.isEmpty(gt)) {
                    serializer.attribute("", "groupTitle", gt);
                }
                int epgShift = channelSettings.get(key).epgShift;
                if (epgShift != 0) {
                    serializer.attribute("", "epgShift", Integer.toString(epgShift));
                }
                // The newline becomes text content inside the element; load() ignores text events.
                serializer.text(endline);
                serializer.endTag("", "ChannelCustom");
                serializer.text(endline);
            }
            for (String gt : groupSettings.keySet()) {
                serializer.startTag("", "GroupCustom");
                if (gt != null) {
                    serializer.attribute("", "groupTitle", gt);
                }
                if (groupSettings.get(gt).locked) {
                    serializer.attribute("", "locked", "yes");
                }
                if (groupSettings.get(gt).hidden) {
                    serializer.attribute("", "hidden", "yes");
                }
                serializer.text(endline);
                serializer.endTag("", "GroupCustom");
                serializer.text(endline);
            }
            serializer.endTag("", "ChannelsCustoms");
            serializer.endDocument();
            // Flushing the serializer pushes buffered output through the writer before the stream
            // itself is flushed and later closed.
            serializer.flush();
            outputFile.flush();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error creating 'channelsCustoms.xml' - unsupported encoding");
        } catch (IOException e) {
            Log.e(TAG, "Error creating 'channelsCustoms.xml' - IO exception");
        } finally {
            try {
                if (outputFile != null) {
                    outputFile.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Returns null when there are no channel entries at all, but an empty list when entries exist
     * and none is a favorite. Each favorite becomes an item built from its stored channel name,
     * with the playlist name, null for channel-wide entries, as playlistId.
     */
    public static ArrayList<ServerListener.FavoriteItem> getFavorites() {
        if (channelSettings.size() > 0) {
            // Iterates over an array copy of the entries rather than the live entry set.
            Object[] arr = channelSettings.entrySet().toArray(new Map.Entry[channelSettings.size()]);
            ArrayList<ServerListener.FavoriteItem> all = new ArrayList<>();
            ChannelKey k;
            ChannelSettings s;
            ServerListener.FavoriteItem fav;
            for (Object c : arr) {
                s = ((Map.Entry<ChannelKey, ChannelSettings>) c).getValue();
                if ((s == null) || !s.favorite) {
                    continue;
                }
                k = ((Map.Entry<ChannelKey, ChannelSettings>) c).getKey();
                if (k == null) {
                    continue;
                }
                fav = new ServerListener.FavoriteItem(k.channelName);
                fav.playlistId = k.playlistName;
                all.add(fav);
            }
            return all;
        }
        return null;
    }

    /**
     * Compares both names case-sensitively and null-safely, which is why callers lowercase names
     * before building a key.
     */
    private static class ChannelKey {
        public String channelName = null;
        public String playlistName = null;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }
            ChannelKey entry = (ChannelKey) o;
            return !((channelName != null) ? !channelName.equals(entry.channelName) : (entry.channelName != null)) && !((playlistName != null) ? !playlistName.equals(entry.playlistName) : (entry.playlistName != null));
        }

        @Override
        public int hashCode() {
            // Example: channelName "a" with a null playlistName hashes to 31 * 97 + 0 = 3007.
            return 31 * ((channelName != null) ? channelName.hashCode() : 0) + ((playlistName != null) ? playlistName.hashCode() : 0);
        }
    }

    private static class GroupSettings {
        public boolean locked = false;
        public boolean hidden = false;
    }

    /**
     * The initial values are the defaults isDefault checks for; a null or empty groupTitle and a
     * zero epgShift mean no override.
     */
    private static class ChannelSettings {
        public boolean locked = false;
        public boolean favorite = false;
        public String groupTitle = null;
        public int epgShift = 0;
    }
}
