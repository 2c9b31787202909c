/*
 * Copies one playlist source into an app-private file, and for Xtream Codes entries runs three
 * such copies in sequence. downloadPlaylist picks source URLs and target names from a
 * PlaylistEntry and calls download for each. download opens either a local file, an HTTP-style
 * connection reached through hand-counted redirects, or an FTP stream. It then re-encodes the text
 * as UTF-8 into a temporary file, which replaces the target only after the copy finishes. Progress
 * goes to the PlaylistSyncThread given at construction, and the two user-agent patterns are
 * compiled once and kept for later calls.
 */
package com.valsano.perfectplayer.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.util.LogoFileUtils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.regex.Pattern;

public class PlaylistDownloader
{
    private static final String TAG = "g";

    private PlaylistSyncThread syncThread = null;
    private Pattern quotedAgentPattern = null;
    private Pattern unquotedAgentPattern = null;

    public PlaylistDownloader(PlaylistSyncThread parent)
    {
        syncThread = parent;
    }

    /**
     * Throws on any connection, login, read or rename failure; an existing target stays untouched
     * until the final rename. srcEncoding is the source charset, while output is always UTF-8.
     */
    private void download (String targFileName, String srcUrl, String srcEncoding) throws IOException
    {
        InputStreamReader isr = null;
        OutputStreamWriter osw = null;
        URLConnection ucon = null;
        FTPClient ftpClient = null;
        long totalSize = 0;

        try
        {
            // A srcUrl naming an existing regular file is read through a file: URL connection,
            // skipping user-agent parsing, credentials and redirects.
            File srcFile = new File(srcUrl);
            if (srcFile.isFile())
            {
                ucon = srcFile.toURI().toURL().openConnection();
                ucon.setConnectTimeout(8000);
                ucon.setReadTimeout(8000);
            } else
            {
                // Connect or create Stream
                String userAgent = null;
                // Counts 3xx hops, so a redirect cycle ends with an IOException on the eleventh
                // hop.
                int redirectCounter = 0;
                URL url;
                String credentials;
                // The loop repeats only for 301/302/303/307/308 responses. Each pass opens a new connection
                // for the current srcUrl.
                while (true)
                {
                    if (userAgent == null && srcUrl.contains("|"))
                    {
                        if (quotedAgentPattern == null) quotedAgentPattern = Pattern.compile("user-agent\\s*=\\s*\".+?\"", Pattern.CASE_INSENSITIVE);
                        if (unquotedAgentPattern == null) unquotedAgentPattern = Pattern.compile("user-agent\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
                        userAgent = LogoFileUtils.extractAssignedValue(srcUrl, quotedAgentPattern);
                        if (userAgent == null) userAgent = LogoFileUtils.extractAssignedValue(srcUrl, unquotedAgentPattern);
                        srcUrl = srcUrl.substring(0, srcUrl.indexOf("|")).trim();
                    }
                    if (userAgent == null) userAgent = "";
                    url = new URL(srcUrl);
                    // User info is re-read on every pass, so credentials follow the current URL,
                    // including one taken from a Location header.
                    credentials = url.getUserInfo();
                    if ("ftp".equalsIgnoreCase(url.getProtocol()))
                    {
                        // Closes the connection left from a redirect to this FTP url.
                        LogoFileUtils.disconnectQuietly(ucon);
                        ucon = null;
                        ftpClient = new FTPClient();
                        break;
                    } else
                    {
                        LogoFileUtils.disconnectQuietly(ucon);
                        ucon = url.openConnection();
                        if (credentials != null && credentials.contains(":"))
                        {
                            // Only a "user:password" pair yields Basic auth, Base64-encoded from
                            // the default-charset bytes without line wrapping.
                            String basicAuth = "Basic " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
                            ucon.setRequestProperty("Authorization", basicAuth);
                        }
                        ucon.setConnectTimeout(8000);
                        ucon.setReadTimeout(8000);
                        if (ucon instanceof HttpURLConnection)
                        {
                            HttpURLConnection hucon = (HttpURLConnection) ucon;
                            // Automatic redirects are off so every hop comes back through this
                            // loop, where it is counted, may switch to FTP and gets its own
                            // credentials and user agent.
                            hucon.setInstanceFollowRedirects(false);
                            if (!TextUtils.isEmpty(userAgent)) hucon.setRequestProperty("User-Agent", userAgent);
                            // A failing getResponseCode leaves -1, which is not a redirect, so the
                            // loop ends and the error resurfaces at getInputStream below.
                            int responseCode = -1;
                            try
                            {
                                responseCode = hucon.getResponseCode();
                            } catch (Exception ignored) { }
                            if (LogoFileUtils.isRedirect(responseCode))
                            {
                                redirectCounter++;
                                if (redirectCounter > 10) throw new IOException("Too many URL redirects: " + redirectCounter);
                                String redirectUrl = ucon.getHeaderField("Location");
                                redirectUrl = new URL(new URL(srcUrl), redirectUrl).toExternalForm();
                                srcUrl = redirectUrl;
                            } else
                            {
                                break;
                            }
                        } else
                        {
                            break;
                        }
                    }
                }
                // Open FTP Stream
                if (ftpClient != null)
                {
                    ftpClient.setConnectTimeout(8000);
                    ftpClient.setDataTimeout(8000);
                    // URL.getPort returns -1 when no port is written, so the FTP default 21
                    // applies.
                    int port = url.getPort();
                    if (port <= 0) port = 21;
                    ftpClient.connect(url.getHost(), port);
                    if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
                    {
                        ftpClient.disconnect();
                        throw new IOException("FTP connection failed: " + ftpClient.getReplyString());
                    }
                    String ftpUsername = null, ftpPassword = null;
                    if (!TextUtils.isEmpty(credentials))
                    {
                        // User info is split at its first ':': "bob:pw" gives bob/pw, "bob:" gives
                        // bob with a null password, "bob" gives bob alone, and ":pw" keeps the
                        // whole text as user name; no user info logs in as anonymous.
                        int semicolonPos = credentials.indexOf(":");
                        if (semicolonPos > 0)
                        {
                            ftpUsername = credentials.substring(0, semicolonPos);
                            if (semicolonPos + 1 < credentials.length()) ftpPassword = credentials.substring(semicolonPos + 1);
                        } else
                        {
                            ftpUsername = credentials;
                        }
                    }
                    if (ftpUsername == null) ftpUsername = "anonymous";
                    if (!ftpClient.login(ftpUsername, ftpPassword))
                    {
                        throw new IOException("FTP login failed: " + ftpClient.getReplyString());
                    }
                    // Passive mode and binary type are set before listing and retrieval; decoding
                    // is left to the reader with srcEncoding.
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    // The listing only feeds the progress total, used when the path lists as
                    // exactly one regular file.
                    FTPFile[] fileArr = ftpClient.listFiles(url.getPath());
                    if (fileArr.length == 1 && fileArr[0].isFile()) totalSize = fileArr[0].getSize();
                    InputStream inputStream = ftpClient.retrieveFileStream(url.getPath());
                    if (inputStream == null) throw new IOException("Retrieve FTP stream failed: " + ftpClient.getReplyString());
                    isr = new InputStreamReader(inputStream, srcEncoding);
                }
            }

            // Open Stream
            if (ucon != null)
            {
                totalSize = ucon.getContentLength();
                isr = new InputStreamReader(ucon.getInputStream(), srcEncoding);
            }

            // With no known size, progress is measured against 1 MiB: 524288 characters report
            // 50%, and larger files pass 100%. Characters are counted, not bytes.
            if (totalSize <= 0) totalSize = 1024 * 1024;

            // Writing to "<name>.tmp" keeps the previous playlist intact if the copy fails;
            // MODE_PRIVATE overwrites a temp file left by an earlier failed run.
            osw = new OutputStreamWriter(MainActivity.appContext.openFileOutput(targFileName + ".tmp", Context.MODE_PRIVATE), "UTF8");
            char[] buffer = new char[1024];
            long progressCurrentSize = 0;
            while (true)
            {
                int len = isr.read(buffer, 0, buffer.length);
                if (len == -1) break;
                osw.write(buffer, 0, len);
                progressCurrentSize += len;
                float perc = (progressCurrentSize * 100.0f) / ((float) totalSize);
                LogoFileUtils.reportProgress(perc, true, syncThread);
            }
        } finally
        {
            // An FTP transfer is closed through finishFtp, which receives the reader; other
            // sources just close the reader. The connection and writer are released after that.
            if (ftpClient != null)
            {
                LogoFileUtils.finishFtp(ftpClient, isr);
            } else if (isr != null)
            {
                isr.close();
            }
            LogoFileUtils.disconnectQuietly(ucon);
            if (osw != null) osw.close();
        }
        // Reached only after a complete copy; a false renameTo becomes an IOException and leaves
        // the temp file in place.
        if (!MainActivity.appContext.getFileStreamPath(targFileName + ".tmp").renameTo(MainActivity.appContext.getFileStreamPath(targFileName)))
            throw new IOException("Cannot replace playlist file: " + targFileName);
        // The loop's figure may stop short of or pass 100, so a final 100% is sent after the
        // rename.
        LogoFileUtils.reportProgress(100.0f, true, syncThread);
    }

    // Download playlist of auto-type to local file
    public boolean downloadPlaylist(PlaylistEntry entry)
    {
        // Returns false instead of throwing for a null entry, an empty URL or any failure in
        // download; errors are only logged.
        if (entry == null || TextUtils.isEmpty(entry.url))
        {
            Log.e(TAG, "Empty URL");
            return false;
        }
        try
        {
            // A missing or empty encoding defaults to "UTF8"; a given one is trimmed.
            String usedEncoding = entry.encoding == null || entry.encoding.length() == 0 ? "UTF8" : entry.encoding.trim();
            // type is checked first, so only type-2 entries trigger URL parsing; a true getKind
            // means server, username and password are filled in.
            if (entry.type == 2 && entry.getKind() == 2)
            {
                // Fetched in order: account info, live categories, live streams. A failure stops
                // the sequence, so earlier files may already be replaced while later ones are not.
                String authFileName1 = entry.buildFileName(false, 1);
                String authUrl = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s", entry.server, entry.username, entry.password);
                download(authFileName1, authUrl, usedEncoding);
                String catUrl = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_live_categories", entry.server, entry.username, entry.password);
                String catFileName = entry.buildFileName(false, 2);
                download(catFileName, catUrl, usedEncoding);
                String channelsUrl = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_live_streams", entry.server, entry.username, entry.password);
                String channelsFileName = entry.buildFileName(false, 3);
                download(channelsFileName, channelsUrl, usedEncoding);
            } else
            {
                // A type-2 entry that is not an Xtream Codes URL gets isTrunc true and so an
                // ".m3u" name, which PlaylistLoader.loadPlaylist hands to M3uParser.
                download(entry.getFileName(entry.type == 2), entry.url.trim(), usedEncoding);
            }
        } catch (MalformedURLException e)
        {
            Log.e(TAG, "Bad URL", e);
            return false;
        } catch (Exception e)
        {
            Log.e(TAG, "Error: " + e.getMessage(), e);
            return false;
        }
        return true;
    }
}
