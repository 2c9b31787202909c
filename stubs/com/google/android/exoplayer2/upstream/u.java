// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.upstream;

/** A data source factory over HTTP. */
public class u {
    public u(String userAgent, q listener) {
    }
}
