// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.video;

/** Default bodies of the video listener's methods. */
public final class q {
    public static void a(r listener, int surfaceWidth, int surfaceHeight) {
    }
}
