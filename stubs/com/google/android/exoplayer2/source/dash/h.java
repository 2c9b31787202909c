// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.u;

/** DASH chunks. */
public class h {
    public static final class a_2 {
        public a_2(u dataSourceFactory) {
        }
    }
}
