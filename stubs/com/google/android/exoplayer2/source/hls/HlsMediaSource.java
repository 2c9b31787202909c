// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import c.b.a.a.c1.a.b_2;
import c.b.a.a.h1.u;

/** An HLS media source. */
public class HlsMediaSource {
    public static final class Factory {
        public Factory(b_2 dataSourceFactory) {
        }

        public u a(Uri uri) {
            return new u(uri);
        }
    }
}
