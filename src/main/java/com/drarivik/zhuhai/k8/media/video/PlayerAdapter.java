/*
 * Wires the player activity's views (video view, controller, preloading screen, buffering overlay,
 * network label) to one Handler, and this class is that handler's callback. initAdapter must run
 * first: it looks up the views, registers listeners, picks the aspect ratio and posts the
 * play-mode message. start() then hands the PlayerContext and the handler to PlayerParamsResolver,
 * and handleMessage plays the URL carried by message 10201. Player info events, and prepare and
 * completion callbacks routed through a PlayerEventDispatcher on the same handler, drive the
 * buffering overlay. A position-polling loop hides that overlay again. release() clears the
 * handler and the validity flag, so events that arrive late are dropped.
 */
package com.drarivik.zhuhai.k8.media.video;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.media.util.Assure;

import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.DebugLog;

public class PlayerAdapter implements Handler.Callback {

	public static final int USE_DEFAULT_PLAYER = 0;
	public static final int USE_FLASH_PLAYER = 2;
	public static final int USE_3RD_PLAYER = 5;
	public static final int USE_REDIRECT_TO_WEB = 6;
	public static final int USE_AUTO_PLAYER = 8;
	public static final int USE_ANDROID_PLAYER = 9;
	public static final int USE_IJK_PLAYER = 10;
	public static final int USE_IJK_LIST_PLAYER = 11;

	public static final int DEFAULT_VIDEO_QUALITY = 0;
	public static final int VIDEO_LOW_QUALITY = 0;
	public static final int VIDEO_HIGH_QUALITY = 1;

	public static final String TAG = PlayerAdapter.class.getName();

	/**
	 * Message id for the buffering poll: arg1 carries the reference position and arg2 counts
	 * checks that saw the position move.
	 */
	private static final int CHECK_BUFFERING = 20100;
	private static final long BUFFERING_CHECK_PERIOD_MS = 200;

	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;

	/**
	 * 播放卡顿 1793, handled like buffering start
	 */
	public static final int MEDIA_INFO_BUFFERING_BREAKING = 1793;

	/**
	 * Set by message 50100; until then single taps do not toggle the controller.
	 */
	private boolean mPrepared = false;
	/**
	 * Gates handleMessage; it becomes true in initAdapter before the handler exists and false in
	 * release.
	 */
	private boolean mIsAdapaterValid;

	public PlayerVideoView mVideoView;
	private View mBufferingView;
	private View mControllerUnderlay;
	private PlayerControllerView mControllerView;
	private PlayerPreloadingView mPreloadingView;
	private TextView mNetWorkType;

	private WeakReference<Activity> mWeakActivity;
	private GestureDetector mGestureScanner;
	private Handler mHandler;

	private PlayerEventDispatcher mPlayerEventDispatcher;
	private PlayerContext mParamsHolder;

	/**
	 * When true, the standalone network label and the controller's own network notice swap
	 * visibility each time the controller is toggled.
	 */
	private boolean mIsShowNetworkNoti = true;

