package com.drarivik.zhuhai.k8.media.video;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.media.resolver.Resolver;
import com.drarivik.zhuhai.k8.media.videosrc.BIT_RATE;
import com.drarivik.zhuhai.k8.media.videosrc.Fragment;
import com.drarivik.zhuhai.k8.wkprefmgr.VideoPlayerPref;

import java.util.List;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.list.IjkMediaListPlayer;
import tv.danmaku.ijk.media.player.list.MediaList;
import tv.danmaku.ijk.media.player.list.MediaSegment;
import tv.danmaku.ijk.media.player.list.ResolveException;

/**
 * The video surface. It plays the path through a single player, or through a list player when the
 * context carries a resolver with segments, and reports to the UI handler: 1 when playback failed
 * (the adapter finishes the activity), 50102 when a seek starts buffering.
 */
public class PlayerVideoView extends SurfaceView {

	private static final String TAG = PlayerVideoView.class.getSimpleName();

	private static final int MSG_FINISH = 1;
	private static final int MSG_BUFFERING_START = 50102;

	public BIT_RATE mCurrentBitRate;

	private PlayerContext mPlayerContext;
	private Handler mUIHandler;

	private AbstractMediaPlayer mPlayer;
	private SurfaceHolder mSurfaceHolder;
	private String mPath;
	private boolean mPrepared;
	private boolean mStartWanted;
	private int mSeekWhenPrepared;
	private int mVideoWidth;
	private int mVideoHeight;
	private PlayerStrategy.AspectRadio mAspectRadio = PlayerStrategy.AspectRadio.RADIO_ADJUST_CONTENT;

	private AbstractMediaPlayer.OnInfoListener mOnInfoListener;
	private AbstractMediaPlayer.OnPreparedListener mOnPreparedListener;
	private AbstractMediaPlayer.OnCompletionListener mOnCompletionListener;

