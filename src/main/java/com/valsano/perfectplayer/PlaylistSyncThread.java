/*
 * A background worker that keeps the player's channel list in step with playlists and
 * programme-guide sources. It opens the two static stores, shows any cached channels, and then
 * loops once per pass: it copies the request flags that other threads set under the instance lock,
 * downloads and parses playlists and guides, applies customs, order and programmes, saves the
 * result, and posts every view update to the main looper. Requests that arrive while a pass is
 * busy are folded into pendingFlags and re-posted as a scheduleUpdate call once the pass ends. A
 * stop request is seen at the start of the next pass, which closes the stores and ends the loop.
 */
package com.valsano.perfectplayer;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lotus.live.R;
import com.valsano.perfectplayer.database.EpgDatabaseHelper;
import com.valsano.perfectplayer.database.PlaylistDatabase;
import com.valsano.perfectplayer.drawing.SnowOverlay;
import com.valsano.perfectplayer.epg.EpgDownloader;
import com.valsano.perfectplayer.epg.EpgImporter;
import com.valsano.perfectplayer.epg.EpgLoader;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.JtvEpgParser;
import com.valsano.perfectplayer.logo.LogoDownloader;
import com.valsano.perfectplayer.model.ChannelCustoms;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.model.ChannelOrder;
import com.valsano.perfectplayer.model.GroupOrder;
import com.valsano.perfectplayer.model.PlaylistDownloader;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.model.PlaylistLoader;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One instance runs at a time: a new instance first waits for the previous one's disposal, because
 * the stores and the stop flag are static.
 */
public class PlaylistSyncThread extends Thread {
  private static final String LOG_TAG = PlaylistSyncThread.class.getSimpleName();

  /**
   * Opened by run and set back to null on disposal; scheduleUpdate does nothing while either is
   * null, so requests made before run opens them are dropped.
   */
  public static PlaylistDatabase playlistStore = null;
  public static EpgDatabaseHelper epgStore = null;

  /**
   * Static so that a new thread's waitWhileStopping can see a stop that an older instance has not
   * yet finished handling.
   */
  private static boolean stopRequested = false;
  private PlayerOverlayView playerView = null;
  /**
   * When true, run skips the network wait and the daily update check, and the first pass only
   * shows cached data.
   */
  private boolean skipStartupTasks = false;

  private ArrayList<PlaylistEntry> playlists = null;
  private PlaylistEntry currentPlaylist = null;

  /**
   * Created in run; until then duplicateChannel returns null.
   */
  private EpgLoader channelPersister = null;

  private ArrayList<EpgSource> epgSources = null;
  private EpgSource currentEpgSource = null;

  /**
   * Null until the first pass decides whether channels come from the data server; duplicateChannel
   * treats null as not ready.
   */
  private Boolean dbMode = null;

  /**
   * Request flags guarded by this instance's lock; run copies them into same-named locals each
   * pass, so a change made mid-pass takes effect on the next pass.
   */
  private boolean playlistsDirty = true;
  private boolean epgsDirty = true;
  private boolean forceEpgReload = false;
  private boolean channelsDirty = true;
  private boolean firstRun = true;
  private boolean notifyUser = false;
  private boolean preserveSelection = true;
  private ArrayList<ChannelItem> pendingChannels = null;

  /**
   * Bit 1 asks for another scheduleUpdate after the pass, bit 2 keeps the selection and bit 4
   * forces a guide reload. Cleared at the start of every pass.
   */
  private int pendingFlags = 0;
  /**
   * Starts true so that hasPendingWork reports busy and duplicateChannel refuses to work until the
   * first pass has finished.
   */
  private boolean updateInProgress = true;

  /**
   * Set when a pass ran in management mode; while that preference stays on, the next pass discards
   * the queued requests through resetFlags.
   */
  private boolean groupsManagementPending = false;
  private boolean channelsManagementPending = false;

  /**
   * Millisecond timestamps that drive the six-hour automatic sync, checked at most once a minute.
   */
  private long lastFullSync = 0;
  private long lastCheck = 0;

  /**
   * Main channel list and the list built from disabled playlists for the current pass; the second
   * is null when no playlist is disabled.
   */
  private ArrayList<ChannelItem> loadedChannels = null;
  private ArrayList<ChannelItem> secondaryChannels = null;

  /**
   * Set once the loop exits; after that stop is ignored and isRunning returns false.
   */
  private boolean finished = false;
  private boolean deleteDatabases = false;

