// Stand-in for the outside library ijkplayer, written from the project's callers, not the library's code.
package tv.danmaku.ijk.media.player.misc;

/** A track's format (type only). */
public interface IMediaFormat {
}
