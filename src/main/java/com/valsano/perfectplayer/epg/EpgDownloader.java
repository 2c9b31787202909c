/*
 * Fetches an EPG source into the app-private archive file named by the source, after first
 * deciding whether a fresh copy is needed. The source can be a local file, an FTP URL or any other
 * URL. update is the entry point: it rejects empty sources and turns every exception from download
 * into false. download checks freshness according to source.priority, follows redirects itself,
 * and streams bytes into a .tmp file while reporting progress through the PlaylistSyncThread given
 * to the constructor. It then renames the .tmp file over the archive. A true result means a new
 * archive was written.
 */
package com.valsano.perfectplayer.epg;

import android.content.Context;
import android.os.Build;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EpgDownloader {
  private static final String TAG = "d";
  
  private PlaylistSyncThread state = null;
  /**
   * Gives day granularity: an archive counts as current when its modification time formats to the
   * same dd.MM.yyyy string as now.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
  private SimpleDateFormat timeFormat = null;  // for reporting only
  
  public EpgDownloader(PlaylistSyncThread state) {
    this.state = state;
  }
  
  /**
   * Returns true, meaning skip the download, when the local copy is at least as new as the remote
   * one. For example, a local 10:00 against a remote 09:00 of the same day returns true.
   */
  private boolean compareTimestamps(EpgSource source, long localTimestamp, long remoteTimestamp) {
    if (timeFormat == null) {
      timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);  // for reporting only
    }
    if (localTimestamp >= remoteTimestamp) {
      Log.i(TAG, "EPG " + (source.type != 2 ? "XMLTV" : "JTV") + " is up-to-date: " + timeFormat.format(new Date(localTimestamp)) + " >= " + timeFormat.format(new Date(remoteTimestamp)) + " (" + source.sourceName + ")");
      // skip downloading file!
      return true;
    } else {
      Log.i(TAG, "EPG " + (source.type != 2 ? "XMLTV" : "JTV") + " is outdated: " + timeFormat.format(new Date(localTimestamp)) + " < " + timeFormat.format(new Date(remoteTimestamp)) + " (" + source.sourceName + ")");
      // download due to outdated
      return false;
    }
  }
  
  private boolean download(EpgSource source, boolean forceUpdate) throws IOException {
    // forceUpdate or source.enabled bypasses every freshness check. localTimestamp then stays 0,
    // which also turns off the priority 2 remote comparison further down.
    boolean shouldUpdate = forceUpdate || source.enabled;
    long localTimestamp = 0;
    if (!shouldUpdate) {
      if (source.priority == 1) {  // decided by the EPG store
        if (PlaylistSyncThread.epgStore.hasFreshData(source)) {
          Log.i(TAG, "EPG " + (source.type != 2 ? "XMLTV" : "JTV") + " is up-to-date");
          return false;
        }
      } else {
        // For any priority except 1, a missing archive always leads to a download. An existing one
        // supplies the local timestamp for the checks below.
        File archive = MainActivity.appContext.getFileStreamPath(source.getArchiveFileName());
        if (archive.exists()) {
          localTimestamp = archive.lastModified();
          if (source.priority != 2) {  // priority 2 compares with the remote timestamp below
            String strArchiveDate;
            String strNowDate;
            switch (source.priority) {
              case 4:
                // Week-of-year plus year in the device's primary locale, taken from getLocales on
                // Android N and later and from the older locale field before that. An archive
                // written earlier in the current week gives the same string as now and is skipped.
                strArchiveDate = new SimpleDateFormat("ww.yyyy", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? MainActivity.appContext.getResources().getConfiguration().getLocales().get(0) : MainActivity.appContext.getResources().getConfiguration().locale)).format(localTimestamp);
                strNowDate = new SimpleDateFormat("ww.yyyy", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? MainActivity.appContext.getResources().getConfiguration().getLocales().get(0) : MainActivity.appContext.getResources().getConfiguration().locale)).format(System.currentTimeMillis());
                break;
              default:
                // Every priority other than 1, 2 and 4 takes this daily comparison.
                strArchiveDate = dateFormat.format(localTimestamp);
                strNowDate = dateFormat.format(System.currentTimeMillis());
                break;
            }
            if (strArchiveDate.equals(strNowDate)) {
              Log.i(TAG, "EPG " + (source.type != 2 ? "XMLTV" : "JTV") + " file is already downloaded on " + (source.priority == 3 ? "today" : "this week"));
              return false;
            }
          }
        }
      }
    }
    
    // The flag is cleared before any transfer starts, so it stays false even when the download
    // later fails or is skipped as up-to-date.
    source.enabled = false;  // reset the update flag
    
    InputStream is = null;
    FTPClient ftp = null;
    FileOutputStream os = null;
    URLConnection connection = null;
    try {
      long fileSize = 0;
      String urlConnection = source.sourceName;
      File sourceFile = new File(source.sourceName);
      // A sourceName that names an existing local file is read through a file: URL instead of
      // being parsed as a network URL.
      if (sourceFile.isFile()) {
        URL urlFile = sourceFile.toURI().toURL();
        connection = urlFile.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
      } else {
        final int MAX_REDIRECTS = 10;
        int redirect = 0;

        // Each pass handles one URL. FTP and non-HTTP connections leave the loop at once, and HTTP
        // loops again only on a redirect status.
        do {
          URL url = new URL(urlConnection);
          String userInfo = url.getUserInfo();  // username and password

          if ("ftp".equalsIgnoreCase(url.getProtocol())) {
            // cleanly close previous connection
            LogoFileUtils.disconnectQuietly(connection);
            connection = null;
            ftp = new FTPClient();
            ftp.setConnectTimeout(8000);
            ftp.setDataTimeout(8000);
            
            int port = url.getPort();
            // getPort returns -1 when the URL has no port, so the standard FTP port 21 is used.
            ftp.connect(url.getHost(), (port > 0) ? port : 21);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
              ftp.disconnect();
              throw new IOException("FTP connection failed: " + ftp.getReplyString());
            }
            
            String username = null;
            String password = null;
            if (!TextUtils.isEmpty(userInfo)) {
              // "user:pass" gives user and pass, and "user:" gives user with a null password. Text
              // with no colon becomes the whole username, and ":pass" has colonPos 0, so the whole
              // ":pass" becomes the username.
              int colonPos = userInfo.indexOf(":");
              if (colonPos > 0) {
                username = userInfo.substring(0, colonPos);
                if (colonPos + 1 < userInfo.length()) {
                  password = userInfo.substring(colonPos + 1);
                }
              } else {
                username = userInfo;
              }
            }
            if (!ftp.login(username != null ? username : "anonymous", password)) {  // anonymous login when no user is given
              throw new IOException("FTP login failed: " + ftp.getReplyString());
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            FTPFile[] files = ftp.listFiles(url.getPath());
            // Size and remote time are used only when the listing yields exactly one regular file.
            // Otherwise fileSize stays 0 and the 1 MB estimate applies.
            if (files.length == 1 && files[0].isFile()) {
              if (!shouldUpdate && source.priority == 2 && localTimestamp != 0) {
                Calendar calendar = files[0].getTimestamp();
                if (calendar != null) {
                  long remoteTimestamp = calendar.getTimeInMillis();
                  if (remoteTimestamp != 0 && compareTimestamps(source, localTimestamp, remoteTimestamp)) {
                    // skipping downloading file, already downloaded
                    return false;
                  }
                }
              }
              fileSize = files[0].getSize();
            }
            is = ftp.retrieveFileStream(url.getPath());
            if (is == null) {
              throw new IOException("Retrieve FTP stream failed: " + ftp.getReplyString());
            }
            is = new BufferedInputStream(is);
            // Leaving the loop here keeps connection null, so the URL-connection block after the
            // loop is skipped and the FTP stream is read.
            break;
          } else {
            // cleanly close previous connection
            LogoFileUtils.disconnectQuietly(connection);
            
            connection = url.openConnection();
            if (userInfo != null && userInfo.contains(":")) {  // credentials are sent only when a password part is present
              // The raw user:password text from the URL is Base64-encoded as it stands for a Basic
              // Authorization header.
              byte[] encoded = Base64.encode(userInfo.getBytes(), Base64.NO_WRAP);
              connection.setRequestProperty("Authorization", "Basic " + new String(encoded));
            }
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);

            if (connection instanceof HttpURLConnection) {
              ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
              // Browser-like user-agent
              connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");
              int responseCode = -1;
              // If the status cannot be read, -1 is not a redirect, so the loop ends and
              // getInputStream below raises the underlying error.
              try { responseCode = ((HttpURLConnection) connection).getResponseCode(); } catch (Exception e) { /* can't get http response code */ }
              // Only 301, 302, 303, 307 and 308 are followed. Any other code falls through to the download.
              if (LogoFileUtils.isRedirect(responseCode)) {
                redirect++;
                // Up to 10 redirects are followed, and the 11th throws.
                if (redirect > MAX_REDIRECTS) {
                  throw new IOException("Too many URL redirects: " + redirect);
                }
                // A relative Location such as "/epg.xml.gz" is resolved against the current URL
                // before the next pass.
                urlConnection = new URL(new URL(urlConnection), connection.getHeaderField("Location")).toExternalForm();
              } else {
                break;
              }
            } else {
              break;
            }
          }
        } while (true);
      }

      if (connection != null) {
        // HTTP and file sources use getLastModified for priority 2. It returns 0 when the time is
        // unknown, and then the download goes ahead.
        if (!shouldUpdate && source.priority == 2 && localTimestamp != 0) {
          long remoteTimestamp = connection.getLastModified();
          if (remoteTimestamp != 0 && compareTimestamps(source, localTimestamp, remoteTimestamp)) {
            // skipping downloading file, already downloaded
            return false;
          }
        }
        // getContentLength returns -1 when the length is unknown, and the fileSize <= 0 guard
        // below handles that.
        fileSize = connection.getContentLength();  // Total length of byte stream.
        is = new BufferedInputStream(connection.getInputStream());
      }
      if (fileSize <= 0) {
        // With this estimate, 512 KiB read reports 50 percent.
        fileSize = 1024 * 1024;  // Just suppose that file is 1 mb in size
      }

      long allBytesRead = 0;
      // Bytes go to a separate .tmp file, so a failed transfer leaves the existing archive
      // untouched.
      os = MainActivity.appContext.openFileOutput(source.getArchiveFileName() + ".tmp", Context.MODE_PRIVATE);
      
      int currentByte;
      byte bytes[] = new byte[1024];  // 1kb
      while ((currentByte = is.read(bytes, 0, 1024)) != -1) {
        os.write(bytes, 0, currentByte); // Write bytes to file & count total size
        allBytesRead += currentByte;
        // With a known size of 600 KiB, 300 KiB read reports 50.0.
        LogoFileUtils.reportProgress(allBytesRead * 100.f / fileSize, true, state);
      }
    } finally {
      if (ftp != null) {
        // With FTP, the stream is handed to LogoFileUtils.finishFtp together with the client
        // instead of being closed here.
        LogoFileUtils.finishFtp(ftp, is);
      } else if (is != null) {
        is.close(); // Close the stream (to prevent leaks.)
      }
      LogoFileUtils.disconnectQuietly(connection);  // Close connection (to prevent leaks)
      if (os != null) {
        os.close();
      }
    }
    File tmpFile = MainActivity.appContext.getFileStreamPath(source.getArchiveFileName() + ".tmp");
    // A failed rename throws, which update reports as false, and the .tmp file is left in place.
    if (!tmpFile.renameTo(MainActivity.appContext.getFileStreamPath(source.getArchiveFileName()))) {
      throw new IOException("Cannot replace EPG archive: " + source.getArchiveFileName());
    }
    // A final 100 is reported whatever the size estimate was, so progress ends complete.
    LogoFileUtils.reportProgress(100, true, state);
    return true;
  }

  /**
   * Every exception is caught and logged here, so callers only ever see a boolean, and a false
   * result does not distinguish up-to-date from failed.
   */
  public boolean update(EpgSource source, boolean forceUpdate) {
    boolean result = false;

    if ((source == null) || TextUtils.isEmpty(source.sourceName)) {
      Log.e(TAG, "Empty URL");
      return false;
    }

    try {
      result = download(source, forceUpdate);
    } catch (MalformedURLException e) {
      Log.e(TAG, "Bad URL", e);
    } catch (Exception e) {
      Log.e(TAG, "Error: " + e.getMessage(), e);
    }

    return result;
  }
}
