package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.PlaylistSyncThread;

import java.util.TimeZone;

/**
 * Reads one channel's .DAT records into epgStore. firstStart and lastStop keep the earliest start
 * and latest stop stored, or -1 before the first store.
 */
public class EpgBinaryReader {
    public String channelId = null;
    public EpgProgramme currentProgramme = null;
    public byte[] stringData = null;
    public byte[] recordData = null;
    public long firstStart = -1;
    public long lastStop = -1;
    
    
    private void clearBuffers() {
        currentProgramme = null;
        stringData = null;
        recordData = null;
    }
    
    /**
     * Parse .DAT records (12 bytes each, starting at offset 4 of the record buffer).
     * A programme is stored once the start of the next record is known.
     * @return 0 on success, 1 if invalid buffers, 2 on parsing error
     */
    public int parseRecords(long validCreated) {
        if (stringData == null || recordData == null) {
            return 1;
        }
        
        // Offset taken once at the current instant and applied to every record.
        int tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        EpgFile fi = new EpgFile();
        fi.name = channelId;
        fi.url = channelId;
        // The value upsertChannel returns is kept in fi.lastModified and passed to every insertProgramme
        // call.
        fi.lastModified = PlaylistSyncThread.epgStore.upsertChannel(validCreated, fi);
        // Iterate over records buffer
        for (int i = 4; i < recordData.length; i += 12) {
            long start = -1;
            int titleOffset = 0;
            try {
                start = (recordData[i] & 0x00000000000000FFL) |
                        (recordData[i + 1] & 0x00000000000000FFL) << 8 |
                        (recordData[i + 2] & 0x00000000000000FFL) << 16 |
                        (recordData[i + 3] & 0x00000000000000FFL) << 24 |
                        (recordData[i + 4] & 0x00000000000000FFL) << 32 |
                        (recordData[i + 5] & 0x00000000000000FFL) << 40 |
                        (recordData[i + 6] & 0x00000000000000FFL) << 48 |
                        (recordData[i + 7] & 0x00000000000000FFL) << 56;
                start -= 116444736000000000L; // 100-ns intervals since 1601-01-01 -> since 1970
                start /= 10000L; // -> milliseconds
                // Example: at UTC+3 (10800000 ms), a record for 12:00 local is stored as 09:00
                // UTC.
                start -= tzOffset; // [ms] UTC = Local Time – UTC Offset
                
                EpgProgramme ep = new EpgProgramme();
                ep.start = start;
                
                // stop time
                if (currentProgramme != null) {
                    // A programme's stop is the next record's start. The last record has no
                    // successor, so its programme is never stored.
                    currentProgramme.stop = ep.start;
                    PlaylistSyncThread.epgStore.insertProgramme(fi.lastModified, validCreated, currentProgramme);
                    if (firstStart == -1 || firstStart > currentProgramme.start)
                        firstStart = currentProgramme.start;
                    if (lastStop == -1 || lastStop < currentProgramme.stop)
                        lastStop = currentProgramme.stop;
                }
                // parse title
                titleOffset = (recordData[i + 8] & 0xFF) | (recordData[i + 9]  & 0xFF) << 8;
                // The title starts with a 2-byte length, followed by the text bytes.
                int len = stringData[titleOffset] & 0xFF | (stringData[titleOffset + 1] & 0xFF) << 8;
                titleOffset += 2;
                ep.title = new String(stringData, titleOffset, len,
                        JtvEpgParser.countUtf8Chars(stringData, titleOffset, len) > 0 ? "UTF-8" : "CP1251");
                currentProgramme = ep;
            } catch(Exception e) {
                // Programmes already stored stay in epgStore.
                clearBuffers();
                return 2;
            }
        }
        clearBuffers();
        return 0;
    }
}
