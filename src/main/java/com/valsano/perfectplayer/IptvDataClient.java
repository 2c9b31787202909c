/*
 * Syncs IPTV data from a server whose host comes from the "pref_key_iptv_data_server" preference,
 * using a short line-based text protocol over TCP port 10008 with one connection per request.
 * refresh() runs three requests in a fixed order: ask the server to download playlists, fetch the
 * playlist text, then fetch the EPG bytes. Each result is kept in a flag that the getters read
 * back. downloadMissingLogos() separately fetches logo files into the logos directory. Progress
 * from the logo, playlist and EPG transfers is reported to the listener through
 * LogoFileUtils.reportProgress.
 */
package com.valsano.perfectplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class IptvDataClient {
    private static final String TAG = "b";
    /**
     * Receives progress reports and is passed on each reportProgress call; it may be null, since
     * it is never checked here.
     */
    private PlaylistSyncThread listener = null;

    /**
     * The three flags hold the results of the latest refresh(); they are false until one succeeds
     * and are reset at the start of every refresh.
     */
    private boolean playlistsDownloaded = false;
    private boolean playlistFetched = false;
    private boolean epgFetched = false;

    public IptvDataClient(PlaylistSyncThread listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when the data server preference is set and non-empty; it needs
     * MainActivity.prefs to be initialised first.
     */
    public static boolean hasDataServer() {
        String dataServer = MainActivity.prefs.getString("pref_key_iptv_data_server", null);
        return !TextUtils.isEmpty(dataServer);
    }

    /**
     * Each channel item's language value is used as a logo file name. Items whose file is missing,
     * or whose path resolves outside the logos directory, are fetched one by one. After a failed
     * fetch that value is set to null, so the caller's list is changed in place.
     */
    public void downloadMissingLogos(ArrayList<ChannelItem> mChannelItemList) {
        if (mChannelItemList == null)
            return;

        String host = MainActivity.prefs.getString("pref_key_iptv_data_server", null);
        if (TextUtils.isEmpty(host))
            return;

        String logosDir = LogoFileUtils.getLogosDir();
        if (logosDir == null) {
            return;
        }

        ArrayList<ChannelItem> toFetch = new ArrayList<>();
        for (ChannelItem ci : mChannelItemList) {
            // Items with no name are skipped entirely, so they are never fetched and never
            // cleared.
            if (ci.language == null) {
                continue;
            }
            File logoFile = new File(logosDir, ci.language);
            if (!isInsideDir(new File(logosDir), logoFile) || !logoFile.isFile()) {
                toFetch.add(ci);
            }
        }

        for (int i = 0; i < toFetch.size(); i++) {
            // Progress is reported before each fetch, so it runs from 0 up to below 100; with 4
            // items it reports 0, 25, 50 and 75, and the final 100 comes after the loop.
            LogoFileUtils.reportProgress(i * 100.0f / toFetch.size(), true, listener);
            if (!fetchLogo(host, toFetch.get(i).language)) {
                toFetch.get(i).language = null;
            }
        }

        LogoFileUtils.reportProgress(100.0f, true, listener);

        toFetch.clear();
    }

    /**
     * All three flags are cleared before the early returns, so the getters report false when
     * connecting is disabled, a file name is empty or no host is set. Otherwise the three requests
     * run in order and each runs even if an earlier one failed.
     */
    public void refresh(boolean tryConnect, String mPlaylistFile, String mEpgFile) {
        playlistsDownloaded = false;
        playlistFetched = false;
        epgFetched = false;

        if (!tryConnect || TextUtils.isEmpty(mPlaylistFile) || TextUtils.isEmpty(mEpgFile))
            return;

        String host = MainActivity.prefs.getString("pref_key_iptv_data_server", null);
        if (host == null || host.length() == 0)
            return;

        playlistsDownloaded = downloadPlaylists(host);
        playlistFetched = fetchPlaylist(host, mPlaylistFile);
        epgFetched = fetchEpg(host, mEpgFile);
    }

    /**
     * Sends "#DOWNLOAD_PLAYLISTS" and reads a single reply line. Only "#PLAYLISTS_DOWNLOAD_OK"
     * gives true. An error reply, any other line, no reply, a timeout or an I/O error all give
     * false.
     */
    private boolean downloadPlaylists(String host) {
        Socket socket = null;
        PrintWriter pw = null;
        BufferedReader br = null;

        boolean playlistsDownloaded = false;
        try {
            socket = new Socket();

            socket.connect(new InetSocketAddress(host, 10008), 4000);
            // The 30-second read timeout here is longer than the 4 seconds the fetch requests
            // allow for the server to reply.
            socket.setSoTimeout(30000);

            br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            pw.println("#DOWNLOAD_PLAYLISTS");
            pw.flush();

            String line = br.readLine();
            if (line != null) {
                switch (line) {
                    case "#PLAYLISTS_DOWNLOAD_OK":
                        playlistsDownloaded = true;
                        break;
                    case "#PLAYLISTS_DOWNLOAD_ERROR":
                        playlistsDownloaded = false;
                        break;
                }
            }
        } catch (SocketTimeoutException ste) {
            Log.e(TAG, "(IPTV Data Client) Download playlists socket timeout");
        } catch (IOException ie) {
            Log.e(TAG, "(IPTV Data Client) Download playlists error: " + ie.getMessage());
        } finally {
            // Resources are closed in reverse order of use, and close failures are only logged, so
            // they never change the returned result.
            if (pw != null) pw.close();
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Download playlists error: " + ie.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Download playlists error: " + ie.getMessage());
                }
            }
        }

        return playlistsDownloaded;
    }

    /**
     * Sends "#FETCH_LOGO" and the file name, then writes every byte until the server closes the
     * stream. The result is true only if at least one byte arrived and no exception was raised.
     */
    private boolean fetchLogo(String host, String fileName) {
        Socket socket = null;
        PrintWriter pw = null;

        InputStream is = null;
        OutputStream os = null;

        boolean logoFetched = false;
        File logoFile = null;
        try {
            String logosDir = LogoFileUtils.getLogosDir();
            if (logosDir == null) {
                return false;
            }

            logoFile = new File(logosDir, fileName);
            // Repeats the containment check because this method resolves the path on its own. A
            // name that resolves outside the logos directory, such as one containing "..", is
            // never written.
            if (!isInsideDir(new File(logosDir), logoFile)) {
                return false;
            }

            socket = new Socket();

            socket.connect(new InetSocketAddress(host, 10008), 4000);
            socket.setSoTimeout(4000);

            is = socket.getInputStream();
            pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            pw.println("#FETCH_LOGO");
            pw.println(fileName);
            pw.flush();

            byte[] buffer = new byte[1024];
            int bytesRead, totalBytesRead = 0;
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                // The output file is opened only when the first chunk arrives, so an empty reply
                // does not create or truncate a file.
                if (os == null) {
                    os = new FileOutputStream(logoFile);
                }
                os.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }

            // On an empty reply, a file already at that path is removed, so the logo counts as
            // missing on the next pass.
            if (totalBytesRead == 0 && logoFile.exists()) {
                if (!logoFile.delete()) {
                    Log.e(TAG, "Can't delete empty logo file: " + logoFile.getAbsolutePath());
                }
            }

            logoFetched = (totalBytesRead > 0);
        } catch (SocketTimeoutException ste) {
            Log.e(TAG, "(IPTV Data Client) Fetch logo socket timeout");
        } catch (IOException ie) {
            Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + ie.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + ie.getMessage());
                }
            }
            // If the file was opened but the fetch did not succeed, for example after a timeout
            // mid-stream, the partial file is deleted. This runs after os is closed so the delete
            // works on a closed file.
            if (os != null && !logoFetched && !logoFile.delete()) {
                Log.e(TAG, "Can't delete incomplete logo file: " + logoFile.getAbsolutePath());
            }
            if (pw != null) pw.close();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + ie.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + ie.getMessage());
                }
            }
        }

        return logoFetched;
    }

    /**
     * Sends "#FETCH_PLAYLIST". The first reply line is the expected line count, and the rest of
     * the stream is the playlist. A missing or non-numeric count is read as 0, and a count of 2 or
     * less makes the method fetch nothing.
     */
    private boolean fetchPlaylist(String host, String mPlaylistFile) {
        if (TextUtils.isEmpty(mPlaylistFile))
            return false;

        Socket socket = null;
        PrintWriter pw = null;
        BufferedReader br = null;
        PrintWriter os = null;

        boolean playlistFetched = false;
        try {
            socket = new Socket();

            socket.connect(new InetSocketAddress(host, 10008), 4000);
            socket.setSoTimeout(4000);

            br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            pw.println("#FETCH_PLAYLIST");
            pw.flush();

            String line = br.readLine();
            int lines = 0;
            if (line != null) {
                try {
                    lines = Integer.parseInt(line);
                } catch (NumberFormatException nfe) {    /* ignore */ }
            }
            if (lines > 2) {
                // Writes to "<name>.tmp" in the app's private files so the current playlist stays
                // intact until a complete copy is received.
                os = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput(mPlaylistFile + ".tmp", Context.MODE_PRIVATE), "UTF8"));
                int linesWritten = 0;
                while ((line = br.readLine()) != null) {
                    os.println(line);
                    linesWritten++;
                    // Progress is lines written over the announced count; with a count of 200,
                    // after 50 lines it reports 25. If the server sends more lines than announced,
                    // the value can go past 100.
                    LogoFileUtils.reportProgress(linesWritten * 100.0f / lines, true, listener);
                }
                LogoFileUtils.reportProgress(100.0f, true, listener);
                // At least three lines must arrive. Only then is the temp file closed and renamed
                // over the real file, and the result is whatever renameTo returns.
                playlistFetched = (linesWritten > 2);
                if (playlistFetched) {
                    os.close();
                    playlistFetched = MainActivity.appContext.getFileStreamPath(mPlaylistFile + ".tmp").renameTo(MainActivity.appContext.getFileStreamPath(mPlaylistFile));
                }
            }
        } catch (SocketTimeoutException ste) {
            Log.e(TAG, "(IPTV Data Client) Fetch playlist socket timeout");
        } catch (IOException ie) {
            Log.e(TAG, "(IPTV Data Client) Fetch playlist error: " + ie.getMessage());
        } finally {
            if (os != null)
                os.close();
            if (pw != null)
                pw.close();
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Fetch playlist error: " + ie.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Fetch playlist error: " + ie.getMessage());
                }
            }
        }

        return playlistFetched;
    }

    /**
     * Sends "#FETCH_EPG". The reply is a 4-byte size followed by the raw EPG data, which is stored
     * in a temp file and then renamed into place.
     */
    private boolean fetchEpg(String host, String mEpgFile) {
        if (TextUtils.isEmpty(mEpgFile))
            return false;

        Socket socket = null;
        PrintWriter pw = null;

        InputStream is = null;
        OutputStream os = null;

        boolean epgFetched = false;
        try {
            socket = new Socket();

            socket.connect(new InetSocketAddress(host, 10008), 4000);
            socket.setSoTimeout(4000);

            is = socket.getInputStream();
            pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            pw.println("#FETCH_EPG");
            pw.flush();

            // EPG size comes first as a little-endian 32-bit integer
            int size = 0x0;
            int data = is.read();
            if (data != -1) {
                // The bytes are combined with the lowest first; for example 0x10, 0x27, 0x00, 0x00
                // gives 0x2710, which is 10000.
                size = data;
                data = is.read();
                size |= data << 8;
                data = is.read();
                size |= data << 16;
                data = is.read();
                size |= data << 24;
            }

            // A size of zero, or a reply that ends before any byte, skips the transfer and leaves
            // the result false.
            if (size > 0) {
                byte[] buffer = new byte[1024];
                int bytesRead, totalBytesRead = 0;
                while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                    if (os == null) {
                        os = MainActivity.appContext.openFileOutput(mEpgFile + ".tmp", Context.MODE_PRIVATE);
                    }
                    os.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // Progress is bytes received over the announced size; with a size of 10000,
                    // after 2500 bytes it reports 25.
                    LogoFileUtils.reportProgress((totalBytesRead * 100.0f) / size, true, listener);
                }
                LogoFileUtils.reportProgress(100.0f, true, listener);

                // When no data follows the size, the current EPG file itself is deleted instead of
                // being kept.
                if (totalBytesRead <= 0) {
                    if (MainActivity.appContext.getFileStreamPath(mEpgFile).exists() && !MainActivity.appContext.deleteFile(mEpgFile))
                        Log.e(TAG, "Can't delete empty EPG file: " + mEpgFile);
                } else {
                    // The stream is closed before the rename so all data is flushed to the temp
                    // file. The close in finally then runs again on a stream that is already
                    // closed.
                    os.close();
                    epgFetched = MainActivity.appContext.getFileStreamPath(mEpgFile + ".tmp").renameTo(MainActivity.appContext.getFileStreamPath(mEpgFile));
                }
            }
        } catch (SocketTimeoutException ste) {
            Log.e(TAG, "(IPTV Data Client) Fetch EPG socket timeout");
        } catch (IOException ie) {
            Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + ie.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + ie.getMessage());
                }
            }
            if (pw != null) pw.close();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + ie.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ie) {
                    Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + ie.getMessage());
                }
            }
        }

        return epgFetched;
    }

    public boolean getEpgFetched() {
        return epgFetched;
    }

    /**
     * Checks the app's private files directory for the file name that the entry builds with
     * getFileName(true). Entries that are null or have no fileBase report false.
     */
    public boolean hasLogo(PlaylistEntry selectedEntry) {
        if (selectedEntry == null || selectedEntry.fileBase == null) {
            return false;
        }

        String fileName = selectedEntry.getFileName(true);
        return MainActivity.appContext.getFileStreamPath(fileName).exists();
    }

    public boolean getPlaylistFetched() {
        return playlistFetched;
    }

    public boolean getPlaylistsDownloaded() {
        return playlistsDownloaded;
    }

    /**
     * Compares canonical paths, which resolve "..", symbolic links and relative parts. The
     * directory path gets a trailing separator so that a sibling such as "logos2" does not match a
     * base of "logos". If either path cannot be resolved, the file is treated as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ie) {
            return false;
        }
    }
}
