/*
 * Base class for the playback engines: it keeps the state shared by every engine and leaves
 * decoding, layout and opening streams to subclasses. Shared state includes the current and
 * pending channel, the stream URLs, track name lists, the zoom, aspect and deinterlace indices and
 * the started and loading flags. `reconnect` and `replay` both route through `switchChannel`. That
 * method saves playback stats to `PlayedUrlStore` and records the last channel in preferences. It
 * then hands off to a pending channel or the decoder selector, or notifies the listener. While
 * loading, a three-second switch lock blocks switches and store lookups.
 */
package com.valsano.perfectplayer.player;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.model.ChannelItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class PlayerEngine {

    private static final String LOG_TAG = "e";
    /**
     * Index chosen by the PiP size preference; the container width is divided by this entry to get
     * the PiP width.
     */
    private static final float[] SIZE_DIVISORS = new float[] {3.1f, 2.8f, 2.5f, 2.2f};
    /**
     * Same index as `SIZE_DIVISORS`; the container height divided by this entry caps the PiP
     * height.
     */
    private static final float[] SIZE_LIMITS = new float[] {3.1f, 2.8f, 2.5f, 2.2f};

    protected VideoPlayer                       host = null;

    /**
     * Start of the current load; `isSwitchLocked` measures its three-second window from here.
     */
    protected long                              lastChangeTime = 0;

    protected PlayerListener                    listener = null;
    protected SurfaceView                       surfaceView = null;
    protected SurfaceHolder                     surfaceHolder = null;

    protected boolean                           loading = false;

    protected int                               zoomIndex = 0;
    protected int                               aspectRatioIndex = 0;
    protected int                               deintIndex = 0;

    protected int                               lostFrames = 0;
    protected int                               skippedFrames = 0;
    /**
     * A value of 1 makes `saveStats` key the entry by the channel's media URL instead of
     * `secondaryUrl`.
     */
    protected int                               sourceType = -1;
    protected ArrayList<String>                 audioNames = new ArrayList<>();
    protected ArrayList<Integer>                audioIndexes = new ArrayList<>();
    /**
     * Saved as the entry's audio track by `saveStats`.
     */
    protected int                               sourceIndex = -1;
    /**
     * Audio shift, kept within -10..10 by `setOffset` and saved with the stats.
     */
    private int                                 offset = 0;

    protected ArrayList<String>                 videoNames = new ArrayList<>();
    protected ArrayList<Integer>                videoIndexes = new ArrayList<>();
    protected ArrayList<String>                 subtitleNames = new ArrayList<>();

    /**
     * Saved as the entry's subtitles value by `saveStats`.
     */
    protected int                               programIndex = -1;
    protected ChannelItem                       currentChannel = null;
    /**
     * Channel chosen while switching; `switchChannel` either announces it with event 11 or drops
     * it.
     */
    protected ChannelItem                       pendingChannel = null;
    protected boolean                           channelSet = false;

    /**
     * Time of the last channel choice; a pending channel is only taken once more than 3000 ms have
     * passed since it.
     */
    protected long                              lastPressTime = 0;

    protected String                            primaryUrl = null;
    protected String                            secondaryUrl = null;
    protected String                            currentUrl = null;

    protected boolean                           started = false;
    protected boolean                           enabled = false;
    protected boolean                           paused = false;

    protected int                               retries = 0;

    /**
     * Set only for the duration of `replay`, so that `switchChannel` takes its short `PRE_REPLAY`
     * path.
     */
    private boolean                             replaying = false;

    public PlayerEngine(VideoPlayer host) {
        this.host = host;
    }

    public abstract Rational getAspectRatio();

    public int getDeintIndex() {
        return deintIndex;
    }

    public abstract Bitmap captureFrame();

    public abstract int getState();

    public abstract float getFrameRate();

    public abstract long getPosition();

    public abstract void release();

    public abstract long getDuration();

    public void reapplyScale() {
        if (started && !loading)
            resize(aspectRatioIndex, zoomIndex);
    }

    public int getAspectRatioIndex() {
        return aspectRatioIndex;
    }

    /**
     * Resolves a stored setting to a zero-based index. A positive `prefIndex` is returned minus
     * one; 0 means "look it up". For example, with names {"auto","a","b"} and a stored "B", the
     * case-insensitive match at i=2 returns 1. When nothing matches, 0 is returned, the same as a
     * match on `names[1]`.
     */
    protected int readPrefIndex(int prefIndex, String names[], String prefKey) {

        if (prefIndex == 0) {
            String answer = MainActivity.prefs.getString(prefKey, null);
            if (answer != null) {
                // Starting at 1 skips `names[0]`, so that entry can never be matched from the
                // stored string.
                for (int i = 1; i < names.length; i ++) {
                    if (answer.equalsIgnoreCase(names[i])) {
                        prefIndex = i;
                        break;
                    }
                }
            }
        }
        return prefIndex > 0 ? prefIndex - 1 : prefIndex;
    }

    public long getCachedValue(String url) {
        // While a switch is locked no position is reported; -1 is returned instead of the stored
        // one.
        if (isSwitchLocked())
            return -1;
        else return PlayedUrlStore.getPosition(url);
    }

    public abstract void selectAudioTrack(int trackIndex);

    private void saveStats(int reason) {

        try {
            String key = (sourceType == 1) ? VideoPlayer.getMediaUrl(currentChannel) : secondaryUrl;
            if (TextUtils.isEmpty(key))
                return;

            long duration = getDuration();
            long position = getPosition();

            // A zero duration gives 0 to avoid dividing by zero, and reason 5 counts as fully
            // watched. Otherwise the fraction played is used: 30000 of 1000000 ms gives 0.03.
            float percent = (duration == 0) ? 0 : (reason == 5) ? 1 : (float)position / duration;

            PlayedUrlStore.Entry entry = PlayedUrlStore.getEntry(key);
            if (entry == null)
                entry = new PlayedUrlStore.Entry();

            // Anything up to 2% progress stores -1, so a stream only briefly opened leaves no
            // resume point.
            entry.position = (percent > 0.02f) ? position : -1;
            entry.progress = (percent > 0.02f) ? percent : -1;

            // Index 0 is stored as null, leaving the entry without an override for that setting.
            entry.deintMode = (deintIndex == 0) ? null : VideoPlayer.onOffValues[deintIndex];
            entry.aspectRatio = (aspectRatioIndex == 0) ? null : VideoPlayer.aspectRatioNames[aspectRatioIndex];
            entry.zoom = (zoomIndex == 0) ? null : VideoPlayer.scaleModeNames[zoomIndex];
            entry.audioTrack = sourceIndex;
            entry.audioShift = offset;
            entry.subtitles = programIndex;

            entry.watchedCount++;

            // For archive playback the stored start is the channel's `addedAt` plus the current
            // position, and the stop is its `lastPlayedAt`. Every other case resets both to 0.
            if (sourceType == 1 && currentChannel.addedAt != 0) {
                entry.archiveStart = currentChannel.addedAt + getPosition();
                entry.archiveStop = currentChannel.lastPlayedAt;

            } else {
                entry.archiveStart = 0;
                entry.archiveStop = 0;
            }

            entry.lastModified = System.currentTimeMillis();
            PlayedUrlStore.putEntry(key, entry);
            PlayedUrlStore.save();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception", e);
        }
    }

    public abstract void attachSurface(SurfaceView surface);

    @TargetApi(23)
    protected boolean matchRefreshRate(float fps, boolean setAsync) {

        if (Build.VERSION.SDK_INT >= 23 && !(fps <= 0)) {

            Display display = MainActivity.instance.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = MainActivity.instance.getWindow().getAttributes();

            // Normalize fps
            if ((fps > 24.8 && fps < 25.2) || (fps > 29.7 && fps < 30.2)) {
                // Doubling targets 50 or 60 Hz modes: 25 becomes 50, and 29.97 becomes 59.94,
                // which rounds to 60.
                fps *= 2;
            }

            List<Display.Mode>  bestModes = new ArrayList<>();
            List<Float>         diffNumbers = new ArrayList<>();

            Display.Mode active = display.getMode();
            for (Display.Mode mode : display.getSupportedModes()) {

                // Modes are matched by rounded refresh rate and by the active physical resolution.
                // So for 23.976 fps, both 23.976 and 24.000 Hz modes qualify at the current size.
                boolean refreshMatch = Math.round(mode.getRefreshRate()) == Math.round(fps);
                boolean sizeMatch = mode.getPhysicalWidth() == active.getPhysicalWidth() && mode.getPhysicalHeight() == active.getPhysicalHeight();

                if (refreshMatch && sizeMatch) {
                    bestModes.add(mode);
                    diffNumbers.add(Math.abs(mode.getRefreshRate() - fps));
                }
            }

            // With no fitting mode, the preferred mode id is put back to 0, the system default.
            if (bestModes.isEmpty()) {

                // Exit in case we already reverted back to the default mode
                if (params.preferredDisplayModeId == 0)
                    return false;

                if (setAsync) {
                    params.preferredDisplayModeId = 0;
                    MainActivity.instance.getWindow().setAttributes(params);
                }
                return true;

            } else {

                // Pick the mode whose refresh rate is closest to the target
                int bestIndex = diffNumbers.indexOf(Collections.min(diffNumbers));
                // Nothing is reported when the closest mode is already preferred; this avoids
                // resetting the window attributes repeatedly.
                if (params.preferredDisplayModeId != bestModes.get(bestIndex).getModeId()) {
                    if (setAsync) {
                        params.preferredDisplayModeId = bestModes.get(bestIndex).getModeId();
                        MainActivity.instance.getWindow().setAttributes(params);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void resize(int screenWidth, int screenHeight) {

        int w; // Final drawed width
        int h; // Final drawed height
        int x; // X position
        int y; // Y position

        // A locked ratio sends event 9, then falls through to the full-fit layout below.
        if (host.isRatioLocked()) {
            notifyListener(9, null);

        // Use the crop rectangle when cropping is enabled
        } else if (host.isCropEnabled()) {
            notifyListener(9, null);
            w = host.cropWidth;
            h = host.cropHeight;
            x = host.cropX;
            y = host.cropY;
            layoutVideo(screenWidth, screenHeight, w, h, x, y);
            return;
        }

        // Default to full-fit view
        w = host.videoWidth;
        h = host.videoHeight;
        x = y = 0;
        layoutVideo(screenWidth, screenHeight, w, h, x, y);
    }

    protected abstract void layoutVideo(int screenWidth, int screenHeight, int w, int h, int x, int y);

    protected void notifyListener(int code, Object extra) {

        // Events are dropped while no listener is set.
        if (listener == null)
            return;

        listener.onEvent(code, extra);
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    protected abstract void setSilent(boolean silent);

    /**
     * Returns false when the engine has not started, or when a switch is locked and `force` is
     * false. Otherwise it returns true after notifying the listener, announcing a pending channel
     * or applying the next decoder choice.
     */
    protected boolean switchChannel(int reason, boolean force, boolean silent) {

        // Ignore channel switch requests until the player has started
        if (!started || (!force) && isSwitchLocked())
            return false;

        else if (replaying) {
            // A replay skips saving stats and the pending-channel and decoder handling, and tells
            // the listener with the `PRE_REPLAY` extra.
            channelSet  = false;
            setSilent(silent);
            notifyListener(reason, "PRE_REPLAY");
            return true;

        } else if (reason == 10) {
            currentUrl = (currentChannel != null) ? currentChannel.name : primaryUrl;
        }

        // Save playback state of the current channel
        if (!loading && (reason == 0 || reason == 5)
        && (host == null || !host.isSecondary())) {

            // Stats and the last-channel preference are written only for reasons 0 and 5, when not
            // loading and not in the secondary player. The preference value is stored as
            // "uniqueKey,name".
            saveStats(reason);
            if (currentChannel != null) {
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putString("pref_key_last_channel", currentChannel.uniqueKey + "," + currentChannel.name);
                editor.apply();
            }
        }

        channelSet = false;
        setSilent(silent);

        // Switch to the pending channel if it was chosen more than 3 seconds ago
        if (pendingChannel != null) {
            // The pending channel is not cleared here. `selectChannel` later matches the channel
            // sent with event 11 against it before opening it.
            if ((reason == 5 || reason == 10)
                    && (System.currentTimeMillis() - lastPressTime > 3000)) {

                notifyListener(11, pendingChannel);
                return true;

            } else pendingChannel = null;
        }

        // On reason 10 in the primary player, a pending decoder choice is consumed. The switch
        // retries with the next available decoder; if none is available, the selector is reset and
        // the listener is notified as usual.
        if ((host == null || !host.isSecondary()) && reason == 10
                && DecoderSelector.hasSelection()) {

            DecoderSelector.clearSelection();
            if (DecoderSelector.hasAvailable(false)) {
                DecoderSelector.applyTo(host);
                return true;
            }
            else DecoderSelector.reset();
        }

        notifyListener(reason, null);
        return true;
    }

    /**
     * Computes the picture-in-picture rectangle as {x, y, width, height}. It also writes the
     * rectangle into the host's crop fields and has the host update it, so `resize` then lays out
     * to this rectangle while cropping is on.
     */
    protected int[] computePipRect(int videoW, int videoH, int containerW, int containerH) {

        // Substitute unknown video size with a standard one
        if (videoW == 0 || videoH == 0) {
            videoW = 320;
            videoH = 180;
        }

        // PiP width is the container width divided by the divisor of the chosen size
        int sizeIndex = 1;
        try {
            String sizeStr = MainActivity.prefs.getString("pref_key_pip_player_size", MainActivity.appContext.getString(R.string.array_font_size_value_standard));
            // A value that cannot be parsed keeps index 1, and an out-of-range one is reset to 1
            // below.
            sizeIndex = Integer.parseInt(sizeStr);
        } catch (Exception ignored) {
        }

        if (sizeIndex < 0 || sizeIndex >= SIZE_LIMITS.length) {
            sizeIndex = 1;
        }

        float scale = (float)containerW / SIZE_DIVISORS[sizeIndex];
        float womenScale = scale * videoH / videoW;

        int menuW, menuH;
        // Shrink proportionally if the height exceeds its limit
        if (womenScale > containerH / SIZE_LIMITS[sizeIndex]) {
            // Example: a 1920x1080 container at index 1 with 4:3 video gives 685.7 by 514.3. The
            // height cap 1080/2.8 is 385.7, so the width scales to 514.3 and the result rounds to
            // 514x386.
            scale = scale * (containerH / SIZE_LIMITS[sizeIndex]) / womenScale;
            womenScale = containerH / SIZE_LIMITS[sizeIndex];
        }
        menuW = Math.round(scale);
        menuH = Math.round(womenScale);

        String posStr = MainActivity.prefs.getString("pref_key_pip_player_position", MainActivity.appContext.getString(R.string.array_position_value_tr));
        int menuX, menuY;

        if (MainActivity.appContext.getString(R.string.array_position_value_tl).equals(posStr)) {
            menuX = 0;
            menuY = 0;
        } else if (MainActivity.appContext.getString(R.string.array_position_value_br).equals(posStr)) {
            menuX = containerW - menuW;
            menuY = containerH - menuH;
        } else if (MainActivity.appContext.getString(R.string.array_position_value_bl).equals(posStr)) {
            menuX = 0;
            menuY = containerH - menuH;
        } else {
            menuX = containerW - menuW;
            menuY = 0;
        }

        host.cropX = menuX;
        host.cropY = menuY;
        host.cropWidth = menuW;
        host.cropHeight = menuH;
        host.updateCropRect();

        return new int[] { menuX, menuY, menuW, menuH };
    }

    public long[] getTimestamps(ChannelItem channel) {

        if (isSwitchLocked())
            return null;

        else return PlayedUrlStore.getArchiveRange(VideoPlayer.getMediaUrl(channel));
    }

    protected String resolveUrl(ChannelItem channel) {

        if (channel == null || channel.name == null)
            return null;

        // Route multicast streams through the configured udpxy server
        String url = channel.name;
        String server = MainActivity.prefs.getString("pref_key_udpxy_server", null);
        if (server != null && server.length() != 0 && url != null) {

            String trimmed = url.trim();
            // Requiring at least 8 characters ensures something follows the 7-character prefix
            // that `substring(7)` strips.
            if (trimmed.length() >= 8 &&
                    (trimmed.toLowerCase().indexOf("udp://@") == 0
                            || trimmed.toLowerCase().indexOf("rtp://@") == 0)) {

                url = "http://" + server + "/udp/" + trimmed.substring(7);
            }
        }
        return url;
    }

    public abstract void seekToPercent(float percent, boolean absolute);

    public abstract void setAspectMode(int mode);

    public abstract void setMute(boolean mute);

    public int getOffset() {
        return offset;
    }

    int setOffset (int value) {

        // Values outside -10..10 are clamped, so 15 becomes 10; the clamped value is returned.
        if (value < -10) value = -10;
        else if (value > 10) value = 10;
        offset = value;
        return offset;
    }

    protected abstract void applyPlaybackRate(float rate, boolean pitch);

    public abstract void openChannel(ChannelItem channelItem);

    public abstract void openChannel(String primaryUrl, String secondaryUrl, int sourceType, int forceAspect);

    public boolean reconnect(boolean force) {
        // Clearing the pending channel first makes a reconnect reopen the current stream. Reason 0
        // also saves stats.
        pendingChannel = null;
        return switchChannel(0, force, false);
    }

    public ArrayList<String> getAudioNames() {
        return audioNames;
    }

    public abstract void setDeinterlace(int index);

    public void selectChannel(ChannelItem channel) {

        // Only a channel matching the one pending from `switchChannel` is opened. `channelSet` is
        // raised before the subclass opens it.
        if (channel != null && channel.isSameChannel(pendingChannel)) {
            channelSet = true;
            openChannel(channel);
        }
    }

    public ArrayList<String> getSubtitleNames() {
        return subtitleNames;
    }

    public ChannelItem getCurrentChannel() {
        return currentChannel;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String[] getUrls() {
        return new String[] { primaryUrl, secondaryUrl };
    }

    public boolean replay() {

        // The flag must be cleared again, or every later switch would take the replay path.
        replaying = true;
        boolean result = switchChannel(0, false, false);
        replaying = false;
        return result;
    }

    public int getProgramIndex() {
        return programIndex;
    }

    public ArrayList<String> getVideoNames() {
        return videoNames;
    }

    public int getSkippedFrames() {
        // Counters are reported as 0 until playback has started.
        return (started) ? skippedFrames : 0;
    }

    protected abstract String getDecoderName();

    public int getLostFrames() {
        return (started) ? lostFrames : 0;
    }

    public int getZoomIndex() {
        return zoomIndex;
    }

    public abstract boolean isPlaying();

    public boolean isSwitchLocked() {
        // The lock lasts only while loading and for less than 3000 ms after `lastChangeTime`, so a
        // stuck load releases it after three seconds.
        return loading && (System.currentTimeMillis() - lastChangeTime) < 3000;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract boolean isBuffering();

    public boolean isStarted() {
        return started;
    }

    /**
     * Maps the buffer preference 1..maxValue to a zero-based index. A value out of range or not
     * numeric becomes 1 and so returns 0. For example, with maxValue 3, "3" returns 2 and "7"
     * returns 0.
     */
    public static int getBufferIndex(int maxValue) {

        int bufferIndex = 0;
        try {
            bufferIndex = Integer.parseInt(MainActivity.prefs.getString("pref_key_buffer_type", MainActivity.appContext.getString(R.string.array_buffer_type_value_1)));

        } catch (NumberFormatException ignored) {
        }

        bufferIndex = (bufferIndex < 1 || bufferIndex > maxValue) ? 1 : bufferIndex;
        return bufferIndex - 1;
    }
}
