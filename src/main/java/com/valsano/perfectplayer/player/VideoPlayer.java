/*
 * Holds one playback engine, chosen by name from a per-URL entry in PlayedUrlStore or from
 * preferences, and forwards most calls to it, returning fixed defaults when no engine exists. A
 * primary instance takes audio focus, loads the played-URL store and can lazily create one
 * secondary instance that plays into its own surface; the secondary never touches the system
 * volume or audio focus. Volume is a float in which values above 1 mean software boost, and it is
 * written either to the system music stream or to the engine, depending on a preference.
 * updateCropRect turns the output size and the factors given to setAspect into a crop rectangle
 * and an even-odd clip path covering the output outside that rectangle. release persists volume
 * and mute for the next constructor to read back.
 */
package com.valsano.perfectplayer.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Rational;
import android.view.SurfaceView;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.drawing.SizeExpression;
import com.valsano.perfectplayer.model.ChannelItem;
import com.valsano.perfectplayer.plugins.StringMapper;

import java.util.ArrayList;

/**
 * Wraps the active decoder engine and handles volume, audio focus and the clip path of the video area.
 */
public class VideoPlayer {

    /**
     * Each option list starts with "default".
     */
    public static final String[] onOffValues = new String[]{
            "default", "off", "on"
    };
    public static final String[] aspectRatioNames = new String[]{
            "default", "original", "4:3", "16:9", "16:10", "14:9", "221:100", "5:4"
    };
    public static final String[] scaleModeNames = new String[]{
            "default", "normal", "fitWidth", "stretch"
    };
    /**
     * Mappers applied in list order by getMediaUrl; when the list is null, URLs pass through
     * unfiltered.
     */
    private static ArrayList<StringMapper> urlFilters;
    /**
     * Fixed in the constructor: false on BRAVIA models below Android M, on Fire TV, and outside TV
     * mode.
     */
    private final boolean systemVolumeAllowed;
    private boolean isSecondary = false;
    /**
     * Created lazily by ensureSecondary, and only on a primary instance, so a secondary never has
     * one of its own.
     */
    private VideoPlayer secondaryPlayer = null;
    /**
     * Current video decoder.
     */
    private PlayerEngine decoder = null;

    /**
     * Surface for video output.
     */
    private SurfaceView surfaceView = null;
    /**
     * Handed to every engine created in applyDecoder and re-sent to the current engine by
     * setEventListener.
     */
    protected PlayerListener eventListener = null;
    /**
     * Holds the resolved name last passed to applyDecoder, so "auto" never appears here.
     */
    private String decoderName = null;
    /**
     * Output area size, kept in landscape orientation.
     */
    public int videoWidth = 0, videoHeight = 0;
    /**
     * Calculated video dimension after aspect ratio correction and cropping.
     */
    public int cropWidth = 0, cropHeight = 0;

    /**
     * The coordinates of corresponding cropped rectangle.
     */
    public int cropX = 0, cropY = 0;

    /**
     * Width factor of the inner rectangle.
     */
    private SizeExpression sourceAspect = null;

    /**
     * Height of the inner rectangle relative to the output height.
     */
    private float displayRatio = 0;
    /**
     * X offset factor of the inner rectangle.
     */
    private SizeExpression targetAspect = null;

    /**
     * Bottom edge of the inner rectangle relative to the output height.
     */
    private float zoom = 0;

    /**
     * Padding relative to the output size, split between both sides.
     */
    private float paddingRatio = 0;
    /**
     * Clip path: the output area minus the inner rectangle.
     */
    private Path clipPath = null;
    /**
     * Cropping turned on.
     */
    private boolean cropEnabled = false;
    private boolean ratioLocked = false;
    /**
     * Set by release(); the player is not used again after that.
     */
    private boolean released = false;

    /**
     * Volume; values above 1 are boosted in software.
     */
    protected float volume = 0.5f;

