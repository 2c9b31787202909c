// Stand-in for the outside library ijkplayer, written from the project's callers, not the library's code.
package tv.danmaku.ijk.media.player.misc;

/** A track of the media. */
public class IjkTrackInfo implements ITrackInfo {
    private final int trackType;
    private final String language;
    private final String infoInline;
    private final IMediaFormat format;

    public IjkTrackInfo(int trackType, String language, String infoInline, IMediaFormat format) {
        this.trackType = trackType;
        this.language = language;
        this.infoInline = infoInline;
        this.format = format;
    }

    @Override
    public IMediaFormat getFormat() {
        return format;
    }

    @Override
    public int getTrackType() {
        return trackType;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String getInfoInline() {
        return infoInline;
    }
}
