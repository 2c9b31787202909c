// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.j1;

/** Track selections that adapt to the bandwidth. */
public class a_2 {
    public static final class d_2 implements g.b_2 {
    }
}
