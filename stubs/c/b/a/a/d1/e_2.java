// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.d1;

/** The container extractors' factory. Nothing is extracted, so its flags are not kept. */
public class e_2 {
    public e_2 a(int tsExtractorFlags) {
        return this;
    }
}
