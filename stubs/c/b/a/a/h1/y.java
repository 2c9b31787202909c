// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.h1;

import android.net.Uri;

import c.b.a.a.d1.e_2;

import com.google.android.exoplayer2.upstream.s;

/** A progressive (single file or stream) media source. */
public class y {
    public static final class a_2 {
        public a_2(s dataSourceFactory, e_2 extractorsFactory) {
        }

        public u a(Uri uri) {
            return new u(uri);
        }
    }
}
