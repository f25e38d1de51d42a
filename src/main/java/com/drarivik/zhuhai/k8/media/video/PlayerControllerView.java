package com.drarivik.zhuhai.k8.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.zhuhai.k8.R;

import java.util.Locale;

/**
 * The on-screen controls over the video: back, title and network notice on top; play/pause,
 * position, seek bar, aspect and quality buttons below. Shown controls fade after FADE_OUT_MS
 * unless shown with showNoFade().
 */
public class PlayerControllerView extends FrameLayout {

	private static final long FADE_OUT_MS = 3000;
	private static final long PROGRESS_PERIOD_MS = 1000;

	/**
	 * Set to 1 when the user seeks; the adapter takes the next info event as buffering start and
	 * clears it.
	 */
	public int mSearching = 0;

	private PlayerVideoView mPlayer;
	private boolean mIsLive;
	private boolean mHasNetworkNoti;
	private boolean mDragging;

	private View mBackBtn;
	private TextView mTitle;
	private TextView mNetworkBtn;
	private ImageButton mPlayPauseBtn;
	private TextView mTimeCurrent;
	private SeekBar mSeekBar;
	private TextView mTimeTotal;
	private View mAspectBtn;
	private View mQualityBtn;

	public PlayerControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.media_player_controller, this, true);
		mBackBtn = findViewById(R.id.controller_back);
		mTitle = (TextView) findViewById(R.id.controller_title);
		mNetworkBtn = (TextView) findViewById(R.id.media_player_network);
		mPlayPauseBtn = (ImageButton) findViewById(R.id.controller_play_pause);
		mTimeCurrent = (TextView) findViewById(R.id.controller_time_current);
		mSeekBar = (SeekBar) findViewById(R.id.controller_seekbar);
		mTimeTotal = (TextView) findViewById(R.id.controller_time_total);
		mAspectBtn = findViewById(R.id.toggle_aspect_radio);
		mQualityBtn = findViewById(R.id.toggle_aspect_quality);

		mSeekBar.setMax(1000);
		mSeekBar.setOnSeekBarChangeListener(mSeekListener);
		mPlayPauseBtn.setOnClickListener(mPlayPauseListener);
	}

	public void setPlayer(PlayerVideoView player) {
		mPlayer = player;
		showPlayPause();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * A live stream has no position to seek to, so the seek bar and times are hidden.
	 */
	public void setIsLive(boolean isLive) {
		mIsLive = isLive;
		int visibility = isLive ? View.GONE : View.VISIBLE;
		mSeekBar.setVisibility(visibility);
		mTimeCurrent.setVisibility(visibility);
		mTimeTotal.setVisibility(visibility);
	}

	/**
	 * The notice names the mobile network generation (2G to 4G); local sources and other
	 * connections get none.
	 */
	public void setNetworkType(boolean isLocal) {
		String network = null;
		if (!isLocal) {
			switch (PhoneUtil.getCurrentConnectionType(getContext())) {
			case G2:
				network = "2G";
				break;
			case G2_5:
				network = "2.5G";
				break;
			case G3:
				network = "3G";
				break;
			case G4:
				network = "4G";
				break;
			default:
				break;
			}
		}
		mHasNetworkNoti = network != null;
		if (network == null) {
			mNetworkBtn.setText("");
		} else {
			mNetworkBtn.setText(String.format(getResources().getString(R.string.network_type), network));
		}
		mNetworkBtn.setVisibility(View.GONE);
	}

	public void showNetworkNoti() {
		if (mHasNetworkNoti) {
			mNetworkBtn.setVisibility(View.VISIBLE);
		}
	}

	public void hideNetworkNoti() {
		mNetworkBtn.setVisibility(View.GONE);
	}

	public void setOnNetworkBtnListner(View.OnClickListener l) {
		mNetworkBtn.setOnClickListener(l);
	}

	public void setQualityBtnListener(View.OnClickListener l) {
		mQualityBtn.setOnClickListener(l);
	}

	public void setOnBackClickedListener(View.OnClickListener l) {
		mBackBtn.setOnClickListener(l);
	}

	public void setOnToggleAspectRadioListener(View.OnClickListener l) {
		mAspectBtn.setOnClickListener(l);
	}

	/**
	 * The ratio after the player's current one, in PlayerStrategy.AspectRadio order.
	 */
	public PlayerStrategy.AspectRadio toggleAspectRadio() {
		PlayerStrategy.AspectRadio radio = PlayerStrategy.AspectRadio.RADIO_ADJUST_CONTENT;
		if (mPlayer != null) {
			radio = mPlayer.getAspectRadio().getNext();
		}
		return radio;
	}

	public void removeListeners() {
		removeCallbacks(mFadeOut);
		removeCallbacks(mShowProgress);
		mNetworkBtn.setOnClickListener(null);
		mQualityBtn.setOnClickListener(null);
		mBackBtn.setOnClickListener(null);
		mAspectBtn.setOnClickListener(null);
		mPlayPauseBtn.setOnClickListener(null);
		mSeekBar.setOnSeekBarChangeListener(null);
		setOnTouchListener(null);
		mPlayer = null;
	}

	public void hide() {
		removeCallbacks(mFadeOut);
		removeCallbacks(mShowProgress);
		setVisibility(View.GONE);
	}

	public void showAndFade() {
		showNoFade();
		postDelayed(mFadeOut, FADE_OUT_MS);
	}

	public void showNoFade() {
		removeCallbacks(mFadeOut);
		setVisibility(View.VISIBLE);
		showPlayPause();
		removeCallbacks(mShowProgress);
		post(mShowProgress);
	}

	public void showPlayPause() {
		boolean playing = mPlayer != null && mPlayer.isPlaying();
		mPlayPauseBtn.setImageResource(playing ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
	}

	/**
	 * Shows the controls, with the play/pause state, for a while.
	 */
	public void showPlayMode() {
		showAndFade();
	}

	private void updateProgress() {
		if (mPlayer == null || mIsLive || mDragging) {
			return;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (duration > 0) {
			mSeekBar.setProgress((int) (1000L * position / duration));
		}
		mTimeCurrent.setText(formatTime(position));
		mTimeTotal.setText(formatTime(duration));
	}

	private static String formatTime(int ms) {
		if (ms < 0) {
			ms = 0;
		}
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	private final Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable mShowProgress = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			showPlayPause();
			if (isShown()) {
				postDelayed(this, PROGRESS_PERIOD_MS);
			}
		}
	};

	private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPlayer == null) {
				return;
			}
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				showNoFade();
			} else {
				mPlayer.start();
				showAndFade();
			}
			showPlayPause();
		}
	};

	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mDragging = true;
			removeCallbacks(mFadeOut);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (fromUser && mPlayer != null) {
				mTimeCurrent.setText(formatTime((int) ((long) mPlayer.getDuration() * progress / 1000)));
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			if (mPlayer != null && mPlayer.getDuration() > 0) {
				mSearching = 1;
				mPlayer.seekTo((int) ((long) mPlayer.getDuration() * bar.getProgress() / 1000));
			}
			showAndFade();
		}
	};
}
