package com.valsano.perfectplayer.epg;

import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.util.LogoFileUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Turns a zipped JTV guide archive into rows in the shared EPG store, and can count characters in
 * UTF-8 byte ranges.
 */
public class JtvEpgParser
{
  private static final String LOG_TAG = JtvEpgParser.class.getSimpleName();

  /**
   * Holds characters that mark a file name as mis-decoded. Finding any one of them in a name makes
   * parseJtvEpg call remapChars.
   */
  private static final HashSet<Character> nonCp1251Chars = new HashSet<>();
  private static final HashMap<Character, Character> charMap = new HashMap<>();

  /**
   * Returns -1 if the archive cannot be opened, otherwise the number of channels whose record and
   * string files both parsed. Everything from removeSourceData through restoreProgrammes runs
   * inside one database transaction, so the old data for this source is replaced in a single
   * commit.
   */
  public static int parseJtvEpg(final EpgSource epgSource, PlaylistSyncThread epgSyncThread)
  {
    HashMap<String, EpgBinaryReader> dataMap = new HashMap<>();

    ZipFile zipFile;

    try
    {
      // Reads the archive from the app's private file storage and decodes entry names as CP1251.
      // The true flag lets the Unicode extra fields in an entry override that decoding.
      zipFile = new ZipFile(MainActivity.appContext.getFileStreamPath(epgSource.getArchiveFileName()),
          "CP1251", true);
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG, "Exception", e);
      return -1;
    }

    // Each entry is read fully into memory below, so the archive's total uncompressed size sets
    // the peak memory use.
    final ArrayList<ZipArchiveEntry> fileList = Collections.list(zipFile.getEntries());

    // Sorting by name keeps both files of a channel in a fixed order. For example, "X.ndx" sorts
    // before "X.pdt" because 'n' < 'p', so usually the index file is stored first and the pdt file
    // completes the pair.
    Collections.sort(fileList, new Comparator<ZipArchiveEntry>() {
      @Override
      public int compare(ZipArchiveEntry z1, ZipArchiveEntry z2) {
        return z1.getName() == null ? 0 : z1.getName().compareToIgnoreCase(z2.getName());
      }
    });

    // Every write from here to setTransactionSuccessful is committed together.
    PlaylistSyncThread.epgStore.database.beginTransaction();
    PlaylistSyncThread.epgStore.removeSourceData(epgSource.id, false);

    int numberOfChannels = 0;

    int i = 0;

    long firstChannelStart = -1;
    long lastChannelEnd = -1;

