/*
 * Holds one playlist slot's settings and works out from its URL whether it is an Xtream Codes
 * "get.php" link. getKind parses the URL once and caches the verdict in kind; on success it also
 * fills server, username, password and output, which PlaylistDownloader and PlaylistLoader then
 * use. buildFileName composes local file names from fileBase, a part prefix and an extension
 * chosen by type.
 */
package com.valsano.perfectplayer.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class PlaylistEntry
{
    /**
     * Once set to 1 or 2 it is never recomputed, so later changes to url, type or disabled do not
     * change getKind's answer.
     */
    private int kind = 0; // 0-not determined, 1-plain playlist, 2-Xtream Codes URL
    public long lastUpdate = -1;
    public int position = 0;
    public String name = null;
    public String fileBase = null; // Variable part of file name
    public String url = null;
    public String encoding = null; // File encoding: UTF-8, ISO-8859-1, ISO-8859-5,...
    /**
     * Selects the extension in buildFileName: 1 gives .m3u, 3 gives .xspf, anything else .json.
     */
    public int type = 1;
    public boolean disabled = false;
    public boolean visible = true;
    public boolean autoRefresh = true;
    public String server = null; // Server part of URL ('http://aaa.example.com:80')
    public String username = null; // part of URL
    public String password = null; // part of URL
    public String output = null; // value of the 'output' URL parameter
    public boolean cached = false;
    public boolean enabled = true;

    // filterId: 1-all, 2-enabled, 3-disabled, 10-Xtream Codes URLs
    public static int countMatching(ArrayList<PlaylistEntry> all, int filterId)
    {
        // A null or empty list gives 0, as does an unknown filterId; filter 10 calls getKind on
        // each entry and so may parse and cache its URL.
        int count = 0;
        if (all != null && all.size() != 0)
        {
            if (filterId == 1) return all.size();
            for (PlaylistEntry lent : all)
            {
                if ((filterId == 2 && !lent.disabled) ||
                    (filterId == 3 && lent.disabled) ||
                    (filterId == 10 && lent.getKind() == 2))
                {
                    count++;
                }
            }
        }
        return count;
    }

    // What a playlist slot edits, and its stored row (lastUpdate); name and url are compared
    // null-safely. The derived fields (kind, fileBase, the Xtream parts) and the state flags are not.
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof PlaylistEntry)) return false;
        PlaylistEntry other = (PlaylistEntry) o;
        return lastUpdate == other.lastUpdate && position == other.position && type == other.type
                && disabled == other.disabled && visible == other.visible
                && TextUtils.equals(name, other.name) && TextUtils.equals(url, other.url);
    }

    public static String getDisplayName(PlaylistEntry entry)
    {
        // null without a URL; otherwise the name, falling back to the URL when the name is empty.
        if (entry == null || TextUtils.isEmpty(entry.url)) return null;
        return TextUtils.isEmpty(entry.name) ? entry.url : entry.name;
    }

    // Returns true - success or false - fail
    private boolean parseXtreamUrl()
    {
        // Disabled entries and types other than 1 and 2 are never parsed, so getKind caches 1 for
        // them.
        if (disabled || ((type != 1 && type != 2))) return false;
        int from = url.indexOf("/get.php?");
        // from <= 0 also rejects "/get.php?" at index 0, so a non-empty server part is required.
        if (from <= 0) return false;
        String opath = url.substring(0, from);
        from += "/get.php?".length();
        if (TextUtils.isEmpty(opath) || url.length() - 1 < from) return false;
        from = url.indexOf("username=", from);
        if (from <= 0) return false;
        from += "username=".length();
        if (url.length() - 1 < from) return false;
        // The user name must be followed by '&', so it cannot be the last parameter, while the
        // password may end the URL.
        int till = url.indexOf("&", from);
        if (till < 0) return false;
        String uname = url.substring(from, till);
        if (TextUtils.isEmpty(uname)) return false;
        from = till + 1;
        if (url.length() - 1 < from) return false;
        from = url.indexOf("password=", from);
        if (from <= 0) return false;
        from += "password=".length();
        if (url.length() - 1 < from) return false;
        till = url.indexOf("&", from);
        String pword = null;
        if (till < 0)
        {
            pword = url.substring(from);
        } else
        {
            pword = url.substring(from, till);
        }
        if (TextUtils.isEmpty(pword)) return false;
        server = opath;
        username = uname;
        password = pword;
        // output is optional and searched from the start of the URL; its value ends at the next
        // '&' or, if there is none, at '|', and is trimmed and lower-cased.
        from = url.indexOf("output=");
        if (from > 0)
        {
            from += "output=".length();
            if (url.length() - 1 >= from)
            {
                till = url.indexOf("&", from);
                if (till < 0) till = url.indexOf("|", from);
                String str = null;
                if (till < 0)
                {
                    str = url.substring(from);
                } else
                {
                    str = url.substring(from, till);
                }
                if (!TextUtils.isEmpty(str)) output = str.trim().toLowerCase();
            }
        }
        return true;
    }

    // Detects an Xtream Codes URL of the form ".../get.php?username={username}&password={password}...": 1-plain, 2-Xtream Codes
    public int getKind()
    {
        if (kind != 0) return kind;
        // An empty url is classed plain without parsing, which also keeps parseXtreamUrl from
        // reading a null url.
        if (TextUtils.isEmpty(url) || !parseXtreamUrl()) { kind = 1; } else { kind = 2; }
        return kind;
    }

    public String getFileName(boolean isTrunc)
    {
        return buildFileName(isTrunc, 0);
    }

    // partialWhat: 0-playlist file, 1-auth response, 2-live categories, 3-live streams
    public String buildFileName(boolean isTrunc, int partialWhat)
    {
        // Example: fileBase "abc", type 2, partialWhat 3 and isTrunc false give
        // "xc_live_streams.abc.json"; isTrunc true would end in ".m3u" whatever the type.
        StringBuilder builder = new StringBuilder();
        if (partialWhat == 1)
        {
            builder.append("xc_auth.");
        } else if (partialWhat == 2)
        {
            builder.append("xc_live_categories.");
        } else if (partialWhat == 3)
        {
            builder.append("xc_live_streams.");
        }
        builder.append(fileBase);
        if (isTrunc)
        {
            builder.append(".m3u");
        } else if (type == 1)
        {
            builder.append(".m3u");
        } else if (type == 3)
        {
            builder.append(".xspf");
        } else
        {
            builder.append(".json");
        }
        return builder.toString();
    }
}
