// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.e1;

/** Chooses decoders; only the default one exists. */
public class g {
    public static final g a = new g();
}