  /**
   * Read and written only inside runnables posted to the main looper.
   */
  private boolean firstLoadDone = false;

  public PlaylistSyncThread(
      PlayerOverlayView pv, boolean skipStartupTasks)
  {
    playerView = pv;
    this.skipStartupTasks = skipStartupTasks;

    // Called directly on the thread that builds the worker, not posted like the other view calls.
    pv.setSplashStart(true);
  }

  /**
   * Posts the list to the view; the first non-empty list also triggers onFirstChannelsLoaded, once
   * per instance.
   */
  private void publishChannels(final ArrayList<ChannelItem> channels, final ArrayList<PlaylistEntry> playlist, final boolean preserveSel, final boolean showLoadingAnimation) {
    final Handler h = new Handler(Looper.getMainLooper());

    Runnable r = new Runnable() {
      @Override
      public void run() {
        // The playlist argument is null in data-server mode.
        playerView.loadMedia(channels, playlist, preserveSel, showLoadingAnimation);

        if (!firstLoadDone && channels != null && channels.size() > 0) {
          MainActivity mainAct = MainActivity.instance;
          mainAct.onFirstChannelsLoaded();
          firstLoadDone = true;
        }
      }
    };
    h.post(r);
  }

  private void publishVodChannels(final ArrayList<ChannelItem> channels) {
    final Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        playerView.setChannelsVOD(channels);
      }
    });
  }

  /**
   * Chooses a permission prompt. A logos directory accepted by isAbsolutePath gives 2, which
   * triggers checkWritePermission. Otherwise an accepted plugins directory, playlist url or guide
   * source name gives 1, which triggers hasStoragePermission. Relies on scheduleUpdate having
   * filled playlists and epgSources.
   */
  private void promptDirectorySetup() {
    int prompt; //0 - none, 1 - storage, 2 - logos directory
    if (LogoFileUtils.isAbsolutePath(MainActivity.prefs.getString("pref_key_logos_dir", null))) {
      prompt = 2;
    } else {
      prompt = 0;
    }
    if (prompt == 0 && LogoFileUtils.isAbsolutePath(MainActivity.prefs.getString("pref_key_plugins_dir", null))) {
      prompt = 1;
    }
    if (prompt == 0) {
      for (PlaylistEntry playlist : playlists) {
        if (LogoFileUtils.isAbsolutePath(playlist.url)) {
          prompt = 1;
          break;
        }
      }
    }
    if (prompt == 0) {
      for (EpgSource source : epgSources) {
        if (LogoFileUtils.isAbsolutePath(source.sourceName)) {
          prompt = 1;
          break;
        }
      }
    }

    if (prompt > 0) {
      final int fprompt = prompt;
      final Handler h = new Handler(Looper.getMainLooper());
      h.post(new Runnable() {
        @Override
        public void run() {
          if (fprompt == 2)
            MainActivity.instance.checkWritePermission();
          else
            MainActivity.instance.hasStoragePermission();
        }
      });
    }
  }

  /**
   * Clears every request flag except pendingFlags, which run reads right after calling this.
   * Callers hold the lock.
   */
  private void resetFlags() {
    playlistsDirty = false;
    epgsDirty = false;
    forceEpgReload = false;
    channelsDirty = false;
    notifyUser = false;
    preserveSelection = false;
    pendingChannels = null;
  }

  /**
   * Posts sendAnalytics; run calls this only when SnowOverlay.isSeasonal is true.
   */
  private void postRefresh() {
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        playerView.sendAnalytics();
      }
    });
  }

  /**
   * MainActivity.instance may be null when the runnable runs, so that case is skipped.
   */
  private void refreshMainActivity() {
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        MainActivity main = MainActivity.instance;
        if (main != null) {
          main.checkLicenseOnStart();
        }
      }
    });
  }

  /**
   * Waits up to 600 × 100 ms = 60 s for the previous instance to clear the static stop flag, and
   * then goes on regardless.
   */
  private void waitWhileStopping() {
    for (int i = 0; i < 600; i++) {
      synchronized (this) {
        if (!stopRequested) break;
      }

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // An interrupt is only logged; the wait loop continues.
        Log.e(LOG_TAG, e.getMessage());
      }
    }
  }

  /**
   * Copies src and loads its programmes synchronously while holding the lock, so request methods
   * block until it returns. Returns null while a pass is running or before the first pass has set
   * channelPersister and dbMode.
   */
  public ChannelItem duplicateChannel(ChannelItem src) {
    synchronized (this) {
      if (updateInProgress) {
        return null;
      }
      if (channelPersister == null || dbMode == null) {
        return null;
      }
      ArrayList<ChannelItem> channelList = new ArrayList<>(1);
      channelList.add(new ChannelItem(src));
      channelPersister.loadProgrammes(channelList, dbMode.booleanValue(), false, true, false);
      return channelList.get(0);
    }
  }

  public void requestRedraw() {
    final Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        // Posts stopPlayback on the main looper; disposal uses this.
        playerView.stopPlayback();
      }
    });
  }

  public void setProgress(final float value, final boolean appear) {
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        playerView.setSplashProgress(value, appear);
      }
    });
  }

  /**
   * buttonCode and delay are passed through to showPopupMenu unchanged; run uses code 6 with 5000
   * or 10000.
   */
  public void showMessage(final String title, final String msg, final int buttonCode, final int delay) {
    Handler h = new Handler(Looper.getMainLooper());
    Runnable r = new Runnable() {
      @Override
      public void run() {
        playerView.showPopupMenu(title, msg, buttonCode, delay);
      }
    };

    h.post(r);
  }

  /**
   * Replaces any queued full update with a request for only this channel subset; null is ignored,
   * and preserveSelection keeps its value. The next pass loads programmes for the subset and shows
   * it.
   */
  public void setPendingChannels(ArrayList<ChannelItem> channelList) {
    synchronized (this) {
      if (channelList == null) return;

      playlistsDirty = false;
      epgsDirty = false;
      forceEpgReload = false;
      channelsDirty = false;
      notifyUser = false;
      pendingChannels = channelList;
    }
  }

  public void stop(boolean deleteCache) {
    synchronized (this) {
      // A thread that has already finished takes no stop: the static flag would hold (or stop)
      // the next instance, e.g. when onDestroy follows a reset that already stopped this one.
      if (finished) return;
      // run checks the flag at the start of its next pass; deleteCache then also deletes both
      // database files.
      stopRequested = true;
      deleteDatabases = deleteCache;
    }
  }

  /**
   * Calls the view directly on the caller's thread.
   */
  public void updateViewState(boolean renderer, boolean tvMode) {
    playerView.setMode(renderer, tvMode);
  }

  /**
   * Reloads the playlist and guide-source lists from the stores and marks everything dirty for a
   * full pass. While a pass is busy it only records the options in pendingFlags.
   */
  public void scheduleUpdate(boolean notify, boolean loadSelection, boolean reloadEpg, boolean firstAfterSettings) {
    synchronized (this) {
      if (playlistStore == null || epgStore == null) {
        return;
      }

      // firstAfterSettings skips the busy check; run needs this for its first call because
      // updateInProgress starts true. Each busy call restarts from 1, so only the last call's
      // options survive. For example, loadSelection true and reloadEpg false give 1|2 = 3, and run
      // later posts scheduleUpdate(true, true, false, false).
      if (!firstAfterSettings && hasPendingWork()) {
        // remembered and rescheduled after the current batch
        pendingFlags = 1;
        if (loadSelection) {
          pendingFlags |= 2;
        }

        if (reloadEpg) {
          pendingFlags |= 4;
        }
        return;
      }

      // Data-server mode works with a single playlist and a single guide source, taken from the
      // store or created when the store has none.
      if (IptvDataClient.hasDataServer()) {
        if (currentPlaylist == null) {
          ArrayList<PlaylistEntry> cached = playlistStore.loadPlaylists(2);
          if (cached.size() > 0) {
            currentPlaylist = cached.get(0);
          } else {
            currentPlaylist = new PlaylistEntry();
            currentPlaylist.position = -1;
            // The value returned by addPlaylist is kept in lastUpdate.
            currentPlaylist.lastUpdate =
                playlistStore.addPlaylist(currentPlaylist);
          }
          currentPlaylist.fileBase = "playlist0";
          currentPlaylist.encoding = "UTF8";
        }

        if (currentEpgSource == null) {
          ArrayList<EpgSource> cached = epgStore.listSources(4);
          if (cached.size() > 0) {
            currentEpgSource = cached.get(0);
          } else {
            currentEpgSource = new EpgSource();

            currentEpgSource.userId = Integer.toString(0);
            currentEpgSource.numPref = -1;
            currentEpgSource.priority = 2;
            // The new source's id is the value returned by addSource.
            currentEpgSource.id = epgStore.addSource(currentEpgSource);
          }
          currentEpgSource.baseName = "epg0";
        }
      }

      // Every other playlist's file base comes from its position; for example, position 3 gives
      // "playlist3".
      playlists = playlistStore.loadPlaylists(1);
      for (PlaylistEntry playlist : playlists) {
        //reconstruct fileBase and encoding
        playlist.fileBase = "playlist" + playlist.position;
        playlist.encoding = "UTF8";
      }

      // Set before the loop because the url-change check below reads it.
      forceEpgReload = reloadEpg;
      ArrayList<EpgSource> list = epgStore.listSources(2);
      for (EpgSource src : list) {
        // Numbered sources use "epg" plus numPref. Others use "epg" plus their lower-cased userId,
        // or "epgp0" when userId is null; for example, userId "ABC" gives "epgabc".
        if (src.numPref > 0) {
          src.baseName = "epg" + src.numPref;

          //check url change
          if (epgSources != null && !forceEpgReload) {
            boolean found = false;
            for (EpgSource prev : epgSources) {
              if (src.id == prev.id) {
                found = true;
                if (
                    (src.sourceName == null && prev.sourceName != null)
                        || (src.sourceName != null && !src.sourceName.equals(prev.sourceName))
                        || (src.type != prev.type)) {
                  src.enabled = true;
                }
                break;
              }
            }

            if (!found) {
              src.enabled = true;
            }
          }
        } else {
          src.baseName = "epg"
              + (src.userId == null ? "p0" : src.userId.toLowerCase());
        }
      }
      epgSources = list;

      playlistsDirty = true;
      epgsDirty = true;
      channelsDirty = true;
      notifyUser = notify;
      preserveSelection = loadSelection;
      // A full pass supersedes any queued channel-subset request.
      pendingChannels = null;
    }
  }

  public void setLoading(final boolean loading) {
    final Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        playerView.updateChannelList(loading);
      }
    });
  }

  public void showChannels(final ArrayList<ChannelItem> channels) {
    final Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        playerView.setPlaylist(channels);
      }
    });
  }

  /**
   * Marks everything dirty with notifyUser on, but unlike scheduleUpdate it neither re-reads the
   * lists nor defers while busy.
   */
  public void requestReload(boolean reloadEpg) {
    synchronized (this) {
      playlistsDirty = true;
      epgsDirty = true;
      forceEpgReload = reloadEpg;
      channelsDirty = true;
      notifyUser = true;
      pendingChannels = null;
    }
  }

  public boolean isRunning() {
    synchronized (this) {
      return !stopRequested && !finished;
    }
  }

  /**
   * Posted so that the settings-visibility check runs on the main thread; no reload is requested
   * while settings are shown. The six-hour sync uses this.
   */
  public void requestReloadIfIdle(boolean reloadEpg) {
    final boolean freloadEpg = reloadEpg;
    final Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        if (!playerView.isSettingsVisible()) {
          requestReload(freloadEpg);
        }
      }
    });
  }

  public boolean hasPendingWork() {
    synchronized (this) {
      return updateInProgress || playlistsDirty || epgsDirty || channelsDirty
          || (pendingChannels != null && pendingChannels.size() > 0);
    }
  }

  public boolean hasChanges(ArrayList<Boolean> filter) {
    synchronized (this) {
      // Returns false while a pass runs; otherwise it calls applyFilter on the caller's thread
      // while holding the lock.
      return !updateInProgress && playerView.applyFilter(filter);
    }
  }

  /**
   * Unlike resetFlags it leaves channelsDirty true, so the next pass rebuilds the channel list but
   * skips the playlist download and guide update steps.
   */
  public void resetDirtyFlags() {
    synchronized (this) {
      playlistsDirty = false;
      epgsDirty = false;
      forceEpgReload = false;
      channelsDirty = true;
      notifyUser = false;
      pendingChannels = null;
    }
  }

  public void finishUpdate() {
    final Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        playerView.endSplashHold();
      }
    });
  }

  @Override
  public void run() {
    // Must come before opening the stores, because a previous instance may still be closing the
    // same static stores.
    waitWhileStopping();

    // Both stores are opened before the first scheduleUpdate, which returns early while either is
    // null.
    playlistStore = new PlaylistDatabase(MainActivity.appContext);
    playlistStore.open();
    playlistStore.migratePreferences();

    epgStore = new EpgDatabaseHelper(MainActivity.appContext);
    epgStore.openDatabase();
    epgStore.migrateLegacyPreferences();

    PlaylistDownloader pdl = new PlaylistDownloader(this);
    PlaylistLoader pl = new PlaylistLoader();
    EpgDownloader ed = new EpgDownloader(this);
    channelPersister = new EpgLoader(this);
    EpgImporter ei = new EpgImporter(this);
    LogoDownloader ld = new LogoDownloader(this);
    IptvDataClient data = new IptvDataClient(this);

    if (!skipStartupTasks) {
      // Skipped when skipStartupTasks is true; 30 is passed as waitForNetwork's limit.
      LogoFileUtils.waitForNetwork(MainActivity.appContext, 30);
    }

    refreshMainActivity();

    if (SnowOverlay.isSeasonal()) {
      postRefresh();
    }

    if (!skipStartupTasks) {
      // The day string is compared with the stored one, so the update check runs at most once per
      // calendar day, on the first start of that day.
      SimpleDateFormat sdate = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
      String ccday = sdate.format(System.currentTimeMillis());
      if (ccday != null && !ccday.equals(MainActivity.prefs.getString("pref_key_last_startup_day", null))) {
        UpdateChecker.checkForUpdate();
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putString("pref_key_last_startup_day", ccday);
        editor.apply();
      }
    }

    // Queues the first full pass and keeps the selection.
    scheduleUpdate(false, true, false, true);


    for (; ; ) {

      synchronized (this) {
        // Cleared at the start so that only requests made during this pass are re-posted at its
        // end.
        pendingFlags = 0;
      }

      boolean groupsManagementMode;
      boolean channelsManagementMode;
      // These locals shadow the fields; from here on the pass works on the snapshot.
      boolean playlistsDirty;
      boolean epgsDirty;
      boolean forceEpgReload;
      boolean channelsDirty;
      boolean notifyUser;
      boolean preserveSelection;
      ArrayList<ChannelItem> pendingChannels;

      synchronized (this) {
        // Disposal: the stores are closed and nulled, so scheduleUpdate stops accepting requests.
        // Logo downloads are cancelled and playback is stopped. Clearing the static flag lets a
        // waiting new instance proceed.
        if (stopRequested) {
          playlistStore.close();
          playlistStore = null;

          epgStore.close();
          epgStore = null;

          if (deleteDatabases) {
            MainActivity.appContext.deleteDatabase("playlist.db");
          }

          if (deleteDatabases) {
            MainActivity.appContext.deleteDatabase("epg.db");
          }

          ld.cancelDownloads();
          requestRedraw();
          Log.i(LOG_TAG, "Thread disposed");

          stopRequested = false; //clear flag
          finished = true;
          break;
        }

        groupsManagementMode = MainActivity.prefs.getBoolean("pref_key_groups_management_mode", false);
        // If the previous pass ran in management mode, queued requests are dropped, so this pass
        // sees nothing dirty.
        if (groupsManagementMode) {
          if (groupsManagementPending) {
            resetFlags();
          }
        } else {
          groupsManagementPending = false;
        }

        channelsManagementMode = MainActivity.prefs.getBoolean("pref_key_channels_management_mode", false);
        if (channelsManagementMode) {
          if (channelsManagementPending) {
            resetFlags();
          }
        } else {
          channelsManagementPending = false;
        }

        // work on a snapshot of the request flags
        playlistsDirty = this.playlistsDirty;
        epgsDirty = this.epgsDirty;
        forceEpgReload = this.forceEpgReload;
        channelsDirty = this.channelsDirty;
        notifyUser = this.notifyUser;
        preserveSelection = this.preserveSelection;
        pendingChannels = this.pendingChannels;
        // Set under the lock so that hasPendingWork, hasChanges and duplicateChannel see the busy
        // state.
        updateInProgress = (playlistsDirty || epgsDirty || channelsDirty || pendingChannels != null && pendingChannels.size() > 0);
      }

      // An idle pass checks at most once per 60000 ms and requests a reload when no sync has run
      // yet or 6 × 60 × 60 × 1000 = 21,600,000 ms have passed. The continue starts the next pass
      // without the 500 ms sleep; when offline lastFullSync is not updated, so the next minute's
      // check tries again.
      if (playlistsDirty || epgsDirty) {
        lastFullSync = System.currentTimeMillis();
        lastCheck = System.currentTimeMillis();
      } else if (!updateInProgress) {
        if (System.currentTimeMillis() - lastCheck > 60000) { //check each minute
          lastCheck = System.currentTimeMillis();

          if (lastFullSync == 0
              || System.currentTimeMillis() - lastFullSync > 6 * 60 * 60 * 1000) { //run sync every 6 hours
            if (LogoFileUtils.isNetworkConnected(MainActivity.appContext)) {
              requestReloadIfIdle(false);
            }

            continue;
          }
        }
      }

      if (notifyUser) {
        showMessage(MainActivity.appContext.getString(R.string.text_update),
            MainActivity.appContext.getString(R.string.text_playlist_update_started), 6, 5000);
      }


      // The first busy pass shows channels cached in the database before any network step: in
      // server mode one list with no playlist, otherwise the main list plus the VOD list. If
      // nothing was cached, firstRun stays true and finishUpdate runs further down instead.
      if (updateInProgress && firstRun) {
        boolean loadedData = false;
        if (IptvDataClient.hasDataServer() && data.hasLogo(currentPlaylist)) {
          loadedChannels = playlistStore.loadChannels(true, false, this);
          if (loadedChannels != null) {
            ChannelCustoms.applyCustoms(loadedChannels, false, false);
            //show...
            channelPersister.loadProgrammes(loadedChannels, true, true, false, false);
            publishChannels(loadedChannels, null, this.preserveSelection, false);
            loadedData = true;
          }
        } else {
          loadedChannels = playlistStore.loadChannels(false, false, this);
          if (loadedChannels != null) {
            loadedData = true;

            ChannelCustoms.applyCustoms(loadedChannels, false, false);

            channelPersister.loadProgrammes(loadedChannels, false, true, false, false);

            //show...
            publishChannels(loadedChannels, playlists, this.preserveSelection, false);
          }

          //VOD load...
          secondaryChannels = playlistStore.loadChannels(false, true, this);
          if (secondaryChannels != null) {
            ChannelCustoms.applyCustoms(secondaryChannels, false, false);
            publishVodChannels(secondaryChannels);
            loadedData = true;
          }
        }

        if (loadedData) {
          firstRun = false;
          finishUpdate();
        }

        // Cleared so the rebuild below starts from fresh lists.
        loadedChannels = null;
        secondaryChannels = null;

        if (skipStartupTasks) {
          // Only the local snapshot is cleared, so this pass shows the cache without reloading.
          playlistsDirty = false;
          channelsDirty = false;
          epgsDirty = false;
        }
      }


      String assetsDl = null;
      if (currentPlaylist != null) {
        assetsDl = currentPlaylist.getFileName(true);
      }

      String epgDl = null;
      if (currentEpgSource != null) {
        epgDl = currentEpgSource.getXmlFileName();
      }

      // The playlist and guide file names are handed to the data client, which downloads them when
      // playlistsDirty is set.
      data.refresh(playlistsDirty, assetsDl, epgDl);
      // Recomputed every pass, after the refresh.
      dbMode = Boolean.valueOf(IptvDataClient.hasDataServer() && data.hasLogo(currentPlaylist));

      boolean playlistUpdated = false;
      if (dbMode) {
        playlistUpdated = data.getPlaylistsDownloaded();
        // In server mode the download was already done by data.refresh.
        playlistsDirty = false;
      } else {
        if (playlistsDirty) {
          for (PlaylistEntry entry : playlists) {
            // Each entry's cached flag is reset, then set again only after a successful download;
            // entries with a null url stay uncached.
            entry.cached = false;
            if (entry.url != null && pdl.downloadPlaylist(entry)) {
              entry.cached = true;
              playlistUpdated = true;
            }
          }
        }
      }

      // The assign modes apply only on busy passes.
      boolean assignCachedEpgs = updateInProgress && MainActivity.prefs.getBoolean("pref_key_epgs_assign_mode", false);

      boolean assignCachedLogos = updateInProgress && MainActivity.prefs.getBoolean("pref_key_logos_assign_mode", false);

      boolean assignGroups = updateInProgress && groupsManagementMode;
      if (assignGroups) {
        groupsManagementPending = true;
      }

      boolean assignChannels = updateInProgress && channelsManagementMode;
      if (assignChannels) {
        channelsManagementPending = true;
      }


      // When any assign mode is on, channels are published with the loading animation and are not
      // saved at the end of the pass.
      boolean needsChannelMatches = assignCachedEpgs || assignCachedLogos || assignGroups || assignChannels;
      boolean downloadCustomLogos = LogoFileUtils.isLogoSourceEnabled(1);
      boolean downloadEpgLogos = LogoFileUtils.isLogoSourceEnabled(3);

      int loadedCount = 0;
      // -1 marks guide data as not loaded in this pass.
      int loadedEpg = -1;
      int loadedVodCount = 0;

      boolean playlistLoaded = false;
      boolean epgLoaded = false;
      boolean queueLogosLater = false;
      boolean saveChannels = false;

      if (channelsDirty) {
        loadedChannels = new ArrayList<>();
        secondaryChannels = null;

        pl.clearWarnings();

        if (dbMode) {
          playlistLoaded = pl.loadPlaylist(currentPlaylist, loadedChannels, true, this) == 0;
        } else {
          for (PlaylistEntry playlist : playlists) {
            // Disabled playlists feed the VOD list, which is created only when the first disabled
            // playlist is met.
            if (playlist.disabled && secondaryChannels == null) {
              secondaryChannels = new ArrayList<>();
            }
            int stat = pl.loadPlaylist(playlist, playlist.disabled ? secondaryChannels : loadedChannels, false, this);
            // A status of 0 means loaded; one success among all the playlists is enough.
            if (stat == 0) playlistLoaded = true;
          }
        }

        if (playlistLoaded) {
          // Customs come first; the channel order may return a new list, and the group order is
          // applied to that list.
          ChannelCustoms.applyCustoms(loadedChannels, assignGroups, true);
          loadedChannels = ChannelOrder.loadChannelOrder(loadedChannels, assignChannels, this);
          GroupOrder.loadGroupOrder(loadedChannels);

          loadedCount = loadedChannels.size();
          if (secondaryChannels != null) {
            loadedVodCount = secondaryChannels.size();
            ChannelCustoms.applyCustoms(secondaryChannels, false, false);
          }

          Log.i(LOG_TAG, "Loaded " + loadedCount + (loadedVodCount > 0 ? "/" + loadedVodCount : "") + " channels");
          // When no guide source exists yet, each warning string from the playlist loader becomes
          // a new source, numbered from 1. Its type is 2 for a ".zip" name and 1 otherwise; for
          // example, ["a.xml", "b.zip"] gives sources 1/type 1 and 2/type 2. pendingFlags is set
          // so that a rerun picks them up.
          if (!dbMode) {
            ArrayList<String> warn = pl.getWarnings();
            if (warn != null) {
              int i = 0;
              ArrayList<EpgSource> cache = epgStore.listSources(2);
              if (cache.size() == 0) {
                for (String epg : warn) {
                  EpgSource src = new EpgSource();
                  src.numPref = i + 1;
                  src.userId = Integer.toString(src.numPref);
                  src.sourceName = epg;
                  src.type = epg.toLowerCase(Locale.ROOT).endsWith(".zip") ? 2 : 1;
                  epgStore.addSource(src);
                  if (pendingFlags == 0) {
                    pendingFlags = 1;
                  }
                  i++;
                }
              }
            }
          }

          if (loadedCount > 0) {

            if (data.getPlaylistFetched()) {
              data.downloadMissingLogos(loadedChannels);
            }

            // With logo source 3 enabled, queueing waits until guide programmes have loaded.
            ld.assignLocalLogos(loadedChannels);

            if (downloadCustomLogos && !downloadEpgLogos) {
              ld.queueDownloads(loadedChannels);
            } else if (downloadEpgLogos) {
              queueLogosLater = true;
            }

            loadedEpg = channelPersister.loadProgrammes(loadedChannels, dbMode, false, false, needsChannelMatches);
            epgLoaded = loadedEpg > 0;
          }
        }

        // When cached guides are being assigned, publishing waits for the match step below.
        if (!assignCachedEpgs) {
          publishChannels(loadedChannels, dbMode ? null : playlists, preserveSelection, needsChannelMatches);
        }
        publishVodChannels(secondaryChannels);

        saveChannels = !needsChannelMatches;
      }

      // Ends the splash when the first-run cache load found nothing.
      if (firstRun) {
        firstRun = false;
        finishUpdate();
      }

      boolean epgUpdated = false;
      // In server mode the imported guide comes from data.refresh; otherwise each named source is
      // updated, type 2 going to the Jtv parser and every other type to the importer.
      if (epgsDirty) {
        if (dbMode) {
          if (data.getEpgFetched()) {
            ei.importEpg(currentEpgSource);
            epgUpdated = true;
          }
        } else {
          for (EpgSource source : epgSources) {
            if (source.sourceName == null) continue;

            if (ed.update(source, forceEpgReload)) {
              epgUpdated = true;

              if (source.type == 2) {
                JtvEpgParser.parseJtvEpg(source, this);
              } else {
                ei.importEpg(source);
              }
            }
          }
        }

        // Programmes are reloaded into copies of the channels; the copies replace loadedChannels
        // only when programmes load, otherwise the earlier list stays. They are then published
        // without keeping the selection and saved at once.
        if (loadedCount > 0 && epgUpdated) {
          ArrayList<ChannelItem> freshChannels = new ArrayList<>();
          for (ChannelItem item : loadedChannels) {
            freshChannels.add(new ChannelItem(item));
          }

          loadedEpg = channelPersister.loadProgrammes(freshChannels, dbMode, false, false, needsChannelMatches);
          epgLoaded = loadedEpg > 0;
          if (epgLoaded) {
            loadedChannels = freshChannels;

            if (!assignCachedEpgs) {
              publishChannels(loadedChannels, dbMode ? null : playlists, false, false);
              if (!needsChannelMatches) {
                playlistStore.saveChannels(loadedChannels, secondaryChannels);
                saveChannels = false;
              }
            }
            if (downloadEpgLogos) {
              ld.queueDownloads(loadedChannels);
              queueLogosLater = false;
            }
          }
        }
      }

      // Still set when guides did not load, so logos are queued on the earlier list.
      if (queueLogosLater) {
        ld.queueDownloads(loadedChannels);
      }

      if (saveChannels) {
        playlistStore.saveChannels(loadedChannels, secondaryChannels);
      }


      // The deferred match step for assigned guides, published with the loading animation.
      if (channelsDirty && assignCachedEpgs) {
        loadedEpg = channelPersister.loadChannelMatches(loadedChannels, dbMode);
        epgLoaded = loadedEpg > 0;

        publishChannels(loadedChannels, dbMode ? null : playlists, false, true);
      }

      if (pendingChannels != null && pendingChannels.size() > 0) {
        // A queued channel subset gets programmes loaded with the match flag; the loading state
        // ends at once when queueDownloads returns false.
        channelPersister.loadProgrammes(pendingChannels, dbMode, false, false, true);
        showChannels(pendingChannels);
        if (!ld.queueDownloads(pendingChannels)) {
          setLoading(false);
        }
      }

      //report
      if (notifyUser) {
        // For example, with 120 channels, 15 VOD items and a downloaded guide giving 300, the
        // message reads "downloaded (120/15), guide downloaded (300)" using the string resources.
        String msg = null;
        if (playlistUpdated) {
          msg = MainActivity.appContext.getString(R.string.text_playlist_downloaded);
          if (playlistLoaded) {
            msg += " (" + loadedCount
                + (loadedVodCount > 0 ? "/" + loadedVodCount : "")
                + ")";
          }
        } else if (playlistLoaded) {
          msg = MainActivity.appContext.getString(R.string.text_playlist_loaded);
          msg += " (" + loadedCount
              + (loadedVodCount > 0 ? "/" + loadedVodCount : "")
              + ")";
        }

        if (msg == null) msg = "";

        if (epgUpdated) {
          msg += (msg.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_downloaded)
              + (epgLoaded ? " (" + loadedEpg + ")" : "");
        } else if (epgLoaded) {
          msg += (msg.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_loaded)
              + " (" + loadedEpg + ")";
        }

        // msg is never null here; an empty message falls back to the nothing-updated text.
        if (msg != null && msg.length() > 0) {
          showMessage(MainActivity.appContext.getString(R.string.text_update), msg, 6, 10000);
        } else {
          showMessage(MainActivity.appContext.getString(R.string.text_update),
              MainActivity.appContext.getString(R.string.text_nothing_updated), 6, 5000);
        }
      }


      if (updateInProgress) {
        // Hides the progress bar and checks the permission prompts.
        setProgress(0, false);

        promptDirectorySetup();
      }

      final int flags;
      synchronized (this) {
        // Reset under the lock; pendingFlags is read in the same block, so requests made during
        // the pass are not lost.
        resetFlags();
        updateInProgress = false;
        flags = pendingFlags;
      }

      // Re-posted on the main looper; because updateInProgress is now false, the new request is
      // not deferred again unless a new request has marked work pending first.
      if (flags > 0) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(
            new Runnable() {
              @Override
              public void run() {
                scheduleUpdate(true, (flags & 2) != 0, (flags & 4) != 0, false);
              }
            });
      }

      try {
        // A 500 ms pause between passes; an interrupt is only logged.
        Thread.sleep(500);
      } catch (InterruptedException e) {
        Log.e(LOG_TAG, e.getMessage());
      }
    }
  }
}
