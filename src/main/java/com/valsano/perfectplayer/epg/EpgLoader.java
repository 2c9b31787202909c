/*
 * Links channels to EPG data in the SQLite store in two passes. loadChannelMatches reads the
 * epg_channel rows of one source group into a static sorted list, which matchesChannel then
 * searches. It also marks channels whose logoUrl appears as a tvg id and applies custom mappings
 * from CustomEpgStore to each channel. loadProgrammes then looks up each channel's candidate
 * epg_channel rows and their programmes, shifts the times and attaches the result as the channel's
 * epgSchedule. The static list is read and replaced only under the EpgLoader class lock, and both
 * passes report progress through LogoFileUtils.reportProgress.
 */
package com.valsano.perfectplayer.epg;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class EpgLoader {
    // NOTE: all static methods should be synchronized around the same lock!!!
    private PlaylistSyncThread app = null;

    /**
     * Mappings from the last loadChannelMatches query, in tvg_name, num_pref, id_user order. The
     * field is null until that method first runs, and it is replaced whole rather than edited, so
     * readers holding the lock see either the old list or the new one.
     */
    private static ArrayList<ChannelMapping> matchedChannels = null;
    
    
    /**
     * Calls CustomEpgStore.load() before either pass runs; both passes later read mappings through
     * CustomEpgStore.getMapping.
     */
    public EpgLoader(PlaylistSyncThread app) {
        this.app = app;
        CustomEpgStore.load();
    }

    
    /**
     * Returns the shared list itself rather than a copy.
     */
    public static ArrayList<ChannelMapping> getMatchedChannels() {
        synchronized (EpgLoader.class) {
            return matchedChannels;
        }
    }

    
    /**
     * Binary search assumes the list is ordered the way ChannelMapping compares. An exact hit
     * matches. On a miss, when cm has no EPG id, the entry at the insertion point is the first one
     * sorting after cm; if that entry has the same tvg name, it still counts as a match. Example:
     * a miss returning -3 gives insertion point 2, so entry 2 is checked.
     */
    public static boolean matchesChannel(ChannelMapping  cm) {
        synchronized (EpgLoader.class) {
            if (matchedChannels == null || cm == null || cm.getTvgName() == null) {
                return false;
            } else {
                int idx = Collections.binarySearch(matchedChannels, cm);
                if (idx >= 0) {
                    return true;
                } else if (cm.getEpgId() == null) {
                    idx = -(idx + 1); // returned insertion point;
                    if (idx < matchedChannels.size() && cm.getTvgName().equals(matchedChannels.get(idx).getTvgName()))
                        return true;
                }
                return false;
            }
        }
    }
    
    
    /**
     * Returns the number of epg_channel rows read. With userOnly, only user sources (num_pref=-1)
     * are read; otherwise only sources with num_pref>=0 are read. This method only ever sets
     * enabled to true, never to false.
     */
    public int loadChannelMatches(ArrayList<ChannelItem> channels, boolean userOnly) {
    	int totalAll = 0;
        ArrayList<ChannelMapping> matched = new ArrayList<ChannelMapping>();
        HashSet<String> epgIds = new HashSet<String>();
        
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ec.tvg_id, ec.tvg_name, es.id_user FROM epg_channel ec, epg_source es ")
          .append("WHERE ec.id_epg_source=es.id ").append(userOnly ? "AND es.num_pref=-1 " : "AND es.num_pref>=0 ")
          .append("ORDER BY ec.tvg_name, es.num_pref, es.id_user");
        Cursor c = PlaylistSyncThread.epgStore.database.rawQuery(sb.toString(), null);
        // totalAll is non-zero whenever the loop body runs, so the percentage below never divides
        // by zero.
        totalAll = c.getCount();
        if (c.moveToFirst()) {
        	int count = 0;
            do {
                String tvgId = c.getString(0);
                if (tvgId != null)
                    epgIds.add(tvgId);
                matched.add(new ChannelMapping(c.getString(1), c.getString(2)));
                // Progress counts the rows finished so far: row index 50 of 200 reports 25%. The
                // final 100% report comes after the channel loop.
                float currPercent = count * 100.0f / totalAll;
                LogoFileUtils.reportProgress(currPercent, false, app);
                count++;
            } while (c.moveToNext());
        }
        c.close();
        // The whole list is built before it is published in one assignment, so matchesChannel
        // never sees a partial list.
        synchronized (EpgLoader.class) {
            matchedChannels = matched;
        }

        for (ChannelItem channel : channels) {
            ChannelMapping m = CustomEpgStore.getMapping(channel.uniqueKey);
            
            // A custom mapping moves the old groupTitle into category if category is unset. It
            // then overwrites groupTitle with the mapped tvg name and epgChannelId with the mapped
            // EPG id.
            if (m != null) {
                if (channel.category == null)
                    channel.category = channel.groupTitle;
                channel.groupTitle = m.getTvgName();
                channel.epgChannelId = m.getEpgId();
            }
            
            // logoUrl serves as the channel's tvg id, here and in the ec.tvg_id lookup of
            // loadProgrammes.
            String tvgId = channel.logoUrl;
            if (tvgId != null && epgIds.contains(tvgId))
                channel.enabled = true;
        }
        LogoFileUtils.reportProgress(100.0f, true, app);
        return totalAll;
    }
    
    
    /**
     * 
     * @param channels Channels to load schedules for
     * @param userOnly True to use user EPG sources (num_pref=-1) without custom mappings, false for the other sources
     * @param prependLast True to process only channels that already have a schedule, reusing its object
     * @param forceAll True to load the full schedule without time window and without progress reports
     * @param loadFirstOnly True to fill channel info only, with an empty programme list
     * @return Number of loaded schedules
     */
    public int loadProgrammes(ArrayList<ChannelItem> channels, boolean userOnly, boolean prependLast, boolean forceAll, boolean loadFirstOnly) {
    	if (channels.size() == 0)
    		return 0;
    	
    	int totalDone = 0;
        // Decides whether a channel with no programmes in the window still gets an empty schedule
        // carrying the first candidate row's channel info.
        boolean fillEmpty = LogoFileUtils.isLogoSourceEnabled(3);
        long time = System.currentTimeMillis();
        int channelNumber = -1;
        EpgFile lastLoaded = null;

        for (ChannelItem channel : channels) {
            channelNumber++;
            // With prependLast, channels without a schedule are skipped and the existing EpgFile
            // is refilled in place. Otherwise lastLoaded stays null, so each channel gets a new
            // EpgFile.
            if (prependLast) {
                if (channel.epgSchedule == null)
                    continue;
                lastLoaded = channel.epgSchedule;
            }
            // The schedule is cleared first, so a channel whose lookup finds nothing ends with a
            // null schedule.
            channel.epgSchedule = null;

            // Use custom mapping if any
            ChannelMapping m = userOnly ? null : CustomEpgStore.getMapping(channel.uniqueKey);
            if (channel.logoUrl != null || channel.groupTitle != null || m != null) {
                StringBuilder sb = new StringBuilder();
                if (userOnly) {
                    sb.append("SELECT ec.id, ec.tvg_id, ec.tvg_name, ec.icon, es.shift FROM epg_channel ec, epg_source es ")
                      .append("WHERE ec.id_epg_source=es.id").append(" AND es.num_pref=-1");
                } else {
                    sb.append("SELECT ec.id, ec.tvg_id, ec.tvg_name, ec.icon, es.shift FROM epg_channel ec, epg_source es ")
                      .append("WHERE ec.id_epg_source=es.id").append(" AND es.num_pref>=0");
                }

                if (m != null) {
                    String tvgName = m.getTvgName();
                    String tvgId = m.getEpgId();
                    // This continue also skips this channel's progress report.
                    if (tvgName == null || tvgId == null)
                        continue; // just in case
                    sb.append(" AND ec.tvg_name=").append(DatabaseUtils.sqlEscapeString(tvgName))
                      .append(" AND es.id_user=").append(DatabaseUtils.sqlEscapeString(tvgId));
                } else {
                    // Without a mapping, epg_channel rows match on tvg id (logoUrl) or on tvg name
                    // (groupTitle). Rows are ordered so that sources with a lower num_pref are
                    // tried first.
                    sb.append(" AND (");
                    if (channel.logoUrl != null) {
                        sb.append("ec.tvg_id=").append(DatabaseUtils.sqlEscapeString(channel.logoUrl));
                    }
                    if (channel.groupTitle != null) {
                        if (channel.logoUrl != null)
                            sb.append(" OR ");
                        sb.append("ec.tvg_name=").append(DatabaseUtils.sqlEscapeString(channel.groupTitle));
                    }
                    sb.append(")");
                    sb.append(" ORDER BY es.num_pref, es.id_user");
                }
                Cursor c = PlaylistSyncThread.epgStore.database.rawQuery(sb.toString(), null);
                if (c.moveToFirst()) {
                    // Only the first row is used here. name receives the tvg_id column, url
                    // receives the tvg_name column and fileName receives the icon column, the same
                    // layout as in the other branches.
                    if (loadFirstOnly) {
                        EpgFile i = lastLoaded == null ? new EpgFile() : lastLoaded;
                        i.name = c.getString(1);
                        i.url = c.getString(2);
                        i.fileName = c.getString(3);
                        i.programs = new ArrayList<EpgProgramme>(0);
                        channel.epgSchedule = i;
                        totalDone++;
                    } else {
                        // 1-based cursor position
                        int rowNumber = 1;
                        boolean loaded = false;
                        do {
                            sb.setLength(0);
                            // The shift in milliseconds is the channel's channelNumber plus the
                            // source's shift hours. For example, 1 + 2 gives 3 hours, or 10800000
                            // ms, added to every stored start and stop.
                            int shift = (channel.channelNumber + c.getInt(4)) * 60 * 60 * 1000;
                            sb.append("SELECT title, start, stop, category, description FROM epg_programme ")
                              .append("WHERE id_epg_channel=").append(c.getLong(0));
                            // Stored times are unshifted, so the window bounds subtract the shift.
                            // With a 1-hour shift, stop must be at least now minus 7 hours, which
                            // keeps programmes whose shifted stop is at most 6 hours back.
                            if (!forceAll) {
                                // 6 hours back, 12 hours ahead
                                sb.append(" AND stop>=").append(time - 21600000L - shift)
                                .append(" AND start<").append(time + 43200000L - shift);
                            }
                            sb.append(" ORDER BY start");
                            Cursor programmes = PlaylistSyncThread.epgStore.database.rawQuery(sb.toString(), null);
                            // The first candidate row with any programmes in the window wins, and
                            // setting loaded ends the loop over candidates.
                            if (programmes.moveToFirst()) {
                                totalDone++;
                                ArrayList<EpgProgramme> p = new ArrayList<EpgProgramme>();
                                do {
                                    EpgProgramme ep = new EpgProgramme();
                                    ep.title = programmes.getString(0);
                                    ep.start = programmes.getLong(1) + shift;
                                    ep.stop = programmes.getLong(2) + shift;
                                    ep.category = programmes.getString(3);
                                    ep.description = programmes.getString(4);
                                    p.add(ep);
                                } while (programmes.moveToNext());
                                EpgFile i = lastLoaded == null ? new EpgFile() : lastLoaded;
                                i.name = c.getString(1);
                                i.url = c.getString(2);
                                i.fileName = c.getString(3);
                                i.programs = p;
                                channel.epgSchedule = i;
                                loaded = true;
                            } else {
                                // add empty EPG using 1st icon
                                if (fillEmpty && rowNumber >= c.getCount()) {
                                    if (rowNumber == 1 || c.moveToFirst()) {
                                        EpgFile i = lastLoaded == null ? new EpgFile() : lastLoaded;
                                        i.name = c.getString(1);
                                        i.url = c.getString(2);
                                        i.fileName = c.getString(3);
                                        i.programs = new ArrayList<EpgProgramme>(0);
                                        channel.epgSchedule = i;
                                        totalDone++;
                                        programmes.close();
                                        break;
                                    }
                                }
                            }
                            rowNumber++;
                            programmes.close();
                        } while (!loaded && c.moveToNext());
                    }
                }
                c.close();
            }
            // Progress counts the channels before this one: the channel at index 2 of 4 reports
            // 50%.
            if (!forceAll) {
	            float currPercent = channelNumber * 100.0f / channels.size();
	            LogoFileUtils.reportProgress(currPercent, false, app);
            }
        }
        
        if (!forceAll) {
	        LogoFileUtils.reportProgress(100.0f, true, app);
        }
        
        // Counts the channels given a schedule, including empty ones.
        return totalDone;
    }
}
