/*
 * Holds one playlist channel's metadata and caches which EPG programme is airing now and which one
 * follows it. refresh or refreshAt scans the attached epgSchedule and fills currentProgram,
 * nextProgram, currentIndex, currentStart and currentEnd, which callers read afterwards. The cache
 * is reused until the cached programme stops being active. Channels are ordered by sortIndex
 * through compareTo, and isSameChannel matches two items by hidden flag, uniqueKey and name.
 */
package com.valsano.perfectplayer.model;

import com.valsano.perfectplayer.catchup.CatchupUrlTemplate;
import com.valsano.perfectplayer.epg.EpgFile;
import com.valsano.perfectplayer.epg.EpgProgramme;

public class ChannelItem implements Comparable<ChannelItem> {

    public PlaylistEntry programInfo = null;

    public boolean hidden = false;
    public String name = null;
    public String shortName = null;
    public String streamUrl = null;
    public String logoUrl = null;
    public boolean enabled = false;
    public String groupTitle = null;
    public String epgChannelId = null;
    public String category = null;
    public String language = null;
    public int channelNumber = 0;
    public String country = null;
    public String website = null;
    public String uniqueKey = null;
    public boolean favorite = false;
    public String tvgName = null;
    public String tvgLogo = null;
    public String tvgGroup = null;
    public String tvgId = null;
    public int sortIndex = 0; //used for ordering in compareTo
    public boolean catchupEnabled = false;
    public boolean recordable = false;
    public int timeShiftHours = 0;
    public String userAgent = null;
    public long addedAt = 0;
    public long lastPlayedAt = 0;
    public CatchupUrlTemplate streamInfo = null;
    public String urlSuffix = null; //appended to the stream url (name) by VideoPlayer.getMediaUrl
    public int watchCount = 0; //play count of the media url, set by ChannelListPanel for sorting; not copied

    public EpgFile epgSchedule = null;

    //Caching the current program/next program and their corresponding start/end timestamps
    public long currentStart = 0;
    public long currentEnd = 0;
    /**
     * currentIndex is the position of currentProgram in epgSchedule.programs, or -1 when nothing
     * is cached; clearCurrent puts all cached fields back to these defaults.
     */
    public int currentIndex = -1;
    public EpgProgramme currentProgram = null;
    public EpgProgramme nextProgram = null;

    public ChannelItem() {
    }

    //Copy constructor; the cached program fields are not copied
    public ChannelItem(ChannelItem obj) {
        // A null source leaves every field at its default, exactly like the no-argument
        // constructor.
        if (obj == null)
            return;

        // Object fields such as programInfo, epgSchedule and streamInfo are assigned by reference,
        // so the copy shares those objects with the source.
        programInfo = obj.programInfo;
        hidden = obj.hidden;
        name = obj.name;
        shortName = obj.shortName;
        streamUrl = obj.streamUrl;
        logoUrl = obj.logoUrl;
        enabled = obj.enabled;
        groupTitle = obj.groupTitle;
        epgChannelId = obj.epgChannelId;
        category = obj.category;
        language = obj.language;
        channelNumber = obj.channelNumber;
        country = obj.country;
        website = obj.website;
        uniqueKey = obj.uniqueKey;
        favorite = obj.favorite;
        tvgName = obj.tvgName;
        tvgLogo = obj.tvgLogo;
        tvgGroup = obj.tvgGroup;
        tvgId = obj.tvgId;
        sortIndex = obj.sortIndex;
        catchupEnabled = obj.catchupEnabled;
        epgSchedule = obj.epgSchedule;
        recordable = obj.recordable;
        timeShiftHours = obj.timeShiftHours;
        userAgent = obj.userAgent;
        addedAt = obj.addedAt;
        lastPlayedAt = obj.lastPlayedAt;
        streamInfo = obj.streamInfo;
        urlSuffix = obj.urlSuffix;
    }

    /**
     * Active means start <= now < stop, a half-open interval: a programme from 1000 to 2000 is
     * active at 1999 but not at 2000. A zero start or stop counts as unknown and is never active.
     */
    private boolean isProgramActive(EpgProgramme program, long now) {
        if (program == null || program.start == 0 || program.stop == 0)
            return false;

        return (program.start <= now && program.stop > now);
    }

    private void clearCurrent() {
        currentStart = 0;
        currentEnd = 0;
        currentIndex = -1;
        currentProgram = null;
        nextProgram = null;
    }

    @Override
    public int compareTo(ChannelItem obj) {
        // Comparing explicitly instead of subtracting keeps the sign correct even for extreme
        // sortIndex values.
        if (this.sortIndex == obj.sortIndex)
            return 0;

        return (this.sortIndex < obj.sortIndex) ? -1 : 1;
    }

    public void refresh() {
        refreshAt(0);
    } //current time

    /**
     * A timestamp of 0 means the current wall-clock time in milliseconds, so programme start and
     * stop values must be in the same unit for the comparisons to hold.
     */
    public void refreshAt(long timestamp) {
        // Without a schedule the cache is emptied, so programmes from an earlier schedule are not
        // kept.
        if (epgSchedule == null) {
            clearCurrent();
            return;
        }

        if (timestamp == 0)
            timestamp = System.currentTimeMillis();

        // Fast path: while the cached programme still covers the timestamp, the cached current and
        // next programmes are kept without rescanning.
        if (isProgramActive(currentProgram, timestamp))
            return;

        clearCurrent();

        // The first active entry becomes current, and the next usable entry after it in list order
        // becomes nextProgram, after which the loop stops. If no entry is active, both stay null
        // and currentIndex stays -1.
        for (int i = 0; i < epgSchedule.programs.size(); ++i) {
            // Entries without a title or with a zero start or stop are skipped, both as current
            // and as next candidates.
            if (epgSchedule.programs.get(i).title == null)
                continue;

            if (epgSchedule.programs.get(i).start == 0 || epgSchedule.programs.get(i).stop == 0)
                continue;

            if (currentProgram != null) {
                nextProgram = epgSchedule.programs.get(i);
                break;
            }

            if (isProgramActive(epgSchedule.programs.get(i), timestamp)) {
                currentIndex = i;
                currentProgram = epgSchedule.programs.get(i);
                currentStart = epgSchedule.programs.get(i).start;
                currentEnd = epgSchedule.programs.get(i).stop;
            }
        }
    }

    /**
     * Two items match when their hidden flags agree and both uniqueKey and name are equal, with
     * two nulls counting as equal; other fields such as streamUrl are not compared.
     */
    public boolean isSameChannel(ChannelItem obj) {
        if (obj == null)
            return false;

        if (hidden != obj.hidden)
            return false;

        if (uniqueKey == null && obj.uniqueKey == null || uniqueKey != null && uniqueKey.equals(obj.uniqueKey)) {
            if (name == null && obj.name == null || name != null && name.equals(obj.name))
                return true;
        }
        return false;
    }
}
