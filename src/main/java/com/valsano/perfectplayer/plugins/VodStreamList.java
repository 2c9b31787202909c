/*
 * Presents the video-on-demand catalog of a player_api.php server as a browsable list. loadPage
 * fetches the category names, then the stream list, and parseStreams turns them into five parallel
 * lists (names, urls, types, infoUrls, iconUrls) that share one index per row. Navigation state
 * lives in category and searchTerms: addEntryAt opens a category, containsPlugin starts a search,
 * and previousPage undoes the search first and then the category, reloading each time. getNames
 * returns null when nothing has loaded, and the other list getters also return null when their
 * list's length differs from names. Without an account of kind 2, nothing loads.
 */
package com.valsano.perfectplayer.plugins;

import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.model.PlaylistEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodStreamList implements PluginSource {
    private static final String TAG = "i";

    /**
     * One parsed stream, whose order comes from the JSON "num" field and is the only sort key.
     */
    private class VodItem implements Comparable<VodItem> {
        public int kind;
        public int order = 0;
        public String title = null;
        public String streamUrl = null;
        public String infoUrl = null;
        public String iconUrl = null;
        public String categoryId = null;

        @Override
        public int compareTo(VodItem vodEntry) {
            // Compares without subtraction, so large or negative orders cannot overflow; because
            // Collections.sort is stable, items with equal order keep their JSON order.
            return order == vodEntry.order ? 0 : ((order < vodEntry.order) ? -1 : 1);
        }
    }

    /**
     * Set only when the entry's kind is 2; when null, loading is disabled and sameAccount matches
     * only null.
     */
    private PlaylistEntry account = null;

    /**
     * category holds the id of the open category, or null at the top level; label is the name
     * given to the constructor and returned by getPluginName.
     */
    private String category = null, label;
    /**
     * Lower-cased words of the active search, or null when no search is active; an active search
     * takes precedence over category.
     */
    private ArrayList<String> searchTerms = null;

    /**
     * Holds the body of the most recent fetch; loadPage overwrites it between its two requests, so
     * each parser must run right after its own fetch.
     */
    private String rawJson = "";
    /**
     * These five lists are parallel: index i of each describes the same row, and readCategoryNames
     * resets all of them to null at the start of each load.
     */
    private ArrayList<String> names = null, urls = null;
    private ArrayList<Integer> types = null;
    private ArrayList<String> infoUrls = null, iconUrls = null;

    public VodStreamList(PlaylistEntry entry, String pluginName) {
        account = entry;
        if (account != null && account.getKind() != 2) {
            account = null;
        }
        label = pluginName;
    }

    @Override
    public String getDescription(int index) {
        // The description is the get_vod_info request URL built in parseStreams; it is null for
        // category rows, when the lists are missing or differ in length, or when the index is past
        // the end.
        if (infoUrls == null || names == null) {
            return null;
        }

        if (infoUrls.size() != names.size()) {
            return null;
        }

        if (index >= infoUrls.size()) {
            return null;
        }
        return infoUrls.get(index);
    }

    public boolean sameAccount(PlaylistEntry other) {
        // Two lists share an account when both URLs are non-null and equal; an instance without an
        // account matches only null.
        if (account == null) {
            return other == null;
        }

        if (other == null) {
            return false;
        }

        if (other.url == null || account.url == null) {
            return false;
        }

        return account.url.equals(other.url);
    }

    @Override
    public boolean containsPlugin(String searchTermsString) {
        // Any earlier search is dropped first, so an empty or all-space string just reloads the
        // current view. Example: "Star wars" becomes ["star", "wars"], and a title must contain
        // both words to match.
        searchTerms = null;

        if (!TextUtils.isEmpty(searchTermsString)) {
            StringTokenizer tokenizer = new StringTokenizer(searchTermsString, " ");

            while (tokenizer.hasMoreTokens()) {
                if (searchTerms == null) {
                    searchTerms = new ArrayList<>();
                }
                searchTerms.add(tokenizer.nextToken().toLowerCase());
            }
        }

        return loadPage();
    }

    @Override
    public boolean addEntry(String[] entry) {
        // Rows come only from the server, so adding an entry is refused.
        return false;
    }

    @Override
    public String[] getUrls() {
        if (urls == null || names == null) {
            return null;
        }
        
        if (urls.size() != names.size()) {
            return null;
        }
       
        return urls.toArray(new String[urls.size()]);
    }

    @Override
    public void setMessage(String message) {
    }

    @Override
    public boolean addEntryAt(int index) {
        // A category can be opened only from the top level, where type 2 rows carry the category
        // id in urls.
        if (category != null) {
            return false;
        }

        if (names == null || index < 0 || names.size() <= index || types == null) {
            return false;
        }

        // Type 1 rows are streams, not categories, so there is nothing to open; during a search
        // every row has type 1.
        if (types.get(index) == 1) {
            return false;
        }

        // The row's url field is the category id, which loadPage then sends as category_id.
        category = urls.get(index);
        return loadPage();
    }

    @Override
    public String[] getThumbnails() {
        if (iconUrls == null || names == null) {
            return null;
        }

        if (iconUrls.size() != names.size()) {
            return null;
        }

        return iconUrls.toArray(new String[iconUrls.size()]);
    }

    @Override
    public Object getTag() {
        return ThemeResources.getIcon(2024);
    }

    @Override
    public String[] getEntryAt(int index) {
        return null;
    }

    @Override
    public boolean nextPage() {
        // loadPage fetches the whole list in one request, so there are no further pages.
        return false;
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public String[] getNames() {
        // Unlike the other getters, this one does not compare lengths; it returns null when
        // nothing has been loaded or the last parse yielded no rows.
        return names != null ? names.toArray(new String[names.size()]) : null;
    }

    @Override
    public boolean previousPage() {
        // Steps back one level at a time: a search is cleared first, then an open category; at the
        // top level it returns false without reloading.
        if (searchTerms != null) {
            searchTerms = null;
        } else if (category != null) {
            category = null;
        } else {
            return false;
        }
        
        return loadPage();
    }

    @Override
    public int[] getCodes() {
        if (types == null || names == null) {
            return null;
        }
        
        if (types.size() != names.size()) {
            return null;
        }

        // Unboxes the codes: 1 for a stream row and 2 for a category row.
        int[] codes = new int[types.size()];
        for (int i = 0; i < types.size(); i++) {
            codes[i] = types.get(i);
        }
        return codes;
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
    public boolean loadPage() {
        // Without an account, nothing is fetched and the lists keep their current contents.
        if (account == null) {
            return false;
        }
        String url = null;
        
        try {
            // The category list is fetched first, only to map ids to display names for top-level
            // rows.
            url = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_vod_categories", account.server, account.username, account.password);
            rawJson = HttpFetcher.fetchText(url, "UTF-8");
            // This must run before the next fetch replaces rawJson; it also clears the five lists.
            HashMap<String, String> categoryNames = readCategoryNames();
            
            // A search always fetches the full stream list, because matching is done locally on
            // titles across all categories.
            if (searchTerms != null || category == null) {
                url = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_vod_streams", account.server, account.username, account.password);
            } else {
                url = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_vod_streams&category_id=%s", account.server, account.username, account.password, category);
            }
            rawJson = HttpFetcher.fetchText(url, "UTF-8");
            // Returns true once both requests succeed, even if parsing logged a JSON error and
            // left fewer rows or none.
            parseStreams(categoryNames);
            return true;
        } catch (Exception ex) {
            // The URL carries the account credentials, so it is not logged
            Log.e(TAG, "Error reading from URL", ex);
        }
        
        return false;
    }

    @Override
    public String getPluginName() {
        return label;
    }

    @Override
    public boolean isEditable() {
        return false;
    }
    
    private HashMap<String, String> readCategoryNames()
    {
        HashMap<String, String> result = new HashMap<>();
        names = null;
        urls = null;
        types = null;
        infoUrls = null;
        iconUrls = null;
        
        // Returns an empty map when there is no body; by this point the lists have already been
        // cleared.
        if (rawJson == null || account == null)
            return result;
       
        try {
            JSONArray array = new JSONArray(rawJson);
            
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);

                // Only entries with both a non-null id and a non-null name enter the map; a later
                // duplicate id replaces the earlier name.
                if (item.has("category_id") && !item.isNull("category_id") 
                        && item.has("category_name") && !item.isNull("category_name"))
                {
                    result.put(item.getString("category_id"), item.getString("category_name"));
                }
            }
        } catch (JSONException ex) {
            // A malformed body or a non-object element stops the loop, and names already read are
            // kept.
            Log.e(TAG, ex.getMessage(), ex);
        }
        return result;
    }
    
    /**
     * Builds rows in three modes: search (every matching stream, flat), open category (that
     * category's streams), and top level (one row per category, followed by the uncategorized
     * streams).
     */
    private void parseStreams(HashMap<String, String> categories) {
        if (rawJson == null || account == null)
            return;
       
        ArrayList<VodItem> items = new ArrayList<>();
        
        try {
            JSONArray array = new JSONArray(rawJson);
            
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject jobj  = array.getJSONObject(i);
                VodItem entry = null;
                String categoryId = null;

                if (jobj.has("category_id") && !jobj.isNull("category_id")) {
                    categoryId = jobj.getString("category_id");
                }

                // At the top level all streams are kept so that their category ids can be
                // collected; inside a category only streams with the matching id pass.
                if (searchTerms != null || category == null || category.equals(categoryId)) {
                    entry = new VodItem();

                    entry.categoryId = categoryId;
                    entry.kind = 1;

                    try {
                        if (jobj.has("num") && !jobj.isNull("num")) {
                            // A missing or unparsable num leaves order at 0, so such items sort
                            // before positive numbers.
                            entry.order = Integer.parseInt(jobj.getString("num"));
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, ex.getMessage(), ex);
                    }
                    
                    // At the top level, categorized items only need their category id
                    if (searchTerms != null || (category != null || categoryId == null)) {
                        // A missing name becomes an empty string, which no search word can match.
                        if (jobj.has("name") && !jobj.isNull("name")) {
                            entry.title = jobj.getString("name");
                        } else {
                            entry.title = "";
                        }
                
                        if (searchTerms != null) {
                            boolean found = true;
                            // The title and the terms are both lower-cased with the default
                            // locale, so matching ignores case; every term must appear as a
                            // substring.
                            String title = entry.title.toLowerCase();
                            
                            for (String searchTerm : searchTerms) {
                                if (title.contains(searchTerm)) {
                                    continue;
                                }

                                found = false;
                                break;
                            }
                            
                            if (!found) {
                                // This continue skips items.add, so non-matching streams are
                                // dropped entirely.
                                continue;
                            }
                        }
                        
                        String fileExt = null;
                        
                        if (jobj.has("container_extension") && !jobj.isNull("container_extension")) {
                            fileExt = jobj.getString("container_extension");
                        }
                        
                        // An absent or empty container_extension falls back to mp4.
                        if (TextUtils.isEmpty(fileExt)) {
                            fileExt = "mp4";
                        }

                        // Without a stream_id, both the stream URL and the info URL use 0 as the
                        // id.
                        String streamId = "0";

                        if (jobj.has("stream_id") && !jobj.isNull("stream_id")) {
                            streamId = jobj.getString("stream_id");
                        }
                       
                        // Example: server S, user u, password p, stream_id 42 and extension mkv
                        // give S/movie/u/p/42.mkv.
                        entry.streamUrl = String.format(Locale.US, "%s/movie/%s/%s/%s.%s", account.server, account.username, account.password, streamId, fileExt);

                        if (jobj.has("stream_icon") && !jobj.isNull("stream_icon")) {
                            entry.iconUrl = jobj.getString("stream_icon");
                        }
                       
                        entry.infoUrl = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_vod_info&vod_id=%s", account.server, account.username, account.password, streamId);
                    }
                    // Top-level categorized items are added with only categoryId and order set;
                    // they serve to build category rows and are not shown themselves.
                    items.add(entry);
                }
            }
            // Sorting is skipped when a JSON error ends the loop, so the items read so far keep
            // their JSON order.
            Collections.sort(items);
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        
        // Search and open-category views list streams flat, all with type 1.
        if (searchTerms != null || category != null) {
            for (VodItem item : items) {
                if (searchTerms != null || category.equals(item.categoryId)) {
                    if (names == null) {
                        names = new ArrayList<>();
                    }
                    
                    if (urls == null) {
                        urls = new ArrayList<>();
                    }
                    
                    if (types == null) {
                        types = new ArrayList<>();
                    }
                    
                    if (infoUrls == null) {
                        infoUrls = new ArrayList<>();
                    }
                
                    if (iconUrls == null) {
                        iconUrls = new ArrayList<>();
                    }
                    
                    names.add(item.title);
                    urls.add(item.streamUrl);
                    infoUrls.add(item.infoUrl);
                    iconUrls.add(item.iconUrl);
                    types.add(1);
                }
            }
        } else {
            boolean hasUncategorized = false;
            // Ids are kept in the order they first appear among the sorted items, so categories
            // are ordered by their lowest-numbered stream.
            ArrayList<String> categoryIds = new ArrayList<>();
            
            for (VodItem item : items) {
                if (item.categoryId == null) {
                    hasUncategorized = true;
                    continue;
                }

                if (!categoryIds.contains(item.categoryId)) {
                    categoryIds.add(item.categoryId);
                }
            }
            
            for (String categoryId : categoryIds) {
                if (names == null) {
                    names = new ArrayList<>();
                }
                
                if (urls == null) {
                    urls = new ArrayList<>();
                }
                
                if (types == null) {
                    types = new ArrayList<>();
                }
                
                if (infoUrls == null) {
                    infoUrls = new ArrayList<>();
                }
                
                if (iconUrls == null) {
                    iconUrls = new ArrayList<>();
                }
                
                // The name comes from the category map and is null when the id was missing from
                // it; the url holds the id that addEntryAt hands to loadPage.
                names.add(categories.get(categoryId));
                urls.add(categoryId);
                infoUrls.add(null);
                iconUrls.add(null);
                types.add(2);
            }
            
            // Streams without a category follow all category rows, in sorted order, as playable
            // type 1 rows.
            if (hasUncategorized) {
                for (VodItem item : items) {
                    if (item.categoryId == null) {
                        if (names == null) {
                            names = new ArrayList<>();
                        }
                        
                        if (urls == null) {
                            urls = new ArrayList<>();
                        }
                        
                        if (types == null) {
                            types = new ArrayList<>();
                        }
                        
                        if (infoUrls == null) {
                            infoUrls = new ArrayList<>();
                        }
                       
                        if (iconUrls == null) {
                            iconUrls = new ArrayList<>();
                        }
                       
                        names.add(item.title);
                        urls.add(item.streamUrl);
                        infoUrls.add(item.infoUrl);
                        iconUrls.add(item.iconUrl);
                        types.add(1);
                    }
                }
            }
        }
    }
}
