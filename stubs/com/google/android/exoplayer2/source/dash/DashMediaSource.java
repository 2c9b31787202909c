// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import c.b.a.a.h1.u;

/** A DASH media source. */
public class DashMediaSource {
    public static final class Factory {
        public Factory(h.a_2 chunkSourceFactory, com.google.android.exoplayer2.upstream.u manifestDataSourceFactory) {
        }

        public u a(Uri uri) {
            return new u(uri);
        }
    }
}
