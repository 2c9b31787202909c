// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.k1;

import java.util.Locale;

/** Utilities. */
public final class h0 {
    /** The stream type a file name stands for: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other. */
    public static int d(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return 0;
        }
        if (name.endsWith(".ism") || name.endsWith(".isml") || name.equals("manifest")) {
            return 1;
        }
        return name.endsWith(".m3u8") ? 2 : 3;
    }
}
