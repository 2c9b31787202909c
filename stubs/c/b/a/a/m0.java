// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a;

/** Default bodies of the listener's methods. */
public final class m0 {
    public static void a(l0.b_2 listener, boolean isPlaying) {
    }

    public static void a(l0.b_2 listener, int reason) {
    }

    public static void a(l0.b_2 listener, w0 timeline, int reason) {
        listener.a(timeline, null, reason);
    }

    public static void a(l0.b_2 listener, w0 timeline, Object manifest, int reason) {
    }
}
