// Stand-in for the outside library ExoPlayer, under the names the project writes; written from the project's callers, not the library's code.
package c.b.a.a.j1;

import android.content.Context;

import c.b.a.a.h1.e0;
import c.b.a.a.h1.f0;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The track selector. Each renderer that is not disabled gets the group its override names, else its first group.
 * Setting parameters makes the player select again.
 */
public class c_2 {
    private e_2 parameters = new e_2();
    private Runnable invalidationListener;
    private c.b.a.a.j1.e_2.a_2 mappedTrackInfo;

    public c_2(Context context, g.b_2 trackSelectionFactory) {
    }

    public c.b.a.a.j1.e_2.a_2 c() {
        return mappedTrackInfo;
    }

    public e_2 d() {
        return new e_2(parameters);
    }

    public void a(e_2 parameters) {
        this.parameters = new e_2(parameters);
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    public void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    public h select(c.b.a.a.j1.e_2.a_2 mappedTrackInfo) {
        this.mappedTrackInfo = mappedTrackInfo;
        g[] selections = new g[mappedTrackInfo.a()];
        for (int i = 0; i < selections.length; i++) {
            f0 groups = mappedTrackInfo.b(i);
            f_2 override = parameters.overrides.get(i);
            int groupIndex = override != null ? override.groupIndex : 0;
            if (!parameters.disabled.contains(i) && groupIndex < groups.a) {
                e0 group = groups.a(groupIndex);
                selections[i] = () -> group;
            }
        }
        return new h(selections);
    }

    /** Builds parameters: disabled renderers and group overrides. */
    public static final class e_2 {
        private final HashSet<Integer> disabled;
        private final HashMap<Integer, f_2> overrides;

        e_2() {
            disabled = new HashSet<>();
            overrides = new HashMap<>();
        }

        e_2(e_2 other) {
            disabled = new HashSet<>(other.disabled);
            overrides = new HashMap<>(other.overrides);
        }

        public e_2 a(int rendererIndex, boolean disabled) {
            if (disabled) {
                this.disabled.add(rendererIndex);
            } else {
                this.disabled.remove(rendererIndex);
            }
            return this;
        }

        public e_2 a(int rendererIndex, f0 groups, f_2 override) {
            overrides.put(rendererIndex, override);
            return this;
        }

        public e_2 a(int rendererIndex) {
            overrides.remove(rendererIndex);
            return this;
        }
    }

    /** Plays the given tracks of one group. */
    public static final class f_2 {
        final int groupIndex;

        public f_2(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
        }
    }
}
