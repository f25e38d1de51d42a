/* Stand-in for the ijkplayer library (tv.danmaku.ijk.media.player.list.MediaList): the segments of a
 * multi-part video, played back to back by AbstractMediaListPlayer. */
package tv.danmaku.ijk.media.player.list;

import java.util.ArrayList;

public final class MediaList {

    /**
     * Gives the list to play; may be slow.
     */
    public interface Resolver {
        MediaList getMediaList() throws ResolveException;
    }

    /**
     * Hands out a list that is already known.
     */
    public static class SimpleResolver implements Resolver {
        private final MediaList mMediaList;

        public SimpleResolver(MediaList mediaList) {
            mMediaList = mediaList;
        }

        @Override
        public MediaList getMediaList() throws ResolveException {
            if (mMediaList == null)
                throw new ResolveException("no media list");
            return mMediaList;
        }
    }

    private final ArrayList<MediaSegment> mSegments = new ArrayList<MediaSegment>();
    private long mTotalDuration;

    public MediaList() {
    }

    public void add(MediaSegment segment) {
        segment.mOrder = mSegments.size();
        segment.mStartTime = mTotalDuration;
        mTotalDuration += segment.mDuration;
        mSegments.add(segment);
    }

    public int size() {
        return mSegments.size();
    }

    public MediaSegment get(int index) {
        return mSegments.get(index);
    }

    /**
     * Sum of the known segment durations.
     */
    public long getTotalDuration() {
        return mTotalDuration;
    }

    /**
     * Index of the segment that holds the given time; the last one for a time past the end.
     */
    public int getIndexByTime(long msec) {
        for (int i = 0; i < mSegments.size(); i++) {
            MediaSegment segment = mSegments.get(i);
            if (msec < segment.mStartTime + segment.mDuration)
                return i;
        }
        return mSegments.size() - 1;
    }
}
