// Stand-in for the outside library ijkplayer, written from the project's callers, not the library's code.
package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * The player. It decodes nothing. prepareAsync reports, after a moment, the source's tracks (one video at 25 fps,
 * one audio, one subtitle), the video size and prepared; a local file that is missing gives an error instead.
 * start, pause, seekTo and stop run a position clock. The duration is unknown (0), as for a live stream. Listeners
 * are called on the looper of the thread that created the player.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    private static final long PREPARE_MS = 300;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final HashMap<String, Object> options = new HashMap<>();
    private String dataSource;
    private IjkTrackInfo[] tracks;
    private final int[] selectedTracks = new int[5];  // by track type
    private boolean prepared;
    private boolean renderingStarted;
    private long positionMs;
    private long clockStartMs = -1;

    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnTimedTextListener onTimedTextListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnMediaCodecSelectListener onMediaCodecSelectListener;

    public void setOption(int category, String name, String value) {
        options.put(category + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + name, value);
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
    }

    public void prepareAsync() {
        handler.postDelayed(() -> {
            Uri uri = Uri.parse(dataSource);
            if ((uri.getScheme() == null || "file".equals(uri.getScheme())) && !new File(uri.getPath()).exists()) {
                if (onErrorListener != null) {
                    onErrorListener.onError(this, 1, 0);  // unknown error
                }
                return;
            }
            tracks = new IjkTrackInfo[] {
                    new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und", "h264, 1280x720, 25 fps",
                            new IjkMediaFormat(new IjkMediaMeta.IjkStreamMeta(25f))),
                    new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, "und", "aac, 48000 Hz, stereo", null),
                    new IjkTrackInfo(ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "und", "subrip", null) };
            Arrays.fill(selectedTracks, -1);
            selectedTracks[ITrackInfo.MEDIA_TRACK_TYPE_VIDEO] = 0;
            selectedTracks[ITrackInfo.MEDIA_TRACK_TYPE_AUDIO] = 1;
            if (Long.valueOf(1).equals(options.get(OPT_CATEGORY_PLAYER + "mediacodec-avc")) && onMediaCodecSelectListener != null) {
                onMediaCodecSelectListener.onMediaCodecSelect(this, "video/avc", 0, 0);
            }
            prepared = true;
            handler.post(() -> {
                if (onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(this, 100);
                }
            });
            handler.post(() -> {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(this);
                }
            });
            handler.post(() -> {
                if (onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(this, 1280, 720, 1, 1);
                }
            });
        }, PREPARE_MS);
    }

    /**
     * The holder is ignored, unlike ijkplayer, which draws the video into its surface; here no
     * frames are drawn.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void start() {
        if (!prepared || clockStartMs >= 0) {
            return;
        }
        clockStartMs = SystemClock.elapsedRealtime();
        if (!renderingStarted) {
            renderingStarted = true;
            handler.post(() -> {
                if (onInfoListener != null) {
                    onInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            });
        }
    }

    public void pause() {
        positionMs = getCurrentPosition();
        clockStartMs = -1;
    }

    public void stop() {
        pause();
        prepared = false;
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        options.clear();
        dataSource = null;
        tracks = null;
        prepared = false;
        renderingStarted = false;
        positionMs = 0;
        clockStartMs = -1;
    }

    public void release() {
        reset();
        onPreparedListener = null;
        onInfoListener = null;
        onErrorListener = null;
        onCompletionListener = null;
        onSeekCompleteListener = null;
        onBufferingUpdateListener = null;
        onTimedTextListener = null;
        onVideoSizeChangedListener = null;
        onMediaCodecSelectListener = null;
    }

    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        return positionMs + (clockStartMs < 0 ? 0 : SystemClock.elapsedRealtime() - clockStartMs);
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (clockStartMs >= 0) {
            clockStartMs = SystemClock.elapsedRealtime();
        }
        handler.post(() -> {
            if (onSeekCompleteListener != null) {
                onSeekCompleteListener.onSeekComplete(this);
            }
        });
    }

    @Override
    public IjkTrackInfo[] getTrackInfo() {
        return tracks;
    }

    public void selectTrack(int index) {
        setTrackSelected(index, true);
    }

    public void deselectTrack(int index) {
        setTrackSelected(index, false);
    }

    private void setTrackSelected(int index, boolean selected) {
        int type = tracks[index].getTrackType();
        if (selected || selectedTracks[type] == index) {
            selectedTracks[type] = selected ? index : -1;
        }
        if (type == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
            // Nothing is decoded, so there is no text to show.
            handler.post(() -> {
                if (onTimedTextListener != null) {
                    onTimedTextListener.onTimedText(this, null);
                }
            });
        }
    }

    public int getSelectedTrack(int trackType) {
        return tracks == null ? -1 : selectedTracks[trackType];
    }

    /**
     * This and the denominator below give a fixed 1:1 sample aspect ratio, where ijkplayer reports
     * the stream's own ratio.
     */
    public int getVideoSarNum() {
        return 1;
    }

    public int getVideoSarDen() {
        return 1;
    }

    /**
     * The volume is ignored, unlike ijkplayer, which sets the left and right audio levels.
     */
    public void setVolume(float left, float right) {
    }

    public void setAudioStreamType(int streamType) {
    }

    /**
     * Ignored, unlike ijkplayer, which keeps the screen on through the display's holder while
     * playing.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    /**
     * This and the audio count below always give 0, where ijkplayer reports the bytes its buffers
     * hold.
     */
    public long getVideoCachedBytes() {
        return 0;
    }

    public long getAudioCachedBytes() {
        return 0;
    }

    /** Audio gain, 1 and above. */
    public void setVolumeBoost(float gain) {
    }

    /** Audio delay in ms. */
    public void setAudioShift(int shiftMs) {
    }

    public void setDeint(boolean deinterlace) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
        onTimedTextListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnMediaCodecSelectListener(OnMediaCodecSelectListener listener) {
        onMediaCodecSelectListener = listener;
    }

    /** Picks the decoder for a stream; a null name means the software decoder. */
    public interface OnMediaCodecSelectListener {
        String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level);
    }

    /** Picks the device's first decoder for the stream's type. */
    public static class DefaultMediaCodecSelector implements OnMediaCodecSelectListener {
        @Override
        public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
            // The first decoder that lists the type wins, unlike ijkplayer's own selector, which
            // ranks the candidate decoders and picks the best.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                for (String type : info.isEncoder() ? new String[0] : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return info.getName();
                    }
                }
            }
            return null;
        }
    }
}
