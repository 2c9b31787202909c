// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a;

/** The timeline: empty before the source is prepared, then one window. */
public class w0 {
    private final boolean empty;

    w0(boolean empty) {
        this.empty = empty;
    }

    public boolean c() {
        return empty;
    }

    public b_2 a(int windowIndex, b_2 window) {
        return window;
    }

    /** A window of the timeline; it starts where its period starts. */
    public static final class b_2 {
        public long c() {
            return 0;
        }
    }
}
