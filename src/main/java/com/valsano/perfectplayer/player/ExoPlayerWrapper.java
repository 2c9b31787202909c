/*
 * Wraps an ExoPlayer-based player behind the PlayerEngine interface, from building a media source
 * for a URL or channel to reporting tracks, position, buffer level and format text. openChannel
 * resets state through initPlayback, builds the source in buildMediaSource and creates the player
 * in preparePlayer. The PlaybackEventListener then drives the rest: the first ready state runs
 * loadTracks once, which fills the audio and text name lists and restores per-URL settings from
 * PlayedUrlStore. The getters and setters all read or change the same state flags and the current
 * player. Delayed main-thread tasks that match the display refresh rate and re-enable audio
 * compare a captured renderer factory or serial number, so tasks left over from an earlier player
 * or selection do nothing.
 */
package com.valsano.perfectplayer.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.ViewGroup;

import c.b.a.a.b0;
import c.b.a.a.h1.e0;
import c.b.a.a.h1.f0;
import c.b.a.a.h1.u;
import c.b.a.a.h1.y;
import c.b.a.a.i1.k;
import c.b.a.a.k0;
import c.b.a.a.k1.h0;
import c.b.a.a.l0;
import c.b.a.a.m0;
import c.b.a.a.t;
import c.b.a.a.v0;
import c.b.a.a.w;
import c.b.a.a.w0;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.p;
import com.google.android.exoplayer2.upstream.q;
import com.google.android.exoplayer2.upstream.s;
import com.google.android.exoplayer2.video.r;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.playback.FrameRateRenderersFactory;
import com.valsano.perfectplayer.util.CenteredLayout;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Engine built on a single player instance that is created per channel open and dropped in
 * releasePlayer; the secondary host variant mutes audio, skips refresh-rate matching and lays out
 * its own picture-in-picture rectangle.
 */
class ExoPlayerWrapper extends PlayerEngine {
    private static final String TAG = "f";

    /**
     * One row per buffer level, picked by getBufferIndex in preparePlayer: the first four columns
     * go in order to the load-control builder's four-int call and the fifth is the byte target;
     * for example row 1 passes 30000, 45000, 2500, 5000 and 30 * 1048576 = 31457280 bytes.
     */
    private static final int[][] BUFFER_CONFIGS = {
            {    15000,    30000,   2500,   5000,  15 * 1048576 },
            {    30000,    45000,   2500,   5000,  30 * 1048576 },
            {    60000,    75000,   2500,   5000,  60 * 1048576 },
            {   120000,   135000,   2500,   5000, 120 * 1048576 },
    };

    /**
     * Created anew in preparePlayer for each player and set to null in releasePlayer, so code that
     * reads it outside a try block first checks it for null.
     */
    private c.b.a.a.j1.c_2 trackSelector;

    /**
     * Denominator of the buffer percentage in getFrameRate; preparePlayer sets it from the chosen
     * BUFFER_CONFIGS row and the loading listener replaces it with any positive allocator value
     * seen when loading stops.
     */
    private int targetBufferBytes = 0;

    /**
     * Null whenever no channel is being played; every public getter guards with started/loading or
     * a null check before using it.
     */
    private v0 player = null;

    /**
     * Built once in the constructor and reused by every player and by the SmoothStreaming and DASH
     * source factories.
     */
    private q dataSourceFactory = null;

    private c.b.a.a.j1.g.b_2 bandwidthMeter = null;

    /**
     * The allocator handed to the load control, kept so getFrameRate and the loading listener can
     * read its d() value.
     */
    private p allocator = null;

    /**
     * Reused scratch window filled by the timeline in getPosition, so no object is allocated per
     * position query.
     */
    private w0.b_2 window = null;

    /**
     * Holds the FrameRateRenderersFactory only when refresh-rate matching is on; scheduleRetry
     * treats null as nothing to do and compares its captured copy with this field to notice that
     * the player changed.
     */
    FrameRateRenderersFactory audioRenderer = null;

    private PlaybackEventListener playbackListener = null;

    private VideoSizeListener videoListener = null;

    // Subtitles output
    private k textOutput = null;

    // Reported pixel aspect ratio of the video
    private float pixelAspectRatio = 1.0f;

    // ExoPlayer audio renderer index
    int audioTrackIndex = -1;

    // ExoPlayer subtitles renderer index
    private int textRendererIndex = -1;

    // Currently selected audio group index
    private int audioGroupIndex = -1;

    // Position at the start of playback, subtracted from the reported position
    private long positionOffset = 0;

    // True for HLS sources
    private boolean isAdaptive = false;

    // True once the frame rate check has been scheduled
    private boolean retryScheduled = false;

    // Detected video frame rate, -1 if not known yet
    float bufferedFraction = -1;

    // Aspect ratio of the laid out video
    private Rational aspectRatio = null;

    // Increased on each audio track switch so only the latest delayed task acts
    private int seekSerial = 0;

    /**
     * Builds the listeners and the long-lived data-source factory, bandwidth meter and window;
     * only a primary engine (no host, or a host that is not secondary) gets a text output.
     */
    public ExoPlayerWrapper(VideoPlayer visualizer) {
        super(visualizer);
        playbackListener = new PlaybackEventListener();
        videoListener = new VideoSizeListener();
        if (visualizer == null || !visualizer.isSecondary()) {
            textOutput = new k() {
                @Override
                public void a(List<c.b.a.a.i1.b_2> cues) {
                    // Cues are passed on as event 9 only while the host neither crops nor locks
                    // the ratio, so subtitles are suppressed in those layouts.
                    if (visualizer == null || (!visualizer.isCropEnabled() && !visualizer.isRatioLocked())) {
                        notifyListener(9, cues);
                    }
                }
            };
        }
        dataSourceFactory = new q.b_2(MainActivity.appContext).a();
        bandwidthMeter = new c.b.a.a.j1.a_2.d_2();
        window = new w0.b_2();
    }

