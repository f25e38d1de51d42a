/* Stand-in for the ijkplayer library (tv.danmaku.ijk.media.player.list.MediaSegment): one part of a
 * multi-part video. */
package tv.danmaku.ijk.media.player.list;

public class MediaSegment {

    public String mUrl;

    /** Milliseconds; 0 when unknown. */
    public long mDuration;

    /** Index in the list; set by MediaList.add. */
    public int mOrder;

    /** Milliseconds from the start of the list; set by MediaList.add. */
    public long mStartTime;

    public MediaSegment(String url, long durationMs) {
        mUrl = url;
        mDuration = durationMs;
    }
}
