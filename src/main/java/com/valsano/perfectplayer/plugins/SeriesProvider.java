/*
 * Lets the user browse a series catalogue on one account in three levels, chosen by mode: the
 * series list, the seasons of one series, and the episodes of one season. loadPage fetches the
 * JSON for the current level into responseBody. refreshItems parses it with the loader for that
 * mode. The loader builds SeriesItem objects, and publishItems sorts them and spreads them into
 * five parallel lists that the getters read. addEntryAt moves down a level and previousPage moves
 * up. The episode level reuses the same get_series_info response as the season level, so that step
 * needs no new request.
 */
package com.valsano.perfectplayer.plugins;

import android.text.TextUtils;
import android.util.Log;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.model.PlaylistEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesProvider implements PluginSource {
    private static final String TAG = "g";

    /**
     * 1 lists series, 2 lists the seasons of seriesId, 3 lists the episodes of seasonKey. The
     * value picks both the request URL in loadPage and the loader in refreshItems.
     */
    private int mode = 1;
    /**
     * Set from the chosen entry's id when entering mode 2, and placed in the get_series_info
     * request.
     */
    private String seriesId = null;
    /**
     * Key of the chosen season. loadEpisodes matches it against the keys of the "episodes" object
     * and against each episode's "season" value.
     */
    private String seasonKey = null;
    /**
     * Cover of the selected series in mode 2, or of the selected season in mode 3. Seasons without
     * their own cover fall back to it, and every episode uses it.
     */
    private String defaultCover = null;
    /**
     * Keeps the series cover while mode 3 shows a season cover, so previousPage can restore it.
     */
    private String seriesCover = null;
    /**
     * Info text of the chosen season, copied onto every episode in mode 3.
     */
    private String defaultInfo = null;
    private PlaylistEntry account;
    /**
     * Lowercase search words from containsPlugin; null means no filtering.
     */
    private ArrayList<String> filterWords = null;

    /**
     * Holds a series array in mode 1, and a get_series_info object in modes 2 and 3.
     */
    private String responseBody = "";

    /**
     * These five lists are parallel: one index is one entry. They stay null until a loader
     * publishes at least one item, and the getters check their sizes against names.
     */
    private ArrayList<String> names = null;
    private ArrayList<String> ids = null;
    private ArrayList<Integer> types = null;
    private ArrayList<String> infos = null;
    private ArrayList<String> covers = null;
    private String label;

    /**
     * Any account whose getKind() is not 2 is dropped. With a null account, loadPage returns false
     * and refreshItems does nothing.
     */
    public SeriesProvider(PlaylistEntry account, String label) {
        this.account = account;
        if (account != null && account.getKind() != 2) {
            this.account = null;
        }
        this.label = label;
    }

    /**
     * Items are ordered by season alone. Collections.sort is stable, so items with the same season
     * keep their JSON order. Every episode of one season carries the same season value, so
     * episodes stay in response order.
     */
    private class SeriesItem implements Comparable<SeriesItem> {
        public int season = 0;
        public String name = null;
        public String id = null;
        public int type = 0;
        public String info = null;
        public String cover = null;

        @Override
        public int compareTo(SeriesItem another) {
            if (this.season == another.season) {
                return 0;
            }
            return this.season < another.season ? -1 : 1;
        }
    }

    /**
     * Builds the season text from "overview" (as plot) and "air_date" (as release date). It skips
     * fields that are absent, null or empty. valueAdded places a newline only between two lines,
     * never before the first.
     */
    private void applySeasonDetails(SeriesItem applicant, JSONObject seasonJson) throws JSONException {
        boolean valueAdded = false;
        applicant.info = PlayerOverlayView.isRightToLeft ? "\u202B" : "";

        if (seasonJson.has("overview") && !seasonJson.isNull("overview") && !TextUtils.isEmpty(seasonJson.getString("overview"))) {
            applicant.info += (valueAdded ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_plot) + ": }" + seasonJson.getString("overview");
            valueAdded = true;
        }

        if (seasonJson.has("air_date") && !seasonJson.isNull("air_date") && !TextUtils.isEmpty(seasonJson.getString("air_date"))) {
            applicant.info += (valueAdded ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_release_date) + ": }" + seasonJson.getString("air_date");
        }
        if (PlayerOverlayView.isRightToLeft) applicant.info += "\u202C";
    }

    /**
     * A season without a usable season_number is dropped and never reaches the list. For example,
     * {"season_number":2,"cover":"c.jpg"} becomes an entry with id "2", cover "c.jpg" and type 2.
     */
    private void parseSeason(JSONObject seasonJson, ArrayList<SeriesItem> seasonItems) throws JSONException {
        SeriesItem applicant = new SeriesItem();
        applicant.type = 2;
        applicant.season = seasonJson.has("season_number") && !seasonJson.isNull("season_number") ? seasonJson.getInt("season_number") : -1;
        if (applicant.season == -1) {
            return;
        }

        if (seasonJson.has("name") && !seasonJson.isNull("name")) {
            applicant.name = seasonJson.getString("name");
        }

        // The id is the season number as text. loadSeasons compares it with the keys of "episodes"
        // to avoid listing a season twice, and addEntryAt turns it into seasonKey.
        applicant.id = Integer.toString(applicant.season);

        // Cover lookup order is cover_big, then cover, then the series cover in defaultCover.
        applicant.cover = seasonJson.has("cover_big") && !seasonJson.isNull("cover_big") ? seasonJson.getString("cover_big") : null;
        if (applicant.cover == null) {
            applicant.cover = seasonJson.has("cover") && !seasonJson.isNull("cover") ? seasonJson.getString("cover") : null;
        }
        if (applicant.cover == null) {
            applicant.cover = defaultCover;
        }

        applySeasonDetails(applicant, seasonJson);

        seasonItems.add(applicant);
    }

    /**
     * Same pattern as applySeasonDetails, over genre, plot, cast, rating, director and release
     * date. Only non-empty fields are shown, joined by newlines.
     */
    private void applySeriesDetails(SeriesItem applicant, JSONObject seriesJson) throws JSONException {
        boolean valueAdded = false;
        applicant.info = PlayerOverlayView.isRightToLeft ? "\u202B" : "";

        if (seriesJson.has("genre") && !seriesJson.isNull("genre") && !TextUtils.isEmpty(seriesJson.getString("genre"))) {
            applicant.info += (valueAdded ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_genre) + ": }" + seriesJson.getString("genre");
            valueAdded = true;
        }

        if (seriesJson.has("plot") && !seriesJson.isNull("plot") && !TextUtils.isEmpty(seriesJson.getString("plot"))) {
            applicant.info += (valueAdded ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_plot) + ": }" + seriesJson.getString("plot");
            valueAdded = true;
        }

        if (seriesJson.has("cast") && !seriesJson.isNull("cast") && !TextUtils.isEmpty(seriesJson.getString("cast"))) {
            applicant.info += (valueAdded ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_cast) + ": }" + seriesJson.getString("cast");
            valueAdded = true;
        }

        if (seriesJson.has("rating") && !seriesJson.isNull("rating") && !TextUtils.isEmpty(seriesJson.getString("rating"))) {
            applicant.info += (valueAdded ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_rating) + ": }" + seriesJson.getString("rating");
            valueAdded = true;
        }

        if (seriesJson.has("director") && !seriesJson.isNull("director") && !TextUtils.isEmpty(seriesJson.getString("director"))) {
            applicant.info += (valueAdded ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_director) + ": }" + seriesJson.getString("director");
            valueAdded = true;
        }

        if (seriesJson.has("releasedate") && !seriesJson.isNull("releasedate") && !TextUtils.isEmpty(seriesJson.getString("releasedate"))) {
            applicant.info += (valueAdded ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_release_date) + ": }" + seriesJson.getString("releasedate");
        }
        if (PlayerOverlayView.isRightToLeft) applicant.info += "\u202C";
    }

    /**
     * An empty result leaves every list null, so the getters return null. refreshItems nulls the
     * lists beforehand, so each call starts from fresh lists. Each item adds exactly one value to
     * all five lists, which keeps their sizes equal.
     */
    private void publishItems(ArrayList<SeriesItem> foundEntries) {
        if (foundEntries.size() > 0) {
            // Sorting happens before the spread, so all five lists share the sorted order.
            Collections.sort(foundEntries);

            if (names == null) {
                names = new ArrayList<String>(foundEntries.size());
            }
            if (ids == null) {
                ids = new ArrayList<String>(foundEntries.size());
            }
            if (types == null) {
                types = new ArrayList<Integer>(foundEntries.size());
            }
            if (covers == null) {
                covers = new ArrayList<String>(foundEntries.size());
            }
            if (infos == null) {
                infos = new ArrayList<String>(foundEntries.size());
            }

            for (int i = 0; i < foundEntries.size(); i++) {
                try {
                    names.add(foundEntries.get(i).name);
                } catch (Exception exNull) {
                    names.add("-");
                }
                try {
                    ids.add(foundEntries.get(i).id);
                } catch (Exception exNull) {
                    ids.add(null);
                }
                try {
                    types.add(foundEntries.get(i).type);
                } catch (Exception exNull) {
                    types.add(1);
                }
                try {
                    covers.add(foundEntries.get(i).cover);
                } catch (Exception exNull) {
                    covers.add(null);
                }
                try {
                    infos.add(foundEntries.get(i).info);
                } catch (Exception exNull) {
                    infos.add(null);
                }
            }
        }
    }

    /**
     * Runs in mode 3 on the get_series_info response already held in responseBody. Each episode
     * with an id becomes a type 1 item whose id is the stream path. For example, with server "S",
     * user "u" and password "p", an episode with id "55" and no extension gets
     * "S/series/u/p/55.mp4". The season's cover and info are copied onto it.
     */
    private void loadEpisodes() {
        if (seasonKey == null) {
            return;
        }

        JSONArray jsonArray;
        String urlKey;
        int index;
        ArrayList<SeriesItem> foundEntries = new ArrayList<SeriesItem>();

        try {
            JSONObject jsonResponse = new JSONObject(responseBody);
            if (jsonResponse.has("episodes")) {
                JSONObject episodesJson = jsonResponse.getJSONObject("episodes");

                Iterator<String> keys = episodesJson.keys();
                scan_json:
                while (keys.hasNext()) {
                    urlKey = keys.next();
                    if (seasonKey.equals(urlKey)) {
                        jsonArray = episodesJson.getJSONArray(urlKey);
                        for (index = 0; index < jsonArray.length(); index++) {
                            JSONObject seriesJson = jsonArray.getJSONObject(index);

                            // Stop at the first episode that belongs to another season
                            if (!seriesJson.has("season") || seriesJson.isNull("season") || !seasonKey.equals(seriesJson.getString("season"))) {
                                break;
                            }

                            // Episodes with a missing or empty id are skipped without ending the
                            // scan.
                            String episodeId = seriesJson.has("id") && !seriesJson.isNull("id") ? seriesJson.getString("id") : null;

                            if (!TextUtils.isEmpty(episodeId)) {
                                String episodeExt = seriesJson.has("container_extension") && !seriesJson.isNull("container_extension") ? seriesJson.getString("container_extension") : null;
                                if (TextUtils.isEmpty(episodeExt)) {
                                    episodeExt = "mp4";
                                }
                                SeriesItem applicant = new SeriesItem();
                                applicant.type = 1;
                                try {
                                    // A non-numeric key leaves season at 0. All episodes still
                                    // share that value, so sorting keeps their order.
                                    applicant.season = Integer.parseInt(urlKey);
                                } catch (Exception exIgnore) {
                                    Log.w(TAG, exIgnore.getMessage(), exIgnore);
                                }

                                if (seriesJson.has("title") && !seriesJson.isNull("title")) {
                                    applicant.name = seriesJson.getString("title");
                                }

                                applicant.id = String.format(Locale.US, "%s/series/%s/%s/%s.%s",
                                        this.account.server, this.account.username, this.account.password, episodeId, episodeExt);

                                applicant.cover = defaultCover;
                                applicant.info = defaultInfo;
                                foundEntries.add(applicant);
                            }
                        }
                        // Only one key can equal seasonKey, so the scan stops after it.
                        break scan_json;
                    }
                }
            }
        } catch (JSONException thr) {
            // Entries parsed before an error are still published.
            Log.e(TAG, thr.getMessage(), thr);
        }

        publishItems(foundEntries);
    }

    /**
     * Runs in mode 1 on a top-level JSON array of series. "num" is used only as the sort key, and
     * the series_id becomes the entry id. With filterWords set, a series stays only if every word
     * occurs in its lowercased name. For example, the query "star wars" keeps "Star Wars Rebels"
     * and drops "Star Trek".
     */
    private void loadSeries() {
        JSONArray jsonArray;
        int index;
        ArrayList<SeriesItem> foundEntries = new ArrayList<SeriesItem>();

        try {
            jsonArray = new JSONArray(this.responseBody);
            for (index = 0; index < jsonArray.length(); index++) {
                JSONObject seriesJson = jsonArray.getJSONObject(index);
                String seriesId = null;
                String seriesCover;

                SeriesItem applicant = new SeriesItem();
                applicant.type = 2;
                if (seriesJson.has("num") && !seriesJson.isNull("num")) {
                    try {
                        applicant.season = Integer.parseInt(seriesJson.getString("num"));
                    } catch (Exception ex) {
                        Log.w(TAG, ex.getMessage(), ex);
                    }
                }
                // A missing name becomes "" so the lowercase filter below never meets null.
                applicant.name = seriesJson.has("name") && !seriesJson.isNull("name") ? seriesJson.getString("name") : "";

                if (filterWords != null) {
                    // This local seriesId holds the lowercased name and shadows the field, which
                    // this method never changes.
                    seriesId = applicant.name.toLowerCase();
                    // Every search word must occur in the name
                    boolean filteredOut = false;
                    for (String word : filterWords) {
                        if (!seriesId.contains(word)) {
                            filteredOut = true;
                            break;
                        }
                    }
                    if (filteredOut) {
                        continue;
                    }
                }
                applicant.id = seriesJson.has("series_id") && !seriesJson.isNull("series_id") ? seriesJson.getString("series_id") : null;

                seriesCover = seriesJson.has("cover") && !seriesJson.isNull("cover") ? seriesJson.getString("cover") : null;
                applicant.cover = seriesCover;

                applySeriesDetails(applicant, seriesJson);

                foundEntries.add(applicant);
            }
        } catch (JSONException thr) {
            Log.e(TAG, thr.getMessage(), thr);
        }

        publishItems(foundEntries);
    }

    /**
     * Runs in mode 2. Seasons may arrive as an array or as an object keyed by anything, and both
     * forms go through parseSeason. Every non-empty key of "episodes" that matches no season id
     * gets a plain type 2 entry named after the key, with no cover or info. For example, seasons
     * listing only 1 with episode keys "1" and "2" adds an entry "2". publishItems then sorts all
     * entries by season number.
     */
    private void loadSeasons() {
        String urlKey;
        int index;
        ArrayList<SeriesItem> foundEntries = new ArrayList<SeriesItem>();
        ArrayList<SeriesItem> episodesEntries = null;

        try {
            JSONObject jsonResponse = new JSONObject(responseBody);
            if (jsonResponse.has("seasons")) {
                Object seasonsJson = jsonResponse.get("seasons");
                if (seasonsJson instanceof JSONArray) {
                    for (index = 0; index < ((JSONArray) seasonsJson).length(); index++) {
                        parseSeason(((JSONArray) seasonsJson).getJSONObject(index), foundEntries);
                    }
                } else if (seasonsJson instanceof JSONObject) {
                    Iterator<String> iterator = ((JSONObject) seasonsJson).keys();
                    while (iterator.hasNext()) {
                        urlKey = iterator.next();
                        parseSeason(((JSONObject) seasonsJson).getJSONObject(urlKey), foundEntries);
                    }
                }
            }

            if (jsonResponse.has("episodes")) {
                Iterator<String> iterator = jsonResponse.getJSONObject("episodes").keys();
                while (iterator.hasNext()) {
                    urlKey = iterator.next();
                    // An empty key could not be matched later as a seasonKey, so it is skipped.
                    if (TextUtils.isEmpty(urlKey)) {
                        continue;
                    }

                    boolean found = false;
                    for (SeriesItem seriesEntry : foundEntries) {
                        if (urlKey.equals(seriesEntry.id)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        SeriesItem applicant = new SeriesItem();
                        applicant.type = 2;
                        try {
                            applicant.season = Integer.parseInt(urlKey);
                        } catch (Exception exIgnore) {
                            Log.w(TAG, exIgnore.getMessage(), exIgnore);
                        }
                        applicant.name = urlKey;
                        applicant.id = urlKey;

                        if (episodesEntries == null) {
                            episodesEntries = new ArrayList<SeriesItem>();
                        }
                        episodesEntries.add(applicant);
                    }
                }

                // Added after the loop so the match check above compares only against real
                // seasons.
                if (episodesEntries != null) {
                    foundEntries.addAll(episodesEntries);
                }
            }

        } catch (JSONException thr) {
            Log.e(TAG, thr.getMessage(), thr);
        }

        publishItems(foundEntries);
    }

    /**
     * Clearing the lists first means a failed or empty parse shows nothing, rather than the
     * previous page's entries.
     */
    private void refreshItems() {
        names = null;
        ids = null;
        types = null;
        infos = null;
        covers = null;
        if (responseBody == null || account == null) {
            return;
        }
        switch (mode) {
            case 1:
                loadSeries();
                break;
            case 2:
                loadSeasons();
                break;
            case 3:
                loadEpisodes();
                break;
        }
    }

    /**
     * seasonKey and defaultInfo are cleared on every path. From mode 1 it reloads the full series
     * list with the filter removed. From mode 2 it fetches the series list again, and if that
     * fetch fails it restores the series state and returns false. From mode 3 it returns to the
     * season list by reparsing responseBody with no request.
     */
    @Override
    public boolean previousPage() {
        seasonKey = null;
        defaultInfo = null;
        switch (mode) {
            case 1:
                mode = 1;
                seriesId = null;
                defaultCover = null;
                filterWords = null;
                return loadPage();
            case 2:
                mode = 1;
                String temp = seriesId;
                String tempCover = defaultCover;
                seriesId = null;
                defaultCover = null;
                if (loadPage()) {
                    return true;
                }
                mode = 2;
                seriesId = temp;
                defaultCover = tempCover;
                return false;
            case 3:
                mode = 2;
                // Puts back the series cover saved in addEntryAt, replacing the season cover.
                defaultCover = seriesCover;
                refreshItems();
                return true;
        }
        return false;
    }

    @Override
    public boolean nextPage() {
        return false;
    }

    @Override
    public String[] getNames() {
        if (names != null) {
            return names.toArray(new String[names.size()]);
        }
        return null;
    }

    /**
     * The ids are series ids in mode 1, season numbers in mode 2 and stream paths in mode 3.
     */
    @Override
    public String[] getUrls() {
        if (ids != null && names != null && ids.size() == names.size()) {
            return ids.toArray(new String[ids.size()]);
        }
        return null;
    }

    @Override
    public String[] getThumbnails() {
        if (covers != null && names != null && covers.size() == names.size()) {
            return covers.toArray(new String[covers.size()]);
        }
        return null;
    }

    /**
     * Type 2 marks an entry that opens another level, and type 1 marks a playable episode.
     */
    @Override
    public int[] getCodes() {
        if (types != null && names != null && types.size() == names.size()) {
            int[] arrayValues = new int[types.size()];
            for (int i = 0; i < types.size(); i++) {
                arrayValues[i] = types.get(i);
            }
            return arrayValues;
        }
        return null;
    }

    /**
     * Moves one level down from the chosen entry. From mode 1 it stores the series id and cover,
     * switches to mode 2 and fetches; if the fetch fails it undoes those changes. From mode 2 it
     * stores the season key, cover and info, switches to mode 3 and reparses the current response.
     * Episodes, and every entry in mode 3, return false.
     */
    @Override
    public boolean addEntryAt(int index) {
        if (names == null || index < 0 || names.size() <= index) {
            return false;
        }

        // Episodes are leaves, so they cannot be opened.
        if ((types == null) || (types.get(index) == 1)) {
            return false;
        }

        switch (mode) {
            case 1:
                try {
                    seriesId = ids.get(index);
                } catch (Exception ignore) {
                    seriesId = null;
                    return false;
                }
                try {
                    defaultCover = covers.get(index);
                } catch (Exception exIgnore) {
                }
                defaultInfo = null;
                mode = 2;
                if (loadPage()) {
                    return true;
                } else {
                    mode = 1;
                    seriesId = null;
                    defaultCover = null;
                    return false;
                }

            case 2:
                // Mode 2 is reached only with a series chosen, so a null id means there is nothing
                // to open.
                if (seriesId == null) {
                    return false;
                }
                String seasonCover = null;
                try {
                    seasonKey = ids.get(index);
                } catch (Exception ignore) {
                    return false;
                }
                try {
                    seasonCover = covers.get(index);
                    defaultInfo = infos.get(index);
                } catch (Exception exIgnore) {
                }

                // The series cover is saved before any season cover replaces it. A season without
                // its own cover keeps the series cover.
                seriesCover = defaultCover;
                if (seasonCover != null) {
                    defaultCover = seasonCover;
                }
                mode = 3;
                refreshItems();
                return true;

            case 3:
                return false;
        }
        return false;
    }

    @Override
    public boolean addEntry(String[] entry) {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String[] getEntryAt(int pos) {
        return null;
    }

    @Override
    public String getPluginName() {
        return label;
    }

    @Override
    public int getVersion() {
        return 6;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public Object getTag() {
        return ThemeResources.getIcon(2025);
    }

    /**
     * Modes 2 and 3 both request get_series_info, because that one response holds seasons and
     * episodes. If the fetch throws, it returns false and leaves responseBody and the lists
     * untouched.
     */
    @Override
    public boolean loadPage() {
        if (account == null) {
            return false;
        }
        String urlStr = null;
        try {
            urlStr = (mode == 2 || mode == 3) ?
                    String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_series_info&series_id=%s",
                            this.account.server, this.account.username, this.account.password, seriesId) :
                    String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_series",
                            this.account.server, this.account.username, this.account.password);

            responseBody = HttpFetcher.fetchText(urlStr, "UTF-8");
            // Returns true once the fetch succeeds, even if parsing then finds no entries.
            refreshItems();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error reading from URL", e);
        }
        return false;
    }

    /**
     * Splits the query on spaces into lowercase words. A null or empty query clears the filter. It
     * then returns to the series level and reloads, so loadSeries applies the new words.
     */
    @Override
    public boolean containsPlugin(String query) {

        filterWords = null;
        if (!TextUtils.isEmpty(query)) {
            StringTokenizer tokenizer = new StringTokenizer(query, " ");
            while (tokenizer.hasMoreTokens()) {
                if (filterWords == null) {
                    filterWords = new ArrayList<String>();
                }
                filterWords.add(tokenizer.nextToken().toLowerCase());
            }
        }

        mode = 1;
        seasonKey = null;
        seriesId = null;
        defaultCover = null;
        defaultInfo = null;
        return loadPage();
    }

    @Override
    public void setMessage(String msg) {

    }

    /**
     * Gives the info text only when infos lines up with names and the index is below their size.
     */
    @Override
    public String getDescription(int index) {
        if (infos != null && names != null && infos.size() == names.size() && index < infos.size()) {
            return infos.get(index);
        }
        return null;
    }

    /**
     * Accounts are compared by their url field. A provider whose account was dropped in the
     * constructor matches only a null argument.
     */
    public boolean isSameAccount(PlaylistEntry account) {
        if (this.account == null) return (account == null);
        return account != null && this.account.url != null && this.account.url.equals(account.url);
    }
}
