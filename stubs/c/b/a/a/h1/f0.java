// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.h1;

/** A list of track groups. */
public class f0 {
    public final int a;
    private final e0[] groups;

    public f0(e0... groups) {
        this.groups = groups;
        a = groups.length;
    }

    public e0 a(int index) {
        return groups[index];
    }
}
