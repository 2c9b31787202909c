// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import c.b.a.a.h1.e0;
import c.b.a.a.h1.f0;
import c.b.a.a.h1.u;
import c.b.a.a.i1.k;
import c.b.a.a.j1.c_2;
import c.b.a.a.j1.h;

import com.google.android.exoplayer2.upstream.q;
import com.google.android.exoplayer2.video.r;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * The player. It decodes nothing. Prepare reports buffering and, after a moment, the source's tracks (one video,
 * one audio, one subtitle), the video size and ready; a local file that is missing gives an error instead. While
 * ready and playing, a clock runs and each video renderer gets a frame every 40 ms (25 fps). The duration is
 * unknown, as for a live stream. Listeners are called on the looper of the thread that built the player.
 */
public class v0 {
    private static final long FRAME_MS = 40;
    private static final long PREPARE_MS = 300;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final ArrayList<l0.b_2> listeners = new ArrayList<>();
    private final ArrayList<r> videoListeners = new ArrayList<>();
    private final ArrayList<k> textOutputs = new ArrayList<>();
    private final c_2 trackSelector;
    private final ArrayList<p0> renderers;
    private final int[] rendererTypes;
    private int state = 1;
    private boolean playWhenReady;
    private long positionMs;
    private long clockStartMs = -1;
    private w0 timeline = new w0(true);
    private f0 trackGroups;
    private c.b.a.a.j1.e_2.a_2 mappedTrackInfo;
    private b0 videoFormat;
    private boolean firstFrameRendered;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (videoFormat != null) {
                if (!firstFrameRendered) {
                    firstFrameRendered = true;
                    notifyVideo(l -> l.b());
                }
                for (p0 renderer : renderers) {
                    renderer.render(getCurrentPosition() * 1000);
                }
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };

    private v0(b_2 builder) {
        trackSelector = builder.trackSelector;
        renderers = builder.renderersFactory.buildVideoRenderers(handler);
        // The video renderers the factory built, then one audio and one text renderer.
        rendererTypes = new int[renderers.size() + 2];
        Arrays.fill(rendererTypes, 2);
        rendererTypes[renderers.size()] = 1;
        rendererTypes[renderers.size() + 1] = 3;
        trackSelector.init(this::selectTracks);
    }