    for (ZipArchiveEntry zipEntry : fileList)
    {
      // The first pass spans 0 to 100 percent with i as its counter. For example, with 40 entries
      // the tenth one reports 9 * 100 / 40 = 22.5.
      LogoFileUtils.reportProgress(i * 100f / fileList.size(), true, epgSyncThread);

      String fileName = zipEntry.getName();
      if (fileName == null)
        continue;

      // A name such as "Канал 1.pdt" that holds none of the marker chars passes through unchanged.
      if (!hasOnlyCp1251Chars(fileName))
      {
        fileName = remapChars(fileName);
      }

      String upperFileName = fileName.toUpperCase();

      int posPdt = upperFileName.indexOf(".PDT");
      int posNdx = upperFileName.indexOf(".NDX");

      // Entries without either extension advance the progress counter and are not added to
      // dataMap.
      if (posPdt == -1 && posNdx == -1)
      {
        i++;
        continue;
      }

      // Both files of a pair must map to the same key. For example, "Channel 1.pdt" and "CHANNEL
      // 1.ndx" both become "CHANNEL_1".
      String baseName = (posPdt != -1) ? fileName.substring(0, posPdt) : fileName.substring(0, posNdx);

      baseName = baseName.replace(' ', '_');

      String fileId = baseName.toUpperCase();

      EpgBinaryReader epgBinaryReader;

      if (dataMap.containsKey(fileId))
      {
        epgBinaryReader = dataMap.get(fileId);
      }
      else
      {
        epgBinaryReader = new EpgBinaryReader();
        epgBinaryReader.channelId = fileId;
      }

      // If a read fails partway, the error is logged and the bytes read so far are still passed to
      // the parser.
      ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

      InputStream stream = null;

      try
      {
        stream = zipFile.getInputStream(zipEntry);

        byte[] buffer = new byte[8192];

        int len;

        // A read that returns 0 ends the loop in the same way as -1 (end of stream).
        while ((len = stream.read(buffer)) > 0)
        {
          dataStream.write(buffer, 0, len);
        }
      }
      catch (Exception e)
      {
        Log.e(LOG_TAG, "Exception", e);
      }
      finally
      {
        if (stream != null)
        {
          try
          {
            stream.close();
          }
          catch (Exception e)
          {
            Log.e(LOG_TAG, "Exception", e);
          }
        }
      }

      byte[] data = dataStream.toByteArray();

      final int DATA_SIZE = data.length;

      // Only a pdt file of at most 65535 bytes is treated as string data. A 70000-byte pdt file
      // and every ndx file go into recordData.
      if (posPdt != -1 && DATA_SIZE <= 65535)
        epgBinaryReader.stringData = data;
      else
        epgBinaryReader.recordData = data;

      // A result of 2 is an error, 1 means the pair is incomplete, and any other value counts as a
      // finished channel.
      int result = epgBinaryReader.parseRecords(epgSource.id);

      // Dropping the reader discards any half-filled pair, so a later file with the same id starts
      // over.
      if (result == 2)
      {
        Log.e(LOG_TAG, "Error parsing file: " + fileName);
        dataMap.remove(fileId);
      }
      else if (result == 1)
      {
        // The other file of this channel's pair is still missing.
        dataMap.put(fileId, epgBinaryReader);
      }
      else
      {
        dataMap.remove(fileId);

        ++numberOfChannels;

        // These track the earliest start and latest stop across all finished channels, with -1
        // meaning none seen yet. They limit the range passed to deleteExpiredProgrammes.
        if (firstChannelStart == -1 || firstChannelStart > epgBinaryReader.firstStart)
          firstChannelStart = epgBinaryReader.firstStart;

        if (lastChannelEnd == -1 || lastChannelEnd < epgBinaryReader.lastStop)
          lastChannelEnd = epgBinaryReader.lastStop;
      }

      i++;
    }

