/*
 * Defines what PprServer needs from the app: the playlist, favorites, EPG entries and icon files
 * it serves, the checksums used to skip unchanged lists, and a loading flag that holds replies
 * back. It also carries callbacks for play and button requests. The item classes hold the values
 * written to JSON, and the response writers call their isValid() methods just before writing.
 */
package app.tallanex;

import java.io.File;
import java.util.List;

public interface ServerListener {

    class PlaylistItem {
        public int id;
        public String title;
        public String playlistId;
        public String groupName;
        public String urlHash;
        public int playedNum;
        public String iconId;

        public PlaylistItem(int _id, String _title) {
            playlistId = "";
            groupName = "";
            urlHash = "";
            playedNum = 0;
            iconId = "";
            id = _id;
            title = _title;
        }

        /**
         * Changes the item as well as checking it: null optional strings become empty so they are
         * written as "" rather than null, and only the title decides validity.
         */
        boolean isValid() {
            if (playlistId == null) { playlistId = ""; }
            if (groupName == null)  { groupName = ""; }
            if (urlHash == null)    { urlHash = ""; }
            if (iconId == null)     { iconId = ""; }
            return title != null && !title.isEmpty();
        }
    } // PlaylistItem (class)

    List<PlaylistItem> getPlaylist();

    class FavoriteItem {
        public String title;
        public String playlistId;

        public FavoriteItem(String _title) {
            playlistId = "";
            title = _title;
        }

        boolean isValid() {
            if (playlistId == null) { playlistId = ""; }
            return title != null && !title.isEmpty();
        }
    } // FavoriteItem (class)

    List<FavoriteItem> getFavorites();

    void onPlay(int item_id, long start_sec, long stop_sec, long play_pos);

    void onButtonClick(String btn_code);

    class EpgItem {
        public String title;
        public String category;
        public String description;
        public long start;
        public long stop;

        public EpgItem(String _title,
                       String _category,
                       String _description,
                       long _start,
                       long _stop) {
            title = _title;
            category = _category;
            description = _description;
            start = _start;
            stop = _stop;
        }

        /**
         * A missing title rejects the item before any field is normalized; start and stop are not
         * checked.
         */
        boolean isValid() {
            if (title == null || title.isEmpty()) {
                return false;
            }
            if (category == null) { category = ""; }
            if (description == null) { description = ""; }
            return true;
        }
    } // EpgItem (class)

    List<EpgItem> getEpg(int item_id, int period_min, long time_now_sec);

    File getIconFile(String icon_id);

    /**
     * While this returns true, playlist and favorites requests get no reply, and a play request
     * skips the checksum check and calls onPlay.
     */
    boolean isLoading();

    int getPlaylistChecksum();

    int getFavoritesChecksum();
} // ServerListener
