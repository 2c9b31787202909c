/*
 * Restores a user-saved channel order from the private file channelsOrder.txt and writes it back.
 * loadChannelOrder either sorts by uniqueKey when the preference asks for it, or reads the file's
 * records and matches each one against the current list through placeMatch and matchesEntry. Each
 * match is moved to the end, so unmatched items collect at the front, and those leftovers are then
 * rotated behind the matched ones. The result is saved through saveChannelOrder in the three-line
 * version 2 format, so the next load reads the current list. Progress goes to the sync thread from
 * 0 to 50 while reading and from 50 to 100 while leftovers move.
 */
package com.valsano.perfectplayer.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChannelOrder {
    private static final String TAG = "c";

    /**
     * Returns null for null input and the same list for an empty one. A missing or unreadable
     * file, or an unsupported version, also returns the passed list unchanged and writes nothing;
     * otherwise it saves and returns a new list of the same items reordered.
     */
    public static ArrayList<ChannelItem> loadChannelOrder(final ArrayList<ChannelItem> channelItems, final boolean sortByName, PlaylistSyncThread syncThread) {
        if (channelItems == null) {
            return null;
        }
        if (channelItems.size() == 0) {
            return channelItems;
        }
        // Name sorting is done in place here and skips the order file entirely, so nothing is
        // saved on this path.
        if (!sortByName && MainActivity.prefs.getBoolean("pref_key_channels_list_sort_by_name", false)) {
            Collections.sort(channelItems, new Comparator<ChannelItem>() {
                @Override
                public int compare(ChannelItem o1, ChannelItem o2) {
                    if (o1 != null && o2 != null && o1.uniqueKey != null && o2.uniqueKey != null) {
                        return o1.uniqueKey.compareToIgnoreCase(o2.uniqueKey);
                    }
                    // Pairs with a null item or key compare as equal, so the stable sort leaves
                    // them in their relative order.
                    return 0;
                }
            });
            return channelItems;
        }

        FileInputStream inputStream = null;
        BufferedReader reader  = null;
        ArrayList<ChannelItem> sortedChannelItems = null;
        try {
            inputStream = MainActivity.appContext.openFileInput("channelsOrder.txt");
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            ChannelItem channel = null;
            int format = 0;
            // itemsInNewPos runs parallel to sortedChannelItems and marks each item: 0 not yet
            // placed, 1 placed by identity match, 2 placed by key and content match, 3 moved to
            // the end as a leftover.
            sortedChannelItems = new ArrayList<>(channelItems.size());
            ArrayList<Integer> itemsInNewPos = new ArrayList<>(channelItems.size());
            for (int i = 0; i < channelItems.size(); i++) {
                sortedChannelItems.add(channelItems.get(i));
                itemsInNewPos.add(0);
            }
            // Becomes true after the first rule-2 placement; from then on, rule-1 searches must
            // scan past placed items, because a rule-2 placement can still be claimed by a rule-1
            // match.
            boolean hasOld = false;
            long fileSize = 0;
            try {
                // The size only scales reading progress; if it cannot be read it stays 0.
                fileSize = inputStream.getChannel().size();
            } catch(Exception e) {}

            LogoFileUtils.reportProgress(0, true, syncThread);
            while ((line = reader.readLine()) != null) {
                // The header is checked only before the first record. A file without one is read
                // as format 1, and the current line becomes that record's key.
                if (format <= 0) {
                    if (line.startsWith("#version:")) {
                        String verStr = line.replace("#version:", "");
                        int ver;
                        try {
                            ver = Integer.parseInt(verStr);
                        } catch (NumberFormatException nf) {
                            ver = -1;
                        }
                        // A header outside 1..2, or not a number, returns the original list; the
                        // finally block still closes the file and reports 100.
                        if (ver < 1 || ver > 2) {
                            //Not supported version inside file
                            return channelItems;
                        }
                        format = ver;
                        continue;
                    }
                    // Suppose it is first version of file before we added file version comment.
                    format = 1;
                }

                // Records are two lines in format 1 (key, name) and three in format 2 (key, name,
                // saved content name or url). The record's ChannelItem only probes for a match;
                // the returned items come from the passed list.
                if (channel == null) {
                    channel = new ChannelItem();
                    channel.uniqueKey = line;
                } else {
                    if (format < 2 || channel.name != null) {
                        if (format == 1) {
                            channel.name = line;
                        } else {
                            // The third line goes into programInfo.name so rule 2 can compare it
                            // with both the name and the url of a current item's content.
                            channel.programInfo = new PlaylistEntry();
                            channel.programInfo.name = line;
                        }
                        // Rule 2 is tried only when the identity match fails and the file has
                        // content lines.
                        if (!placeMatch(sortedChannelItems, itemsInNewPos, channel, 1, hasOld) &&
                                format > 1) {
                            if (placeMatch(sortedChannelItems, itemsInNewPos, channel, 2, hasOld) &&
                                    !hasOld) {
                                hasOld = true;
                            }
                        }
                        channel = null;
                    } else {
                        channel.name = line;
                    }
                }
                LogoFileUtils.reportStreamProgress(inputStream, fileSize, 50.0f, syncThread);
            }
            LogoFileUtils.reportProgress(50, true, syncThread);

            // The last mark is nonzero exactly when some record was placed. The loop then rotates
            // unplaced items from the front to the end, stopping at the first placed one. Example:
            // list A,B,C with file order C,A becomes B,C,A with marks 0,1,1 after reading, then
            // C,A,B. If nothing matched, the original order stays.
            if (itemsInNewPos.get(itemsInNewPos.size()-1) > 0) {
                //last channel placed. move remained to the end
                int step = 0;
                while (itemsInNewPos.get(0) == 0) {
                    sortedChannelItems.add(sortedChannelItems.remove(0));
                    itemsInNewPos.remove(0);
                    itemsInNewPos.add(3);
                    step++;
                    LogoFileUtils.reportProgress(50.0f + 50.0f * step / itemsInNewPos.size(), false, syncThread);
                }
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File 'channelsOrder.txt' not found");
            sortedChannelItems = null;
        }  catch (IOException e) {
            Log.e(TAG, "Error reading 'channelsOrder.txt'");
            sortedChannelItems = null;
        } finally {
            // Closing the reader also closes the stream it wraps; the stream is closed directly
            // only when the reader was never built.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            } else if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
            LogoFileUtils.reportProgress(100, true, syncThread);
        }
        if (sortedChannelItems == null) {
            return channelItems;
        }
        // Saving rewrites the file in format 2, so a format-1 file, or one naming removed
        // channels, is replaced by the current list.
        saveChannelOrder(sortedChannelItems);
        return sortedChannelItems;
    }

    /**
     * Hidden channels never match, so no record places them. Rule 1 delegates to isSameChannel.
     * Rule 2 needs equal keys, and the probe's saved content text must equal the other item's
     * content name or url.
     */
    private static boolean matchesEntry(ChannelItem channel1, ChannelItem channel2, int rulesType) {
        if (channel1 == null || channel2 == null || channel1.hidden || channel2.hidden) {
            return false;
        }
        switch (rulesType) {
            case 1:
                return channel1.isSameChannel(channel2);
            case 2:
                return (channel1.uniqueKey != null &&
                        channel1.uniqueKey.equals(channel2.uniqueKey) &&
                        channel1.programInfo != null &&
                        channel2.programInfo != null &&
                        channel1.programInfo.name != null &&
                        (channel1.programInfo.name.equals(channel2.programInfo.name) ||
                                channel1.programInfo.name.equals(channel2.programInfo.url)));
        }
        return false;
    }

    /**
     * Returns false without writing for a null or empty list, and false on an I/O error. Each
     * channel takes three lines: key, name, and its content name, falling back to the url, or an
     * empty line when there is no content.
     */
    public static boolean saveChannelOrder(ArrayList<ChannelItem> items) {
        if (items == null || items.size() == 0) {
            return false;
        }

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput("channelsOrder.txt", Context.MODE_PRIVATE), "UTF8"));
            pw.println("#version:2");
            for (ChannelItem channel: items) {
                pw.println(channel.uniqueKey);
                pw.println(channel.name);
                // save content name or url to help find
                pw.println(channel.programInfo != null ?
                        (!TextUtils.isEmpty(channel.programInfo.name) ?
                                channel.programInfo.name :
                                (channel.programInfo.url != null ? channel.programInfo.url : ""))
                        : "");
            }
        } catch (IOException e) {
            Log.e(TAG, "Error saving 'channelsOrder.txt'");
            return false;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        return true;
    }

    //Put entry in place needed from old one version.
    //@return: true if found and placed
    private static boolean placeMatch(ArrayList<ChannelItem> sortedChannelItems, ArrayList<Integer> itemsInNewPos, ChannelItem channelItem, int ruleType, boolean hasOld) {
        // Takes the first item that is unplaced or was placed by a weaker, higher-numbered rule,
        // and moves it to the end with this rule's mark. Unplaced items sit at the front, so the
        // scan stops at the first placed item unless a rule-1 search may still upgrade a rule-2
        // placement.
        boolean onlyCurRule = ruleType == 2 || !hasOld;
        for (int i = 0; i < sortedChannelItems.size(); i++) {
            int itemType = itemsInNewPos.get(i);
            if ((itemType == 0 || itemType > ruleType) && matchesEntry(channelItem, sortedChannelItems.get(i), ruleType)) {
                sortedChannelItems.add(sortedChannelItems.remove(i));
                itemsInNewPos.remove(i);
                itemsInNewPos.add(ruleType);
                return true;
            }
            if (onlyCurRule && itemType > 0) { //no sense to iterate through old
                break;
            }
        }
        return false;
    }
}
