/*
 * Keeps numbered EpgPreference rows, keyed "pref_key_epg_N", in the general settings category: one
 * per stored source plus a trailing empty row for adding another. Row order is the first unused
 * playlist index plus the row number, and adding or removing a row shifts the order of the
 * preferences after it. Removal moves each later source up one slot in rows and store, drops the
 * last row and deletes the source on a background task. Changes end with refresh, which marks the
 * fragment for reload.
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
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.util.FilePicker;

import java.util.ArrayList;

public class EpgPreferenceManager {
  private PlayerSettingsFragment fragment = null;
  private PreferenceScreen screen = null;
  private boolean readOnly = false;
  private ArrayList<EpgSource> epgInfos = null;

  EpgPreferenceManager(PlayerSettingsFragment fragment, PreferenceScreen screen, boolean readOnly) {
    this.fragment = fragment;
    this.screen = screen;
    this.readOnly = readOnly;
    epgInfos = PlaylistSyncThread.epgStore.listSources(2);
  }

  /**
   * Returns the smallest N of at least 2 with no "pref_key_playlist_N" preference; e.g. with
   * playlists 1 to 3 present it returns 4.
   */
  private int findFreeIndex() {
    int index = 1;
    do {
      ++index;
    } while (screen.findPreference("pref_key_playlist_" + index) != null);
    return index;
  }

  void populate() {
    for (EpgSource epg : epgInfos) {
      addEpg(epg.numPref, epg);
    }
    // The trailing empty row is numbered one past the stored sources.
    addEpg(epgInfos.size() + 1, null);
  }

  void removeEpg(int epgNumber, long epgId) {
    int index = findFreeIndex();
    Preference pref = null;

    // Shift the EPG sources after the removed one down by one position
    while (true) {
      // E.g. for rows 1, 2 and empty 3, removing 1 gives row 1 the source of row 2 renumbered to
      // 1, row 2 gets null from row 3, and the loop stops at row 3, which is the row then removed.
      pref = screen.findPreference("pref_key_epg_" + epgNumber);
      Preference nextPref = screen.findPreference("pref_key_epg_" + (epgNumber + 1));
      if (pref == null || nextPref == null)
        break;
      EpgSource epgInfo = ((EpgPreference) nextPref).getEpgInfo();
      if (epgInfo != null) {
        --epgInfo.numPref;
        epgInfo.userId = Integer.toString(epgInfo.numPref);
        PlaylistSyncThread.epgStore.updateSource(epgInfo);
      }
      ((EpgPreference) pref).setEpgInfo(epgInfo);
      ++epgNumber;
    }

    if (pref != null) {
      final PreferenceGroup group = (PreferenceGroup) screen.findPreference("pref_key_general_category");
      group.removePreference(pref);

      // Preferences after the removed row move back one order step to close the gap.
      for (int i = epgNumber - 1 + index; i < group.getPreferenceCount(); ++i)
        group.getPreference(i).setOrder(group.getPreference(i).getOrder() - 1);

      // Reaching 2 means only row 1 is left, so its title loses the number suffix.
      if (epgNumber == 2) {
        Preference basicEpgPref = screen.findPreference("pref_key_epg_1");
        if (basicEpgPref != null) {
          String title = MainActivity.instance.getString(R.string.pref_general_title_epg);
          basicEpgPref.setTitle(title);
        }
      }
    }

    new RemoveEpgTask(epgId).execute();
  }

  void addEpg(int epgNumber, EpgSource epgInfo) {
    // A second row is appearing, so row 1 takes the suffix 1 in its title.
    if (epgNumber == 2) {
      Preference basicEpgPref = screen.findPreference("pref_key_epg_1");
      if (basicEpgPref != null) {
        String title = MainActivity.instance.getString(R.string.pref_general_title_epg) + " " + 1;
        basicEpgPref.setTitle(title);
      }
    }

    int index = findFreeIndex();

    final EpgPreference pref = new EpgPreference(screen.getContext());
    pref.setManager(this);
    pref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_epg) + (epgNumber == 1 ? "" : " " + epgNumber));
    pref.setEpgInfo(epgInfo);
    pref.setKey("pref_key_epg_" + epgNumber);
    // E.g. with free index 4, EPG row 2 gets order 5, and preferences from that position onward
    // are pushed back one step below.
    index += epgNumber - 1;
    pref.setOrder(index);
    pref.setFolderClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the file picker only with storage permission, starting at the current source path,
        // selecting a file rather than a folder, and passing this row's key as the caller.
        if (!MainActivity.instance.hasStoragePermission())
          return;

        Intent intent = new Intent(fragment.getActivity(), FilePicker.class);
        String startDir = pref.getEpgInfo() == null ? null : pref.getEpgInfo().sourceName;
        if (!TextUtils.isEmpty(startDir))
          intent.putExtra("startDir", startDir);
        intent.putExtra("selectDir", false);
        intent.putExtra("caller", pref.getKey());
        fragment.startActivityForResult(intent, 23522432);
      }
    });

    final PreferenceGroup group = (PreferenceGroup) screen.findPreference("pref_key_general_category");
    for (int i = index; group != null && i < group.getPreferenceCount(); ++i)
      group.getPreference(i).setOrder(group.getPreference(i).getOrder() + 1);

    if (readOnly)
      pref.setEnabled(false);

    if (group != null)
      group.addPreference(pref);
  }

  void refresh() {
    fragment.markReloadRequired();
  }

  /**
   * Removes an EPG source in the background while a progress dialog is shown.
   */
  private class RemoveEpgTask extends AsyncTask<Void, Void, Void> {
    private long epgKey = 0;
    private ProgressDialog progressDialog;

    /**
     * The progress dialog appears as soon as the task is created, and onPostExecute dismisses it
     * once the store deletion has finished on the background thread.
     */
    public RemoveEpgTask(long epgKey) {
      super();

      this.epgKey = epgKey;

      progressDialog = new ProgressDialog(fragment.getActivity());
      progressDialog.setMessage(MainActivity.instance.getString(R.string.text_please_wait));
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
      PlaylistSyncThread.epgStore.deleteSource(epgKey);
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      progressDialog.dismiss();
    }
  }
}
