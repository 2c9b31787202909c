// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.i1;

import java.util.List;

/** Receives the subtitle cues to show now. */
public interface k {
    void a(List<b_2> cues);
}
