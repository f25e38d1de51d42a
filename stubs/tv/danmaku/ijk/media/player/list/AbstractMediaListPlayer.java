/* Stand-in for the ijkplayer library (tv.danmaku.ijk.media.player.list.AbstractMediaListPlayer): plays
 * the segments of a MediaList back to back, one child player (from onCreateMediaPlayer) per segment,
 * and reports positions and durations over the whole list. */
package tv.danmaku.ijk.media.player.list;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.DebugLog;

public abstract class AbstractMediaListPlayer extends AbstractMediaPlayer {

    private static final String TAG = AbstractMediaListPlayer.class.getSimpleName();

    private final Context mContext;
    private final MediaList.Resolver mResolver;
    private MediaList mMediaList;

    private AbstractMediaPlayer mPlayer;
    private int mIndex = -1;
    /** Time to seek to, inside the segment, once it is prepared; -1 for none. */
    private long mPendingSeek = -1;
    private boolean mListPrepared;
    private boolean mSegmentPrepared;
    private boolean mStartWanted;

    private SurfaceHolder mSurfaceHolder;
    private Surface mSurface;
    private boolean mScreenOnWhilePlaying;
    private int mAudioStreamType = -1;
    private int mWakeMode;

    public AbstractMediaListPlayer(Context context, MediaList.Resolver resolver) {
        mContext = context;
        mResolver = resolver;
    }

    protected abstract AbstractMediaPlayer onCreateMediaPlayer();

    /**
     * The segments come from the resolver; the path is not used.
     */
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        try {
            mMediaList = mResolver.getMediaList();
        } catch (ResolveException e) {
            DebugLog.printStackTrace(e);
            notifyOnError(MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        if (mMediaList == null || mMediaList.size() == 0) {
            notifyOnError(MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        openSegment(0, -1);
    }

    private void openSegment(int index, long seekInSegment) {
        releasePlayer();
        mIndex = index;
        mPendingSeek = seekInSegment;
        mSegmentPrepared = false;

        final AbstractMediaPlayer player = onCreateMediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(AbstractMediaPlayer mp) {
                if (mp != mPlayer)
                    return;
                mSegmentPrepared = true;
                if (mPendingSeek > 0)
                    mp.seekTo(mPendingSeek);
                mPendingSeek = -1;
                if (!mListPrepared) {
                    mListPrepared = true;
                    notifyOnPrepared();
                }
                if (mStartWanted && mp == mPlayer && !mp.isPlaying())
                    mp.start();
            }
        });
        player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(AbstractMediaPlayer mp) {
                if (mp != mPlayer)
                    return;
                if (mIndex + 1 < mMediaList.size()) {
                    openSegment(mIndex + 1, -1);
                } else {
                    mStartWanted = false;
                    notifyOnCompletion();
                }
            }
        });
        player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(AbstractMediaPlayer mp, int percent) {
                notifyOnBufferingUpdate(percent);
            }
        });
        player.setOnSeekCompleteListener(new OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(AbstractMediaPlayer mp) {
                notifyOnSeekComplete();
            }
        });
        player.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(AbstractMediaPlayer mp, int width, int height,
                    int sarNum, int sarDen) {
                notifyOnVideoSizeChanged(width, height, sarNum, sarDen);
            }
        });
        player.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(AbstractMediaPlayer mp, int what, int extra) {
                return notifyOnError(what, extra);
            }
        });
        player.setOnInfoListener(new OnInfoListener() {
            @Override
            public boolean onInfo(AbstractMediaPlayer mp, int what, int extra) {
                return notifyOnInfo(what, extra);
            }
        });

        if (mSurface != null)
            player.setSurface(mSurface);
        else if (mSurfaceHolder != null)
            player.setDisplay(mSurfaceHolder);
        player.setScreenOnWhilePlaying(mScreenOnWhilePlaying);
        if (mAudioStreamType >= 0)
            player.setAudioStreamType(mAudioStreamType);
        if (mWakeMode != 0)
            player.setWakeMode(mContext, mWakeMode);

        try {
            player.setDataSource(mMediaList.get(index).mUrl);
            player.prepareAsync();
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
            notifyOnError(MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            AbstractMediaPlayer player = mPlayer;
            mPlayer = null;
            player.resetListeners();
            player.release();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
        mSurface = null;
        if (mPlayer != null)
            mPlayer.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        mSurface = surface;
        if (mPlayer != null)
            mPlayer.setSurface(surface);
    }

    @Override
    public void start() throws IllegalStateException {
        mStartWanted = true;
        if (mPlayer != null && mSegmentPrepared)
            mPlayer.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        mStartWanted = false;
        if (mPlayer != null && mSegmentPrepared)
            mPlayer.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        mStartWanted = false;
        if (mPlayer != null && mSegmentPrepared)
            mPlayer.pause();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mScreenOnWhilePlaying = screenOn;
        if (mPlayer != null)
            mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return mPlayer != null ? mPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return mPlayer != null ? mPlayer.getVideoHeight() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * The time is over the whole list; a time in another segment opens that segment.
     */
    @Override
    public void seekTo(long msec) throws IllegalStateException {
        if (mMediaList == null || mMediaList.size() == 0)
            return;
        int index = mMediaList.getIndexByTime(msec);
        long inSegment = Math.max(0, msec - mMediaList.get(index).mStartTime);
        if (index == mIndex && mPlayer != null && mSegmentPrepared) {
            mPlayer.seekTo(inSegment);
        } else {
            openSegment(index, inSegment);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (mPlayer == null || mMediaList == null || mIndex < 0)
            return 0;
        return mMediaList.get(mIndex).mStartTime + mPlayer.getCurrentPosition();
    }

    /**
     * The list's total when the segments carry durations, else the current segment's.
     */
    @Override
    public long getDuration() {
        if (mMediaList != null && mMediaList.getTotalDuration() > 0)
            return mMediaList.getTotalDuration();
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    @Override
    public void release() {
        resetListeners();
        releasePlayer();
    }

    @Override
    public void reset() {
        releasePlayer();
        mMediaList = null;
        mIndex = -1;
        mPendingSeek = -1;
        mListPrepared = false;
        mSegmentPrepared = false;
        mStartWanted = false;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mAudioStreamType = streamtype;
        if (mPlayer != null)
            mPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mWakeMode = mode;
        if (mPlayer != null)
            mPlayer.setWakeMode(context, mode);
    }
}