    /**
     * Builds the request header map: the user agent comes from the channel's shortName, else from
     * the user-agent preference, and an empty value adds no entry. The channel's streamUrl, when
     * present, is put under x-forwarded-for. Returns null when neither applies, for example with
     * no channel and an empty preference, which makes callers fall back to their default user
     * agent.
     */
    private Map<String, String> getRequestHeaders() {
        String userAgent = null;
        if (currentChannel != null) {
            userAgent = currentChannel.shortName;
        }
        if (userAgent == null) {
            // Get user agent from preferences
            userAgent = MainActivity.prefs.getString("pref_key_user_agent", null);
        }
        Map<String, String> headers;
        if (TextUtils.isEmpty(userAgent)) {
            headers = null;
        } else {
            headers = new HashMap<>();
            headers.put("user-agent", userAgent);
        }
        if (currentChannel != null && currentChannel.streamUrl != null) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("x-forwarded-for", currentChannel.streamUrl);
        }
        return headers;
    }

    /**
     * Reports an ended or idle player by switching with code 5, without the two flags that error
     * paths set.
     */
    private void notifyStopped() {
        switchChannel(5, false, false);
    }

    /**
     * Every player error goes through the same switchChannel(10, true, true) path used by all
     * caught exceptions in this class; always returns true.
     */
    private boolean onError() {
        switchChannel(10, true, true);
        return true;
    }

    /**
     * Loads the available tracks
     */
    private void loadTracks() {
        // Clearing loading first matters: getPosition, used below for the position offset, returns
        // 0 while loading is true.
        loading = false;
        audioNames.clear();
        subtitleNames.clear();
        audioIndexes.clear();
        videoNames.clear();
        videoIndexes.clear();
        // Lists stay empty when no track selector or mapped track info exists, and all later steps
        // still run.
        c.b.a.a.j1.e_2.a_2 mappedTrackInfo = trackSelector != null? trackSelector.c() : null;
        if(mappedTrackInfo != null) {
            // Loop through all track groups.
            for (int i = 0, t = mappedTrackInfo.a(); i < t; i++) {
                f0 trackGroups = mappedTrackInfo.b(i);
                if(trackGroups == null || trackGroups.a == 0) {
                    continue;
                }
                // The player's a(i) value for renderer i chooses the branch; if several renderers
                // report 1 or 3, the last one wins the stored index.
                switch (player.a(i)) {
                    case 1:
                        // Audio
                        audioTrackIndex = i;
                        for (int groupIndex = 0, l = trackGroups.a; groupIndex < l; groupIndex++) {
                            e0 group = trackGroups.a(groupIndex);
                            if (group == null) {
                                continue;
                            }
                            // Get the names.
                            String names = null;
                            String descriptions = null;
                            for (int formatIndex = 0, k = group.a; formatIndex < k; formatIndex++) {
                                b0 format = group.a(formatIndex);
                                if (format == null) {
                                    continue;
                                }
                                names = (names == null? "" : names + ", ") + (format.A == null? "und" : format.A);
                                // Each entry of the second list is the comma-joined
                                // getAudioDescription text of a group's formats; a format without
                                // a mime type adds the text null.
                                descriptions = (descriptions == null? "" : descriptions + ", ") + getAudioDescription(format);
                            }
                            // audioNames, audioIndexes and subtitleNames each get exactly one
                            // entry per audio group, in the same order. selectAudioTrack and
                            // getState index them in parallel. Example: formats with A "eng" and
                            // null give "eng, und".
                            audioNames.add(names);
                            audioIndexes.add(groupIndex);
                            subtitleNames.add(descriptions);
                        }
                        // A secondary player keeps its audio renderer disabled from the first
                        // ready state onward.
                        if(host != null && host.isSecondary()) {
                            // Mute the secondary player
                            setRendererDisabled(audioTrackIndex, true);
                        }
                        break;
                    case 3:
                        // Text
                        textRendererIndex = i;
                        for (int groupIndex = 0, l = trackGroups.a; groupIndex < l; groupIndex++) {
                            e0 group = trackGroups.a(groupIndex);
                            if (group == null) {
                                continue;
                            }
                            // Get the names.
                            String names = null;
                            for (int formatIndex = 0, k = group.a; formatIndex < k; formatIndex++) {
                                b0 format = group.a(formatIndex);
                                if (format == null) {
                                    continue;
                                }
                                names = (names == null? "" : names + ", ") + (format.A == null? "und" : format.A);
                            }
                            // Text groups fill videoNames and videoIndexes in parallel, one entry
                            // per non-null group; setAspectMode indexes videoIndexes with the
                            // position a caller picks from this list.
                            videoNames.add(names);
                            videoIndexes.add(groupIndex);
                        }
                        // We do not show subtitles
                        setRendererDisabled(textRendererIndex, true);
                        break;
                    case 2:
                        // Video
                        break;
                    default:
                        break;
                }
            }
        }

        // Load parameters for this url
        int audioTrack = -1;
        int audioOffset;
        int aspectMode;
        // Settings are keyed by the channel's media URL for channel playback (sourceType 1) and by
        // secondaryUrl for playback opened from URLs.
        PlayedUrlStore.Entry entry = PlayedUrlStore.getEntry(sourceType == 1? VideoPlayer.getMediaUrl(currentChannel) : secondaryUrl);
        if(entry != null) {
            if (entry.deintMode != null) {
                // Matching starts at index 1, so a stored name only ever selects a non-zero entry;
                // a name matching nothing leaves the current index as it was. The two loops below
                // follow the same rule.
                for (int n = 1; n < VideoPlayer.onOffValues.length; n++) {
                    if (entry.deintMode.equalsIgnoreCase(VideoPlayer.onOffValues[n])) {
                        deintIndex = n;
                        break;
                    }
                }
            }
            if (entry.aspectRatio != null) {
                for (int n = 1; n < VideoPlayer.aspectRatioNames.length; n++) {
                    if (entry.aspectRatio.equalsIgnoreCase(VideoPlayer.aspectRatioNames[n])) {
                        aspectRatioIndex = n;
                        break;
                    }
                }
            }
            if (entry.zoom != null) {
                for (int n = 1; n < VideoPlayer.scaleModeNames.length; n++) {
                    if (entry.zoom.equalsIgnoreCase(VideoPlayer.scaleModeNames[n])) {
                        zoomIndex = n;
                        break;
                    }
                }
            }
            audioTrack = entry.audioTrack;
            audioOffset = entry.audioShift;
            // The entry's subtitles value becomes the argument of setAspectMode, which selects a
            // text group by position; -1 without an entry means no text selection is applied.
            aspectMode = entry.subtitles;
        } else {
            aspectMode = -1;
            audioOffset = 0;
        }

        // Set tracks, offsets and resize mode taken from settings
        setDeinterlace(deintIndex);
        if (host == null || !host.isSecondary()) {
            // Tracks and offset are applied only to the main player
            if (audioTrack >= 0) {
                selectAudioTrack(audioTrack);
            }
            if (audioOffset != 0) {
                setOffset(audioOffset);
            }
            if (aspectMode >= 0) {
                setAspectMode(aspectMode);
            }
        }
        // Lays out the video with the restored ratio and zoom indexes even before the video size
        // is known.
        resize(aspectRatioIndex, zoomIndex);
        try {
            // Any exception from the player here or in the next block abandons this channel
            // through switchChannel(10, true, true) and skips the bookkeeping at the end.
            player.a(true);
        } catch (Exception ex) {
            switchChannel(10, true, true);
            return;
        }
        if (host != null) {
            host.applySystemVolume(false);
        }
        // Event 2 carries RECONNECTING_CHANNEL only when channelSet is true.
        notifyListener(2, channelSet? "RECONNECTING_CHANNEL" : null);
        try {
            // retries holds the start position given to openChannel; a positive value is passed to
            // the same long-argument player call that seekToPercent uses, followed by event 8.
            if (retries > 0) {
                // Continue from the saved position
                player.a((long) retries);
                notifyListener(8, null);
            } else {
                // With no start position, refresh-rate checking is scheduled once; channels
                // carrying a userAgent value also record the current position as the zero point
                // for getPosition.
                scheduleRetry(false);
                if (currentChannel != null && currentChannel.userAgent != null) {
                    // Calculate position offset
                    positionOffset = 0;
                    positionOffset = getPosition();
                }
            }
        } catch (Exception ex) {
            switchChannel(10, true, true);
            return;
        }
        // Marks loading as finished for the base class: the current channel becomes pendingChannel
        // and the time of this load is kept in lastPressTime.
        currentUrl = null;
        pendingChannel = currentChannel;
        lastPressTime = System.currentTimeMillis();
    }

    /**
     * Refuses while switching is locked; otherwise resets all state via setSilent when no player
     * exists, then signals switch code 0.
     */
    private boolean initPlayback() {
        if (isSwitchLocked()) {
            return false;
        }
        if (player == null) {
            setSilent(true);
        }
        switchChannel(0, false, false);
        return true;
    }

    /**
     * Releases player
     */
    private void releasePlayer() {
        // Detaches the listeners and text output before dropping references, so late callbacks
        // from the old player do not reach this engine.
        if (player == null) {
            return;
        }
        try {
            player.r();
            player.b(playbackListener);
            player.b(videoListener);
            // Remove subtitles listener
            if (textOutput != null) {
                player.b(textOutput);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        // Nulling audioRenderer makes any pending scheduleRetry task see a different factory and
        // return.
        audioRenderer = null;
        allocator = null;
        trackSelector = null;
        player = null;
        // Clearing prepared lets the next player run loadTracks again on its first ready state.
        playbackListener.reset();
        // There is no surface anymore to keep
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(false);
        }
    }

    /**
     * Creates and returns the media source
     */
    private u buildMediaSource(Uri uri, String userAgent) {
        // isAdaptive is reset on every call and only the case 2 branch sets it; isBuffering reads
        // it.
        isAdaptive = false;
        // A URI without a last path segment is treated as type 3 instead of being passed to h0.d.
        int type = uri.getLastPathSegment() == null? 3 : h0.d(uri.getLastPathSegment());
        switch (type) {
            case 1:
                // SmoothStreaming and DASH wrap the shared dataSourceFactory with the user agent;
                // the HLS and type 3 branches build a new OkHttpClient-backed factory per call.
                return new SsMediaSource.Factory(
                        new com.google.android.exoplayer2.source.smoothstreaming.b_2.a_2(
                                new com.google.android.exoplayer2.upstream.u(userAgent, dataSourceFactory)),
                        new com.google.android.exoplayer2.upstream.u(userAgent, null)).a(uri);
            case 0:
                return new DashMediaSource.Factory(
                        new com.google.android.exoplayer2.source.dash.h.a_2(
                                new com.google.android.exoplayer2.upstream.u(userAgent, dataSourceFactory)),
                        new com.google.android.exoplayer2.upstream.u(userAgent, null)).a(uri);
            case 2:
                isAdaptive = true;
                return new HlsMediaSource.Factory(new c.b.a.a.c1.a.b_2(new OkHttpClient(), userAgent)).a(uri);
            case 3:
                c.b.a.a.d1.e_2 extractorsFactory = new c.b.a.a.d1.e_2();
                extractorsFactory.a(9);
                return new y.a_2(new s(MainActivity.appContext,
                        new c.b.a.a.c1.a.b_2(new OkHttpClient(), userAgent)), extractorsFactory).a(uri);
            default: {
                // The thrown exception is caught by both openChannel methods, which then call
                // switchChannel(10, true, true).
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Gets the comma separated description of the audio codec and its parameters
     */
    private String getAudioDescription(b0 format) {
        // Returns null when there is no format or no mime type; loadTracks concatenates that null
        // into the description text.
        if (format == null || format.i == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(128);
        String mime = format.i;
        // Unknown mime types give N/A, so the result always has four comma-separated fields, for
        // example audio/ac3 with v 6, e 384000 and w 48000 gives "ac3, 6 ch, 384 kb/s, 48000 Hz".
        switch(mime) {
            case "audio/mpeg":
                builder.append("mpeg");
                break;
            case "audio/mp4a-latm":
                builder.append("aac");
                break;
            case "audio/ac3":
                builder.append("ac3");
                break;
            case "audio/eac3":
                builder.append("eac3");
                break;
            case "audio/true-hd":
                builder.append("truehd");
                break;
            case "audio/vnd.dts":
                builder.append("dts");
                break;
            case "audio/vnd.dts.hd":
                builder.append("dts-hd");
                break;
            case "audio/flac":
                builder.append("flac");
                break;
            case "audio/mp4":
                builder.append("mp4");
                break;
            case "audio/3gpp":
                builder.append("3gpp");
                break;
            case "audio/amr-wb":
                builder.append("amr-wb");
                break;
            case "audio/mpeg-L1":
                builder.append("mp1");
                break;
            case "audio/mpeg-L2":
                builder.append("mp2");
                break;
            case "audio/opus":
                builder.append("opus");
                break;
            case "audio/raw":
                builder.append("raw");
                break;
            case "audio/vorbis":
                builder.append("vorbis");
                break;
            case "audio/webm":
                builder.append("webm");
                break;
            case "audio/vnd.dts.hd;profile=lbr":
                builder.append("dts-ex");
                break;
            default:
                builder.append("N/A");
                break;
        }
        builder.append(", ");
        if (format.v <= 0) {
            builder.append("N/A");
        } else {
            // 1 becomes mono, 2 stereo and any other positive count "<n> ch"; zero or negative
            // gives N/A.
            builder.append(format.v == 1 ? "mono" : format.v == 2? "stereo" : String.format(Locale.US, "%d ch", format.v));
        }
        builder.append(", ");
        if (format.e <= 0) {
            builder.append("N/A");
        } else {
            // Values below 1000 are shown as bit/s, others as whole kb/s by integer division, so
            // 127999 gives "127 kb/s".
            builder.append(format.e < 1000? String.format(Locale.US, "%d bit/s", format.e) :
                String.format(Locale.US, "%d kb/s", format.e / 1000));
        }
        builder.append(", ");
        if (format.w <= 0) {
            builder.append("N/A");
        } else {
            builder.append(String.format(Locale.US, "%d Hz", format.w));
        }
        return builder.toString();
    }

    /**
     * Builds the video text shown by getDecoderName; unlike the audio text, a missing e value
     * drops that field and its separator instead of printing N/A. Example: video/avc, e 2500000, n
     * 1920, o 1080 and bufferedFraction 29.97 give "h264, 2500 kb/s, 1920x1080, 29.9 fps".
     */
    private String getVideoDescription(b0 format) {
        if (format == null || format.i == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(128);
        String mime = format.i;
        switch(mime) {
            case "video/3gpp":
                builder.append("h263");
                break;
            case "video/avc":
                builder.append("h264");
                break;
            case "video/hevc":
                builder.append("h265");
                break;
            case "video/mp4":
                builder.append("mpeg4");
                break;
            case "video/mp4v-es":
                builder.append("mp4v");
                break;
            case "video/mpeg2":
                builder.append("mpeg2");
                break;
            case "video/webm":
                builder.append("webm");
                break;
            case "video/wvc1":
                builder.append("wvc1");
                break;
            case "video/x-vnd.on2.vp8":
                builder.append("vp8");
                break;
            case "video/x-vnd.on2.vp9":
                builder.append("vp9");
                break;
            case "video/x-unknown":
            default:
                builder.append("N/A");
                break;
        }
        builder.append(", ");
        if (format.e > 0) {
            builder.append(format.e < 1000? String.format(Locale.US, "%d bit/s", format.e) :
                String.format(Locale.US, "%d kb/s", format.e / 1000));
            builder.append(", ");
        }
        if (format.n <= 0 || format.o <= 0) {
            builder.append("N/A");
        } else {
            builder.append(String.format(Locale.US, "%dx%d", format.n, format.o));
        }
        // The fps part depends on the frame rate stored by scheduleRetry: -1 omits it, 0 prints
        // "N/A fps", and a positive value is rounded down, so 59.94 shows 59.9.
        if (bufferedFraction > 0) {
            // Floor to one decimal place
            String desc = String.format(Locale.US, ", %.1f fps", (float) Math.floor(bufferedFraction * 10.0f) / 10.0f);
            builder.append(desc);
        } else if (bufferedFraction == 0) {
            builder.append(", N/A fps");
        }
        return builder.toString();
    }

    /**
     * Called on playback state change
     */
    private boolean onPlaybackStateMsg(int state, int duration) {
        // State 2 sends event 6 then event 7 with the given value; state 3 sends event 3 when
        // enabled is false and otherwise event 4 with PAUSE_AFTER_BUFFERING. Other states send
        // nothing; the result is always true.
        switch (state) {
            case 2: {
                notifyListener(6, null);
                notifyListener(7, duration);
            }
            break;
            case 3: {
                if (!enabled) {
                    notifyListener(3, null);
                    return true;
                }
                notifyListener(4, "PAUSE_AFTER_BUFFERING");
            }
            break;
        }
        return true;
    }

    /**
     * Does nothing without a track selector, so calls made after releasePlayer are harmless;
     * otherwise it copies the current parameters, changes renderer index and applies them.
     */
    private void setRendererDisabled(int index, boolean disabled) {
        if (trackSelector == null) {
            return;
        }
        c.b.a.a.j1.c_2.e_2 parameters = trackSelector.d();
        parameters.a(index, disabled);
        trackSelector.a(parameters);
    }

    /**
     * Always posts on the main looper, so delayed tasks run on the UI thread whichever thread
     * schedules them.
     */
    private void postDelayed2(Runnable task, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delay);
    }

    /**
     * Runs at most one check chain per player unless force is set: secondary hosts and players
     * without a FrameRateRenderersFactory never schedule, and retryScheduled blocks a second
     * start, for example from the seek-processed callback.
     */
    private void scheduleRetry(boolean force) {
        final FrameRateRenderersFactory rendererFactory = audioRenderer;
        if ((host != null && host.isSecondary()) || (!force && retryScheduled) || rendererFactory == null) {
            return;
        }
        retryScheduled = true;
        // Check the current frame rate after 2 seconds
        postDelayed2(new Runnable() {
            @Override
            public void run() {
                // Ends the chain when the player was replaced or released, playback stopped, or a
                // new load is in progress.
                if (rendererFactory != audioRenderer || !started || loading) {
                    return;
                }
                bufferedFraction = audioRenderer.getFrameRate();
                // A negative rate repeats the check every 2 seconds until a rate is known or the
                // guard above ends it; a rate of exactly 0 ends it with no change.
                if (bufferedFraction < 0) {
                    // Frame rate not known yet so check again
                    scheduleRetry(true);
                } else if (bufferedFraction != 0) {
                    boolean match = false;
                    // The first matchRefreshRate call passes false and only its result is used
                    // here; the refresh rate is changed by the second call with true, after which
                    // the surface is reset.
                    if (matchRefreshRate(bufferedFraction, false)) {
                        if (audioTrackIndex >= 0) {
                            // Temporarily disable audio
                            setRendererDisabled(audioTrackIndex, true);
                            match = true;
                        }
                        // Now we change the refresh rate
                        matchRefreshRate(bufferedFraction, true);
                        MainActivity.instance.resetSurface();
                    }
                    if (match) {
                        // Re-enable audio after 2 seconds
                        postDelayed2(new Runnable() {
                            @Override
                            public void run() {
                                // The same guards as the outer task apply, so audio stays disabled
                                // only if the player changed, which releases it anyway.
                                if (audioTrackIndex >= 0 && rendererFactory == audioRenderer
                                        && started && !loading) {
                                    setRendererDisabled(audioTrackIndex, false);
                                }
                            }
                        }, 2000);
                    }
                }
            }
        }, 2000);
    }

    /**
     * Prepares the player with track selection and initializes it
     */
    private boolean preparePlayer(u mediaSource) {
        // A null source returns false before anything is created, leaving player null.
        if (mediaSource == null) {
            return false;
        }
        trackSelector = new c.b.a.a.j1.c_2(MainActivity.appContext, bandwidthMeter);
        boolean frameRate = false;
        // Refresh-rate matching needs API 23 or later, a primary engine and the pref_key_afr
        // preference; only then is a FrameRateRenderersFactory used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (host == null || !host.isSecondary()) {
                frameRate = MainActivity.prefs.getBoolean("pref_key_afr", false);
            }
        }
        allocator = new p(true, 65536);
        // getBufferIndex receives the row count; the chosen row's fifth column also seeds
        // targetBufferBytes for getFrameRate.
        int idx = getBufferIndex(BUFFER_CONFIGS.length);
        targetBufferBytes = BUFFER_CONFIGS[idx][4];
        t.a_2 loadControlBuilder = new t.a_2();
        loadControlBuilder.a(allocator);
        loadControlBuilder.a(BUFFER_CONFIGS[idx][0],
                BUFFER_CONFIGS[idx][1],
                BUFFER_CONFIGS[idx][2],
                BUFFER_CONFIGS[idx][3]);
        loadControlBuilder.a(targetBufferBytes);
        loadControlBuilder.a(false);
        t loadControl = loadControlBuilder.a();
        Context context = MainActivity.appContext;
        c.b.a.a.v factory;
        if (frameRate) {
            // Renderers factory that can report the video frame rate
            audioRenderer = new FrameRateRenderersFactory(context);
            // This branch is the only place audioRenderer gets a value, which is what enables
            // scheduleRetry for this player.
            factory = audioRenderer;
        } else {
            factory = new c.b.a.a.v(context);
            factory.a(1);
        }
        v0.b_2 rendererFactory = new v0.b_2(context, factory);
        rendererFactory.a(trackSelector);
        rendererFactory.a(loadControl);
        rendererFactory.a(dataSourceFactory);

        rendererFactory.a(false);

        player = rendererFactory.a();
        // Listeners and the text output are attached before the source is handed to the player, so
        // the first state changes reach them.
        player.a(playbackListener);
        player.a(videoListener);
        // Set text listener
        if (textOutput != null) {
            player.a(textOutput);
        }

        try {

            // Without a surface yet, attachSurface supplies it later; keep-screen-on is set only
            // while a surface exists.
            if (surfaceHolder != null) {
                player.a(surfaceHolder.getSurface());
                surfaceHolder.setKeepScreenOn(true);
            }

            player.a(false);

            /* Prepare the player with the source */
            player.a(mediaSource);
        } catch (Exception e) {
            // On failure the player object stays assigned; switchChannel(10, true, true) handles
            // the error and false is returned.
            Log.e(TAG, e.getMessage(), e);
            switchChannel(10, true, true);
            return false;
        }
        return true;
    }

    /**
     * Turns player callbacks into engine actions; prepared ensures loadTracks runs once per player
     * and buffering makes the end-of-buffering report fire once per buffering period.
     */
    private class PlaybackEventListener implements l0.b_2 {

        /**
         * Set on the first state 3 and cleared only by reset, which releasePlayer calls.
         */
        private boolean prepared = false;

        private boolean buffering = false;

        // Playback state changed
        @Override
        public void a(boolean playWhenReady, int state) {
            // Checked before the switch so a buffering period that ends in state 4 still reports
            // the end of buffering before the stop is handled.
            if(buffering && (state == 4 || state == 3)) {
                int frameRate;
                try {
                    // The value of player.k() goes to onPlaybackStateMsg, which for state 2
                    // forwards it with event 7; any exception sends 0 instead.
                    frameRate = player.k();
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    frameRate = 0;
                }
                onPlaybackStateMsg(3, frameRate);
                buffering = false;
            }
            switch (state) {
                case 1:
                case 4: {
                    // States 1 and 4 both lead to notifyStopped and switch code 5.
                    notifyStopped();
                }
                break;
                case 2: {
                    int frameRate;
                    try {
                        frameRate = player.k();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                        frameRate = 0;
                    }
                    onPlaybackStateMsg(2, frameRate);
                    buffering = true;
                }
                break;
                case 3: {
                    if(!prepared) {
                        prepared = true;
                        loadTracks();
                    }
                }
                break;
            }
        }

        // Loading changed
        @Override
        public void a(boolean isLoading) {
            // Runs only when loading stops; a positive allocator value then becomes the new 100%
            // mark for getFrameRate, and zero keeps the previous target.
            if (isLoading || allocator == null) {
                return;
            }
            int target = allocator.d();
            if (target > 0) {
                targetBufferBytes = target;
            }
        }

        // Tracks changed
        @Override
        public void a(f0 trackGroups, c.b.a.a.j1.h trackSelections) {
            try {
                // Get the selected audio track group
                if (audioTrackIndex < 0 && trackSelector != null && player != null) {
                    c.b.a.a.j1.e_2.a_2 mappedTrackInfo = trackSelector.c();
                    if (mappedTrackInfo != null) {
                        for (int i = 0, t = mappedTrackInfo.a(); i < t; ++i) {
                            if (player.a(i) == 1) {
                                audioTrackIndex = i;
                            }
                        }
                    }
                }
                // Looks up the selection for the audio renderer and locates its group among the
                // renderer's groups by reference; a missing selection, group or group list leaves
                // audioGroupIndex unchanged.
                c.b.a.a.j1.g rendererTrack = trackSelections.a(audioTrackIndex);
                if (rendererTrack == null) {
                    return;
                }
                c.b.a.a.j1.e_2.a_2 mappedTrackInfo;
                e0 trackGroup = rendererTrack.b();
                if(trackGroup == null) {
                    return;
                }
                mappedTrackInfo = trackSelector.c();
                f0 trackGroups2 = mappedTrackInfo.b(audioTrackIndex);
                if(trackGroups2 == null) {
                    return;
                }
                // Get the selected group index
                int foundIndex = -1;
                for (int i = 0, l = trackGroups2.a; i < l; ++i) {
                    if (trackGroups2.a(i) == trackGroup) {
                        foundIndex = i;
                        break;
                    }
                }
                // A group not found keeps the earlier audioGroupIndex; getState maps this value to
                // a list position.
                if (foundIndex >= 0) {
                    audioGroupIndex = foundIndex;
                }
            } catch (Exception ie) {
            }
        }

        /**
         * Ignored callback.
         */
        @Override
        public void c(int i) {
            // No operation
        }

        @Override
        public void b(boolean enabled) {
            // Forwards to m0's static method with the same arguments; the three delegating
            // callbacks below do likewise.
            m0.a(this, enabled);
        }

        // Player error
        @Override
        public void a(w error) {
            // Player errors all end in switchChannel(10, true, true).
            onError();
        }

        @Override
        public void b(int reason) {
            m0.a(this, reason);
        }

        @Override
        public void a(k0 playbackParameters) {
        }

        @Override
        public void a(w0 timeline, int reason) {
            m0.a(this, timeline, reason);
        }

        @Override
        @Deprecated
        public void a(w0 timeline, Object manifest, int reason) {
            m0.a(this, timeline, manifest, reason);
        }

        // Executes after a seek has been processed
        @Override
        public void a() {
            // Passes false, so after the first check chain has started, seeks do not start
            // another.
            scheduleRetry(false);
        }

        /**
         * Called by releasePlayer so the next player starts with both flags cleared.
         */
        void reset() {
            prepared = false;
            buffering = false;
        }
    }

    /**
     * Forwards size changes to onVideoSizeChanged and ignores the other video callbacks apart from
     * delegating one to the library default.
     */
    private class VideoSizeListener implements r {

        // Video size changed
        @Override
        public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            ExoPlayerWrapper.this.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }

        @Override
        public void a(int i, int i1) {
            // Delegates to the library's default implementation with the same arguments.
            com.google.android.exoplayer2.video.q.a(this, i, i1);
        }

        @Override
        public void b() {
            // No operation
        }
    }

    /**
     * Stores the width in lostFrames and the height in skippedFrames, which layoutVideo reads
     * through getLostFrames and getSkippedFrames, then redoes the layout with the current indexes.
     */
    private void onVideoSizeChanged(int width, int height, float pixelAspectRatio) {
        Log.i(TAG, "Detected video size " + width + " x " + height);
        lostFrames = width;
        skippedFrames = height;
        // Save reported pixel aspect ratio
        this.pixelAspectRatio = pixelAspectRatio;
        resize(aspectRatioIndex, zoomIndex);
    }

    /**
     * Switches to another audio track
     */
    @Override
    public void selectAudioTrack(int index) {
        // Does nothing without an audio renderer, when the index is already the current one or
        // when it is past the end of audioIndexes; sourceIndex changes only after the whole
        // selection succeeds.
        if (audioTrackIndex < 0 || index == sourceIndex || audioIndexes.size() <= index) {
            return;
        }
        try {
            // The currently active group of audio formats
            c.b.a.a.j1.e_2.a_2 mappedTrackInfo = trackSelector.c();
            f0 trackGroups = mappedTrackInfo.b(audioTrackIndex);
            // The audio group of the chosen track
            e0 trackGroup = trackGroups.a(audioIndexes.get(index));
            // total number of available formats
            int size = trackGroup.a;
            ArrayList<Integer> indexes = new ArrayList<>(size);
            // Keeps only formats whose support value from mappedTrackInfo is 4; for example
            // support values 4, 3, 4 give the index array {0, 2}.
            for (int i = 0; i < size; i++) {
                int support = mappedTrackInfo.a(audioTrackIndex, audioIndexes.get(index), i);
                if (support == 4) {
                    indexes.add(i);
                }
            }
            int[] indexArray = null;
            int arrSize = indexes.size();
            if (arrSize > 0) {
                indexArray = new int[indexes.size()];
                for (int i = 0; i < indexes.size(); i++) {
                    indexArray[i] = indexes.get(i);
                }
            }
            // On these devices the audio renderer is briefly disabled and
            // re-enabled after the new selection is applied
            boolean pause = PlayerOverlayView.isNvidiaDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            if (pause) {
                setRendererDisabled(audioTrackIndex, true);
            }

            // With no qualifying format the override is cleared for the audio renderer instead of
            // set, leaving the choice to the track selector.
            c.b.a.a.j1.c_2.f_2 override = indexArray == null? null : new c.b.a.a.j1.c_2.f_2(audioIndexes.get(index), indexArray);
            c.b.a.a.j1.c_2.e_2 parameters = trackSelector.d();
            if (override != null) {
                parameters.a(audioTrackIndex, trackGroups, override);
            } else {
                parameters.a(audioTrackIndex);
            }
            trackSelector.a(parameters);
            if (pause) {
                // Increase serial so only the last of several sequential calls takes action
                final int serial = ++seekSerial;
                postDelayed2(new Runnable() {
                    @Override
                    public void run() {
                        if (serial != seekSerial || !started) {
                            return;
                        }
                        // Enable the audio renderer again
                        setRendererDisabled(audioTrackIndex, false);
                    }
                }, 500);
            }
            if (host != null) {
                // Apply volume
                host.applySystemVolume(false);
            }
        } catch (Exception e) {
            // Any failure, including a missing track selector, ends in switchChannel(10, true,
            // true) without updating sourceIndex.
            switchChannel(10, true, true);
            return;
        }
        sourceIndex = index;
    }

    /**
     * Sets video layout size and position
     */
    @Override
    public void layoutVideo(int mode, int zoom, int width, int height, int x, int y) {
        // The requested indexes are stored even when nothing can be laid out, so a later resize
        // uses them.
        aspectRatioIndex = mode;
        zoomIndex = zoom;
        if (surfaceView == null || surfaceHolder == null || width <= 0 || height <= 0) {
            // No visualization
            return;
        }
        // Preferences setting can override the choice
        int mode2 = readPrefIndex(mode, VideoPlayer.aspectRatioNames, "pref_key_default_aspect_ratio");
        int zoom2 = readPrefIndex(zoom, VideoPlayer.scaleModeNames, "pref_key_default_zoom_mode");
        int outWidth = width;
        int outHeight = height;
        // Zoom index 2 keeps the full view size; otherwise the size is fitted once the video size
        // is known. Example with a 1920x1080 view, a 720x576 video, pixel ratio 1 and mode 0: v is
        // 720, the height would be 1536, so the width becomes 1350 and the height 1080.
        if (zoom2 != 2 && getLostFrames() > 0 && getSkippedFrames() > 0) {
            int aw;
            int ah;
            // Setting aspect ratio when the frame data is known
            if (mode2 == 0) {
                aw = 0;
                ah = 0;
            } else {
                // The ratio is read from the names entry at mode2 + 1; if that entry were 16:9, a
                // 576-line video gives v = 1024 and exactly 1920x1080 in the same view.
                String[] ratio = VideoPlayer.aspectRatioNames[mode2 + 1].split(":");
                aw = Integer.parseInt(ratio[0]);
                ah = Integer.parseInt(ratio[1]);
            }
            // Mode 0 scales the video width by the reported pixel aspect ratio; other modes derive
            // a width from the height and the named ratio, truncated to an integer.
            double v = aw == 0? (double) (getLostFrames() * pixelAspectRatio)
                    : (double) (int)(getSkippedFrames() * (double)aw / (double)ah);
            outHeight = (int)(getSkippedFrames() * ((double) width / v));
            // Zoom index 1 keeps the fitted width and lets the height exceed the view; any other
            // index reduces the width instead so the height fits.
            if(outHeight > height && zoom2 != 1) {
                outWidth = (int)(v * ((double) height / getSkippedFrames()));
                outHeight = height;
            }
        }

        // Change offsets to compensate the relative position of both videos
        if(host != null && host.isSecondary()) {
            // computePipRect returns x, y, width and height in that order, replacing both the
            // position and the size for the secondary player.
            int[] array = computePipRect(outWidth, outHeight, width, height);
            x = array[0];
            y = array[1];
            outWidth = array[2];
            outHeight = array[3];
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Save the aspect ratio of the laid out video
            aspectRatio = new Rational(outWidth, outHeight);
        }

        ViewGroup.LayoutParams visualizationParams = surfaceView.getLayoutParams();
        visualizationParams.width = outWidth;
        visualizationParams.height = outHeight;
        // With centered layout params the margins take x and y, the region is the
        // picture-in-picture size for a secondary player and the full view otherwise, and
        // fillParent follows the host's ratio lock.
        if (visualizationParams instanceof CenteredLayout.CenteredLayoutParams) {
            CenteredLayout.CenteredLayoutParams eagleParams = (CenteredLayout.CenteredLayoutParams) visualizationParams;
            eagleParams.leftMargin = x;
            eagleParams.topMargin = y;
            eagleParams.regionWidth = host != null && host.isSecondary()? outWidth : width;
            eagleParams.regionHeight = host != null && host.isSecondary()? outHeight : height;
            eagleParams.fillParent = host != null && host.isRatioLocked();
        }
        surfaceView.setLayoutParams(visualizationParams);
        // The surface buffer takes the real video size when known, so the view scales it; before
        // that it matches the laid out size.
        if (getLostFrames() > 0 && getSkippedFrames() > 0) {
            // Really set frame size
            surfaceHolder.setFixedSize(getLostFrames(), getSkippedFrames());
        } else {
            // We do not know the real size yet
            surfaceHolder.setFixedSize(outWidth, outHeight);
        }
    }

    @Override
    public void attachSurface(SurfaceView surfaceView) {
        // A null view detaches the surface from any current player; keep-screen-on is set only
        // while a channel is loading or started, and scaling is reapplied either way.
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView == null? null : surfaceView.getHolder();
        try {
            if(player != null) {
                player.a(surfaceHolder != null? surfaceHolder.getSurface() : null);
                if (surfaceHolder != null && (loading || started)) {
                    surfaceHolder.setKeepScreenOn(true);
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "Exception", e);
        }
        reapplyScale();
    }

    @Override
    public void release() {
        // Unlike releasePlayer, this also drops the listeners, text output and the helpers created
        // in the constructor.
        reconnect(false);
        Log.d(TAG, "Player releasing");
        releasePlayer();
        playbackListener = null;
        videoListener = null;
        textOutput = null;
        window = null;
        audioRenderer = null;
        allocator = null;
        bandwidthMeter = null;
        trackSelector = null;
        dataSourceFactory = null;
        Log.d(TAG, "Player released");
    }

    @Override
    public void openChannel(String url1, String url2, int type, int position) {
        // Clears pendingChannel first so a refused open leaves no pending channel behind.
        pendingChannel = null;
        if(!initPlayback()) {
            return;
        }
        primaryUrl = url1;
        secondaryUrl = url2;
        // currentChannel is cleared before the headers are built, so only the user-agent
        // preference can supply headers here.
        currentChannel = null;
        // The start position is kept in retries and applied by loadTracks once the player is
        // ready.
        retries = position;
        sourceType = type;

        loading = true;
        started = true;
        lastChangeTime = System.currentTimeMillis();

        Map<String, String> headers = getRequestHeaders();

        notifyListener(1, null);

        String userAgent = headers == null? null : headers.get("user-agent");
        if(userAgent == null) {
            // Default fallback user-agent
            userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";
        }
        // Extract extension and initialize the correct media source
        try {
            Uri uri = Uri.parse(url1);
            u mediaSource = buildMediaSource(uri, userAgent);
            // The boolean result is not checked; preparePlayer reports its own failures through
            // switchChannel.
            preparePlayer(mediaSource);
        } catch (Exception e) {
            switchChannel(10, true, true);
            return;
        }
    }

    /**
     * Resets all player state variables
     */
    @Override
    protected void setSilent(boolean silent) {
        // Releases the player first, then resets every field that loadTracks, the listeners and
        // the layout code fill, back to the values a fresh open expects.
        releasePlayer();
        if (host != null) {
            host.applySystemVolume(false);
        }
        loading = false;
        started = false;
        enabled = false;
        paused = false;
        audioNames.clear();
        audioIndexes.clear();
        subtitleNames.clear();
        sourceIndex = -1;
        // Calls the base class directly so no offset call is sent to a player; releasePlayer has
        // already cleared it.
        super.setOffset(0);
        videoNames.clear();
        videoIndexes.clear();
        programIndex = -1;
        currentChannel = null;
        primaryUrl = null;
        secondaryUrl = null;
        retries = 0;
        lostFrames = 0;
        skippedFrames = 0;
        pixelAspectRatio = 1.0f;
        deintIndex = 0;
        aspectRatioIndex = 0;
        zoomIndex = 0;
        audioTrackIndex = -1;
        textRendererIndex = -1;
        audioGroupIndex = -1;
        positionOffset = 0;
        isAdaptive = false;
        retryScheduled = false;
        bufferedFraction = -1;
    }

    /**
     * Returns the current aspect ratio of the laid out video
     */
    @Override
    public Rational getAspectRatio() {
        // Returns null until loading finishes; after that it returns the ratio saved by
        // layoutVideo, which is only set on API 21 and later.
        if(!started || loading) {
            return null;
        }
        return aspectRatio;
    }

    /**
     * Sets playback position
     * position is a percentage of the duration, relative to the current position if absolute is false
     */
    @Override
    public void seekToPercent(float position, boolean absolute) {
        // Ignored while not started or loading, and also when the duration is zero or negative, as
        // for sources without a known length.
        if (!started || loading) {
            return;
        }
        long duration1;
        try {
            duration1 = player.getDuration();
        } catch (Exception e) {
            switchChannel(10, true, true);
            return;
        }
        if(duration1 <= 0) {
            return;
        }
        long newPosition;
        // Relative mode adds position percent of the duration to the current position; with
        // duration 600000 and position 100000, 10 gives 160000, while absolute 50 gives 300000.
        if(!absolute) {
            try {
                newPosition = (long) (player.getCurrentPosition() + (position * duration1 / 100.0f));
            } catch (Exception e) {
                switchChannel(10, true, true);
                return;
            }
        } else {
            // Percents
            newPosition = (int) (position * duration1 / 100.0f);
        }
        // The target is held inside 0 to duration - 1 before being passed to the player.
        if (newPosition >= duration1) {
            newPosition = duration1 - 1;
        }
        try {
            player.a((long) (int) (newPosition < 0? 0 : newPosition));
            // Let the UI update
            notifyListener(8, null);
        } catch (Exception e) {
            switchChannel(10, true, true);
        }
    }

    @Override
    public void setAspectMode(int newMode) {
        // A negative mode disables the text renderer and clears its override, but only if a text
        // group was selected and a text renderer exists; programIndex becomes -1 either way.
        if (newMode < 0) {
            if (programIndex >= 0 && textRendererIndex >= 0) {
                // Disable subtitles
                try {
                    c.b.a.a.j1.c_2.e_2 params = trackSelector.d();
                    params.a(textRendererIndex, true);
                    params.a(textRendererIndex);
                    trackSelector.a(params);
                } catch (Exception e) {
                    switchChannel(10, true, true);
                    return;
                }
            }
            newMode = -1;
        } else {
            // A position past the end of videoIndexes leaves everything, including programIndex,
            // unchanged.
            if (videoIndexes.size() <= newMode) {
                return;
            }
            int groupIndex = videoIndexes.get(newMode);

            try {
                if (textRendererIndex >= 0) {
                    // Get the subtitles track group
                    c.b.a.a.j1.e_2.a_2 mappedTrackInfo = trackSelector.c();
                    f0 trackGroups = mappedTrackInfo.b(textRendererIndex);

                    e0 trackGroup = trackGroups.a(groupIndex);
                    // total number of available formats
                    int size = trackGroup.a;
                    // Every format of the chosen group goes into the override; a group of 2
                    // formats gives {0, 1}, and the renderer is enabled again before the override
                    // is set.
                    int[] indexes = new int[size];
                    for (int i = 0; i < size; i++) {
                        indexes[i] = i;
                    }
                    c.b.a.a.j1.c_2.f_2 override = new c.b.a.a.j1.c_2.f_2(groupIndex, indexes);
                    c.b.a.a.j1.c_2.e_2 params = trackSelector.d();
                    params.a(textRendererIndex, false);
                    params.a(textRendererIndex, trackGroups, override);
                    trackSelector.a(params);
                }
            } catch (Exception e) {
                switchChannel(10, true, true);
                return;
            }
        }
        // Set even when no text renderer exists, so it records the requested position rather than
        // a confirmed selection.
        programIndex = newMode;
    }

    /**
     * Pauses or resumes playback
     */
    @Override
    public void setMute(boolean newMute) {
        int id;
        String message = null;

        // Ignored until loading has finished.
        if (!started || loading) {
            return;
        }
        // When enabled is true and newMute is set, the player gets a(true), enabled becomes false
        // and event 3 with PLAY_AFTER_PAUSE is sent; every other call gives a(false), enabled true
        // and event 4 with no message.
        if(enabled && newMute) {
            try {
                player.a(true);
            } catch(Exception e) {
                switchChannel(10, true, true);
                return;
            }
            enabled = false;
            id = 3;
            message = "PLAY_AFTER_PAUSE";
        } else {
            try {
                player.a(false);
            } catch(Exception e) {
                switchChannel(10, true, true);
                return;
            }
            enabled = true;
            id = 4;
        }
        notifyListener(id, message);
    }

    @Override
    protected int setOffset(int offset) {
        // The base class decides the stored step value; 3 steps are sent to the player as 150000.
        int result = super.setOffset(offset);
        if (player != null) {
            try {
                // Offset is set in 50 ms steps
                player.b(result * 50 * 1000);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
        return result;
    }

    @Override
    protected void applyPlaybackRate(float sleeper, boolean mute) {
        if (player == null) {
            return;
        }
        // Volume on a logarithmic scale
        float ratio = mute? 0.0f : 1 - (float) (Math.log(100 - 100 * sleeper) / Math.log(100));
        if (ratio < 0.0f) {
            ratio = 0.0f;
        } else if (ratio > 1.0f) {
            ratio = 1.0f;
        }
        try {
            player.a(ratio);
        } catch (Exception e) {
            switchChannel(10, true, true);
        }
    }

    @Override
    public void openChannel(ChannelItem channel) {
        // A different pending channel is dropped before the new one is checked, even if the new
        // one is then rejected.
        if(pendingChannel != null && !pendingChannel.isSameChannel(channel)) {
            // Another channel is pending
            pendingChannel = null;
        }
        if(channel == null || channel.name == null) {
            return;
        }
        if(!initPlayback()) {
            return;
        }
        currentChannel = channel;
        primaryUrl = null;
        secondaryUrl = null;
        retries = 0;
        sourceType = 1;

        loading = true;
        started = true;
        lastChangeTime = System.currentTimeMillis();

        Map<String, String> headers = getRequestHeaders();

        // Event 1 carries RECONNECTING_CHANNEL only when channelSet is true.
        notifyListener(1, channelSet? "RECONNECTING_CHANNEL" : null);

        if (channel.tvgLogo != null) {
            PrefetchLauncher.startPrefetch(channel);
        }

        String userAgent = headers == null? null : headers.get("user-agent");
        if(userAgent == null) {
            // Default fallback user-agent
            userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";
        }
        // Extract extension and initialize the correct media source
        try {
            // The URI comes from the channel's userAgent field when set, else from resolveUrl;
            // loadTracks also uses that field to decide whether to record a position offset.
            Uri uri = Uri.parse(channel.userAgent == null? resolveUrl(channel) : channel.userAgent );
            u mediaSource = buildMediaSource(uri, userAgent);
            preparePlayer(mediaSource);
        } catch (Exception e) {
            switchChannel(10, true, true);
            return;
        }
    }

    @Override
    public void setDeinterlace(int index) {
        // Only stores the index; no player setting changes here.
        deintIndex = index;
    }

    /**
     * Gets the buffer fill level in percent
     */
    @Override
    public float getFrameRate() {
        // Despite its name, returns a buffer fill percentage, or -1 while not playing or after a
        // failure.
        if(!started || loading) {
            return -1.0f;
        }
        float bufferSize;
        int bufferedPercentage;
        try {
            // When isBuffering is false, for example live HLS with sourceType 1, the value is the
            // allocator's d() over targetBufferBytes, clamped to 0-100; 7864320 of 15728640 gives
            // 50. Otherwise the player's k() value is returned as is.
            if (allocator != null && !isBuffering() && targetBufferBytes > 0) {
                // 100% means buffer has been fully allocated
                bufferSize = (float) allocator.d() / targetBufferBytes * 100.0f;
                if(bufferSize < 0) {
                    bufferSize = 0;
                } else if(bufferSize > 100) {
                    bufferSize = 100;
                }
                return bufferSize;
            }
            bufferedPercentage = player.k();
        } catch (Exception e) {
            return -1.0f;
        }
        return bufferedPercentage;
    }

    @Override
    public Bitmap captureFrame() {
        // Frame capture is not supported
        return null;
    }

    /**
     * Gets the current player position
     */
    @Override
    public long getPosition() {
        if (!started || loading) {
            return 0;
        }
        long rawPosition;
        try {
            // Subtracts the offset recorded by loadTracks and, for a non-empty timeline, the
            // current window's c() value; with position 5000, offset 0 and window value 2000 the
            // result is 3000.
            rawPosition = player.getCurrentPosition() - positionOffset;

            w0 timeline = player.g();
            if (!timeline.c()) {
                long windowOffset = timeline.a(player.p(), window).c();
                rawPosition -= windowOffset;
            }
        } catch (Exception e) {
            // Failures switch channel with code 10 and report 0.
            switchChannel(10, true, true);
            return 0;
        }
        return rawPosition;
    }

    /**
     * Gets the duration
     */
    @Override
    public long getDuration() {
        // Returns -1 while not started or loading, and -1 after a failure that also triggers
        // switchChannel(10, true, true).
        if(!started || loading) {
            return -1;
        }
        long rawPosition;
        try {
            rawPosition = player.getDuration();
        } catch (Exception e) {
            switchChannel(10, true, true);
            return -1;
        }
        return rawPosition;
    }

    @Override
    public boolean isPlaying() {
        // True only after loadTracks has cleared loading for a started channel.
        return !loading && started;
    }

    @Override
    public int getState() {
        if(player == null) {
            return -1;
        }
        // An explicit selection wins; otherwise the group found by the track-change callback is
        // mapped to its list position. Because null groups are skipped, audioIndexes [0, 2] with
        // audioGroupIndex 2 gives 1, and no match returns -1 through sourceIndex.
        if(sourceIndex < 0) {
            if (audioGroupIndex < 0) {
                return -1;
            }
            try {
                // Find the list index of the selected audio group
                if (audioIndexes != null) {
                    for (int i = 0; i < audioIndexes.size(); i++) {
                        if (audioIndexes.get(i) == audioGroupIndex) {
                            return i;
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(TAG, "Exception", e);
                return -1;
            }
        }
        return sourceIndex;
    }

    @Override
    protected String getDecoderName() {
        // Null while loading or without a player; otherwise the b0 returned by player.q() is
        // formatted by getVideoDescription, which also returns null for a missing format.
        if(!started || loading || player == null) {
            return null;
        }
        // Description of the current video format
        try {
            b0 videoFormat = player.q();
            return getVideoDescription(videoFormat);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return null;
    }

    @Override
    public boolean isBuffering() {
        // True when a positive duration is known, except for HLS sources opened as a channel
        // (sourceType 1); getFrameRate uses this to choose its percentage source, and getDuration
        // may switch channel on failure.
        return (!isAdaptive || sourceType != 1 /* Live */) && getDuration() > 0;
    }
}
