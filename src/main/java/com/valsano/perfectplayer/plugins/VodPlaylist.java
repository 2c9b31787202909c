/*
 * Turns a flat list of channel items into parallel lists of names, ids, codes, descriptions and
 * thumbnails, shown in one of three views. At top level it lists one row per distinct country
 * (code 2), followed by the items that have no country (code 1). Opening a country row with
 * addEntryAt lists that country's items, and a search through containsPlugin lists the items whose
 * uniqueKey holds every token. previousPage steps back by clearing the search first, then the
 * group. Each of these calls loadPage, which rebuilds the lists; setItems does not, so loadPage
 * must follow it.
 */
package com.valsano.perfectplayer.plugins;

import android.text.TextUtils;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.model.ChannelItem;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Lists VOD items, grouped by country or filtered by search tokens.
 */
public class VodPlaylist implements PluginSource
{
    /**
     * Source list that rebuild reads; it is kept as passed.
     */
    private ArrayList<ChannelItem> items = null;

    /**
     * These five lists run in parallel, so one index is one row; all stay null when there are no
     * rows, and the getters return null when their sizes differ.
     */
    private ArrayList<String> titles = null;
    private ArrayList<String> ids = null;
    private ArrayList<Integer> types = null;
    private ArrayList<String> subtitles = null;
    private ArrayList<String> extras = null;

    /**
     * Selected country, or null at the top level.
     */
    private String group = null;

    /**
     * Lower-cased search tokens, or null when no search is active; an active search takes
     * precedence over group.
     */
    private ArrayList<String> filterTokens = null;

    /**
     * Checks to see if the specified {@link ChannelItem} matches this filter.
     * @param item The channel.
     * @return True if the item matches this filter, false otherwise.
     */
    private boolean matchesTokens(ChannelItem item)
    {
        // Returning false for null tokens lets rebuild fall through to its group comparison.
        if(filterTokens == null || item == null || item.uniqueKey == null)
        {
            return false;
        }

        // Tokens are already lower case, so the match ignores case, and every token must appear in
        // any order: "wars star" matches "Star Wars IV".
        String uni = item.uniqueKey.toLowerCase();

        for(String token : filterTokens)
        {
            if(!uni.contains(token))
            {
                return false;
            }
        }

        return true;
    }

    private void rebuild()
    {
        // Cleared first, so an empty or null item list leaves every getter returning null.
        titles = null;
        ids = null;
        types = null;
        subtitles = null;
        extras = null;

        if(items == null || items.size() == 0)
        {
            return;
        }

        if(filterTokens != null || group != null)
        {
            for(ChannelItem item : items)
            {
                // While a search is active the group is ignored, so a search made inside "US"
                // still finds items from any country; without a search, items with a null country
                // never match a group.
                if(matchesTokens(item) || (filterTokens == null && group.equals(item.country)))
                {
                    if(titles == null) { titles = new ArrayList<>(); }
                    if(ids == null){ ids = new ArrayList<>(); }
                    if(types == null){ types = new ArrayList<>(); }
                    if(subtitles == null){ subtitles = new ArrayList<>(); }
                    if(extras == null){ extras = new ArrayList<>(); }

                    titles.add(item.uniqueKey);
                    ids.add(item.name);
                    subtitles.add(item.tvgName);
                    extras.add(item.tvgId);
                    // Code 1 marks an item row, which addEntryAt will not open.
                    types.add(1);
                }
            }
        }
        else
        {
            //Add all countries:
            ArrayList<String> countries = new ArrayList<>();

            // Items without a country get no folder and are listed individually after the folders.
            boolean hasUnknown = false;
            for(ChannelItem item : items)
            {
                if(item.country == null)
                {
                    hasUnknown = true;
                }
                else if(!countries.contains(item.country))
                {
                    // Countries keep first-seen order; contains makes this a linear scan per item.
                    countries.add(item.country);
                }
            }

            for(String cow : countries)
            {
                if(titles == null) { titles = new ArrayList<>(); }
                if(ids == null){ ids = new ArrayList<>(); }
                if(types == null){ types = new ArrayList<>(); }
                if(subtitles == null){ subtitles = new ArrayList<>(); }
                if(extras == null){ extras = new ArrayList<>(); }

                titles.add(cow);
                ids.add(cow);
                subtitles.add(null);
                extras.add(null);
                // Code 2 marks a country folder; its id and title are both the country.
                types.add(2);
            }

            // For items with countries US, DE, US and one item without a country, the rows are US,
            // DE, then that item.
            if(hasUnknown)
            {
                for (ChannelItem item : items)
                {
                    if(item.country == null)
                    {
                        if (titles == null) { titles = new ArrayList<>(); }
                        if (ids == null) { ids = new ArrayList<>(); }
                        if (types == null) { types = new ArrayList<>(); }
                        if (subtitles == null) { subtitles = new ArrayList<>(); }
                        if (extras == null) { extras = new ArrayList<>(); }

                        titles.add(item.uniqueKey);
                        ids.add(item.name);
                        subtitles.add(item.tvgName);
                        extras.add(item.tvgId);
                        types.add(1);
                    }
                }
            }
        }
    }

