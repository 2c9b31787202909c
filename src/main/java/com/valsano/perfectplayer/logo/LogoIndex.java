/*
 * Maps a channel to a logo file name by normalizing its uniqueKey, passing it through
 * AliasResolver and looking the result up in a sorted, process-wide list of known logo names. The
 * list is decoded once from the ws.dat asset into the static names field, then reused by every
 * instance and by getKnownNames. Building an instance also loads the custom logo store. A lookup
 * accepts an exact name, or the nearest greater name that starts with the normalized key, and
 * returns it with ".png" appended.
 */
package com.valsano.perfectplayer.logo;

import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.util.AliasResolver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.compress.utils.IOUtils;

public class LogoIndex {

    private static final String TAG = "c";

    private AliasResolver aliasResolver = new AliasResolver();
    /**
     * Filled at most once per process, because loadNames returns early when the list already has
     * entries; binarySearch depends on the sort done after loading.
     */
    static private ArrayList<String> names = new ArrayList<>();

    public LogoIndex() {
        loadNames();
        CustomLogoStore.loadCustomLogos();
    }

    private String matchLogoName(String channelName) {
        if (channelName == null)
            return null;

        // Normalize channel name
        channelName = channelName.toLowerCase(Locale.ROOT);
        // Example: "Sport-1 HD" becomes "sport-1 hd", then "sport_1_hd"; the next step removes any
        // character that is not a word character or '+'.
        channelName = channelName.replaceAll("[\\s\\-]+", "_");
        channelName = channelName.replaceAll("[^\\w\\d+_]+", "");

        String alias = aliasResolver.resolve(channelName);
        // A null from the resolver ends the match, so only names the resolver returns are
        // searched.
        if (alias == null)
            return null;

        channelName = alias;

        // Find logo name (binary search)
        int pos = Collections.binarySearch(names, channelName);
        // binarySearch returns -(insertion point) - 1 when the key is absent, and the next line
        // recovers the insertion point, where the smallest name greater than the key sits.
        if (pos < 0) {
            pos = -pos - 1;
            // Not exact match - check that the closest name starts with 'channelName'
            return ((pos < names.size()) && (names.get(pos).indexOf(channelName) == 0)) ? names.get(pos) : null;
        }

        // Exact match found
        return names.get(pos);
    }

    public static ArrayList<String> getKnownNames() {
        loadNames();

        // The internal list itself is returned, so a caller's changes alter the table used for
        // matching.
        return names;
    }

    private static boolean loadNames() {
        if (names.size() > 0)
            return true;

        byte[] data;

        // Each record holds a 6-bit length in the top of its first byte, followed by that many
        // 6-bit codes packed across bytes: the first three bytes carry the length and three codes,
        // and each later group of three bytes carries four codes.
        try (InputStream in = MainActivity.appContext.getAssets().open("ws.dat")) {
            data = IOUtils.toByteArray(in);

            if (data.length <= 0)
                return false;

            // Read logo names
            int i = 0;
            int part = 0;
            int outputSize = 0;
            byte[] outputBuffer = null;
            int pos = 0;
            StringBuilder logoName = new StringBuilder();
            boolean isFirstComposition = true;
            do {
                byte octet = data[i];

                // part is the byte's place in a three-byte group, pos is the index of the code
                // being filled, and isFirstComposition marks the first group, whose layout is
                // shifted by the length field.
                switch (part) {
                    case 0:
                        // Part 1 (first character - 6 bits)
                        if (outputSize == 0) {
                            // Example: a header byte 0x0C gives length 3, and its low two bits,
                            // 00, become the top bits of code 0.
                            outputSize = (octet & 0xFC) >> 2;
                            outputBuffer = new byte[outputSize];
                            outputBuffer[0] = (byte) ((octet & 0x03) << 4);
                            pos++;
                        } else {
                            // In later groups, a byte at part 0 carries one full code in its top 6
                            // bits and the top 2 bits of the next code in its low bits.
                            outputBuffer[pos] = (byte) ((octet & 0xFC) >> 2);
                            pos++;
                            if (pos < outputSize) {
                                outputBuffer[pos] = (byte) ((octet & 0x03) << 4);
                            }
                        }
                        break;
                    case 1:
                        // Part 2 (second character - 4 bits, it's composed with first part)
                        if (isFirstComposition) {
                            // Compose with first character
                            outputBuffer[pos - 1] |= (byte) ((octet & 0xF0) >> 4);
                            if (pos < outputBuffer.length) {
                                outputBuffer[pos] = (byte) ((octet & 0x0F) << 2);
                            }
                            pos++;
                        } else {
                            // Compose with the current character
                            outputBuffer[pos] |= (byte) ((octet & 0xF0) >> 4);
                            pos++;
                            if (pos < outputSize) {
                                outputBuffer[pos] = (byte) ((octet & 0x0F) << 2);
                            }
                        }
                        break;
                    case 2:
                        // Part 3 (third character - 2 bits)
                        if (isFirstComposition) {
                            // Compose with second character
                            outputBuffer[pos - 1] |= (byte) ((octet & 0xC0) >> 6);
                            if (pos < outputBuffer.length) {
                                outputBuffer[pos] = (byte) (octet & 0x3F);
                            }
                        } else {
                            // Compose with the current character
                            outputBuffer[pos] |= (byte) ((octet & 0xC0) >> 6);
                            pos++;
                            if (pos < outputSize) {
                                outputBuffer[pos] = (byte) (octet & 0x3F);
                            }
                        }
                        pos++;
                        isFirstComposition = false;
                        break;
                }
                part++;
                if (part > 2) {
                    part = 0;
                }
                // A record ends once every code is complete; the next record begins on a fresh
                // byte, so any bits left over in the last byte are ignored.
                if (((outputSize > 2) && (pos >= outputSize)) ||
                    ((outputSize == 2) && (pos >= 3)) || // Names of 1 or 2 characters end once the low bits of the last one are read
                    ((outputSize == 1) && (pos >= 2))
                ) {
                    // Complete logo name
                    // Logo names are assumed to contain only 0-9, '_' and a-z
                    logoName.setLength(0);
                    // Codes 0-9 map to digits, 10 maps to '_' and 11 upward map to letters from
                    // 'a', so 36 becomes 'z'.
                    for (int w : outputBuffer) {
                        if (w < 10) {
                            logoName.append((char) ('0' + w));
                        } else if (w == 10) {
                            logoName.append((char) '_');
                        } else {
                            logoName.append((char) ('a' + w - 11));
                        }
                    }
                    names.add(logoName.toString());
                    part = 0;
                    outputSize = 0;
                    pos = 0;
                    isFirstComposition = true;
                }
                i++;
            } while (i < data.length);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (names.size() <= 0)
            return false;

        // Sorting is what makes the binarySearch in matchLogoName valid.
        Collections.sort(names);
        return true;
    }

    public String getLogoFileForChannel(ChannelItem channel) {
        // Matching uses uniqueKey only; a null channel, a null key or no match gives null.
        if ((channel == null) || (channel.uniqueKey == null))
            return null;

        String logoName = matchLogoName(channel.uniqueKey);
        return !TextUtils.isEmpty(logoName) ? (logoName + ".png") : null;
    }
}
