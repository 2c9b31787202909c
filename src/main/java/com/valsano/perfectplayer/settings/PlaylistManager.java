/*
 * Keeps the numbered playlist rows of a settings screen in step with the shared playlist store.
 * The constructor loads the stored playlists, populate adds one row per playlist plus a trailing
 * empty row for entering a new one, and each row calls back into addPlaylist, removePlaylist and
 * refresh when its dialog closes with OK. Rows are found by keys ending in their 1-based number,
 * so that suffix, the row's order in the general category and the entry's position field have to
 * move together on every add and removal. Deletions run on a background task behind a
 * non-cancelable progress dialog.
 */
package com.valsano.perfectplayer.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.util.FilePicker;

import java.util.ArrayList;

public class PlaylistManager {
    private PlayerSettingsFragment fragment = null;
    private PreferenceScreen screen = null;
    /**
     * When true, each row created by addPlaylist is disabled.
     */
    private boolean readOnly = false;
    /**
     * Read once, by populate; later edits go straight to the store and this list is not changed.
     */
    private ArrayList<PlaylistEntry> playlists = null;

    PlaylistManager(PlayerSettingsFragment fragment, PreferenceScreen screen, boolean readOnly) {
        this.fragment = fragment;
        this.screen = screen;
        this.readOnly = readOnly;

        playlists = PlaylistSyncThread.playlistStore.loadPlaylists(1);
    }

    /**
     * Call once after construction; rows are built at each entry's own position, and the extra row
     * at size+1 has no entry and is the slot for a new playlist, so three stored playlists give
     * rows 1 to 3 plus an empty row 4.
     */
    void populate() {
        for (PlaylistEntry playlist : playlists) {
            addPlaylist(playlist.position, playlist);
        }

        addPlaylist(playlists.size() + 1, null);
    }

    /**
     * Removes row index by sliding each later row's entry one slot up and dropping the last row,
     * so keys stay contiguous; with rows 1, 2 and an empty row 3, removing 1 moves entry 2 into
     * row 1 with position 1, moves row 3's empty slot into row 2, and removes row 3.
     */
    void removePlaylist(int index, long lastUpdate) {
        Preference currentPlaylist;

        // Shift every following playlist one slot up
        while (true) {
            currentPlaylist = screen.findPreference("pref_key_playlist_" + index);
            Preference nextPlaylist = screen.findPreference("pref_key_playlist_" + (index + 1));

            // The loop stops at the last row and leaves currentPlaylist on it; if the starting row
            // is missing, currentPlaylist is null, no row is removed, and the delete task still
            // runs.
            if (currentPlaylist == null || nextPlaylist == null) {
                break;
            }

            PlaylistEntry entry = ((PlaylistPreference) nextPlaylist).getPlaylist();
            // Empty rows carry no entry, so only real entries get their stored position
            // renumbered.
            if (entry != null) {
                entry.position--;
                PlaylistSyncThread.playlistStore.updatePlaylist(entry);
            }

            ((PlaylistPreference) currentPlaylist).setPlaylist(entry);

            index++;
        }

        if (currentPlaylist != null) {
            PreferenceGroup category = (PreferenceGroup) screen.findPreference("pref_key_general_category");
            category.removePreference(currentPlaylist);

            // Closes the gap in the category order left by the removed row.
            for (int i = index; i < category.getPreferenceCount(); i++) {
                category.getPreference(i).setOrder(category.getPreference(i).getOrder() - 1);
            }

            // index is now one past the last kept row, so 2 means only row 1 remains and it drops
            // its number suffix.
            if (index == 2) {
                Preference pref = screen.findPreference("pref_key_playlist_1");
                if (pref != null) {
                    pref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist));
                }
            }
        }

        // The lastUpdate value is what the task passes to the store's deletePlaylist.
        new DeletePlaylistTask(lastUpdate).execute();
    }

    void addPlaylist(int index, PlaylistEntry playlistEntry) {
        // Adding row 2 means row 1 is no longer alone, so it gains the " 1" suffix; removePlaylist
        // takes it away again.
        if (index == 2) {
            Preference pref = screen.findPreference("pref_key_playlist_1");
            if (pref != null) {
                pref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + " 1");
            }
        }

        final PlaylistPreference pref = new PlaylistPreference(screen.getContext());
        pref.setManager(this);
        pref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + (index == 1 ? "" : " " + index));
        pref.setPlaylist(playlistEntry);
        pref.setKey("pref_key_playlist_" + index);
        pref.setOrder(index - 1 + 1);
        pref.setFolderClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission the click does nothing.
                if (!MainActivity.instance.hasStoragePermission()) {
                    return;
                }

                Intent i = new Intent(fragment.getActivity(), FilePicker.class);
                // The picker opens in the row's current URL when there is one, and the caller
                // extra carries this row's key.
                String url = pref.getPlaylist() == null ? null : pref.getPlaylist().url;

                if (!TextUtils.isEmpty(url)) {
                    i.putExtra("startDir", url);
                }

                i.putExtra("selectDir", false);
                i.putExtra("caller", pref.getKey());
                fragment.startActivityForResult(i, 23522432);
            }
        });

        // Make room for the new preference in the category order
        PreferenceGroup category = (PreferenceGroup) screen.findPreference("pref_key_general_category");
        // Every category preference from position index on is pushed two order steps down, leaving
        // room for the new row at order index.
        for (int i = index - 1 + 1; category != null && i < category.getPreferenceCount(); i++) {
            category.getPreference(i).setOrder(category.getPreference(i).getOrder() + 2);
        }

        if (readOnly) {
            pref.setEnabled(false);
        }

        // If the general category is not found, the row is built but never shown.
        if (category != null) {
            category.addPreference(pref);
        }
    }

    void refresh() {
        // Only flags the fragment for reload; the caller has already changed the rows in place.
        fragment.markReloadRequired();
    }

    /**
     * Constructed on the UI thread: the constructor shows the dialog before execute, the store
     * delete runs in the background, and onPostExecute dismisses the dialog.
     */
    private class DeletePlaylistTask extends AsyncTask<Void, Void, Void> {
        private long playlistId;
        private ProgressDialog progressDialog;

        public DeletePlaylistTask(long playlistId) {
            this.playlistId = playlistId;
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage(MainActivity.instance.getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PlaylistSyncThread.playlistStore.deletePlaylist(playlistId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }
    }
}
