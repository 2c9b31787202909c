// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import c.b.a.a.h1.u;

/** A SmoothStreaming media source. */
public class SsMediaSource {
    public static final class Factory {
        public Factory(b_2.a_2 chunkSourceFactory, com.google.android.exoplayer2.upstream.u manifestDataSourceFactory) {
        }

        public u a(Uri uri) {
            return new u(uri);
        }
    }
}
