// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.h1;

import c.b.a.a.b0;

/** A group of tracks that carry the same content. */
public class e0 {
    public final int a;
    private final b0[] formats;

    public e0(b0... formats) {
        this.formats = formats;
        a = formats.length;
    }

    public b0 a(int index) {
        return formats[index];
    }
}
