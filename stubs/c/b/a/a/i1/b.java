// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.i1;

/** A subtitle cue made of styled text. */
public class b extends b_2 {
    public b(CharSequence text) {
        super(text);
    }
}
