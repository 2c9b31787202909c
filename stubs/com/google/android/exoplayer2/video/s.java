// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.video;

/** Receives video renderer events (type only). */
public interface s {
}
