// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import c.b.a.a.c1.a.b_2;

/** A data source factory for files, assets and the network. */
public class s {
    public s(Context context, b_2 networkFactory) {
    }
}
