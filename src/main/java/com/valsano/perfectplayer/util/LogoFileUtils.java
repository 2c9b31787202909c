package com.valsano.perfectplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.logo.CustomLogoStore;
import com.valsano.perfectplayer.model.ChannelItem;

import org.apache.commons.net.ftp.FTPClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LogoFileUtils
{
	private static final String TAG = "j";
	private static Pattern VALUE_PATTERN;
	private static long lastProgressTime;

	/**
	 * Returns the logos directory to use, creating it if it does not exist yet.
	 *
	 * @return Path to the logos dir, or null if in an unusable state
	 */
	public static String getLogosDir()
	{
		if (MainActivity.prefs == null)
			return null;

		String pref = MainActivity.prefs.getString("pref_key_logos_dir", null);
		if (pref == null || pref.length() == 0)
		{
			pref = MainActivity.appContext.getFilesDir().getAbsolutePath() + File.separator + "logos";
		}

		File test = new File(pref);
		if (!test.exists())
		{
			if (!test.mkdirs())
				return null;
		}

		// This returns null when the path exists but is a file.
		if (!(new File(pref).isDirectory()))
			return null;

		return pref;
	}

	/**
	 * @return The file name of an existing logo file in the logos dir, or null
	 */
	public static String findLogoFile(ChannelItem ci)
	{
		if (ci == null) return null;

		String ld = getLogosDir();
		if (ld == null) return null;

		String logo;

		// A custom logo wins whatever the source preferences are, but only if its file still
		// exists.
		String customLogoFilename = CustomLogoStore.getLogoFileName(ci.uniqueKey);
		if (!TextUtils.isEmpty(customLogoFilename) && (new File(ld + File.separator + customLogoFilename)).isFile())
		{
			return customLogoFilename;
		}

		// With the playlist source on, the playlist-named file is tried before uniqueKey.png. With
		// it off, that file is still tried, but only under the logos-dir source and after the
		// .png.
		boolean hasSourcePlaylist = LogoFileUtils.isLogoSourceEnabled(1);

		if (hasSourcePlaylist && !TextUtils.isEmpty(ci.language))
		{
			// Check for the logo file named in the playlist
			logo = ci.language;
			if ((new File(ld + File.separator + logo)).isFile())
			{
				return logo;
			}
		}

		if (isLogoSourceEnabled(2))
		{
			if (!TextUtils.isEmpty(ci.uniqueKey))
			{
				logo = ci.uniqueKey + ".png";
				if ((new File(ld + File.separator + logo)).isFile())
				{
					return logo;
				}
			}

			if (!hasSourcePlaylist && !TextUtils.isEmpty(ci.language))
			{
				// Check for the logo file named in the playlist
				logo = ci.language;
				if ((new File(ld + File.separator + logo)).isFile())
				{
					return logo;
				}
			}
		}

		if (isLogoSourceEnabled(3))
		{
			// Check the last path part of the EPG logo reference
			if (ci.epgSchedule != null && !TextUtils.isEmpty(ci.epgSchedule.fileName))
			{
				int lastSlashIndex = ci.epgSchedule.fileName.lastIndexOf("/");
				if (lastSlashIndex > 0 & lastSlashIndex < ci.epgSchedule.fileName.length() - 1)
				{
					logo = ci.epgSchedule.fileName.substring(lastSlashIndex + 1);
					if ((new File(ld + File.separator + logo)).isFile())
					{
						return logo;
					}
				}
			}
		}

		return null;
	}

	public static String extractAssignedValue(String s, Pattern pattern)
	{
		String ret = null;
		Matcher matcher = pattern.matcher(s);
		if (matcher.find())
		{
			int end = matcher.end();
			if (end == s.length())
			{
				s = s.substring(matcher.start());
			}
			else
			{
				s = s.substring(matcher.start(), matcher.end());
			}
			if (VALUE_PATTERN == null)
				VALUE_PATTERN = Pattern.compile("=\\s*.+");
			matcher = VALUE_PATTERN.matcher(s);
			if (matcher.find())
			{
				end = matcher.end();
				if (end == s.length())
				{
					s = s.substring(matcher.start());
				}
				else
				{
					s = s.substring(matcher.start(), matcher.end());
				}
				// For s = `x="abc"`, the value match is `="abc"`. The leading `="` is stripped,
				// then one trailing quote or comma, giving `abc`. A value that is blank after
				// trimming yields null.
				s = s.replaceAll("^=\\s*\"?", "");
				s = s.replaceAll("[\",]?$", "");
				s = s.trim();
				if (s.length() != 0)
					ret = s;
			}
		}
		return ret;
	}

	public static void reportProgress(float progress, boolean force, PlaylistSyncThread syncThread)
	{
		if (syncThread == null) return;

		// Updates are throttled to one per 20 ms unless forced. lastProgressTime is shared with
		// reportStreamProgress, so either call delays the other.
		if (force || (System.currentTimeMillis() - lastProgressTime) > 20)
		{
			lastProgressTime = System.currentTimeMillis();
			syncThread.setProgress(progress, true);
		}
	}

	public static void reportStreamProgress(FileInputStream fis, long total, float percent, PlaylistSyncThread syncThread)
	{
		if (syncThread == null || fis == null) return;

		if ((System.currentTimeMillis() - lastProgressTime) > 20)
		{
			lastProgressTime = System.currentTimeMillis();
			// An unknown size is taken as 1 MiB. For example, at position 512 KiB with percent
			// 100, the progress is 50.
			if (total <= 0) total = 1024*1024;
			try
			{
				syncThread.setProgress((float) fis.getChannel().position() * percent / (float) total, true);
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}

	/**
	 * Closes the FTP data stream (if one was opened) and completes its transfer, then logs out and
	 * disconnects, even when closing fails.
	 */
	public static void finishFtp(FTPClient ftp, Closeable stream) throws IOException
	{
		try
		{
			if (stream != null)
			{
				stream.close();
				if (ftp.isConnected()) ftp.completePendingCommand();
			}
		}
		finally
		{
			if (ftp.isConnected())
			{
				ftp.logout();
				ftp.disconnect();
			}
		}
	}

	/** The HTTP codes the downloaders follow by hand: 301, 302, 303, 307 and 308. */
	public static boolean isRedirect(int responseCode)
	{
		return responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308;
	}

	public static void disconnectQuietly(URLConnection urlConn)
	{
		if (urlConn != null && urlConn instanceof HttpURLConnection)
		{
			try
			{
				((HttpURLConnection)urlConn).disconnect();
			}
			catch (Exception e)
			{
				// Ignore.
			}
		}
	}

	/**
	 * Playlist and logos dir default to on and EPG to off. An unknown source or missing prefs
	 * gives false.
	 */
	public static boolean isLogoSourceEnabled(int source)
	{
		if (MainActivity.prefs != null)
		{
			switch (source)
			{
				case 1: // Playlist
				{
					return MainActivity.prefs.getBoolean("pref_key_logos_source_playlist", true);
				}
				case 2: // Logos Dir
				{
					return MainActivity.prefs.getBoolean("pref_key_logos_source_logos_dir", true);
				}
				case 3: // EPG
				{
					return MainActivity.prefs.getBoolean("pref_key_logos_source_epg", false);
				}
			}
		}

		return false;
	}

	public static boolean isNetworkConnected(Context c)
	{
		ConnectivityManager cm =
				(ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	public static boolean waitForNetwork(Context c, int secondsToWait)
	{
		// The network is checked up to secondsToWait times, with about 1 s between checks. A value
		// of zero or less returns false without any check.
		while (secondsToWait > 0)
		{
			secondsToWait--;

			if (isNetworkConnected(c))
				return true;

			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}

		return false;
	}

	public static boolean isPreferenceUnset(String key)
	{
		if (MainActivity.prefs == null)
			return true;

		String val = MainActivity.prefs.getString(key, null);
		return (val == null || val.length() == 0);
	}

	public static boolean downloadFile(String savePath, String url, int connectionTimeout, int readTimeout, int limit)
	{
		BufferedInputStream in = null;
		FileOutputStream out = null;
		URLConnection urlConnection = null;
		int totalBytesRead = 0;

		try
		{
			int redirectCount = 0;
			while(true)
			{
				URL urlObj = new URL(url);

				// Disconnect the previous connection (if set).
				disconnectQuietly(urlConnection);

				// Open a new connection
				urlConnection = urlObj.openConnection();
				urlConnection.setConnectTimeout(connectionTimeout);
				urlConnection.setReadTimeout(readTimeout);

				// Do not follow redirects, instead do it here manually
				((HttpURLConnection)urlConnection).setInstanceFollowRedirects(false);

				// Fake our identity with a "normal" browser
				urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");

				// Get the response code (for the redirect test below).
				int status = ((HttpURLConnection) urlConnection).getResponseCode();

				// Redirect?
				if (isRedirect(status))
				{
					// Handle redirect.
					// Set the new URL and retry the request.
					redirectCount++;
					// The 11th redirect throws, and the outer catch turns that into a false return.
					if (redirectCount > 10)
					{
						throw new IOException("Too many URL redirects: " + redirectCount);
					}
					// Location is resolved against the current URL, so relative redirects work.
					// Only 301, 302, 303, 307 and 308 loop back here; any other status goes on to read the body.
					url = new URL(new URL(url), urlConnection.getHeaderField("Location")).toExternalForm();
				}
				else
				{
					// Open a stream from remote server using current connection
					in = new BufferedInputStream(urlConnection.getInputStream());
					break;
				}
			}

			// Open a destination file stream, if a file name was specified. Otherwise nothing is saved.
			if (savePath != null)
				out = new FileOutputStream(savePath);

			byte data[] = new byte[1024];
			int bytesRead;

			// Stream the source content to the destination file
			while ((bytesRead = in.read(data, 0, 1024)) != -1)
			{
				// Write the data to file if one was specified.
				if (out != null)
					out.write(data, 0, bytesRead);

				// Increment the total count of bytes read.
				totalBytesRead += bytesRead;

				// Stop early if there is a known limit.
				if (limit > 0 && totalBytesRead >= limit)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			// A transfer that broke off is no download, even if bytes arrived.
			return false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// Ignore.
				}
			}

			disconnectQuietly(urlConnection);

			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					// Ignore.
				}
			}
		}

		// Any bytes read count as success once the transfer ended without an error.
		return (totalBytesRead > 0);
	}

	/**
	 * @param zipFile The zip file to read.
	 * @param outDir The directory where to extract the output files (can be a relative path).
	 * @param limitFiles Names of the entries to extract, or null to extract all files.
	 * @return true if at least one file was successfully extracted.
	 */
	public static boolean unzipFiles(String zipFile, String outDir, HashSet<String> limitFiles)
	{
		if (TextUtils.isEmpty(zipFile))
			return false;

		if (TextUtils.isEmpty(outDir))
			return false;

		if (!outDir.endsWith(File.separator))
			outDir += File.separator;

		ZipInputStream zin = null;
		boolean successOne = false;

		try
		{
			String basePath = new File(outDir).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;

			zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = null;
			byte[] buffer = new byte[1024];
			int len;
			while ((ze = zin.getNextEntry()) != null)
			{
				if (!ze.isDirectory())
				{
					// Have any files been specified to be extracted?
					if (limitFiles != null && !limitFiles.contains(ze.getName()))
					{
						// Not in the list of files to extract.
						continue;
					}

					// Only extract entries that resolve to a location inside the output dir.
					File outFile = new File(outDir + ze.getName());
					// Entries whose canonical path falls outside the output dir are skipped, such
					// as "../x.png". The separator appended to basePath stops a sibling like
					// "logos2/x.png" from passing the prefix test against "logos".
					if (!outFile.getCanonicalPath().startsWith(basePath))
					{
						continue;
					}

					FileOutputStream fout = new FileOutputStream(outFile);
					try
					{
						while ((len = zin.read(buffer)) != -1)
						{
							fout.write(buffer, 0, len);
						}
						zin.closeEntry();
					}
					finally
					{
						fout.close();
					}

					// At least one was successfully extracted.
					successOne = true;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception creating zip: " + e.getMessage(), e);
			// Any exception reports failure, even if earlier entries were already extracted.
			successOne = false;
		}
		finally
		{
			if (zin != null)
			{
				try
				{
					zin.close();
				}
				catch (Exception e)
				{
					// Ignore.
				}
			}
		}

		return successOne;
	}

	public static boolean zipFiles(ArrayList<String> sourcePathsToZip, String zipFilePath)
	{
		if (sourcePathsToZip == null || sourcePathsToZip.size() == 0)
			return false;

		if (TextUtils.isEmpty(zipFilePath))
			return false;

		BufferedInputStream origin = null;
		ZipOutputStream out = null;

		try
		{
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
			byte data[] = new byte[1024];

			for (String filePathToZip : sourcePathsToZip)
			{
				origin = new BufferedInputStream(new FileInputStream(filePathToZip), 1024);

				// Each entry is named by the file name only. Two sources with the same name give a
				// duplicate entry, which makes putNextEntry throw and the method return false.
				ZipEntry entry = new ZipEntry(filePathToZip.substring(filePathToZip.lastIndexOf(File.separator) + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, 1024)) != -1)
				{
					out.write(data, 0, count);
				}
				origin.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception creating zip: " + e.getMessage(), e);
			return false;
		}
		finally
		{
			if (origin != null)
			{
				try
				{
					origin.close();
				}
				catch (Exception e)
				{
					// Ignore.
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					// Ignore.
				}
			}
		}

		return true;
	}

	public static boolean hasLogoFile(ChannelItem ci)
	{
		// Only the playlist-named file is checked here, whatever the source preferences are.
		if (ci == null || ci.language == null) return false;
		String ld = getLogosDir();
		return (ld != null && (new File(ld + File.separator + ci.language)).isFile());
	}

	public static boolean isAbsolutePath(String p)
	{
		// Only a leading separator is tested, so null or empty strings count as relative.
		return (!TextUtils.isEmpty(p) && (p.charAt(0) == File.separatorChar));
	}
}
