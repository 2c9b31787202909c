// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a;

/** Playback parameters (type only). */
public class k0 {
}