    public int a(int rendererIndex) {
        return rendererTypes[rendererIndex];
    }

    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            setState(state);
        }
    }

    public void a(long positionMs) {
        this.positionMs = positionMs;
        if (clockStartMs >= 0) {
            clockStartMs = SystemClock.elapsedRealtime();
        }
        notifyListeners(l -> l.b(1));  // a discontinuity caused by a seek
        notifyListeners(l -> l.a());
    }

    /**
     * The volume is ignored, unlike ExoPlayer, where it scales the audio output; nothing is
     * decoded here, so there is no audio to scale.
     */
    public void a(float volume) {
    }

    public void a(Surface surface) {
        int size = surface == null ? 0 : -1;  // the size of a bare surface is not known
        notifyVideo(l -> l.a(size, size));
    }

    public void a(u mediaSource) {
        setState(2);
        notifyListeners(l -> l.a(true));
        handler.postDelayed(() -> onPrepared(mediaSource.uri), PREPARE_MS);
    }

    public void a(l0.b_2 listener) {
        listeners.add(listener);
    }

    public void b(l0.b_2 listener) {
        listeners.remove(listener);
    }

    public void a(r listener) {
        videoListeners.add(listener);
    }

    public void b(r listener) {
        videoListeners.remove(listener);
    }

    public void a(k output) {
        textOutputs.add(output);
    }

    public void b(k output) {
        textOutputs.remove(output);
    }

    /** Audio offset in microseconds; there is no audio to shift. */
    public void b(long offsetUs) {
    }

    public void r() {
        handler.removeCallbacksAndMessages(null);
        positionMs = getCurrentPosition();
        clockStartMs = -1;
        state = 1;
    }

    public int k() {
        return 0;  // the duration is unknown
    }

    public w0 g() {
        return timeline;
    }

    public int p() {
        return 0;
    }

    public b0 q() {
        return videoFormat;
    }

    public long getDuration() {
        return Long.MIN_VALUE + 1;  // unknown
    }

    public long getCurrentPosition() {
        return positionMs + (clockStartMs < 0 ? 0 : SystemClock.elapsedRealtime() - clockStartMs);
    }

    private void onPrepared(Uri uri) {
        if ((uri.getScheme() == null || "file".equals(uri.getScheme())) && !new File(uri.getPath()).exists()) {
            w error = new w("File not found: " + uri);
            notifyListeners(l -> l.a(error));
            // After this error the state stays at buffering and no loading-finished event follows,
            // unlike ExoPlayer, where a playback error moves the player to idle.
            return;
        }
        timeline = new w0(false);
        w0 prepared = timeline;
        notifyListeners(l -> l.a(prepared, 0));
        b0 video = new b0();
        video.i = "video/avc";
        video.n = 1280;
        video.o = 720;
        video.e = 2000000;
        b0 audio = new b0();
        audio.i = "audio/mp4a-latm";
        audio.v = 2;
        audio.e = 128000;
        audio.w = 48000;
        b0 text = new b0();
        text.i = "text/vtt";
        e0 videoGroup = new e0(video), audioGroup = new e0(audio), textGroup = new e0(text);
        trackGroups = new f0(videoGroup, audioGroup, textGroup);
        f0[] byRenderer = new f0[rendererTypes.length];
        for (int i = 0; i < byRenderer.length; i++) {
            byRenderer[i] = new f0(rendererTypes[i] == 2 ? videoGroup : rendererTypes[i] == 1 ? audioGroup : textGroup);
        }
        mappedTrackInfo = new c.b.a.a.j1.e_2.a_2(byRenderer);
        selectTracks();
        notifyListeners(l -> l.a(false));
        firstFrameRendered = false;
        setState(3);
    }

    private void selectTracks() {
        if (mappedTrackInfo == null) {
            return;
        }
        h selections = trackSelector.select(mappedTrackInfo);
        f0 groups = trackGroups;
        notifyListeners(l -> l.a(groups, selections));
        b0 format = null;
        for (int i = 0; i < rendererTypes.length; i++) {
            if (rendererTypes[i] == 2 && selections.a(i) != null) {
                format = selections.a(i).b().a(0);
            }
        }
        if (format != null && format != videoFormat) {
            b0 size = format;
            notifyVideo(l -> l.a(size.n, size.o, 0, 1f));
        }
        videoFormat = format;
        // Nothing is decoded, so there is never a cue to show.
        handler.post(() -> {
            for (k output : new ArrayList<>(textOutputs)) {
                output.a(Collections.emptyList());
            }
        });
    }

    private void setState(int state) {
        this.state = state;
        boolean playWhenReady = this.playWhenReady;
        notifyListeners(l -> l.a(playWhenReady, state));
        boolean playing = playWhenReady && state == 3;
        if (playing != clockStartMs >= 0) {
            if (playing) {
                clockStartMs = SystemClock.elapsedRealtime();
                handler.postDelayed(frameTask, FRAME_MS);
            } else {
                positionMs = getCurrentPosition();
                clockStartMs = -1;
                handler.removeCallbacks(frameTask);
            }
            notifyListeners(l -> l.b(playing));
        }
    }

    private void notifyListeners(Consumer<l0.b_2> event) {
        handler.post(() -> {
            for (l0.b_2 listener : new ArrayList<>(listeners)) {
                event.accept(listener);
            }
        });
    }

    private void notifyVideo(Consumer<r> event) {
        handler.post(() -> {
            for (r listener : new ArrayList<>(videoListeners)) {
                event.accept(listener);
            }
        });
    }

    /** Builds the player. */
    public static final class b_2 {
        private final v renderersFactory;
        private c_2 trackSelector;

        /**
         * The context is not kept; nothing here reads it.
         */
        public b_2(Context context, v renderersFactory) {
            this.renderersFactory = renderersFactory;
        }

        public b_2 a(c_2 trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        /**
         * The load control is dropped, so its buffer and allocator settings have no effect, unlike
         * ExoPlayer, where the builder hands it to the player.
         */
        public b_2 a(t loadControl) {
            return this;
        }

        /**
         * The bandwidth meter is dropped as well, unlike ExoPlayer, where the player uses it;
         * nothing is loaded here to measure.
         */
        public b_2 a(q bandwidthMeter) {
            return this;
        }

        /**
         * Ignored, unlike ExoPlayer, where the flag decides whether sources are prepared only when
         * needed.
         */
        public b_2 a(boolean useLazyPreparation) {
            return this;
        }

        public v0 a() {
            return new v0(this);
        }
    }
}
