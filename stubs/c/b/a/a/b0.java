// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a;

/** A track's format. Unknown numbers are -1. */
public class b0 {
    public String A;        // language
    public String i;        // sample MIME type
    public int v = -1;      // channel count
    public int e = -1;      // bitrate
    public int w = -1;      // sample rate
    public int n = -1;      // width
    public int o = -1;      // height
}
