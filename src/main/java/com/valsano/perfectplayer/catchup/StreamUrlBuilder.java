/*
 * Turns a channel's live URL, held in name, plus a programme's begin and end times in epoch
 * milliseconds into a catch-up URL stored on the ChannelItem itself. startPlayback validates the
 * channel and takes the given mode, or asks resolveMode when mode is 0. resolveMode looks at the
 * stream info format, known host fragments and the playlist name. The chosen builder may use
 * stream info templates, a path-rewriting archive URL, timeshift query parameters, a timestamp
 * suffix or a playlist URL rewrite. On success the URL goes into userAgent, begin into addedAt and
 * end into lastPlayedAt (0 for live-edge modes); reset clears these three fields.
 */
package com.valsano.perfectplayer.catchup;

import android.text.TextUtils;

import com.valsano.perfectplayer.model.ChannelItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds catch-up (archive) playback urls for channels.
 */

public class StreamUrlBuilder {
    /**
     * Host fragments that select mode 100 in resolveMode when found in the lowercased channel URL
     * after its first character.
     */
    private static final String[] knownHosts = new String[]{
            "edem.tv", "iptvbot.biz", "iptvbot.net", "iptvbot.ru",
            "iptvspy.me", "iptvspy.net", "iptvspy.ru",
            "iptvzone.me", "iptvzone.net", "iptvzone.ru", "ottclub.mobi", "ottclub.ru",
            "ottv.biz", "ottv.info"
    };

    /**
     * Mode 4 calls this with end set to the current time, so the suffix is the stream delay minus
     * the time elapsed since begin, in whole seconds. Example: delayMillis 7,200,000 with begin
     * 1,800,000 ms ago gives 5,400,000 / 1000 = 5400, so the result is "<url>:timestamp=5400". A
     * missing delay, or elapsed time at least equal to the delay, yields null.
     */
    private static String withTimeshiftParam(String m3u8Url, long begin, long end, ChannelItem channelItem) {
        if ((channelItem != null) && (channelItem.streamInfo != null) && (channelItem.streamInfo.delayMillis > 0)) {
            long timeshiftSec = ((long) (channelItem.streamInfo.delayMillis) - (end - begin)) / 1000;
            if (timeshiftSec <= 0) return null;
            return m3u8Url + ":timestamp=" + Long.toString(timeshiftSec);
        }
        return null;
    }

    // With 'abs', "video.m3u8?" is replaced by "timeshift_abs-<begin>.ts?".
    // Otherwise "-<begin>-<duration>" is inserted before ".m3u8",
    // or "/mpegts?" is replaced by "/timeshift_abs-<begin>.ts?".
    private static String buildTimeshiftUrl(String channelUrl, long beginTime, long endTime, boolean abs) {
        int nPos;
        String newUrl;

        if (abs) {
            // "video.m3u8" is 10 characters long, so substring(nPos + 10) starts at the "?" and
            // keeps the query. If the pattern is absent or at index 0, the code falls through to
            // the other two forms.
            nPos = channelUrl.indexOf("video.m3u8?");
            if (nPos > 0) {
                newUrl = channelUrl.substring(0, nPos) + "timeshift_abs-" + (beginTime / 1000) + ".ts" +
                        channelUrl.substring(nPos + 10);
                return newUrl;
            }
        }
        if ((nPos = channelUrl.indexOf(".m3u8")) > 0) {
            long duration = (endTime - beginTime);
            if (duration <= 0) return null;
            int durationSec = (int) Math.ceil(duration / 1000d);
            if (durationSec <= 0) return null;
            newUrl = channelUrl.substring(0, nPos) + "-" + (beginTime / 1000) + "-" + durationSec +
                    channelUrl.substring(nPos);
            return newUrl;
        } else if ((nPos = channelUrl.indexOf("/mpegts?")) > 0) {
            // "/mpegts" is 7 characters, so the slash before it is kept and the query starts at
            // nPos + 7.
            newUrl = channelUrl.substring(0, nPos + 1) + "timeshift_abs-" + (beginTime / 1000) + ".ts" + channelUrl.substring(nPos + 7);
            return newUrl;
        }
        return null;
    }

