// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.upstream;

/** The buffer allocator. Nothing is loaded, so nothing is allocated. */
public class p {
    public p(boolean trimOnReset, int individualAllocationSize) {
    }

    public int d() {
        return 0;
    }
}
