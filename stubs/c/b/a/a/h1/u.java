// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.h1;

import android.net.Uri;

/** A media source: the address the factories were given. */
public class u {
    public final Uri uri;

    public u(Uri uri) {
        this.uri = uri;
    }
}