    /**
     * Set by setMute and cleared by every volume step; persisted in release.
     */
    protected boolean muted = false;
    /**
     * Set when muting the stream failed; the next attempt sets volume 1 instead.
     */
    private boolean volumeRestorePending = false;

    protected AudioManager audioManager = null;
    /**
     * Set by requestAudioFocus when granted and updated by MyAudioFocusListener; while false with
     * the system-volume preference on, volume and mute changes are ignored.
     */
    private boolean hasAudioFocus = false;
    protected AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

    private VideoPlayer(boolean isSecondary) {
        this.isSecondary = isSecondary;
        final String model = Build.MODEL;
        // BRAVIA models are matched case-insensitively.
        systemVolumeAllowed = !(model != null && model.toUpperCase().contains("BRAVIA") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                && !MainActivity.isFireTv && MainActivity.tvMode;
        // Restores the values that release stored.
        volume = MainActivity.prefs.getFloat("pref_key_volume", 0.5f);
        muted = MainActivity.prefs.getBoolean("pref_key_mute", false);
        if (isSecondary) {
            // The secondary gets its own listener, which hides the main activity's overlay for
            // event types 0, 5, 10 and 11; applyDecoder passes it to every engine the secondary
            // creates.
            setEventListener(new PlayerListener() {

                @Override
                public void onEvent(int type, Object data) {
                    if (type == 0 || type == 5 || type == 10 || type == 11)
                        MainActivity.instance.setOverlayVisible(false);
                }
            });
        } else {
            // Only the primary requests focus, so audioManager stays null on a secondary; every
            // method that uses audioManager returns early for a secondary first.
            requestAudioFocus();
            PlayedUrlStore.load();
        }
    }

    public VideoPlayer() {
        this(false);
    }

    /**
     * Fills the size only while it is unknown, swapping it to landscape; e.g. a 1080x1920 surface
     * gives 1920x1080 before the crop rectangle is recomputed.
     */
    private void updateSurfaceSize() {
        if (surfaceView == null || !hasNoSize()) return;
        videoWidth = surfaceView.getWidth();
        videoHeight = surfaceView.getHeight();
        if (videoWidth < videoHeight) {
            final int tmp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = tmp;
        }
        updateCropRect();
    }

    /**
     * Returns false on a secondary because it never creates a nested player; a new secondary
     * starts with this player's output size.
     */
    private boolean ensureSecondary() {
        if (!isSecondary && secondaryPlayer == null) {
            secondaryPlayer = new VideoPlayer(true);
            secondaryPlayer.setVideoSize(videoWidth, videoHeight);
        }
        return secondaryPlayer != null;
    }

    public boolean isPlaying() {
        return decoder != null && decoder.isPlaying();
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Playing, and not shrunk into the window rectangle.
     */
    public boolean isFullscreen() {
        // True when a started engine exists and cropping is off.
        return isHardwareDecoding() && !isCropEnabled();
    }

    /**
     * False while the current decoder is switch-locked, the same lock that makes open and
     * openMedia ignore a request.
     */
    public boolean canSwitchChannel() {
        return decoder == null || !decoder.isSwitchLocked();
    }

    /**
     * Audio shift in steps of 50 ms, clamped to -10..10 by the decoder.
     */
    public void setAudioShift(int shift) {
        if (decoder != null) decoder.setOffset(shift);
    }

    public boolean isStalled() {
        return decoder != null && decoder.isEnabled();
    }

    /**
     * Reads the stored decoder reset state as a number, 0 if none is stored.
     */
    static int readDecoderResetState() {
        // Mirrors the mapping in saveDecoderResetState; unknown strings read as 0.
        String state = MainActivity.prefs.getString("pref_key_decoder_reset_state", null);
        if (state == null) return 0;
        switch (state) {
            case "native_resetting":
                return 1;
            case "native_releasing":
                return 2;
            case "hw_sw_resetting":
                return 3;
            case "hw_sw_releasing":
                return 4;
            default:
                return 0;
        }
    }

    public boolean isRatioLocked() {
        return ratioLocked;
    }

    boolean isSecondary() {
        return isSecondary;
    }

    public boolean isSecondaryActive() {
        return secondaryPlayer != null && secondaryPlayer.isHardwareDecoding();
    }

    public boolean isHardwareDecoding() {
        return decoder != null && decoder.isStarted();
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    public boolean hasNoSize() {
        return videoWidth <= 0 || videoHeight <= 0;
    }

    public boolean isRendering() {
        return decoder != null && decoder.isBuffering();
    }

    private void clampVolume() {
        // The cap is 1 while a started non-Ijk engine plays, because only IjkVideoPlayer gets the
        // boost in applySystemVolume; otherwise it is 2. For example, 1.5 with a started
        // ExoPlayerWrapper becomes 1.
        final float maxVolume = isHardwareDecoding() && !(decoder instanceof IjkVideoPlayer) ? 1f : 2f;
        if (volume > maxVolume) volume = maxVolume;
        if (volume < 0) volume = 0;
    }

    public void refreshSecondaryView() {
        if (secondaryPlayer != null && secondaryPlayer.isHardwareDecoding())
            secondaryPlayer.refreshDecoder();
    }

    public boolean canRenderFrame() {
        return renderFrame(false);
    }

    public boolean checkFrameReady() {
        return isFrameReady(false);
    }

    public boolean isFullyRendering() {
        return decoder != null && decoder.replay();
    }

    /**
     * Stores the decoder reset state; commits synchronously when wait is set.
     *
     * @param value Reset state, 1 to 4, any other value clears it.
     */
    @SuppressLint({"ApplySharedPref"})
    static void saveDecoderResetState(int value, boolean wait) {
        // Values outside 1..4 leave state null, so readDecoderResetState later returns 0.
        String state = null;
        switch (value) {
            case 1:
                state = "native_resetting";
                break;
            case 2:
                state = "native_releasing";
                break;
            case 3:
                state = "hw_sw_resetting";
                break;
            case 4:
                state = "hw_sw_releasing";
                break;
        }
        final SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putString("pref_key_decoder_reset_state", state);
        // commit writes synchronously before returning; apply queues the write and returns at
        // once.
        if (wait) editor.commit();
        else editor.apply();
    }

    public static void setDecoderForMedia(ChannelItem media, String decoderName) {
        setDecoderForUrl(VideoPlayer.getMediaUrl(media), decoderName);
    }

    public static void setDecoderForUrl(String url, String decoderName) {
        // Null or empty URLs are ignored; otherwise the entry is created if absent, stamped and
        // saved at once, so the next open or openMedia for this URL picks this decoder.
        if (TextUtils.isEmpty(url)) return;
        PlayedUrlStore.Entry entry = PlayedUrlStore.getEntry(url);
        if (entry == null) entry = new PlayedUrlStore.Entry();
        entry.decoder = decoderName;
        entry.lastModified = System.currentTimeMillis();
        PlayedUrlStore.putEntry(url, entry);
        PlayedUrlStore.save();
    }

    /**
     * Returns the media URL after the filters, starting at "UDP" if present, with the media's suffix appended.
     */
    public static String getMediaUrl(ChannelItem media) {
        if (media != null) {
            String url = media.name;
            if (url != null) {
                // The static list is read once into a local, so the loop works on a single list
                // reference.
                final ArrayList<StringMapper> filters = urlFilters;
                if (filters != null) {
                    for (StringMapper filter : filters) {
                        url = filter.map(url);
                    }
                }
                // A null result from the filters gives a null URL.
                if (url == null) return null;
                final int udpIndex = url.toUpperCase().indexOf("UDP");
                if (udpIndex != -1) url = url.substring(udpIndex);
                return media.urlSuffix != null ? url + media.urlSuffix : url;
            }
        }
        return null;
    }

    public void volumeDown() {
        changeVolumeStep(-1);
    }

    public void volumeUp() {
        changeVolumeStep(1);
    }

    public int getAspectRatioIndex() {
        return decoder != null ? decoder.getAspectRatioIndex() : 0;
    }

    public long getCachedPosition(String url) {
        // Without an engine, the position comes from the stored entry for the URL.
        return decoder != null ? decoder.getCachedValue(url) : PlayedUrlStore.getPosition(url);
    }

    public void changeVolume(float change) {
        // The sign is inverted, so a positive change lowers the volume.
        changeVolumeStep(-change);
    }

    /**
     * Changes the volume in steps of 2.5%, stopping at 100% when crossing it.
     *
     * @param stepChange >0 - up, <0 - down.
     */
    private void changeVolumeStep(float stepChange) {
        // Returns without change on a secondary, or when the system-volume preference is on and
        // focus is not held.
        if (!updateVolumeFromSystem(true)) return;

        // Snapping near-1 values to exactly 1 lets a step start cleanly from 1; 1 + 0.025 = 1.025
        // does not count as crossing.
        if (volume > 0.995f && volume < 1.005f) volume = 1f;
        final float previous = volume;
        volume = stepChange * 0.025f + previous;
        // Crossing 1 stops at 1; e.g. 0.99 + 0.025 = 1.015 becomes 1, and 1.02 - 0.025 = 0.995
        // also becomes 1.
        if (previous < 1 && volume > 1 || previous > 1 && volume < 1)
            volume = 1;
        // Any step unmutes before the new value is applied.
        muted = false;
        applySystemVolume(true);
    }

    public void seekToPercent(float percent, boolean absolute) {
        if (decoder != null) decoder.seekToPercent(percent, absolute);
    }

    public void setEventListener(PlayerListener EventListener) {
        this.eventListener = EventListener;
        if (decoder != null) decoder.setListener(EventListener);
    }

    public void selectTrack(int position) {
        if (decoder != null) decoder.selectAudioTrack(position);
    }

    public void setDimensions(int dw, int dh) {
        if (decoder != null) decoder.resize(dw, dh);
    }

    public void setSurface(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        if (decoder != null) decoder.attachSurface(surfaceView);
    }

    /**
     * The values are stored even while incomplete; updateCropRect ignores them on a primary until
     * the size is known and displayRatio, zoom and both expressions are set.
     */
    public void setAspect(SizeExpression sourceAspect, float displayRatio, SizeExpression targetAspect, float zoom, float paddingRatio) {
        this.sourceAspect = sourceAspect;
        this.displayRatio = displayRatio;
        this.targetAspect = targetAspect;
        this.zoom = zoom;
        this.paddingRatio = paddingRatio;
        updateCropRect();
    }

    public void setLooping(boolean looping) {
        if (decoder != null) decoder.setMute(looping);
    }

    public void open(final String cookie, String title, int programIndex, int playState) {
        // Ignored entirely while the current engine is switch-locked.
        if (decoder != null && decoder.isSwitchLocked()) return;
        // The output size is filled first so the crop rectangle exists before the engine opens.
        updateSurfaceSize();
        String decName = null;
        // Order of choice: the stored entry for the title, then the preference, then the native
        // value.
        if (title != null) {
            final PlayedUrlStore.Entry info = PlayedUrlStore.getEntry(title);
            if (info != null) decName = info.decoder;
        }
        if (decName == null)
            decName = MainActivity.prefs.getString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_native));

        // "auto" resolves to hw_plus on a secondary and to DecoderSelector's choice on a primary;
        // an explicit choice resets DecoderSelector on the primary.
        if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decName)) {
            decName = isSecondary ? MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus) :
                    DecoderSelector.selectForUrl(cookie, title, programIndex, playState);
        } else {
            if (!isSecondary) DecoderSelector.reset();
        }
        applyDecoder(decName);
        if (decoder != null) decoder.openChannel(cookie, title, programIndex, playState);
    }

    /**
     * hw and sw map to IjkVideoPlayer, hw_plus to ExoPlayerWrapper, and any other name, including
     * null, to AndroidMediaPlayer. An engine of the required class is reused; one of another class
     * is released before its replacement gets the current surface and listener.
     */
    private void applyDecoder(String decName) {
        if (MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decName) || MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(decName)) {
            if (decoder != null && !(decoder instanceof IjkVideoPlayer)) {
                decoder.release();
                decoder = null;
            }
            if (decoder == null) {
                decoder = new IjkVideoPlayer(this);
                decoder.attachSurface(surfaceView);
                decoder.setListener(eventListener);
            }
            ((IjkVideoPlayer) decoder).setHardwareDecode(MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decName));
        } else if (!MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(decName)) {
            if (decoder != null && !(decoder instanceof AndroidMediaPlayer)) {
                decoder.release();
                decoder = null;
            }
            if (decoder == null) {
                decoder = new AndroidMediaPlayer(this);
                decoder.attachSurface(surfaceView);
                decoder.setListener(eventListener);
            }
        } else {
            if (decoder != null && !(decoder instanceof ExoPlayerWrapper)) {
                decoder.release();
                decoder = null;
            }
            if (decoder == null) {
                decoder = new ExoPlayerWrapper(this);
                decoder.attachSurface(surfaceView);
                decoder.setListener(eventListener);
            }
        }
        decoderName = decName;
    }

    public long[] getTimestamps(ChannelItem media) {
        return decoder != null ? decoder.getTimestamps(media)
                : PlayedUrlStore.getArchiveRange(VideoPlayer.getMediaUrl(media));
    }

    /**
     * Clamps the aspect to 1..2.39; e.g. 0.8 becomes 1:1, 2.5 becomes 239:100, and no engine or no
     * aspect gives 16:9.
     */
    public Rational getPictureAspect() {
        Rational aspect = decoder != null ? decoder.getAspectRatio() : null;
        if (aspect == null) aspect = new Rational(16, 9);
        else if (aspect.floatValue() < 1.f) aspect = new Rational(1, 1);
        else if (aspect.floatValue() > 2.39f) aspect = new Rational(239, 100);
        return aspect;
    }

    public void setAudioDelay(int channel) {
        if (decoder != null) decoder.setAspectMode(channel);
    }

    public void setVideoSize(int dw, int dh) {
        // Unlike updateSurfaceSize, the size is stored as given, without the landscape swap.
        videoWidth = dw;
        videoHeight = dh;
        updateCropRect();
        if (decoder != null) decoder.reapplyScale();
    }

    public void attachSurface(SurfaceView surfaceView) {
        // The secondary takes its size from the surface only if it has none yet.
        if (ensureSecondary()) {
            secondaryPlayer.setSurface(surfaceView);
            if (surfaceView != null) secondaryPlayer.updateSurfaceSize();
        }
    }

    public void attachMedia(ChannelItem ch) {
        if (ensureSecondary()) secondaryPlayer.openMedia(ch);
    }

    public boolean renderFrame(boolean live) {
        // Asks the secondary; false when none exists.
        return secondaryPlayer != null && secondaryPlayer.isFrameReady(live);
    }

    public int getCurrentIndex() {
        return decoder != null ? decoder.getOffset() : 0;
    }

    public void setAudioIndex(int index) {
        if (decoder != null) decoder.selectAudioTrack(index);
    }

    public void openMedia(ChannelItem ch) {
        // Same decoder resolution as open, keyed by the filtered media URL instead of the title.
        if (decoder != null && decoder.isSwitchLocked()) return;
        updateSurfaceSize();
        String decoderName = null;
        final String url = getMediaUrl(ch);
        if (url != null) {
            final PlayedUrlStore.Entry info = PlayedUrlStore.getEntry(url);
            if (info != null) decoderName = info.decoder;
        }
        if (decoderName == null)
            decoderName = MainActivity.prefs.getString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_native));

        if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoderName)) {
            decoderName = isSecondary ? MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus) :
                    DecoderSelector.selectForItem(ch);
        } else {
            if (!isSecondary) DecoderSelector.reset();
        }
        applyDecoder(decoderName);
        if (decoder != null) decoder.openChannel(ch);
    }

    public void setMute(boolean volumeUp) {
        // Passes false so the system stream is not read back before the mute state is applied.
        if (!updateVolumeFromSystem(false)) return;
        muted = volumeUp;
        applySystemVolume(true);
    }

    public ArrayList<String> getTrackNames() {
        return decoder != null ? decoder.getAudioNames() : null;
    }

    public void setMedia(ChannelItem ch) {
        if (decoder != null) decoder.selectChannel(ch);
    }

    public void setRatioLocked(boolean ratioLocked) {
        // Unchanged values do nothing; a change makes the engine reapply its scaling.
        if (this.ratioLocked == ratioLocked) return;
        this.ratioLocked = ratioLocked;
        if (decoder != null) decoder.reapplyScale();
    }

    public void setDeinterlace(int i) {
        if (decoder != null) decoder.setDeinterlace(i);
    }

    public ArrayList<String> getAudioNames() {
        return decoder != null ? decoder.getSubtitleNames() : null;
    }

    public void setCropEnabled(boolean cropEnabled) {
        if (this.cropEnabled == cropEnabled) return;
        this.cropEnabled = cropEnabled;
        // The rectangle is computed on demand if it was never set.
        if (cropEnabled && (cropWidth == 0 || cropHeight == 0)) updateCropRect();
        if (decoder != null) decoder.reapplyScale();
    }

    private boolean updateVolumeFromSystem(boolean user) {
        // Returns false on a secondary, or when the system-volume preference is on and focus is
        // not held; otherwise true.
        if (isSecondary) return false;
        if (MainActivity.prefs.getBoolean("pref_key_change_system_volume", true)) {
            if (!hasAudioFocus) return false;
            if (user && systemVolumeAllowed) {
                final int audioMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // A zero maximum or an out-of-range ratio keeps the current volume but still
                // allows the change.
                if (audioMax <= 0) return true;
                float newValue = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioMax;
                if (newValue < 0 || newValue > 1) return true;
                // Take over the system volume when it differs by more than a third.
                if (Math.abs(newValue - (volume > 1 ? 1 : volume)) > 0.33333334f)
                    volume = newValue;
            }
        }
        return true;

    }

    public boolean isFrameReady(boolean live) {
        return decoder != null && decoder.reconnect(live);
    }

    public long getPosition() {
        return decoder != null ? decoder.getPosition() : 0;
    }

    public int getDeintIndex() {
        return decoder != null ? decoder.getDeintIndex() : 0;
    }

    public long getDuration() {
        // -1 means no engine.
        return decoder != null ? decoder.getDuration() : -1;
    }

    public String getDecoderName() {
        return decoderName;
    }

    public ChannelItem getCurrentMedia() {
        // Both this and getCropPath read the secondary, returning null when none exists.
        return secondaryPlayer != null ? secondaryPlayer.getCurrentSource() : null;
    }

    public Path getCropPath() {
        return secondaryPlayer == null ? null : secondaryPlayer.getClipPath();
    }

    public ChannelItem getCurrentSource() {
        return decoder != null ? decoder.getCurrentChannel() : null;
    }

    public int getSelectedAudio() {
        return decoder != null ? decoder.getSourceType() : -1;
    }

    public String[] getChapterNames() {
        return decoder != null ? decoder.getUrls() : null;
    }

    public Path getClipPath() {
        return clipPath;
    }

    public int getVideoIndex() {
        return decoder != null ? decoder.getState() : -1;
    }

    public int getSubtitleIndex() {
        return decoder != null ? decoder.getProgramIndex() : -1;
    }

    public ArrayList<String> getSubtitleNames() {
        return decoder != null ? decoder.getVideoNames() : null;
    }

    public int getPlayState() {
        return (decoder != null) ? decoder.getSkippedFrames() : 0;
    }

    public String getStatus() {
        return (decoder != null) ? decoder.getDecoderName() : null;
    }

    public float getVolume() {
        return volume;
    }

    public int getZoomIndex() {
        return decoder != null ? decoder.getZoomIndex() : 0;
    }

    /**
     * Applies the volume to the system stream or to the decoder.
     *
     * @param showUserVolume Apply even when the system volume is managed.
     */
    void applySystemVolume(boolean showUserVolume) {
        // A secondary always passes 0 and true to its engine and never touches the system stream.
        if (isSecondary) {
            if (decoder != null) decoder.applyPlaybackRate(0, true);
            return;
        }

        // Calls with false do nothing while system volume is allowed.
        if (!showUserVolume && systemVolumeAllowed) return;
        clampVolume();
        if (MainActivity.prefs.getBoolean("pref_key_change_system_volume", true)) {

            final int audioMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            boolean recoverVolume = false;
            if (volumeRestorePending) {
                recoverVolume = audioMax > 0;
                volumeRestorePending = false;
            }
            // Examples with a maximum of 15: volume 0.5 gives round(7.5) = 8, muted gives 0, 1.8
            // gives 15, and a pending restore gives 1.
            int newVolume = recoverVolume ? 1 : Math.round(muted ? 0 : (volume > 1 ? 1 : volume) * audioMax);
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            } catch (Exception e) {
                // When setting 0 throws, a zero is requested, the maximum is positive and
                // checkNotificationPolicy returns false, the method retries once with stream
                // volume 1; the flag is cleared before the retry, which ends the recursion. Any
                // other exception is dropped.
                if (!MainActivity.instance.checkNotificationPolicy() && newVolume == 0 && audioMax > 0) {
                    volumeRestorePending = true;
                    applySystemVolume(true);
                    return;
                }
            }

        } else {
            // With the preference off, the engine gets the volume capped at 1 plus the mute flag.
            if (decoder != null)
                decoder.applyPlaybackRate(volume > 1 ? 1 : volume, muted);
        }
        // Whichever branch ran, IjkVideoPlayer also gets the part above 1 as a boost; e.g. 1.4
        // sets boost 1.4 with the stream at its maximum, and anything up to 1 sets boost 1.
        if (decoder instanceof IjkVideoPlayer)
            if (volume > 1) ((IjkVideoPlayer) decoder).setVolumeBoost(volume);
            else ((IjkVideoPlayer) decoder).setVolumeBoost(1);
    }

    public Bitmap captureFrame() {
        return decoder != null ? decoder.captureFrame() : null;
    }

    /**
     * Used by internal engine to display video.
     */
    void updateCropRect() {
        // A secondary needs only a size, using crop values already in its public fields; a primary
        // also needs every aspect input from setAspect.
        if (videoWidth == 0 || videoHeight == 0 || !isSecondary && (sourceAspect == null || displayRatio == 0 || targetAspect == null || zoom == 0))
            return;
        if (!isSecondary) {
            // Compares the scaled inner size with 16:9. Example: 1920x1080 output, sourceAspect
            // 0.5, displayRatio 0.4, paddingRatio 0.01, targetAspect 0.25, zoom 0.7 gives 960x432,
            // a ratio of 2.22, so this branch runs.
            if (videoWidth * sourceAspect.compute(videoWidth, videoHeight) / (videoHeight * displayRatio) > 16f / 9) {
                // Wider than 16:9: fix the vertical padding and trim the width to 16:9.
                final float padY = videoHeight * 2 * paddingRatio;
                // Continuing the example: padY = 21.6 and padX = 960 - 410.4 * 16/9 = 230.4,
                // giving crop 730x410 at x = round(480 + 115.2) = 595 and y = round(756 - 432 +
                // 10.8) = 335.
                final float padX = videoWidth * sourceAspect.compute(videoWidth, videoHeight) - (videoHeight * displayRatio - padY) * 16f / 9;
                cropWidth = Math.round(videoWidth * sourceAspect.compute(videoWidth, videoHeight) - padX);
                cropHeight = Math.round(videoHeight * displayRatio - padY);
                cropX = Math.round(videoWidth * targetAspect.compute(videoWidth, videoHeight) + padX / 2);
                cropY = Math.round(videoHeight * zoom - videoHeight * displayRatio + padY / 2);
            } else {
                // Fix the horizontal padding and trim the height to 16:9.
                final float padX = videoWidth * 2 * paddingRatio;
                // Example with displayRatio 0.6 and the other values as above: 960x648, padX =
                // 38.4, padY = 648 - 921.6 * 9/16 = 129.6, giving crop 922x518 at (499, 173).
                final float padY = videoHeight * displayRatio - (videoWidth * sourceAspect.compute(videoWidth, videoHeight) - padX) * 9f / 16;
                cropHeight = Math.round(videoHeight * displayRatio - padY);
                cropWidth = Math.round(videoWidth * sourceAspect.compute(videoWidth, videoHeight) - padX);
                cropX = Math.round(videoWidth * targetAspect.compute(videoWidth, videoHeight) + padX / 2);
                cropY = Math.round(videoHeight * zoom - videoHeight * displayRatio + padY / 2);
            }
        } else {
            // A secondary rebuilds the path only when its crop rectangle is non-empty.
            if (cropWidth == 0 || cropHeight == 0) return;
        }
        if (clipPath == null) {
            clipPath = new Path();
        }
        // The path object is reused; with even-odd filling the inner rectangle becomes a hole, so
        // the path covers only the output outside the crop rectangle.
        clipPath.rewind();
        clipPath.addRect(0, 0, videoWidth, videoHeight, Path.Direction.CW);
        clipPath.addRect(cropX, cropY, cropX + cropWidth, cropY + cropHeight, Path.Direction.CW);
        clipPath.setFillType(Path.FillType.EVEN_ODD);
    }

    private class MyAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Other changes, such as a transient loss that allows ducking, leave the flag
            // unchanged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    hasAudioFocus = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    hasAudioFocus = false;
                    break;
            }
        }
    }

    public void refreshDecoder() {
        if (decoder != null && decoder.isStarted())
            decoder.reapplyScale();
    }

    public float getFrameRate() {
        return decoder != null ? decoder.getFrameRate() : -1f;
    }

    public void requestAudioFocus() {
        // The manager and listener are created on first use; the flag is set here only on an
        // immediate grant, otherwise the listener sets it when focus arrives.
        if (hasAudioFocus || isSecondary) return;
        if (audioManager == null)
            audioManager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioFocusListener == null) audioFocusListener = new MyAudioFocusListener();
        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) hasAudioFocus = true;
    }

    public void release() {
        released = true;
        // The secondary is released first; a secondary stops after its own engine, since it holds
        // no focus or persisted state.
        if (secondaryPlayer != null) secondaryPlayer.release();
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (isSecondary) return;
        // audioManager is non-null here because the primary constructor called requestAudioFocus.
        audioManager.abandonAudioFocus(audioFocusListener);
        final SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putFloat("pref_key_volume", volume);
        editor.putBoolean("pref_key_mute", muted);
        // Written asynchronously; the constructor reads these keys back.
        editor.apply();
    }

    public boolean isPlainHardware() {
        // True only for a started IjkVideoPlayer that is not playing.
        return decoder instanceof IjkVideoPlayer && decoder.isStarted() && !decoder.isPlaying();
    }

    public boolean isHwRendering() {
        return (decoder instanceof IjkVideoPlayer || decoder instanceof ExoPlayerWrapper) &&
                decoder.isStarted();
    }
}
