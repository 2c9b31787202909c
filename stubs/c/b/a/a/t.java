// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a;

import com.google.android.exoplayer2.upstream.p;

/** The load control. Nothing is loaded, so its settings are not kept. */
public class t {
    public static final class a_2 {
        public a_2 a(p allocator) {
            return this;
        }

        public a_2 a(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public a_2 a(int targetBufferBytes) {
            return this;
        }

        public a_2 a(boolean prioritizeTimeOverSizeThresholds) {
            return this;
        }

        public t a() {
            return new t();
        }
    }
}
