// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.j1;

import c.b.a.a.h1.e0;

/** The tracks chosen for one renderer. */
public interface g {
    e0 b();

    /** Makes track selections (type only). */
    interface b_2 {
    }
}
