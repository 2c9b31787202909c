// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.c1.a;

import okhttp3.Call;

/** A data source factory that loads over OkHttp. Nothing is loaded, so its settings are not kept. */
public class b_2 {
    public b_2(Call.Factory callFactory, String userAgent) {
    }
}
