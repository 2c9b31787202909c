// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.j1;

/** The selections of all renderers, by renderer index; null where a renderer has none. */
public class h {
    private final g[] selections;

    h(g[] selections) {
        this.selections = selections;
    }

    public g a(int rendererIndex) {
        return selections[rendererIndex];
    }
}
