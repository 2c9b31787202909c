// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a;

/** A renderer. */
public abstract class p0 {
    /** Called by the player for each frame due while it plays, with the frame's time in microseconds. */
    protected void render(long positionUs) {
    }
}
