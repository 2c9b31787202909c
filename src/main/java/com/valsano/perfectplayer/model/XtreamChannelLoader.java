/*
 * Builds channel entries for an Xtream-style account from three files that were downloaded earlier
 * for the playlist. The account file gives the allowed output formats, the categories file gives a
 * map from category id to name, and the live streams file gives one JSON object per channel.
 * loadChannels runs these three steps in that order, and the format and category results feed the
 * stream parsing. Per-channel progress goes to the sync thread, and the sorted channels are
 * appended to the caller's list. buildEpgUrls stands apart and only formats the XMLTV address from
 * the account credentials.
 */
package com.valsano.perfectplayer.model;

import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.catchup.CatchupUrlTemplate;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load channels from Xtream-like API-based sources.
 */
public class XtreamChannelLoader {
    private static final String TAG = "i";
    /**
     * Compiled on the first parseLiveStreams call and reused by later calls on the same instance.
     */
    private Pattern quotedCatchupPattern = null;
    private Pattern unquotedCatchupPattern = null;


    /**
     * Load the channels of an Xtream playlist from its previously downloaded files.
     *
     * @param playlistEntry the playlist item to procure
     * @param contentList   the list that receives the loaded ChannelItem entries
     * @param syncThread    the instance that receives the progress.
     * @return 0 if operation was successful, -1 if a json file could not be parsed, or -2 if a file could not be read.
     */
    public int loadChannels(PlaylistEntry playlistEntry,
                            ArrayList<ChannelItem> contentList,
                            PlaylistSyncThread syncThread) {
        // Both collections are filled by the helper calls below and then read by parseLiveStreams.
        ArrayList<String> outputFormats = new ArrayList<>();
        HashMap<String, String> categoryNameMap = new HashMap<>();

        loadAllowedFormats(playlistEntry, outputFormats);
        loadCategories(playlistEntry, categoryNameMap);
        return parseLiveStreams(playlistEntry, outputFormats, categoryNameMap, contentList, syncThread);
    }


    /**
     * Build a list of XMLTV urls.
     *
     * @param playlistEntry source playlist
     * @return EPG Urls.
     */
    public ArrayList<String> buildEpgUrls(PlaylistEntry playlistEntry) {
        // Gives one URL of the form <server>/xmltv.php?username=<username>&password=<password>,
        // with the values inserted as stored and not encoded.
        ArrayList<String> xmltvUrls = new ArrayList<>(1);
        xmltvUrls.add(String.format(Locale.US, "%s/xmltv.php?username=%s&password=%s",
                playlistEntry.server,
                playlistEntry.username,
                playlistEntry.password
        ));
        return xmltvUrls;
    }