    @Override
    public String getDescription(int pos)
    {
        // Returns null when the lists are out of step or pos is past the end.
        if(subtitles == null || titles == null || subtitles.size() != titles.size() || pos >= subtitles.size())
        {
            return null;
        }

        return subtitles.get(pos);
    }

    /**
     * Set the list of available IPTV programs.
     * @param list The list. If null, the plugin will show no items.
     */
    public void setItems(ArrayList<ChannelItem> list)
    {
        // Does not rebuild the view; call loadPage afterwards.
        items = list;
    }

    @Override
    public boolean containsPlugin(String filter)
    {
        // Any previous search is dropped, and a blank filter such as "  " yields no tokens, so the
        // view falls back to the group or the country list.
        filterTokens = null;

        if(!TextUtils.isEmpty(filter))
        {
            StringTokenizer tokenizer = new StringTokenizer(filter, " ");

            while(tokenizer.hasMoreTokens())
            {
                if(filterTokens == null)
                {
                    filterTokens = new ArrayList<>();
                }

                // "Star  Wars" gives "star" and "wars"; repeated spaces produce no empty tokens.
                filterTokens.add(tokenizer.nextToken().toLowerCase());
            }
        }

        return loadPage();
    }

    @Override
    public boolean addEntry(String[] params)
    {
        return false;
    }

    @Override
    public String[] getUrls()
    {
        if(ids == null || titles == null || ids.size() != titles.size())
        {
            return null;
        }

        // Ids hold the item name for item rows and the country for folder rows.
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public void setMessage(String msg) {}

    @Override
    public boolean addEntryAt(int pos)
    {
        // Opens only from the top level and only rows whose code is not 1, that is, country
        // folders.
        if(group == null && titles != null && pos >= 0 && titles.size() > pos && types != null && types.get(pos) != 1)
        {
            group = titles.get(pos);

            return loadPage();
        }

        return false;
    }

    @Override
    public String[] getThumbnails()
    {
        if(extras == null || titles == null || extras.size() != titles.size())
        {
            return null;
        }

        return extras.toArray(new String[extras.size()]);
    }

    @Override
    public Object getTag()
    {
        return ThemeResources.getIcon(2024);
    }

    @Override
    public String[] getEntryAt(int pos)
    {
        return null;
    }

    @Override
    public boolean nextPage()
    {
        return false;
    }

    @Override
    public boolean isCached() { return true; }

    @Override
    public String[] getNames()
    {
        if(titles == null)
        {
            return null;
        }

        return titles.toArray(new String[titles.size()]);
    }

    @Override
    public boolean previousPage()
    {
        // Returns false only at the top level with no search, so the caller knows there is nothing
        // to go back to.
        if(filterTokens != null)
        {
            filterTokens = null;
        }
        else if(group != null)
        {
            group = null;
        }
        else
        {
            return false;
        }

        return loadPage();
    }

    @Override
    public int[] getCodes()
    {
        if(types == null || titles == null || types.size() != titles.size())
        {
            return null;
        }

        // Unboxes the codes into an array matching the rows of getNames.
        int[] codes = new int[types.size()];

        for(int i = 0; i < types.size(); i ++)
        {
            codes[i] = types.get(i);
        }

        return codes;
    }

    @Override
    public int getVersion() { return 6; }

    @Override
    public boolean isLocal() { return true; }

    @Override
    public boolean loadPage()
    {
        // Always reports success, even when the rebuild leaves no rows.
        rebuild();
        return true;
    }

    @Override
    public boolean isEditable() { return false; }

    @Override
    public String getPluginName() { return "VOD"; }
}