	private AbstractMediaPlayer.OnInfoListener mOnInfoListener = new AbstractMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(AbstractMediaPlayer mp, int info, int extra) {
			// A copy, so the event can be remapped below while the log still shows the original
			// code.
			int what = info;

			// After release the handler is null, and startBuffering would dereference it.
			if (mHandler == null) {
				return false;
			}

			KLog.d("PlayerAdapter", "mOnInforListener : " + info);

			// A pending search flag turns the next info event of any kind into a buffering start
			// and clears itself, so only one event is remapped. For example, with mSearching 1 an
			// incoming 702 shows the overlay instead of hiding it.
			if (mControllerView.mSearching == 1) {
				mControllerView.mSearching = 0;
				what = MEDIA_INFO_BUFFERING_START;
			}

			if (what == MEDIA_INFO_BUFFERING_BREAKING) {
				what = MEDIA_INFO_BUFFERING_START;
			}

			switch (what) {
			case MEDIA_INFO_BUFFERING_START:
				startBuffering();
				break;
			case MEDIA_INFO_BUFFERING_END:
				endBuffering();
				break;
			case AbstractMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				DebugLog.v(TAG, "media not seekable");
				break;
			}

			return false;
		}
	};

	/**
	 * The controller picks the next aspect mode and the video view applies it; a double tap does
	 * the same.
	 */
	private View.OnClickListener mOnToggleAspectRadio = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PlayerStrategy.AspectRadio radio = mControllerView
					.toggleAspectRadio();
			mVideoView.setAspectRadio(radio);
		}
	};

	private View.OnClickListener mOnBackClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		}
	};

	public final void initAdapter(Activity activity,
			final PlayerContext holder, View.OnClickListener qualitySwitchOp) {
		// Only a weak reference is kept, so getActivity and getContext can return null once the
		// activity has been collected.
		mWeakActivity = new WeakReference<Activity>(activity);
		mParamsHolder = holder;
		mPreloadingView = (PlayerPreloadingView) activity
				.findViewById(R.id.preloading_view);
		mVideoView = (PlayerVideoView) activity.findViewById(R.id.video_view);

		mBufferingView = activity.findViewById(R.id.buffering_group);

		mControllerUnderlay = activity.findViewById(R.id.controller_underlay);
		mControllerView = (PlayerControllerView) activity.findViewById(R.id.controller_view);

		mNetWorkType = (TextView) activity.findViewById(R.id.media_player_view_network);
		mControllerView.setNetworkType(isLocalSrc(holder.mParams));

		setNetworType();

		mIsAdapaterValid = true;

		mHandler = new Handler(this);
		mPlayerEventDispatcher = new PlayerEventDispatcher(mHandler);

		mPreloadingView.setVideoProvider(mParamsHolder.mVideoProvider);
		mPreloadingView.setVideoProviderLogoPath(mParamsHolder.mLogoPath,
				mParamsHolder.mLogoResId);
		mPreloadingView.setProgramChanged(mParamsHolder.mProgramChanged);
		mVideoView.setUIHandler(mHandler);
		mVideoView.setOnInfoListener(mOnInfoListener);
		mVideoView.setOnPreparedListener(mPlayerEventDispatcher);
		mVideoView.setOnCompletionListener(mPlayerEventDispatcher);
		mControllerView.setQualityBtnListener(qualitySwitchOp);
		mControllerView.setOnBackClickedListener(mOnBackClicked);
		mControllerView.setOnToggleAspectRadioListener(mOnToggleAspectRadio);
		mControllerView.setIsLive(mParamsHolder.mParams.mIsLive);
		mVideoView.setPlayerContext(mParamsHolder);

		// setting aspect radio
		PlayerStrategy.AspectRadio radio = PlayerStrategy.AspectRadio.RADIO_ADJUST_CONTENT;
		// Codes 1 to 4 select fixed ratios; any other value, including 0, keeps
		// RADIO_ADJUST_CONTENT.
		switch (mParamsHolder.mAspectRadio) {
		case 1:
			radio = PlayerStrategy.AspectRadio.RADIO_16_9_INSIDE;
			break;
		case 2:
			radio = PlayerStrategy.AspectRadio.RADIO_4_3_INSIDE;
			break;
		case 3:
			radio = PlayerStrategy.AspectRadio.RADIO_16_9_CROP;
			break;
		case 4:
			radio = PlayerStrategy.AspectRadio.RADIO_4_3_CROP;
			break;
		default:
			break;
		}
		mVideoView.setAspectRadio(radio);
		// setting aspect radio end

		mControllerView.setPlayer(mVideoView);
		this.setVid(holder.mParams.mVid);
		this.setTitle(holder.mParams.mTitle);

		// mFrom must be non-null. The mode is overwritten before the message below reads it, so
		// this source is always posted as mode 10.
		if (mParamsHolder.mParams.mFrom.equalsIgnoreCase("youku")) {
			holder.mParams.mPlayMode = USE_IJK_PLAYER;
		}

		// load play mode
		Message msg = mHandler.obtainMessage(10300,
				holder.mParams.mPlayMode, 0);
		mHandler.sendMessage(msg);

		mGestureScanner = new GestureDetector(getContext().getApplicationContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						PlayerStrategy.AspectRadio radio = mControllerView
								.toggleAspectRadio();
						mVideoView.setAspectRadio(radio);
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						DebugLog.e(TAG, "onDoubleTap");
						// Taps before playback is prepared are ignored.
						if (mPrepared) {
							if (mControllerView.isShown()) {
								mControllerView.hide();
								// The label and the controller's notice are never visible
								// together: the label shows while the controller is hidden.
								if (mIsShowNetworkNoti) {
									mControllerView.hideNetworkNoti();
									mNetWorkType.setVisibility(View.VISIBLE);
								}
							} else {
								mControllerView.showAndFade();
								if (mIsShowNetworkNoti) {
									mControllerView.showNetworkNoti();
									mNetWorkType.setVisibility(View.GONE);
								}
							}
						}

						return true;
					}
				});

		mControllerUnderlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return mGestureScanner.onTouchEvent(motionEvent);
			}
		});

		mControllerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				return mGestureScanner.onTouchEvent(motionEvent);
			}
		});

	}

	/**
	 * mUrl must be non-null; only these two scheme prefixes count as local, and they suppress the
	 * network label.
	 */
	private boolean isLocalSrc(PlayerParams params) {
		return params.mUrl.startsWith("file://") || params.mUrl.startsWith("ltvs://");
	}

	/**
	 * The notice stays off for the rest of the adapter's life, because setNetworType, which can
	 * turn it back on, runs only from initAdapter.
	 */
	public final void hideNetworkNoti() {
		mIsShowNetworkNoti = false;
		mNetWorkType.setVisibility(View.GONE);
		mControllerView.hideNetworkNoti();
	}

	/**
	 * The handler is nulled first so onInfo returns early, and the cleared flag makes
	 * handleMessage ignore queued messages.
	 */
	public final void release() {
		mIsAdapaterValid = false;
		mHandler = null;
		if (mVideoView != null) {
			mVideoView.setOnInfoListener(null);
			mVideoView.setOnPreparedListener(null);
			mVideoView.stopPlayback();
		}
		if (mControllerUnderlay != null) {
			mControllerUnderlay.setOnClickListener(null);
		}
		if (mControllerView != null) {
			mControllerView.removeListeners();
		}
	}

	public final void setVid(String vid) {
		mParamsHolder.mParams.mVid = vid;
	}

	public final void setTitle(String title) {
		mControllerView.setTitle(title);
	}

	public final void setMediaPlayerBuffer(String buffer) {
		if (mPreloadingView != null) {
			mPreloadingView.setVideoLoading(mParamsHolder.mVideoProvider, buffer);
		}
	}

	/**
	 * Shows the preloading screen while the URL is resolved; playback begins only when
	 * handleMessage receives 10201.
	 */
	public final void start() {
		mPreloadingView.setVisibility(View.VISIBLE);
		PlayerParamsResolver.startResolve(getContext(), mHandler, mParamsHolder);
	}

	public final void stop() {
		if (mVideoView != null) {
			mVideoView.setVisibility(View.GONE);
			mVideoView.stopPlayback();
		}
	}

	/**
	 * The controller is left showing without auto-fade, so the play button stays reachable while
	 * paused.
	 */
	public final void pause() {
		if (mVideoView != null) {
			mVideoView.pause();
		}
		if (mControllerView != null) {
			mControllerView.showPlayPause();
			mControllerView.showNoFade();
		}
	}

	public final void resume() {
		if (mVideoView != null) {
			mVideoView.resume();
		}
	}

	/**
	 * Returns false before initAdapter has set the context.
	 */
	public boolean isLive() {
		return mParamsHolder == null ? false : mParamsHolder.mParams.mIsLive;
	}

	public boolean isPlaying() {
		return mVideoView != null ? mVideoView.isPlaying() : false;
	}

	public int getCurrentPosition() {
		return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
	}

	public String getPlaySource() {
		return mParamsHolder.mParams.mUrl;
	}

	private final Activity getActivity() {
		return mWeakActivity == null ? null : mWeakActivity.get();
	}

	private final Context getContext() {
		return getActivity();
	}

	/**
	 * For a remote source, the connection type picks a label filled into the network_type format
	 * string, e.g. 3G gives String.format(src, "3G") and shows it. Any other type hides the label
	 * and turns off the swap. A local source leaves the label text untouched.
	 */
	private final void setNetworType() {
		String network = "";
		String src = getContext().getResources().getString(R.string.network_type);

		if (isLocalSrc(mParamsHolder.mParams)) {
			mIsShowNetworkNoti = false;
			mNetWorkType.setVisibility(View.GONE);
		} else {
			if (PhoneUtil.getCurrentConnectionType(getContext()) == PhoneUtil.NETWORK_TYPE.G2) {
				network = String.format(src, "2G");
				mIsShowNetworkNoti = true;
				mNetWorkType.setVisibility(View.VISIBLE);
			} else if (PhoneUtil.getCurrentConnectionType(getContext()) == PhoneUtil.NETWORK_TYPE.G2_5) {
				network = String.format(src, "2.5G");
				mIsShowNetworkNoti = true;
				mNetWorkType.setVisibility(View.VISIBLE);
			} else if (PhoneUtil.getCurrentConnectionType(getContext()) == PhoneUtil.NETWORK_TYPE.G3) {
				network = String.format(src, "3G");
				mIsShowNetworkNoti = true;
				mNetWorkType.setVisibility(View.VISIBLE);
			} else if (PhoneUtil.getCurrentConnectionType(getContext()) == PhoneUtil.NETWORK_TYPE.G4) {
				network = String.format(src, "4G");
				mIsShowNetworkNoti = true;
				mNetWorkType.setVisibility(View.VISIBLE);
			} else {
				mIsShowNetworkNoti = false;
				mNetWorkType.setVisibility(View.GONE);
			}
			mNetWorkType.setText(network);
		}
	}

	public final void setNetworkBtnListener(View.OnClickListener l) {
		mNetWorkType.setOnClickListener(l);
		mControllerView.setOnNetworkBtnListner(l);
	}

	private void startBuffering() {
		int position = mVideoView.getCurrentPosition();
		startBuffering(position, 0, 0);
	}

	/**
	 * Any queued check is removed first, so only one poll loop runs at a time. The first call uses
	 * delay 0 and checks at once.
	 */
	private void startBuffering(int lastPos, int times, long delay) {
		mBufferingView.setVisibility(View.VISIBLE);

		mHandler.removeMessages(CHECK_BUFFERING);

		// for check
		Message msg = mHandler.obtainMessage(CHECK_BUFFERING, lastPos, times);
		mHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Cancelling the pending check stops the poll loop along with the overlay.
	 */
	private void endBuffering() {
		mBufferingView.setVisibility(View.GONE);

		mHandler.removeMessages(CHECK_BUFFERING);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (!mIsAdapaterValid) {
			return false;
		}
		// Both switches run for every message: the first handles control messages, and the second
		// handles the poll id, which falls to the default branch of the first.
		switch (msg.what) {
		case 1:
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
			break;

		// source resolved
		case 10201:
			// The resolved context replaces the one given to initAdapter. It and its resolved URL
			// must be non-null before playback starts.
			mParamsHolder = (PlayerContext) msg.obj;

			Assure.checkNotNull(mParamsHolder);
			Assure.checkNotNull(mParamsHolder.mResolvedUrl);

			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.setVideoPath(mParamsHolder.mResolvedUrl);
			mVideoView.start();
			break;
		case 20300:
			mControllerView.showPlayMode();
			break;
		// video source started
		case 50100:
			// On this message playback counts as prepared, the preloading screen goes away and the
			// buffering poll starts at the current position.
			mPrepared = true;
			mPreloadingView.setVisibility(View.GONE);
			startBuffering();
			break;
		case 50101:
			mControllerView.showNoFade();
			break;
		case 50102:
			startBuffering();
			break;
		default:
			break;
		}

		switch (msg.what) {
		case CHECK_BUFFERING:
			// The reference position never changes within one loop. Trace: preLen 5000, position
			// 5300 moves less than 1000, so the check repeats with the same count. Position 6100
			// with times 0 repeats with times 1. Position 6300 with times 1 hides the overlay.
			// Math.abs lets a backward jump count too.
			int preLen = msg.arg1;
			int times = msg.arg2;
			int position = mVideoView.getCurrentPosition();
			if (Math.abs(position - preLen) >= 1000) {
				// playback has moved at least 1 second
				if (times >= 1) {
					endBuffering();
					break;
				}
				startBuffering(preLen, times + 1, BUFFERING_CHECK_PERIOD_MS);
				break;
			}
			startBuffering(preLen, times, BUFFERING_CHECK_PERIOD_MS);
			break;
		default:
			break;
		}

		// Every message is reported as handled while the adapter is valid.
		return true;
	}
}
