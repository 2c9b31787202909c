/*
 * Routes a playlist entry to the parser for its type and kind, creating each parser lazily and
 * reusing it across calls. After the first successful M3U or Xtream load, the list that parser
 * returns is kept in warnings until clearWarnings.
 */
package com.valsano.perfectplayer.model;

import com.valsano.perfectplayer.PlaylistSyncThread;

import java.util.ArrayList;

public class PlaylistLoader
{
    private M3uParser m3uLoader = null;
    private XtreamChannelLoader xtreamLoader = null;
    private XspfParser xspfLoader = null;
    private ArrayList<String> warnings = null;

    public PlaylistLoader()
    {
        // Init Customs
        ChannelCustoms.load();
    }

    public int loadPlaylist(PlaylistEntry entry, ArrayList<ChannelItem> allChannels, boolean asTruncated, PlaylistSyncThread syncThread)
    {
        // -2 means neither cached nor enabled and -3 an unknown type; other codes come from the
        // parser, with 0 treated as success.
        if (!entry.cached && !entry.enabled) return -2;
        // Truncated loads and type-2 entries that are not Xtream Codes URLs go through the M3U
        // parser like type 1.
        if (asTruncated || entry.type == 1 || (entry.type == 2 && entry.getKind() != 2))
        {
            if (m3uLoader == null) m3uLoader = new M3uParser();
            int outRetCode = m3uLoader.loadFromFile(entry, allChannels, asTruncated, syncThread);
            if (outRetCode == 0 && warnings == null) warnings = m3uLoader.getEpgUrls();
            return outRetCode;
        } else if (entry.type == 2)
        {
            if (xtreamLoader == null) xtreamLoader = new XtreamChannelLoader();
            int outRetCode = xtreamLoader.loadChannels(entry, allChannels, syncThread);
            if (outRetCode == 0 && warnings == null) warnings = xtreamLoader.buildEpgUrls(entry);
            return outRetCode;
        } else if (entry.type == 3) {
            if (xspfLoader == null) xspfLoader = new XspfParser();
            int outRetCode = xspfLoader.parsePlaylist(entry, allChannels);
            return outRetCode;
        } else
        {
            return -3;
        }
    }

    public ArrayList<String> getWarnings() { return warnings; }
    public void clearWarnings() { warnings = null; }
}
