// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package com.google.android.exoplayer2.video;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import c.b.a.a.e1.g;
import c.b.a.a.p0;

/** The video renderer. There is no codec: each frame the player hands on is released at once. */
public class m extends p0 {
    private int outputIndex;

    public m(Context context, g mediaCodecSelector, long allowedJoiningTimeMs, boolean playClearSamplesWithoutKeys,
            Handler eventHandler, s eventListener, int maxDroppedFramesToNotify) {
    }

    /** Releases a decoded frame to the surface. */
    protected void a(MediaCodec codec, int index, long presentationTimeUs, long releaseTimeNs) {
    }

    @Override
    protected void render(long positionUs) {
        a(null, outputIndex++, positionUs, System.nanoTime());
    }
}