	public PlayerVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(mSHCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setUIHandler(Handler handler) {
		mUIHandler = handler;
	}

	public void setPlayerContext(PlayerContext holder) {
		mPlayerContext = holder;
	}

	public void setOnInfoListener(AbstractMediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnPreparedListener(AbstractMediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(AbstractMediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setAspectRadio(PlayerStrategy.AspectRadio radio) {
		mAspectRadio = radio;
		requestLayout();
	}

	public PlayerStrategy.AspectRadio getAspectRadio() {
		return mAspectRadio;
	}

	/**
	 * A non-live video with a video_id in the ext data starts where it was last left.
	 */
	public void setVideoPath(String path) {
		mPath = path;
		mSeekWhenPrepared = 0;
		if (mPlayerContext != null && !mPlayerContext.mParams.mIsLive) {
			String vid = mPlayerContext.mParams.mExtData.getString("video_id");
			if (!TextUtils.isEmpty(vid)) {
				mSeekWhenPrepared = VideoPlayerPref.getLastPlayPos(getContext(), vid);
			}
		}
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Resolves the source again at the given rate, off the UI thread, and goes on playing the new
	 * segments from the current position. Nothing changes when the source gives no segments.
	 */
	public void setQuality(final BIT_RATE rate) {
		if (rate == mCurrentBitRate || mPlayerContext == null) {
			return;
		}
		final PlayerParams params = mPlayerContext.mParams;
		final int position = getCurrentPosition();
		new Thread() {
			@Override
			public void run() {
				final List<Fragment> fragments = new Resolver(getContext(), params.mUrl,
						params.mVslTag).resolver(rate);
				if (fragments == null || fragments.isEmpty()) {
					return;
				}
				final MediaList list = new MediaList();
				for (Fragment f : fragments) {
					list.add(new MediaSegment(f.Url(), f.Duration()));
				}
				post(new Runnable() {
					@Override
					public void run() {
						mCurrentBitRate = rate;
						mPlayerContext.mPlayList = fragments;
						mPlayerContext.mResolver = new MediaList.SimpleResolver(list);
						mSeekWhenPrepared = position;
						mStartWanted = true;
						openVideo();
					}
				});
			}
		}.start();
	}

	/**
	 * The list player is used when the context's resolver gives at least one segment.
	 */
	private AbstractMediaPlayer createPlayer() {
		MediaList.Resolver resolver = mPlayerContext == null ? null : mPlayerContext.mResolver;
		if (resolver != null) {
			try {
				MediaList list = resolver.getMediaList();
				if (list != null && list.size() > 0) {
					return new IjkMediaListPlayer(getContext(), resolver);
				}
			} catch (ResolveException e) {
				KLog.w(TAG, "resolve failed", e);
			}
		}
		return new IjkMediaPlayer();
	}

	private void openVideo() {
		if (mPath == null || mSurfaceHolder == null) {
			return;
		}
		releasePlayer();
		try {
			mPlayer = createPlayer();
			mPlayer.setOnPreparedListener(mPreparedListener);
			mPlayer.setOnCompletionListener(mCompletionListener);
			mPlayer.setOnInfoListener(mInfoListener);
			mPlayer.setOnErrorListener(mErrorListener);
			mPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
			mPlayer.setDisplay(mSurfaceHolder);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setScreenOnWhilePlaying(true);
			mPlayer.setDataSource(mPath);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			KLog.w(TAG, "open " + mPath + " failed", e);
			notifyFailed();
		}
	}

	private void notifyFailed() {
		releasePlayer();
		if (mUIHandler != null) {
			mUIHandler.sendEmptyMessage(MSG_FINISH);
		}
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			AbstractMediaPlayer player = mPlayer;
			mPlayer = null;
			player.resetListeners();
			player.release();
		}
		mPrepared = false;
	}

	public void start() {
		mStartWanted = true;
		if (mPlayer != null && mPrepared) {
			mPlayer.start();
		}
	}

	public void pause() {
		mStartWanted = false;
		if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	/**
	 * Goes on from where it was; a player lost with the surface is opened again.
	 */
	public void resume() {
		if (mPlayer == null) {
			mStartWanted = true;
			openVideo();
		} else {
			start();
		}
	}

	public void stopPlayback() {
		mStartWanted = false;
		if (mPlayer != null && mPrepared) {
			mPlayer.stop();
		}
		releasePlayer();
	}

	public void seekTo(int msec) {
		if (mPlayer != null && mPrepared) {
			mPlayer.seekTo(msec);
			if (mUIHandler != null) {
				mUIHandler.sendEmptyMessage(MSG_BUFFERING_START);
			}
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	public boolean isPlaying() {
		return mPlayer != null && mPrepared && mPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return (mPlayer != null && mPrepared) ? (int) mPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return (mPlayer != null && mPrepared) ? (int) mPlayer.getDuration() : -1;
	}

	/**
	 * Adjust-content keeps the video's own ratio, adjust-screen fills the parent, the inside
	 * ratios fit in it and the crop ratios cover it (the parent clips the rest).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		double ratio = 0;
		boolean crop = false;
		switch (mAspectRadio) {
		case RADIO_4_3_CROP:
			crop = true;
			// fall through
		case RADIO_4_3_INSIDE:
			ratio = 4 / 3.0;
			break;
		case RADIO_16_9_CROP:
			crop = true;
			// fall through
		case RADIO_16_9_INSIDE:
			ratio = 16 / 9.0;
			break;
		case RADIO_ADJUST_CONTENT:
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				ratio = (double) mVideoWidth / mVideoHeight;
			}
			break;
		default:
			break;
		}
		if (ratio <= 0 || maxWidth <= 0 || maxHeight <= 0) {
			setMeasuredDimension(maxWidth, maxHeight);
			return;
		}
		int width;
		int height;
		boolean wider = (double) maxWidth / maxHeight > ratio;
		if (wider != crop) {
			height = maxHeight;
			width = (int) Math.round(maxHeight * ratio);
		} else {
			width = maxWidth;
			height = (int) Math.round(maxWidth / ratio);
		}
		setMeasuredDimension(width, height);
	}

	private AbstractMediaPlayer.OnPreparedListener mPreparedListener = new AbstractMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(AbstractMediaPlayer mp) {
			mPrepared = true;
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			requestLayout();
			if (mSeekWhenPrepared > 0) {
				mp.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			if (mStartWanted) {
				mp.start();
			}
		}
	};

	private AbstractMediaPlayer.OnCompletionListener mCompletionListener = new AbstractMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(AbstractMediaPlayer mp) {
			mStartWanted = false;
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private AbstractMediaPlayer.OnInfoListener mInfoListener = new AbstractMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(AbstractMediaPlayer mp, int what, int extra) {
			return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
		}
	};

	private AbstractMediaPlayer.OnErrorListener mErrorListener = new AbstractMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(AbstractMediaPlayer mp, int what, int extra) {
			KLog.w(TAG, "play error " + what + ", " + extra);
			notifyFailed();
			return true;
		}
	};

	private AbstractMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new AbstractMediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(AbstractMediaPlayer mp, int width, int height,
				int sarNum, int sarDen) {
			mVideoWidth = width;
			mVideoHeight = height;
			requestLayout();
		}
	};

	/**
	 * The player is opened once the surface exists and released with it; the position is kept for
	 * the next surface.
	 */
	private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			if (mPlayer == null) {
				openVideo();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;
			if (mPlayer != null && mPrepared) {
				mSeekWhenPrepared = getCurrentPosition();
			}
			releasePlayer();
		}
	};
}
