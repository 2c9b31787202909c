// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.j1;

import c.b.a.a.h1.f0;

/** Track selection by renderer. */
public class e_2 {
    /** The track groups each renderer can play. */
    public static final class a_2 {
        private final f0[] rendererTrackGroups;

        public a_2(f0[] rendererTrackGroups) {
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int a() {
            return rendererTrackGroups.length;
        }

        public f0 b(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /** 4: the track's format is handled. */
        public int a(int rendererIndex, int groupIndex, int trackIndex) {
            return 4;
        }
    }
}
