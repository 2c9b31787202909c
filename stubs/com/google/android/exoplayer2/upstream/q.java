// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** The bandwidth meter. */
public class q {
    public static final class b_2 {
        public b_2(Context context) {
        }

        public q a() {
            return new q();
        }
    }
}
