// Stand-in for the outside library ijkplayer, written from the project's callers, not the library's code.
package tv.danmaku.ijk.media.player;

/** A subtitle text. */
public class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
