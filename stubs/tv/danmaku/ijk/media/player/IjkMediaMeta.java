// Stand-in for the outside library ijkplayer, written from the project's callers, not the library's code.
package tv.danmaku.ijk.media.player;

/** Stream metadata. */
public class IjkMediaMeta {
    public static class IjkStreamMeta {
        private final float fps;

        public IjkStreamMeta(float fps) {
            this.fps = fps;
        }

        public float getFps() {
            return fps;
        }
    }
}
