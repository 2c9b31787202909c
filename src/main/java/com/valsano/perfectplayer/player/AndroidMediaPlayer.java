/*
 * Plays video through the platform MediaPlayer as a PlayerEngine. Opening a channel or URL creates
 * or resets the player, sets the data source with optional request headers and prepares it
 * asynchronously. onPrepared then collects the tracks, restores settings stored for the URL, lays
 * out the surface and starts playback. Listener callbacks report buffering, seeks and errors
 * through numeric notifyListener codes, and many failure paths hand off to switchChannel.
 * layoutVideo sizes the SurfaceView from the video size, the chosen aspect and zoom entries and,
 * where the device exposes /sys/class/video nodes, a frame aspect read from one node and a crop
 * written to another.
 */
package com.valsano.perfectplayer.player;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.playback.StyledCueParser;
import com.valsano.perfectplayer.util.CenteredLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AndroidMediaPlayer extends PlayerEngine implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = AndroidMediaPlayer.class.getSimpleName();
    /**
     * Null until setSilent creates it and null again after release; most methods call it without a
     * null check, so they rely on a source having been opened first.
     */
    private android.media.MediaPlayer mediaPlayer = null;
    /**
     * True from MEDIA_INFO_BUFFERING_START until buffering ends or rendering starts; layoutVideo
     * reads no frame aspect while it is set.
     */
    private boolean buffering = false;
    /**
     * Last surface size chosen by layoutVideo, kept only on Lollipop and later; getAspectRatio
     * hides it while loading.
     */
    private Rational aspectRatio = null;
    /**
     * Time of the last onPrepared; 0 before any prepare, which keeps layoutVideo from probing the
     * frame aspect.
     */
    private long preparedAt = 0;
    /**
     * Time of the last MEDIA_INFO_VIDEO_RENDERING_START; when it is later than preparedAt,
     * layoutVideo may probe 2 s after it instead of waiting 5 s after prepare.
     */
    private long renderStartedAt = 0;
    /**
     * Nonzero only while onPrepared or the delayed check runs resize, and it holds when that probe
     * began; a probe that began before the latest prepare reads no frame aspect.
     */
    private long probeStartedAt = 0;
    /**
     * Created on the first non-empty timed text and reused for later cues.
     */
    private StyledCueParser subtitleParser = null;

    public AndroidMediaPlayer(VideoPlayer player) {
        super(player);
    }

    /**
     * Stores the width in lostFrames and the height in skippedFrames, then reapplies the current
     * aspect and zoom so the surface follows the new size.
     */
    @Override
    public void onVideoSizeChanged(android.media.MediaPlayer media_player, int width, int height) {
        Log.i(TAG, "Detected video size " + width + " x " + height);
        lostFrames = width;
        skippedFrames = height;
        resize(aspectRatioIndex, zoomIndex);
    }

    /**
     * Returns true when both stored dimensions are positive, asking the player only if they are
     * not yet known; on an exception both go back to 0 so callers treat the size as unknown.
     */
    private boolean fetchVideoSize() {
        if (getLostFrames() > 0 && getSkippedFrames() > 0) return true;
        if (mediaPlayer != null) {
            try {
                lostFrames = mediaPlayer.getVideoWidth();
                skippedFrames = mediaPlayer.getVideoHeight();
                Log.i(TAG, "Fetched video size "+ lostFrames + " x " + skippedFrames);
                if (lostFrames > 0 && skippedFrames > 0) return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                lostFrames = 0;
                skippedFrames = 0;
            }
        }
        return false;
    }

    @Override
    protected String getDecoderName() {
        // Formats the known size as width x height, for example 1920x1080, with US digits; null
        // while either dimension is 0.
        return (getLostFrames() > 0 && getSkippedFrames() > 0) ? String.format(java.util.Locale.US, "%dx%d", getLostFrames(), getSkippedFrames()) : null;
    }

    /**
     * Returns the frame aspect from the sysfs node, or 0 when the node is missing, unreadable or
     * holds no 0x value.
     */
    private float readFrameAspectRatio() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/class/video/frame_aspect_ratio"));
            String hex = reader.readLine();
            float aspectRatio = 0;
            if (hex != null && hex.contains("0x")) {
                // The hex value is mapped into a ratio below or equal to 1: a value under 256 is
                // divided by 256, so 0x90 (144) gives 0.5625, and a larger value divides 256, so
                // 0x200 (512) gives 0.5.
                aspectRatio = Integer.parseInt(hex.replace("0x", ""), 16);
                if (aspectRatio <= 0) {
                    aspectRatio = 0;
                } else {
                    aspectRatio = aspectRatio < 256 ? aspectRatio / 256f : 256f / aspectRatio;
                }
            }
            return aspectRatio;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            try { if (reader != null) reader.close(); } catch (Exception ignored) { }
        }
        return 0;
    }

    /**
     * Returns null when there is nothing to send, which makes the open methods use the header-less
     * setDataSource(String).
     */
    private Map<String, String> buildRequestHeaders() {
        // The channel's shortName takes precedence and the stored preference is the fallback; the
        // URL variant of openChannel clears currentChannel first, so it only ever uses the
        // preference.
        String userAgent = currentChannel != null ? currentChannel.shortName : null;
        if (userAgent == null) userAgent = MainActivity.prefs.getString("pref_key_user_agent", null);
        Map<String, String> headers = null;
        if (!TextUtils.isEmpty(userAgent)) {
            headers = new HashMap<>();
            headers.put("user-agent", userAgent);
        }
        if (currentChannel != null && currentChannel.streamUrl != null) {
            if (headers == null) headers = new HashMap<>();
            headers.put("x-forwarded-for", currentChannel.streamUrl);
        }
        return headers;
    }

    /**
     * Both the frame aspect probe and the crop writes depend on this node existing as a regular
     * file.
     */
    private boolean hasCropNode() {
        return new File("/sys/class/video/crop").isFile();
    }

    /**
     * Refuses to start while switching is locked; otherwise creates the player on first use and
     * calls switchChannel with code 0 before the caller sets a new data source.
     */
    private boolean startNewSource() {
        if (isSwitchLocked()) return false;
        if (mediaPlayer == null) setSilent(true);
        switchChannel(0, false, false);
        return true;
    }

    /**
     * Preparation finishes asynchronously in onPrepared; a failure here switches away and returns
     * false.
     */
    private boolean startPreparing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                mediaPlayer.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            switchChannel(10, true, true);
            return false;
        } catch (Exception e) {
            switchChannel(10, true, true);
            return false;
        }
        return true;
    }

    /**
     * Captures the scheduling time so the run can pass it as probeStartedAt; layoutVideo then
     * skips the probe if a newer prepare happened during the 3000 ms wait. Nothing runs if
     * playback has stopped or is loading again.
     */
    private void scheduleDelayedSizeCheck() {
        final long startedAt = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (started && !loading) {
                    probeStartedAt = startedAt;
                    resize(aspectRatioIndex, zoomIndex);
                    probeStartedAt = 0;
                }
            }
        }, 3000);
    }

    /**
     * Writes the same value into the first and third of four space-separated fields, for example
     * "135 0 135 0"; a secondary host never writes the node.
     */
    private void writeCrop(int value) {
        if (host != null && host.isSecondary()) return;
        PrintWriter writer = null;
        try {
            writer = new PrintWriter("/sys/class/video/crop");
            writer.print(value + " 0 " + value + " 0");
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            try { if (writer != null) writer.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Runs once prepareAsync succeeds; clears loading before resize and start so the other methods
     * see a playable source.
     */
    @Override
    public void onPrepared(android.media.MediaPlayer media_player) {
        loading = false;
        preparedAt = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaPlayer.TrackInfo[] track_info;
            try {
                track_info = media_player.getTrackInfo();
            } catch (Exception e) {
                switchChannel(10, true, true);
                return;
            }
            if (track_info != null) {
                MediaPlayer.TrackInfo info;
                int track = -1;
                // Track indexes are positions in the getTrackInfo array, so selectTrack later
                // receives the same numbering; timed text and subtitle tracks share one list.
                for (MediaPlayer.TrackInfo tmp : track_info) {
                    ++track;
                    info = tmp;
                    switch (info.getTrackType()) {
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                            audioNames.add(info.getLanguage());
                            audioIndexes.add(track);
                            break;
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                            videoNames.add(info.getLanguage());
                            videoIndexes.add(track);
                            break;
                    }
                }
            }
        }
        int audio_track = -1;
        int subtitles = -1;
        int audio_shift = 0;
        // Stored settings are looked up by the channel URL for channel sources and by the second
        // URL otherwise.
        String media_url = sourceType == 1 ? VideoPlayer.getMediaUrl(currentChannel) : secondaryUrl;
        PlayedUrlStore.Entry entry = PlayedUrlStore.getEntry(media_url);
        if (entry != null) {
            String media_value = entry.deintMode;
            if (media_value != null) {
                // Matching starts at index 1 and ignores case, so a stored value equal to entry 0
                // or to no entry leaves the current index as it is.
                for (int i = 1; i < VideoPlayer.onOffValues.length; ++i) {
                    if (media_value.equalsIgnoreCase(VideoPlayer.onOffValues[i])) {
                        deintIndex = i;
                        break;
                    }
                }
            }
            media_value = entry.aspectRatio;
            if (media_value != null) {
                for (int i = 1; i < VideoPlayer.aspectRatioNames.length; ++i) {
                    if (media_value.equalsIgnoreCase(VideoPlayer.aspectRatioNames[i])) {
                        aspectRatioIndex = i;
                        break;
                    }
                }
            }
            media_value = entry.zoom;
            if (media_value != null) {
                for (int i = 1; i < VideoPlayer.scaleModeNames.length; ++i) {
                    if (media_value.equalsIgnoreCase(VideoPlayer.scaleModeNames[i])) {
                        zoomIndex = i;
                        break;
                    }
                }
            }
            // Stored audio and subtitle choices are applied only when currentUrl is null or
            // differs from the channel name or the first URL; the audio shift is applied in every
            // case.
            if (currentUrl == null || (currentChannel != null && !currentUrl.equals(currentChannel.name)) || (primaryUrl != null && !currentUrl.equals(primaryUrl))) {
                audio_track = entry.audioTrack;
                subtitles = entry.subtitles;
            }
            audio_shift = entry.audioShift;
        }
        setDeinterlace(deintIndex);
        // Marks this resize as a probe that began at prepare time, so layoutVideo can schedule a
        // later frame aspect check when the ratio cannot be read yet.
        probeStartedAt = preparedAt;
        resize(aspectRatioIndex, zoomIndex);
        probeStartedAt = 0;
        // Playback must start before tracks are selected and the offset set, which is why those
        // steps follow start.
        try {
            media_player.start();
        } catch (Exception e) {
            switchChannel(10, true, true);
            return;
        }
        if (audio_track >= 0) {
            selectAudioTrack(audio_track);
        }
        if (subtitles >= 0) {
            setAspectMode(subtitles);
        }
        if (audio_shift != 0) {
            setOffset(audio_shift);
        }
        if (host != null) host.applySystemVolume(false);
        notifyListener(2, channelSet ? "RECONNECTING_CHANNEL" : null);
        try {
            // A positive retries value is used as a start position in milliseconds; paused stays
            // true until onSeekComplete, which blocks seekToPercent meanwhile.
            if (retries > 0) {
                media_player.seekTo(retries);
                paused = true;
                notifyListener(8, null);
            }
        } catch (Exception e) {
            switchChannel(10, true, true);
            return;
        }
        // Clearing currentUrl means the next prepare restores stored tracks again unless
        // currentUrl is set in between.
        currentUrl = null;
        pendingChannel = currentChannel;
        lastPressTime = System.currentTimeMillis();
        // On a primary host, a source with no audio tracks hands off to switchChannel when
        // DecoderSelector reports a selection and an available choice.
        if ((host == null || !host.isSecondary()) && audioNames.size() == 0 && DecoderSelector.hasSelection() && DecoderSelector.hasAvailable(true)) {
            switchChannel(10, false, false);
        }
    }

    /**
     * Playback that reaches the end hands off to switchChannel with code 5.
     */
    @Override
    public void onCompletion(android.media.MediaPlayer player) {
        switchChannel(5, false, false);
    }

    /**
     * Always returns true, so every info event counts as handled.
     */
    @Override
    public boolean onInfo(android.media.MediaPlayer player, int event, int arg1) {
        switch (event) {
            case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                buffering = true;
                notifyListener(6, null);
                break;
            case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // Only rendering start updates the timestamp; buffering end shares the rest of the
                // branch.
                if (event == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    renderStartedAt = System.currentTimeMillis();
                }
                // A seek in progress reports code 8, a user pause (enabled) reports code 4, and
                // otherwise code 3 is sent.
                if (paused) {
                    notifyListener(8, null);
                } else {
                    if (enabled) {
                        notifyListener(4, "PAUSE_AFTER_BUFFERING");
                    } else {
                        notifyListener(3, null);
                    }
                }
                buffering = false;
                break;
        }
        return true;
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion
     * afterwards; a dead media server uses the third switchChannel argument true, other errors
     * false.
     */
    @Override
    public boolean onError(android.media.MediaPlayer player, int event, int arg1) {
        switch (event) {
            case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                switchChannel(10, true, true);
                break;
            case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                switchChannel(10, true, false);
                break;
        }
        return true;
    }

    /**
     * Clears the seek-in-progress flag set by seekToPercent or onPrepared and reports code 4 or 3
     * by the user pause state.
     */
    @Override
    public void onSeekComplete(android.media.MediaPlayer player) {
        paused = false;
        if (started) {
            notifyListener(enabled ? 4 : 3, enabled ? "PAUSE_AFTER_SEEKING" : "PLAY_AFTER_SEEKING");
        }
    }

    @Override
    public void onBufferingUpdate(android.media.MediaPlayer player, int percent) {
        notifyListener(7, percent);
    }

    @Override
    public Rational getAspectRatio() {
        // Null while loading or stopped, so callers never see the size of a previous source.
        return started && !loading ? aspectRatio : null;
    }

    @Override
    public float getFrameRate() {
        return -2; // unavailable
    }

    @Override
    public Bitmap captureFrame() {
        return null; // unavailable
    }

    @Override
    public void seekToPercent(float percent, boolean absolute) {
        // Only one seek at a time: paused is reused as the in-progress flag and stays set until
        // onSeekComplete, or is cleared here on an early exit.
        if (!started || loading || paused) return;
        paused = true;
        long position;
        try {
            long duration = mediaPlayer.getDuration();
            if (duration <= 0) {
                paused = false;
                return;
            }
            // percent is a share of the duration, absolute or relative. With a 600000 ms duration,
            // 25 absolute gives 150000. With -10 relative from 100000, the result is 40000.
            if (absolute) {
                position = (int) ((percent * duration) / 100);
            } else {
                position = (long) (mediaPlayer.getCurrentPosition() + (percent * duration) / 100);
            }
            // Positions are clamped into 0 to duration - 1; a relative step of -50 from 100000 in
            // a 600000 ms stream would give -200000, which becomes 0.
            if (position >= duration) position = duration - 1;
        } catch (Exception e) {
            paused = false;
            switchChannel(10, true, true);
            return;
        }
        try {
            if (position < 0) position = 0;
            mediaPlayer.seekTo((int) position);
            notifyListener(8, null);
        } catch (Exception e) {
            switchChannel(10, true, true);
        }
    }

    @Override
    protected void applyPlaybackRate(float rate, boolean reset) {
        if (mediaPlayer != null) {
            // Maps rate to a volume on a log scale: rate 0 gives 0, 0.5 gives about 0.15 and 0.99
            // gives 1; reset forces 0. Values outside 0 to 1 are clamped.
            float volume = reset ? 0f : 1f - (float) (Math.log(100 - rate * 100) / Math.log(100));
            if (volume < 0f) volume = 0f;
            else if (volume > 1f) volume = 1f;
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (Exception e) {
                switchChannel(10, true, true);
            }
        }
    }

    /**
     * Opens a URL source; the second URL serves as the lookup key for stored settings in
     * onPrepared.
     */
    @Override
    public void openChannel(String url1, String url2, int source_type, int retries) {
        pendingChannel = null;
        // Fields are assigned after startNewSource because setSilent, when it runs there, clears
        // them.
        if (!startNewSource()) return;
        primaryUrl = url1;
        secondaryUrl = url2;
        currentChannel = null;
        this.retries = retries;
        sourceType = source_type;
        loading = true;
        started = true;
        lastChangeTime = System.currentTimeMillis();
        // Headers are built after currentChannel is cleared, so only the preference user agent can
        // apply.
        Map<String, String> headers = buildRequestHeaders();
        notifyListener(1, null);
        try {
            if (headers != null) mediaPlayer.setDataSource(MainActivity.appContext, Uri.parse(url1), headers);
            else mediaPlayer.setDataSource(url1);
        } catch (IOException e) {
            switchChannel(10, true, false);
            return;
        } catch (Exception e) {
            switchChannel(10, true, true);
            return;
        }
        // A failed setDataSource already returned above; I/O errors pass false as the third
        // switchChannel argument, other exceptions true.
        startPreparing();
    }

    /**
     * Opens a channel source; sourceType 1 makes onPrepared look up stored settings by the channel
     * URL.
     */
    @Override
    public void openChannel(ChannelItem channel) {
        // A pending channel that differs from the one being opened is dropped, even when the new
        // channel is null.
        if (pendingChannel != null && !pendingChannel.isSameChannel(channel)) pendingChannel = null;
        if (channel == null) return;
        if (!startNewSource()) return;
        currentChannel = channel;
        primaryUrl = null;
        secondaryUrl = null;
        retries = 0;
        sourceType = 1;
        loading = true;
        started = true;
        lastChangeTime = System.currentTimeMillis();
        Map<String, String> headers = buildRequestHeaders();
        notifyListener(1, channelSet ? "RECONNECTING_CHANNEL" : null);
        if (channel.tvgLogo != null) PrefetchLauncher.startPrefetch(channel);
        try {
            // The channel's userAgent field, when set, is used as the URI; otherwise resolveUrl
            // supplies it.
            if (headers != null)
                mediaPlayer.setDataSource(MainActivity.appContext, Uri.parse(channel.userAgent != null ? channel.userAgent : resolveUrl(channel)), headers);
            else
                mediaPlayer.setDataSource(channel.userAgent != null ? channel.userAgent : resolveUrl(channel));
        } catch (IOException e) {
            switchChannel(10, true, false);
            return;
        } catch (Exception e) {
            switchChannel(10, true, true);
            return;
        }
        startPreparing();
    }

    /**
     * Index is a position in audioIndexes, not a raw track number; selecting the current track
     * again does nothing, and sourceIndex changes only when selectTrack succeeds.
     */
    @Override
    public void selectAudioTrack(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && index != sourceIndex && audioIndexes.size() > index) {
            try {
                mediaPlayer.selectTrack(audioIndexes.get(index));
                if (host != null) host.applySystemVolume(false);
            } catch (Exception e) {
                switchChannel(10, true, true);
                return;
            }
            sourceIndex = index;
        }
    }

    /**
     * Returns the position of the selected audio track in audioIndexes, or -1 when none is known
     * or the player does not exist.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public int getState() {
        if (mediaPlayer == null) return -1;
        if (sourceIndex >= 0) return sourceIndex;
        if (!MainActivity.safeMode && MainActivity.prefs.getLong("pref_key_native_last_getting_selected_audio_track", 0) == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The timestamp is committed synchronously before the native query and cleared
            // afterwards; if the process dies during getSelectedTrack, the stored value stays
            // nonzero and later calls skip the query.
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putLong("pref_key_native_last_getting_selected_audio_track", System.currentTimeMillis());
            editor.commit();
            int index = -1;
            try {
                index = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            editor.putLong("pref_key_native_last_getting_selected_audio_track", 0);
            editor.apply();
            // Maps the raw track number back to its position, for example raw track 3 with
            // audioIndexes [1, 3] returns 1; the result is not cached in sourceIndex.
            if (index == -1) return -1;
            if (audioIndexes != null) {
                for (int i = 0; i < audioIndexes.size(); ++i) {
                    if (audioIndexes.get(i) == index) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns 0 while loading or stopped; a failing query switches away and also returns 0.
     */
    @Override
    public long getPosition() {
        if (started && !loading) {
            int position;
            try {
                position = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                switchChannel(10, true, true);
                return 0;
            }
            return position;
        }
        return 0;
    }

    /**
     * Returns -1 while loading or stopped or when the query fails.
     */
    @Override
    public long getDuration() {
        if (started && !loading) {
            int duration;
            try {
                duration = mediaPlayer.getDuration();
            } catch (Exception e) {
                switchChannel(10, true, true);
                return -1;
            }
            return duration;
        }
        return -1;
    }

    /**
     * Only stores the index; this engine applies no deinterlacing itself.
     */
    @Override
    public void setDeinterlace(int index) {
        deintIndex = index;
    }

    /**
     * The indexes are stored even when the surface or screen size is missing, so a later call can
     * apply them.
     */
    @Override
    public void layoutVideo(int scale_index, int zoom_mode, int screen_width, int screen_height, int position_left, int position_top) {
        int draw_width;
        int draw_height;
        aspectRatioIndex = scale_index;
        zoomIndex = zoom_mode;
        if (surfaceView == null || surfaceHolder == null || screen_width <= 0 || screen_height <= 0) return;
        boolean crop = true;
        boolean recheck = false;
        int aspect_ratio, display_mode;
        int[] resolution;
        String[] resolution_keys;
        // readPrefIndex resolves the requested indexes, with the named preferences as their key;
        // the zoom result 2 fills the screen and 1 allows overflowing height.
        aspect_ratio = readPrefIndex(scale_index, VideoPlayer.aspectRatioNames, "pref_key_default_aspect_ratio");
        display_mode = readPrefIndex(zoom_mode, VideoPlayer.scaleModeNames, "pref_key_default_zoom_mode");
        boolean enable_crop = hasCropNode();
        // crop stays true only when the video size is unknown and no aspect entry is chosen, which
        // selects SCALE_TO_FIT_WITH_CROPPING below.
        if (display_mode == 2) {
            draw_width = screen_width;
            draw_height = screen_height;
            crop = false;
        } else if (!fetchVideoSize()) {
            if (aspect_ratio != 0) {
                resolution = new int[2];
                // Aspect entries are offset by one and parsed as W:H. With 4:3 on a 1920 x 1080
                // screen and zoom 0, the screen is wider, so the surface is 1440 x 1080; other
                // zoom values keep the width and give 1920 x 1440.
                resolution_keys = VideoPlayer.aspectRatioNames[aspect_ratio + 1].split(":");
                resolution[0] = Integer.parseInt(resolution_keys[0]);
                resolution[1] = Integer.parseInt(resolution_keys[1]);
                draw_width = display_mode == 0
                        ? (screen_width / (double) screen_height > resolution[0] / (double) resolution[1]
                        ? resolution[0] * screen_height / resolution[1]
                        : screen_width)
                        : screen_width;
                draw_height = display_mode == 0
                        ? (screen_width / (double) screen_height > resolution[0] / (double) resolution[1]
                        ? screen_height
                        : resolution[1] * screen_width / resolution[0])
                        : resolution[1] * screen_width / resolution[0];
                crop = false;
            } else {
                draw_width = screen_width;
                draw_height = screen_height;
            }
        } else {
            double aspect;
            resolution = new int[2];
            if (aspect_ratio == 0) {
                resolution[0] = 0;
                resolution[1] = 0;
            } else {
                resolution_keys = VideoPlayer.aspectRatioNames[aspect_ratio + 1].split(":");
                resolution[0] = Integer.parseInt(resolution_keys[0]);
                resolution[1] = Integer.parseInt(resolution_keys[1]);
            }
            // Without an aspect entry the frame aspect from sysfs, if readable, sets the display
            // width; otherwise the video width is used.
            if (resolution[0] == 0) {
                float frame_ratio = 0;
                // Probing needs the crop node, a prepared source and either no probe marker or one
                // that began after the latest prepare.
                if (enable_crop && !loading && preparedAt > 0 && (probeStartedAt == 0 || probeStartedAt >= preparedAt)) {
                    long now = System.currentTimeMillis();
                    // The ratio is read only while playing without buffering and either 2 s after
                    // rendering started or 5 s after prepare; a probe called earlier asks for a
                    // recheck instead.
                    if (!paused && !buffering && ((renderStartedAt > preparedAt && now >= renderStartedAt + 2000) || now >= preparedAt + 5000)) {
                        frame_ratio = readFrameAspectRatio();
                    } else if (probeStartedAt > 0) {
                        // frame aspect ratio not readable yet, try again later
                        recheck = true;
                    }
                }
                // With frame ratio 0.5625 and a 576-line video, the display width becomes 1024.
                aspect = frame_ratio <= 0 ? getLostFrames() : getSkippedFrames() / frame_ratio;
            } else {
                // An entry W:H sets the display width from the height; 720 x 576 with 16:9 gives
                // 1024.
                aspect = (int) ((getSkippedFrames() * (double) resolution[0]) / resolution[1]);
            }
            // Scales the display width to the screen width: 1024 x 576 on a 1920 wide screen gives
            // a height of 1080.
            draw_height = (int) (getSkippedFrames() * (screen_width / aspect));
            // When the height overflows, the picture is fitted to the screen height instead unless
            // zoom 1 allows the overflow; 1440 x 1080 on 1920 x 1080 then becomes 1440 x 1080.
            if (draw_height > screen_height && display_mode != 1) {
                draw_width = (int) (aspect * (screen_height / (double) getSkippedFrames()));
                draw_height = screen_height;
            } else {
                draw_width = screen_width;
            }
            crop = false;
        }
        // Fit scaling is used except in the one case where crop stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                mediaPlayer.setVideoScalingMode(crop ? android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING : android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
        // Lines to trim at top and bottom in video rows: an overflow to 1440 on a 1080 screen with
        // 1080 video lines gives (1440 - 1080) * 1080 / 2 / 1440 = 135. On a primary host the
        // surface then fills the screen and the node trims the picture.
        int anamorphic_crop = (enable_crop && screen_height > 0 && draw_height > screen_height && getSkippedFrames() > 0) ? (draw_height - screen_height) * getSkippedFrames() / 2 / draw_height : 0;
        if (anamorphic_crop > 0 && (host == null || !host.isSecondary())) {
            draw_width = screen_width;
            draw_height = screen_height;
        }
        // A secondary host places the video in the rectangle from computePipRect, given as left,
        // top, width and height.
        if (host != null && host.isSecondary()) {
            int[] offsets = computePipRect(draw_width, draw_height, screen_width, screen_height);
            position_left = offsets[0];
            position_top = offsets[1];
            draw_width = offsets[2];
            draw_height = offsets[3];
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) aspectRatio = new Rational(draw_width, draw_height);
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = draw_width;
        params.height = draw_height;
        // Only CenteredLayout params carry margins and a region; a secondary host uses its own
        // drawn size as the region.
        if (params instanceof CenteredLayout.CenteredLayoutParams) {
            CenteredLayout.CenteredLayoutParams center_params = (CenteredLayout.CenteredLayoutParams) params;
            center_params.leftMargin = position_left;
            center_params.topMargin = position_top;
            center_params.regionWidth = host != null && host.isSecondary() ? draw_width : screen_width;
            center_params.regionHeight = host != null && host.isSecondary() ? draw_height : screen_height;
            center_params.fillParent = host != null && host.isRatioLocked();
        }
        surfaceView.setLayoutParams(params);
        // The buffer keeps the video's own size when known so the surface scales it; otherwise it
        // matches the drawn size.
        if (getSkippedFrames() > 0 && getLostFrames() > 0) {
            surfaceHolder.setFixedSize(getLostFrames(), getSkippedFrames());
        } else {
            surfaceHolder.setFixedSize(draw_width, draw_height);
        }
        // A zero overflow writes 0 so a crop from a previous layout does not remain.
        if (enable_crop) {
            if (anamorphic_crop == 0) {
                writeCrop(0);
            } else {
                writeCrop(anamorphic_crop);
            }
            if (recheck) scheduleDelayedSizeCheck();
        }
    }

    @Override
    public boolean isPlaying() {
        return !loading && started;
    }

    /**
     * True whenever getDuration returns a positive value, which it never does while loading or
     * stopped.
     */
    @Override
    public boolean isBuffering() {
        return getDuration() > 0;
    }

    /**
     * Zeros the crop node after releasing, so the next player starts untrimmed; the engine needs
     * setSilent before it can play again.
     */
    @Override
    public void release() {
        reconnect(false);
        Log.d(TAG, "Player releasing");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            mediaPlayer = null;
        }
        if (hasCropNode()) writeCrop(0);
        Log.d(TAG, "Player released");
    }

    /**
     * Creates a fresh player when none exists, when recreate is true or when the stored reset
     * state is 1; otherwise resets the current one. In both cases all per-source state is then
     * cleared.
     */
    @Override
    protected void setSilent(boolean recreate) {
        int decoder = VideoPlayer.readDecoderResetState();
        if (mediaPlayer == null || recreate || decoder == 1) {
            if (mediaPlayer != null) {
                Log.d(TAG, "Player releasing");
                // The state is set before release and restored afterwards, so it stays at 2 only
                // if release never returns.
                VideoPlayer.saveDecoderResetState(2, true);
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
                VideoPlayer.saveDecoderResetState(decoder, false);
                Log.d(TAG, "Player release finished");
            }
            mediaPlayer = new android.media.MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            // Timed text is wired only on Jelly Bean and later and only for a primary host.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (host == null || !host.isSecondary())) {
                mediaPlayer.setOnTimedTextListener(new android.media.MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(android.media.MediaPlayer ignored, TimedText text) {
                        // Cues are dropped while the host has crop enabled or the ratio locked;
                        // empty text sends code 9 with null, and other text is parsed first.
                        if (host != null && (host.isCropEnabled() || host.isRatioLocked())) return;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            String value = text == null ? null : text.getText();
                            if (TextUtils.isEmpty(value)) {
                                notifyListener(9, null);
                            } else {
                                if (subtitleParser == null) {
                                    subtitleParser = new StyledCueParser();
                                }
                                notifyListener(9, subtitleParser.parse(value));
                            }
                        }
                    }
                });
            }
            mediaPlayer.setOnVideoSizeChangedListener(this);
            // Display and screen-on are bound here; attachSurface rebinds them when the surface
            // changes.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(true);
        } else {
            Log.d(TAG, "Player resetting");
            // State 1 is stored across reset and restored afterwards; if reset never returns, the
            // next call reads 1 and recreates the player instead of resetting it.
            VideoPlayer.saveDecoderResetState(1, true);
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                VideoPlayer.saveDecoderResetState(decoder, false);
                Log.e(TAG, "Exception", e);
                switchChannel(10, true, true);
                return;
            }
            VideoPlayer.saveDecoderResetState(decoder, false);
            Log.d(TAG, "Player reset finished");
        }
        // Clearing the crop here and the fields below ensures values from the previous source are
        // not used by the next layout or prepare.
        if (hasCropNode()) writeCrop(0);
        if (host != null) host.applySystemVolume(false);
        loading = false;
        started = false;
        enabled = false;
        paused = false;
        buffering = false;
        audioNames.clear();
        audioIndexes.clear();
        sourceIndex = -1;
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
        deintIndex = 0;
        aspectRatioIndex = 0;
        zoomIndex = 0;
    }

    /**
     * Rebinds the player to the new holder, or to null when the view is null, and reapplies the
     * current scale to the new view.
     */
    @Override
    public void attachSurface(SurfaceView surface_view) {
        surfaceView = surface_view;
        surfaceHolder = surface_view == null ? null : surface_view.getHolder();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        reapplyScale();
    }

    @Override
    protected int setOffset(int value) {
        return super.setOffset(value);
    }

    /**
     * Selects the timed text or subtitle track at the given position in videoIndexes; a negative
     * index deselects the current one and clears the shown cue with code 9.
     */
    @Override
    public void setAspectMode(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // An index beyond the list is ignored and programIndex keeps its value.
            if (index < 0) {
                if (programIndex >= 0) {
                    try {
                        mediaPlayer.deselectTrack(videoIndexes.get(programIndex));
                    } catch (Exception e) {
                        switchChannel(10, true, true);
                        return;
                    }
                }
                programIndex = -1;
                notifyListener(9, null);
            } else if (videoIndexes.size() > index) {
                try {
                    mediaPlayer.selectTrack(videoIndexes.get(index));
                } catch (Exception e) {
                    switchChannel(10, true, true);
                    return;
                }
                programIndex = index;
            }
        }
    }

    /**
     * Toggles playback: resumes with code 3 when the user paused and play is true, otherwise
     * pauses and reports code 4; nothing happens while loading or stopped.
     */
    @Override
    public void setMute(boolean play) {
        if (!started || loading) return;
        String value = null;
        int status;
        // Calling with play false while already paused pauses again and reports code 4 once more.
        if (enabled && play) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                switchChannel(10, true, true);
                return;
            }
            enabled = false;
            status = 3;
            value = "PLAY_AFTER_PAUSE";
        } else {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                switchChannel(10, true, true);
                return;
            }
            enabled = true;
            status = 4;
        }
        notifyListener(status, value);
    }
}