    public static void reset(ChannelItem channelItem) {
        if (channelItem == null) return;
        channelItem.userAgent = null;
        channelItem.addedAt = 0;
        channelItem.lastPlayedAt = 0;
    }

    // set proper url onto channelInfo depending on catch-up 'mode'
    public static boolean startPlayback(ChannelItem channelItem, int mode, long beginTime, long endTime) {
        if ((channelItem == null) || channelItem.hidden || TextUtils.isEmpty(channelItem.name)) return false;

        long nowTime = System.currentTimeMillis();

        // Only programmes that began in the past continue. In every later failure after a builder
        // call, userAgent is left null while addedAt and lastPlayedAt keep their earlier values.
        if (beginTime >= nowTime) return false;

        if (mode == 0) mode = resolveMode(channelItem);

        switch (mode) {
            case 0:
            default:
                return false;
            case 1: { // archive by time; templates
                if (channelItem.streamInfo == null) return false;
                channelItem.userAgent = channelItem.streamInfo.buildUrl(beginTime, endTime, nowTime);
                if (channelItem.userAgent == null) return false;
                channelItem.addedAt = beginTime;
                channelItem.lastPlayedAt = endTime;
                return true;
            }
            case 2: { // parse live url; templates
                if (channelItem.streamInfo == null) return false;
                channelItem.userAgent = channelItem.streamInfo.buildUrl(beginTime, endTime, nowTime);
                if (channelItem.userAgent == null) return false;
                // Mode 2 treats the template result as a suffix to the live URL, whereas mode 1
                // uses it as the whole URL.
                channelItem.userAgent = channelItem.name + channelItem.userAgent;
                channelItem.addedAt = beginTime;
                channelItem.lastPlayedAt = endTime;
                return true;
            }
            case 3:  // archive by time interval
                channelItem.userAgent = buildArchiveUrl(channelItem.name, beginTime, endTime, channelItem);
                if (channelItem.userAgent == null) return false;
                channelItem.addedAt = beginTime;
                channelItem.lastPlayedAt = endTime;
                return true;
            case 100: // dynamic timeshift; edemtv
                // Modes 100 and 101 play from begin up to the present, so endTime is unused and
                // lastPlayedAt is 0; both times are sent as Unix seconds.
                channelItem.userAgent = channelItem.name + "?utc=" + (beginTime / 1000) + "&lutc=" + (nowTime / 1000);
                channelItem.addedAt = beginTime;
                channelItem.lastPlayedAt = 0;
                return true;
            case 101: // dynamic timeshift; ottclub
                channelItem.userAgent = channelItem.name + "?timeshift=" + (beginTime / 1000) + "&timenow=" + (nowTime / 1000);
                channelItem.addedAt = beginTime;
                channelItem.lastPlayedAt = 0;
                return true;
            case 4: {  // dynamic timeshift by timestamp
                channelItem.userAgent = withTimeshiftParam(channelItem.name, beginTime, nowTime, channelItem);
                if (channelItem.userAgent == null) return false;
                channelItem.addedAt = beginTime;
                channelItem.lastPlayedAt = 0;
                return true;
            }
            case 5:
            case 6: // rewrite playlist url with begin/duration or timeshift_abs
                channelItem.userAgent = buildTimeshiftUrl(channelItem.name, beginTime, endTime, (mode == 6));
                if (channelItem.userAgent == null) return false;
                channelItem.addedAt = beginTime;
                channelItem.lastPlayedAt = endTime;
                return true;
        }
    }