    try
    {
      zipFile.close();
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG, "Exception", e);
    }

    // The second phase reports in fixed quarter steps: 25, 50, 75 and finally 100 percent.
    LogoFileUtils.reportProgress(100f / 4f, false, epgSyncThread);

    // When at least one channel parsed, the source's channels are deleted. When none parsed,
    // restoreChannels is called for the source instead.
    if (numberOfChannels > 0)
      PlaylistSyncThread.epgStore.deleteChannels(epgSource.id);
    else
      PlaylistSyncThread.epgStore.restoreChannels(epgSource.id);

    LogoFileUtils.reportProgress(100f / 4f * 2, false, epgSyncThread);

    // This is 604,800,000 ms before now.
    long lastStartTime = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 7; // one week back

    if (numberOfChannels > 0)
      PlaylistSyncThread.epgStore.deleteExpiredProgrammes(epgSource.id,
          lastStartTime, firstChannelStart, lastChannelEnd);
    else
      PlaylistSyncThread.epgStore.deleteExpiredProgrammes(epgSource.id,
          lastStartTime, 0, 0);

    LogoFileUtils.reportProgress(100f / 4f * 3, false, epgSyncThread);

    PlaylistSyncThread.epgStore.restoreProgrammes(epgSource.id);

    LogoFileUtils.reportProgress(100f, true, epgSyncThread);

    // The commit happens only after every store call above has returned. Closing the prepared
    // statements comes after endTransaction.
    PlaylistSyncThread.epgStore.database.setTransactionSuccessful();
    PlaylistSyncThread.epgStore.database.endTransaction();
    PlaylistSyncThread.epgStore.closeStatements();
    PlaylistSyncThread.epgStore.closeProgrammeStatement();

    Log.i(LOG_TAG, "EPG JTV parsed with " + numberOfChannels + " channels");

    // Zero means the archive opened but no channel pair parsed successfully.
    return numberOfChannels;
  }

  /**
   * Counts the characters encoded in buffer[offset, offset + bytesRead), or returns -1 for bad
   * arguments or malformed data. For example, 0x41 0xD0 0x96 gives 2: 'A' counts as one, then 0xD0
   * & 0xE0 == 0xC0 starts a 2-byte sequence whose 0x96 byte is a valid continuation.
   */
  public static int countUtf8Chars(byte[] buffer, int offset, int bytesRead)
  {
    // Encoding is     Code point (16 进制)
    // 0xxxxxxx        00000000 - 0000007F
    // 110xxxxx 10xxxxxx    00000080 - 000007FF
    // 1110xxxx 10xxxxxx 10xxxxxx    00000800 - 0000FFFF
    // 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx    00010000 - 001FFFFF
    // 111110xx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx    00200000 - 03FFFFFF
    // 1111110x 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 04000000 - 7FFFFFFF

    final int end = offset + bytesRead;

    // The range must end strictly before buffer.length, so a range that reaches the last byte of
    // the buffer returns -1.
    if (buffer == null || offset < 0 || end >= buffer.length)
      return -1;

    int utf8CharsLen = 0;

    while (offset < end)
    {
      ++utf8CharsLen;
      if ((buffer[offset] & 0x80) != 0)
      {
        int valueLen;
        // A lone continuation byte such as 0x80 matches none of these lead patterns and returns
        // -1. So do 0xFE and 0xFF.
        if ((buffer[offset] & 0xe0) == 0xc0)
          valueLen = 2;
        else if ((buffer[offset] & 0xf0) == 0xe0)
          valueLen = 3;
        else if ((buffer[offset] & 0xf8) == 0xf0)
          valueLen = 4;
        else if ((buffer[offset] & 0xfc) == 0xf8)
          valueLen = 5;
        else if ((buffer[offset] & 0xfe) == 0xfc)
          valueLen = 6;
        else
          return -1; // Non-utf8 character.

        // This runs valueLen - 1 times and leaves offset on the last continuation byte. The
        // offset++ below then steps past it.
        while (--valueLen > 0)
        {
          if (++offset >= end)
            return -1; // End of buffer inside a multi-byte sequence.
          if ((buffer[offset] & 0xc0) != 0x80)
            return -1; // Non-utf8 character.
        }
      }
      offset++;
    }
    return utf8CharsLen;
  }


  /**
   * Fills both lookup tables once, when the class loads, before any parse runs.
   */
  static
  {
    nonCp1251Chars.add('\u0402');
    nonCp1251Chars.add('\u0403');
    nonCp1251Chars.add('\u201A');
    nonCp1251Chars.add('\u0453');
    nonCp1251Chars.add('\u201E');
    nonCp1251Chars.add('\u2026');
    nonCp1251Chars.add('\u2020');
    nonCp1251Chars.add('\u2021');
    nonCp1251Chars.add('\u20AC');
    nonCp1251Chars.add('\u2030');
    nonCp1251Chars.add('\u0409');
    nonCp1251Chars.add('\u2039');
    nonCp1251Chars.add('\u040A');
    nonCp1251Chars.add('\u040C');
    nonCp1251Chars.add('\u040B');
    nonCp1251Chars.add('\u040F');
    nonCp1251Chars.add('\u0452');
    nonCp1251Chars.add('\u2018');
    nonCp1251Chars.add('\u201C');
    nonCp1251Chars.add('\u201D');
    nonCp1251Chars.add('\u2022');
    nonCp1251Chars.add('\u2013');
    nonCp1251Chars.add('\u2014');
    nonCp1251Chars.add('\u0098');
    nonCp1251Chars.add('\u2122');
    nonCp1251Chars.add('\u0459');
    nonCp1251Chars.add('\u203A');
    nonCp1251Chars.add('\u045A');
    nonCp1251Chars.add('\u045C');
    nonCp1251Chars.add('\u045B');
    nonCp1251Chars.add('\u045F');
    nonCp1251Chars.add('\u00A0');
    nonCp1251Chars.add('\u040E');
    nonCp1251Chars.add('\u045E');
    nonCp1251Chars.add('\u0408');
    nonCp1251Chars.add('\u00A4');
    nonCp1251Chars.add('\u0490');
    nonCp1251Chars.add('\u00A6');
    nonCp1251Chars.add('\u00A7');
    nonCp1251Chars.add('\u00A9');
    nonCp1251Chars.add('\u00AB');
    nonCp1251Chars.add('\u00AC');
    nonCp1251Chars.add('\u00AD');
    nonCp1251Chars.add('\u00AE');
    nonCp1251Chars.add('\u00B0');
    nonCp1251Chars.add('\u00B1');
    nonCp1251Chars.add('\u0491');
    nonCp1251Chars.add('\u00B5');
    nonCp1251Chars.add('\u00B6');
    nonCp1251Chars.add('\u00B7');
    nonCp1251Chars.add('\u2116');
    nonCp1251Chars.add('\u00BB');
    nonCp1251Chars.add('\u0458');
    nonCp1251Chars.add('\u0405');
    nonCp1251Chars.add('\u0455');

    // Maps characters of CP866 file names that were decoded as CP1251
    // back to the intended Cyrillic letters.
    charMap.put('\u0402', '\u0410');
    charMap.put('\u0403', '\u0411');
    charMap.put('\u201A', '\u0412');
    charMap.put('\u0453', '\u0413');
    charMap.put('\u201E', '\u0414');
    charMap.put('\u2026', '\u0415');
    charMap.put('\u2020', '\u0416');
    charMap.put('\u2021', '\u0417');
    charMap.put('\u20AC', '\u0418');
    charMap.put('\u2030', '\u0419');
    charMap.put('\u0409', '\u041A');
    charMap.put('\u2039', '\u041B');
    charMap.put('\u040A', '\u041C');
    charMap.put('\u040C', '\u041D');
    charMap.put('\u040B', '\u041E');
    charMap.put('\u040F', '\u041F');

    charMap.put('\u0452', '\u0420');
    charMap.put('\u2018', '\u0421');
    charMap.put('\u2019', '\u0422');
    charMap.put('\u201C', '\u0423');
    charMap.put('\u201D', '\u0424');
    charMap.put('\u2022', '\u0425');
    charMap.put('\u2013', '\u0426');
    charMap.put('\u2014', '\u0427');
    charMap.put('\u0098', '\u0428');
    charMap.put('\u2122', '\u0429');
    charMap.put('\u0459', '\u042A');
    charMap.put('\u203A', '\u042B');
    charMap.put('\u045A', '\u042C');
    charMap.put('\u045C', '\u042D');
    charMap.put('\u045B', '\u042E');
    charMap.put('\u045F', '\u042F');

    charMap.put('\u00A0', '\u0430');
    charMap.put('\u040E', '\u0431');
    charMap.put('\u045E', '\u0432');
    charMap.put('\u0408', '\u0433');
    charMap.put('\u00A4', '\u0434');
    charMap.put('\u0490', '\u0435');
    charMap.put('\u00A6', '\u0436');
    charMap.put('\u00A7', '\u0437');
    charMap.put('\u0401', '\u0438');
    charMap.put('\u00A9', '\u0439');
    charMap.put('\u0404', '\u043A');
    charMap.put('\u00AB', '\u043B');
    charMap.put('\u00AC', '\u043C');
    charMap.put('\u00AD', '\u043D');
    charMap.put('\u00AE', '\u043E');
    charMap.put('\u0407', '\u043F');
    charMap.put('\u00B0', '\u043F');

    charMap.put('\u0430', '\u0440');
    charMap.put('\u0431', '\u0441');
    charMap.put('\u0432', '\u0442');
    charMap.put('\u0433', '\u0443');
    charMap.put('\u0434', '\u0444');
    charMap.put('\u0435', '\u0445');
    charMap.put('\u0436', '\u0446');
    charMap.put('\u0437', '\u0447');
    charMap.put('\u0438', '\u0448');
    charMap.put('\u0439', '\u0449');
    charMap.put('\u043A', '\u044A');
    charMap.put('\u043B', '\u044B');
    charMap.put('\u043C', '\u044C');
    charMap.put('\u043D', '\u044D');
    charMap.put('\u043E', '\u044E');
    charMap.put('\u043F', '\u044F');

    charMap.put('\u0440', '\u0401');
    charMap.put('\u0441', '\u0451');
    charMap.put('\u0442', '\u0404');
    charMap.put('\u0443', '\u0454');
    charMap.put('\u0444', '\u0407');
    charMap.put('\u0445', '\u0457');
  }

  private static String remapChars(String s)
  {
    StringBuilder sb = new StringBuilder(s);

    for (int i = 0; i < sb.length(); ++i)
    {
      char c = sb.charAt(i);

      if (charMap.containsKey(c))
        sb.setCharAt(i, charMap.get(c));
    }

    return sb.toString();
  }

  /**
   * Returns false as soon as any char is in nonCp1251Chars. An empty string returns true.
   */
  private static boolean hasOnlyCp1251Chars(String s)
  {
    for (int i = 0; i < s.length(); ++i)
    {
      if (nonCp1251Chars.contains(s.charAt(i)))
        return false;
    }

    return true;
  }
}