    /**
     * Loads all allowed output formats of the account.
     */
    private void loadAllowedFormats(PlaylistEntry playlistEntry, ArrayList<String> outputFormats) {
        String fileContent;
        try {
            // Index 1 selects the account info file among the playlist's downloaded files; a read
            // or parse failure is only logged, so the default below still applies.
            fileContent = readFileContent(playlistEntry.buildFileName(false, 1), playlistEntry.encoding);

            // This file looks like this:
            // {"user_info": { "allowed_output_formats":["ts","m3u8","rtmp"]}}
            JSONObject jsonObject = new JSONObject(fileContent);
            if (jsonObject.has("user_info")) {
                JSONObject userInfo = (JSONObject) jsonObject.get("user_info");
                if (userInfo.has("allowed_output_formats")) {
                    Object allowedFormats = userInfo.get("allowed_output_formats");
                    // The value may be an array or a single string, and both are added to the
                    // list.
                    if (allowedFormats instanceof JSONArray) {
                        for (int x = 0; x < ((JSONArray) allowedFormats).length(); x++) {
                            outputFormats.add(((JSONArray) allowedFormats).getString(x));
                        }
                    } else if (allowedFormats instanceof String) {
                        outputFormats.add((String) allowedFormats);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Put a default format when none was found.
        if (outputFormats.isEmpty()) {
            outputFormats.add("ts");
        }
    }


    /**
     * Loads all available categories.
     * This file looks like this:
     * [ { "category_id":"7", "category_name":"Documentare", "parent_id": 0 }, ...
     */
    private void loadCategories(PlaylistEntry playlistEntry, HashMap<String, String> categories) {
        String fileContent;
        try {
            // Index 2 selects the categories file; on failure the map stays empty or partly
            // filled, and parseLiveStreams then leaves categories unset.
            fileContent = readFileContent(playlistEntry.buildFileName(false, 2), playlistEntry.encoding);
            JSONArray jsonArray = new JSONArray(fileContent);
            for (int x = 0; x < jsonArray.length(); x++) {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                // Entries without a usable id or name are skipped, and a repeated id keeps the
                // last name seen.
                if ( jsonObject.has("category_id") && !jsonObject.isNull("category_id") &&
                  jsonObject.has("category_name") && !jsonObject.isNull("category_name") ) {
                    categories.put(jsonObject.getString("category_id"), jsonObject.getString("category_name"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     *  This file looks like this:
     *  [ { "num":4, "name":"PrimE", "stream_type":"live", "stream_id":"171", "stream_icon":"https://...png",
     *  "epg_channel_id":"PrimE.ro", "added":"1520772190", "category_id":"1", "tv_archive":1, "direct_source":"",
     *  "tv_archive_duration":2 },
     *  ...
     *   ]
     *
     * Note: tv_archive_duration is in days.
     *
     */
    private int parseLiveStreams(PlaylistEntry playlistEntry, ArrayList<String> outputFormats,
                                 HashMap<String, String> categoryNameMap, ArrayList<ChannelItem> contentList,
                                 PlaylistSyncThread syncThread) {

        final String format = chooseOutputFormat(playlistEntry, outputFormats);
        final String fileContent;

        // The quoted pattern matches catchup-source="..." and the unquoted one matches a value up
        // to a quote, whitespace or comma, so a quoted value only matches the first pattern.
        if (quotedCatchupPattern == null) {
            quotedCatchupPattern = Pattern.compile("catchup-source\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        }
        if (unquotedCatchupPattern == null) {
            unquotedCatchupPattern = Pattern.compile("catchup-source\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        }
        // The catch-up template comes from the playlist URL itself, and it stays null when neither
        // pattern matches.
        String catchupUrl = LogoFileUtils.extractAssignedValue(playlistEntry.url, quotedCatchupPattern);
        if (catchupUrl == null) {
            catchupUrl = LogoFileUtils.extractAssignedValue(playlistEntry.url, unquotedCatchupPattern);
        }


        LogoFileUtils.reportProgress(0, true, syncThread);
        try {
            ChannelItem tempItem;
            // Index 3 selects the live streams file.
            fileContent = readFileContent(playlistEntry.buildFileName(false, 3), playlistEntry.encoding);
            JSONArray jsonArray = new JSONArray(fileContent);
            JSONObject jsonObject;
            // Items go into a separate list so that contentList is only changed after the whole
            // array has parsed.
            ArrayList<ChannelItem> tempList = new ArrayList<>(jsonArray.length());

            for (int x = 0; x < jsonArray.length(); x++) {
                jsonObject = jsonArray.getJSONObject(x);
                tempItem = new ChannelItem();

                // A "num" that is not an integer is logged, and the item keeps its default
                // sortIndex.
                if (jsonObject.has("num") && !jsonObject.isNull("num")) try {
                    tempItem.sortIndex = Integer.parseInt(jsonObject.getString("num"));
                } catch (Exception anyX) {
                    Log.w(TAG, anyX.getMessage(), anyX);
                }

                tempItem.uniqueKey = (jsonObject.has("name") && !jsonObject.isNull("name")) ? jsonObject.getString("name"): "";
                // Without a stream id the URL ends in 0.<format>.
                String streamId = (jsonObject.has("stream_id") && !jsonObject.isNull("stream_id")) ? jsonObject.getString("stream_id"): "0";
                // The playable URL is stored in name, e.g.
                // <server>/live/<username>/<password>/171.m3u8 for stream 171 with format m3u8.
                tempItem.name = String.format(Locale.US, "%s/live/%s/%s/%s.%s", playlistEntry.server, playlistEntry.username, playlistEntry.password, streamId, format);
                tempItem.tvgId = (jsonObject.has("stream_icon") && !jsonObject.isNull("stream_icon")) ? jsonObject.getString("stream_icon"): null;
                // Takes the last path segment of the icon URL, e.g. "logo.png" from
                // ".../img/logo.png"; a trailing slash is skipped because the segment would be
                // empty.
                if (tempItem.tvgId != null && tempItem.tvgId.contains("/") && !tempItem.tvgId.endsWith("/")) {
                    tempItem.language = tempItem.tvgId.substring(tempItem.tvgId.lastIndexOf('/') + 1);
                }
                tempItem.logoUrl = (jsonObject.has("epg_channel_id") && !jsonObject.isNull("epg_channel_id")) ? jsonObject.getString("epg_channel_id"): null;
                tempItem.groupTitle = tempItem.uniqueKey;

                // The category lookup runs only when loadCategories found categories; an unknown
                // id leaves country null.
                if (categoryNameMap.size() > 0) {
                    // Translate the category id to its name when one is given.
                    String categoryId = (jsonObject.has("category_id") && !jsonObject.isNull("category_id")) ? jsonObject.getString("category_id") : null;
                    if (!TextUtils.isEmpty(categoryId)) {
                        tempItem.country = categoryNameMap.get(categoryId);
                    }
                }

                // getString turns a numeric 1 into "1", so both a number and a string mark a
                // channel as having an archive.
                if (jsonObject.has("tv_archive") && !jsonObject.isNull("tv_archive") && "1".equals(jsonObject.getString("tv_archive"))) {
                    CatchupUrlTemplate streamInfo = new CatchupUrlTemplate("xc");
                    streamInfo.template = catchupUrl;

                    if (jsonObject.has("tv_archive_duration") && !jsonObject.isNull( "tv_archive_duration")) try {
                        // The duration is in days and the 24L makes the product a long, e.g. 2
                        // days gives 172,800,000 ms without int overflow; a value that is not an
                        // integer leaves delayMillis unchanged.
                        streamInfo.delayMillis = 24L * 60 * 60 * 1000 * Integer.parseInt(jsonObject.getString("tv_archive_duration"));
                    } catch (Exception anyX) {
                        Log.w(TAG, anyX.getMessage(), anyX);
                    }
                    tempItem.streamInfo = streamInfo;
                }

                tempItem.programInfo = playlistEntry;
                tempList.add(tempItem);

                // With 4 channels this reports 0, 25, 50 and 75, and the finally block sends 100.
                LogoFileUtils.reportProgress(x * 100.0f / jsonArray.length(), false, syncThread);
            }
            // Uses ChannelItem's natural ordering before the items are added to the caller's list.
            Collections.sort(tempList);
            contentList.addAll(tempList);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            // JSON errors give -1 and read errors give -2, and in both cases no channels are
            // added.
            return -1;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return -2;
        } finally {
            // Runs on success and on failure, so the sync thread always gets a final 100% report.
            LogoFileUtils.reportProgress(100f, true, syncThread);
        }
        return 0;
    }


    /**
     * It returns the prefered format if allowed, else the very first allowed one.
     * "hls" is mapped to m3u8.
     */
    private String chooseOutputFormat(PlaylistEntry playlistEntry, ArrayList<String> outputFormats) {
        // An empty preference means m3u8, and "hls" is treated as the same format.
        String currentFormat = TextUtils.isEmpty(playlistEntry.output) ? "m3u8": playlistEntry.output;
        if ("hls".equals(currentFormat)) {
            currentFormat = "m3u8";
        }
        boolean allowed = false;

        for (String tempString: outputFormats) {
            // The match ignores case, so "M3U8" in the account list allows "m3u8", and the
            // preferred spelling is the one returned.
            if (currentFormat.equalsIgnoreCase(tempString)) {
                allowed = true;
                break;
            }
        }

        // Fall back to the first allowed format, or to ts when there is none.
        if (!allowed) {
            // The first listed format is used, for example ["ts","rtmp"] with a preference of m3u8
            // gives "ts".
            if (outputFormats.size() > 0) {
                currentFormat = outputFormats.get(0);
                if ("hls".equalsIgnoreCase(currentFormat)) {
                    currentFormat = "m3u8";
                }
            } else {
                currentFormat = "ts";
            }
        }
        return currentFormat;
    }


    /**
     * Reads a file from the app's private storage through MainActivity.appContext, so that context
     * must already be set.
     */
    private String readFileContent(String fileName, String encoding) throws IOException {
        BufferedReader bufferedReader = null;
        try {
            // Use the playlist's encoding when one is set, else the platform default.
            if (encoding == null) {
                bufferedReader = new BufferedReader(new InputStreamReader(MainActivity.appContext.openFileInput(fileName)));
            } else {
                // An unknown charset name makes Charset.forName throw an unchecked exception,
                // which the IOException handlers of the callers do not catch.
                bufferedReader = new BufferedReader(new InputStreamReader(MainActivity.appContext.openFileInput(fileName), Charset.forName(encoding)));
            }
            String tempString;
            StringBuilder stringBuilder = new StringBuilder();
            // readLine drops line terminators, so the lines are joined with no separator, which
            // JSON parsing tolerates between tokens.
            while ((tempString = bufferedReader.readLine()) != null) {
                stringBuilder.append(tempString);
            }
            return stringBuilder.toString();
        } finally {
            // The reader is closed even when reading fails, and the IOException still reaches the
            // caller.
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
    }

}
