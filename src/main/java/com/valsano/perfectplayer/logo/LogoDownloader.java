/*
 * Turns channel fields that hold logo URLs into local file names under the logos directory,
 * queuing downloads for files that are not there yet. It also fills logos for other channels from
 * LogoIndex matches that already exist on disk. queueDownloads lets resolveLogoFile create a fresh
 * DownloadThread lazily, adds all tasks before starting it, and starts it only if at least one
 * file was missing. A new batch is refused while the previous thread is alive, and a batch that
 * finishes without cancellation clears the host's loading state.
 */
package com.valsano.perfectplayer.logo;

import android.util.Log;

import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class LogoDownloader {

    private static final String TAG = "b";

    /**
     * Set to null each time a batch is accepted so that resolveLogoFile creates a new thread,
     * since a started Thread cannot be started again.
     */
    private PlaylistSyncThread host = null;
    private DownloadThread downloadThread = null;

    // Matches channels to known logo file names
    private LogoIndex logoIndex = null;

    public LogoDownloader(PlaylistSyncThread host) {
        this.host = host;
        // Creating the index also loads its name table and the custom logo file.
        logoIndex = new LogoIndex();
    }

    /*
    Build local file name for the channel logo
    If checkRemoteLogoFile == false return existing local file name for this channel,
    else queue a download if the file is missing and return the file name
     */
    private String resolveLogoFile(String logoFileUrl, boolean checkRemoteLogoFile) {
        // Null is returned when there is nothing to resolve or when the logos directory is unset
        // or not an existing directory, so no download is queued in those cases.
        if (logoFileUrl == null) return null;

        String logosDir = LogoFileUtils.getLogosDir();
        if (logosDir == null) return null;
        File logosDirFile = new File(logosDir);

        if (!(logosDirFile.exists() && logosDirFile.isDirectory())) {
            return null;
        }

        String logoFile;

        if (!checkRemoteLogoFile) {
            // Checking logo locally
            int logoFileNamePos = logoFileUrl.lastIndexOf("/");
            if ((logoFileNamePos > 0) && (logoFileNamePos < logoFileUrl.length() - 1))
                logoFile = logoFileUrl.substring(logoFileNamePos + 1);
            else
                logoFile = logoFileUrl; // don't understand logo file name - try "as is"

            // In this mode the name is returned only if it names an existing regular file in the
            // logos directory.
            return (!new File(logosDir + File.separator + logoFile).isFile()) ? null : logoFile;
        }
        else {
            // Check logo remotely
            int logoFileNamePos = logoFileUrl.lastIndexOf("/");
            // Unlike the local check, a leading slash is accepted here ("/a.png" gives "a.png"),
            // but input with no slash or ending in one yields null.
            if ((logoFileNamePos == -1) || (logoFileUrl.length()-1 <= logoFileNamePos))
                return null;

            logoFile = logoFileUrl.substring(logoFileNamePos + 1);

            // The name is returned even when the file is only queued, so callers get the name the
            // download will create.
            if (!new File(logosDir + File.separator + logoFile).exists()) {
                // Queue download task for this channel
                if (downloadThread == null)
                    downloadThread = new DownloadThread();

                // Tasks with the same URL collapse in the thread's HashSet, so channels sharing a
                // logo URL download it once.
                downloadThread.addTask(new DownloadTask(logoFile, logosDir + File.separator + logoFile, logoFileUrl));
            }

            return logoFile;
        }
    }

    private boolean isReadyToDownload() {
        if (LogoFileUtils.getLogosDir() == null)
            return false;

        // A batch is refused while an earlier thread is still running, so this instance never runs
        // two download threads at once.
        return (downloadThread == null) || !downloadThread.isAlive();
    }

    public void cancelDownloads() {
        if ((downloadThread != null) && downloadThread.isAlive()) {
            // Cancellation is cooperative: the thread stops before its next task, so a download
            // already in progress completes.
            downloadThread.cancel();
        }
    }

    public boolean queueDownloads(ArrayList<ChannelItem> channels) {
        if (!isReadyToDownload()) {
            return false;
        }

        // Dropping the finished thread lets resolveLogoFile create a fresh one for this batch.
        downloadThread = null;

        // The two flags decide which channel fields are treated as logo URLs: tvgId and the EPG
        // schedule's fileName.
        boolean tvgIdEnabled = LogoFileUtils.isLogoSourceEnabled(1);
        boolean epgEnabled = LogoFileUtils.isLogoSourceEnabled(3);

        for (ChannelItem channel : channels) {
            if (tvgIdEnabled) {
                if (channel.tvgId != null) {
                    resolveLogoFile(channel.tvgId, true);
                }
            }
            if (epgEnabled) {
                if ((channel.epgSchedule != null) && (channel.epgSchedule.fileName != null)) {
                    resolveLogoFile(channel.epgSchedule.fileName, true);
                }
            }
        }

        // False means no task was queued, either because nothing was missing or because neither
        // source is enabled, so no thread runs and nothing resets the host's loading state.
        if (downloadThread != null) {
            downloadThread.start();

            return true;
        }

        return false;
    }

    public void assignLocalLogos(ArrayList<ChannelItem> channels) {
        if (!LogoFileUtils.isLogoSourceEnabled(1)) {
            return;
        }

        for (ChannelItem channel : channels) {
            // Only channels with no tvgId and no existing logo file are filled; the index result,
            // such as "name.png", is kept only if that file exists locally, and it is stored in
            // channel.language.
            if ((channel.tvgId == null) && !LogoFileUtils.hasLogoFile(channel)) {
                String logoFile = resolveLogoFile(logoIndex.getLogoFileForChannel(channel), false);
                if (logoFile != null) {
                    channel.language = logoFile;
                }
            }
        }
    }

    private class DownloadTask {
        public String localPath = null;
        public String url = null;

        public DownloadTask(String logoFile, String localPath, String url) {
            this.localPath = localPath;
            this.url = url;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            // Equality and hashCode use only the URL, which is what lets the pending set drop
            // duplicates; a task with a null URL equals only itself.
            if ((obj == null) || (DownloadTask.class != obj.getClass())) return false;
            DownloadTask task = (DownloadTask)obj;
            return ((url != null) && url.equals(task.url));
        }
        @Override
        public int hashCode() {
            return (url != null) ? url.hashCode() : 0;
        }
    }

    private class DownloadThread extends Thread {

        private HashSet<DownloadTask> pending = new HashSet<>();
        /**
         * Both cancel and run lock the thread's own monitor around this flag, so a value set on
         * the caller's thread is seen by the worker.
         */
        private boolean cancelled = false;

        public void cancel() {
            synchronized (this) {
                cancelled = true;
            }
        }
        public void addTask(DownloadTask task) {
            // Not synchronized: tasks must all be added before start(), because run iterates the
            // set without locking.
            pending.add(task);
        }

        @Override
        public void run() {
            int i = 0;
            for (DownloadTask task : pending) {
                synchronized (this) {
                    // Returning here skips the setLoading(false) call at the end, so a cancelled
                    // batch leaves the host's loading state unchanged.
                    if (cancelled)
                        return;
                }

                Log.i(TAG, "Start logo file downloading (" + (++i) + "/" + pending.size() + "): " + task.url);
                // Downloads run one after another on this thread, and the log counter goes from 1
                // up to the set size.
                LogoFileUtils.downloadFile(task.localPath, task.url, 4000, 4000, 10*1024*1024);
            }

            if (host != null)
                host.setLoading(false);
        }
    }
}
