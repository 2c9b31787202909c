// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.video;

/** Receives video size and first-frame events. */
public interface r {
    void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void a(int surfaceWidth, int surfaceHeight);

    void b();  // the first frame was rendered
}
