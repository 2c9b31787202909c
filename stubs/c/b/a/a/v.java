// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a;

import android.content.Context;
import android.os.Handler;

import c.b.a.a.b1.o;
import c.b.a.a.e1.g;

import com.google.android.exoplayer2.video.m;

import java.util.ArrayList;

/** The renderers factory. Its video-renderer build method may be overridden; the player calls it when it is built. */
public class v {
    private final Context context;
    private int extensionRendererMode;

    public v(Context context) {
        this.context = context;
    }

    public void a(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
    }

    protected void a(Context context, int extensionRendererMode, g mediaCodecSelector, o<c.b.a.a.b1.s> drmSessionManager,
            boolean playClearSamplesWithoutKeys, boolean enableDecoderFallback, Handler eventHandler,
            com.google.android.exoplayer2.video.s eventListener, long allowedVideoJoiningTimeMs, ArrayList<p0> out) {
        out.add(new m(context, mediaCodecSelector, allowedVideoJoiningTimeMs, playClearSamplesWithoutKeys, eventHandler, eventListener, 50));
    }

    ArrayList<p0> buildVideoRenderers(Handler eventHandler) {
        ArrayList<p0> out = new ArrayList<>();
        a(context, extensionRendererMode, g.a, null, false, false, eventHandler, null, 5000, out);
        return out;
    }
}
