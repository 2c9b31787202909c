// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.i1;

/** A subtitle cue. */
public class b_2 {
    /** The cue's text, styled spans kept. */
    public final CharSequence text;

    public b_2(CharSequence text) {
        this.text = text;
    }
}
