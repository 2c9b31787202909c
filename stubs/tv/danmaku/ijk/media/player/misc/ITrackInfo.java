// Stand-in for the outside library ijkplayer, written from the project's callers, not the library's code.
package tv.danmaku.ijk.media.player.misc;

/** A track of the media. */
public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;
    int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
    int MEDIA_TRACK_TYPE_SUBTITLE = 4;

    IMediaFormat getFormat();

    int getTrackType();

    String getLanguage();

    String getInfoInline();
}