    public static int resolveMode(ChannelItem channelItem) {
        // Any stream info format other than 1000 is returned unchecked, and unknown values then
        // fail in startPlayback's switch. After that come the host fragments, then the playlist
        // name keywords, and only then does format 1000 fall back to 100. A result of 0 disables
        // catch-up.
        if ((channelItem == null) || channelItem.hidden || TextUtils.isEmpty(channelItem.name)) return 0;

        if ((channelItem.streamInfo != null) && (channelItem.streamInfo.format != 1000))
            return channelItem.streamInfo.format;

        final String lowUrl = channelItem.name.toLowerCase();

        for (String host : knownHosts) {
            if (lowUrl.indexOf(host) > 0) return 100;
        }

        if ((lowUrl.indexOf("ott.watch") > 0) || (lowUrl.indexOf("spacetv.in") > 0)) {
            return 101;
        }
        if (channelItem.programInfo != null) {
            String lowPlaylistName = channelItem.programInfo.name;
            if (lowPlaylistName != null) {
                lowPlaylistName = lowPlaylistName.toLowerCase();
                if (lowPlaylistName.contains("edem")) return 100;
                if (lowPlaylistName.contains("ottclub")) return 101;
            }
        }

        if ((channelItem.streamInfo != null) && (channelItem.streamInfo.format == 1000))
            return 100;

        return 0; // catch-up disabled
    }

    private static String buildArchiveUrl(String m3u8Url, long begin, long end, ChannelItem channelItem) {
        long duration = (end - begin);
        if (duration <= 0) return null;

        int nPos1, nPos2, nPos3;
        int nUrlMode = 1;

        // determine playlist url mode
        nPos1 = m3u8Url.indexOf("/live/");
        if (nPos1 <= 0) {
            nPos1 = m3u8Url.indexOf("://");
            if (nPos1 <= 0) return null;
            if (m3u8Url.length() <= (nPos1 + 4)) return null;
            nUrlMode = 2;
            // Searching from nPos1 + 4 skips "://" and at least one host character, so the slash
            // found ends the host.
            nPos1 = m3u8Url.indexOf("/", nPos1 + 4);
            if (nPos1 <= 0) return null;
        }

        String processedM3u8Url = m3u8Url.substring(0, nPos1) + "/streaming/timeshift.php?username=";
        if (m3u8Url.length() <= (nPos1 + 1)) return null;

        if (nUrlMode == 1)
        {
            // skip the "live" path segment
            nPos1 = m3u8Url.indexOf("/", nPos1 + 1);
            if (nPos1 < 0) return null;
            if (m3u8Url.length() <= (nPos1 + 1)) return null;
        }

        nPos2 = m3u8Url.indexOf("/", nPos1 + 1);
        if (nPos2 < 0) return null;

        processedM3u8Url += m3u8Url.substring(nPos1 + 1, nPos2) + "&password=";
        if (m3u8Url.length() <= (nPos2 + 1)) return null;
        nPos3 = m3u8Url.indexOf("/", nPos2 + 1);
        if (nPos3 < 0) return null;
        processedM3u8Url += m3u8Url.substring(nPos2 + 1, nPos3) + "&stream=";
        if (m3u8Url.length() <= (nPos3 + 1)) return null;

        if (nUrlMode == 1)
        {
            nPos1 = m3u8Url.indexOf(".", nPos3 + 1);
            if (nPos1 < 0) return null;
            processedM3u8Url += m3u8Url.substring(nPos3 + 1, nPos1) + "&start=";
        } else
            processedM3u8Url += m3u8Url.substring(nPos3 + 1) + "&start=";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Rounds up to whole minutes, so a 90 s programme gives ceil(1.5) = 2.
        int durationMin = (int) Math.ceil(duration / 60000d);
        if (durationMin <= 0) return null;

        long startTimeUTC = begin;
        if ((channelItem != null) && (channelItem.streamInfo != null))
        try { // hack: diff from UTC time
            // The template is read as whole hours added to the start time, so "3" adds 10,800,000
            // ms. Values beyond ±24 become 0, and a non-numeric template throws and is ignored,
            // leaving begin unchanged.
            String parameter = channelItem.streamInfo.template;
            if (!TextUtils.isEmpty(parameter)) {
                int timeAdjustment = Integer.parseInt(parameter);
                if (timeAdjustment > 24) timeAdjustment = 0; // limit adjustment to +/-24 hrs
                else if (timeAdjustment < -24) timeAdjustment = 0;
                startTimeUTC += (timeAdjustment * 3600000);
            }
        } catch (Exception e) {
            // ignore
        }

        processedM3u8Url += sdf.format(new Date(startTimeUTC)) + "&duration=" + durationMin;

        return processedM3u8Url;
    }

}
