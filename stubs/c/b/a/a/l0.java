// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a;

import c.b.a.a.h1.f0;
import c.b.a.a.j1.h;

/** The player interface; holds the listener the project implements. */
public interface l0 {
    interface b_2 {
        void a(boolean playWhenReady, int state);   // state: 1 idle, 2 buffering, 3 ready, 4 ended

        void a(boolean isLoading);

        void a(f0 trackGroups, h trackSelections);

        void c(int repeatMode);

        void b(boolean isPlaying);

        void a(w error);

        void b(int discontinuityReason);

        void a(k0 playbackParameters);

        void a(w0 timeline, int reason);

        void a(w0 timeline, Object manifest, int reason);

        void a();                                    // a seek was processed
    }
}
