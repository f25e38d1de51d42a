/*
 * Static policy helpers that pick which player to start and which to try next. They also decide
 * whether high quality, buffered-only seeking, VLC logging and IOMX decoding apply, and how large
 * the video area should be for an aspect mode. Overloads taking PlayerContext just read
 * holder.mParams and defer to the PlayerParams versions, which read mPlayMode, mVideoQuality and
 * mFrom. A caller starts with getFirstPlayer and, when that player fails, asks getNextPlayer until
 * it returns NONE.
 */
package com.drarivik.zhuhai.k8.media.video;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;

import com.drarivik.zhuhai.k8.media.util.AppConfig;
import com.drarivik.zhuhai.k8.media.util.BuildHelper;
import com.drarivik.zhuhai.k8.media.util.CpuInfo;
import com.drarivik.zhuhai.k8.media.util.WindowManagerHelper;

import tv.danmaku.ijk.media.player.DebugLog;

public class PlayerStrategy {

	private static final String TAG = PlayerStrategy.class.getSimpleName();
	
	/**
	 * Play-mode codes stored in PlayerParams.mPlayMode; the values are not contiguous, only
	 * USE_AUTO_PLAYER gives a fallback chain in getNextPlayer, and only USE_ANDROID_PLAYER
	 * restricts seeking to buffered data.
	 */
	public static final int USE_DEFAULT_PLAYER = 0;
	@Deprecated
	public static final int USE_3RD_PLAYER_HD = 1;
	public static final int USE_FLASH_PLAYER = 2;
	@Deprecated
	public static final int USE_3RD_PLAYER_LD = 3;
	public static final int USE_3RD_PLAYER = 5;
	public static final int USE_REDIRECT_TO_WEB = 6;
	public static final int USE_AUTO_PLAYER = 8;
	public static final int USE_ANDROID_PLAYER = 9;
	public static final int USE_VLC_PLAYER = 10;
	
	/**
	 * Quality codes for mVideoQuality; isHighVideoQuality counts SW, HW and MZHW as high, while
	 * needIOMX looks only at HW and MZHW.
	 */
	public static final int VIDEO_LOW_QUALITY = 0;
	public static final int VIDEO_HIGH_QUALITY_SW = 1;
	public static final int VIDEO_HIGH_QUALITY_HW = 2;
	public static final int VIDEO_HIGH_QUALITY_MZHW = 3;
	public static final int VIDEO_LOW_QUALITY_SW = 4;
	public static final int DEFAULT_VIDEO_QUALITY = VIDEO_LOW_QUALITY;
	
	public static final int CODEC_SKIP_DISCARD_AUTO = 0;
	public static final int CODEC_SKIP_DISCARD_NONREF = 1;
	public static final int CODEC_SKIP_DISCARD_BIDIR = 2;
	public static final int CODEC_SKIP_DISCARD_NONKEY = 3;
	public static final int CODEC_SKIP_DISCARD_ALL = 4;
	public static final int CODEC_SKIP_DISCARD_NONE = -1;
	
	public enum Player {
		NONE,
		ANDROID_PLAYER,
		ANDROID_LIST_PLAYER,
		VLC_PLAYER,
	};
	
	/**
	 * Display-fit modes whose codes equal their ordinals; GetClippedDisplaySize treats only the
	 * two INSIDE modes specially.
	 */
	public enum AspectRadio {
		RADIO_ADJUST_CONTENT(0),
		RADIO_ADJUST_SCREEN(1),
		RADIO_4_3_INSIDE(2),
		RADIO_16_9_INSIDE(3),
		RADIO_4_3_CROP(4),
		RADIO_16_9_CROP(5),
		;

		private final int mRadioCode;

		private AspectRadio(int radioCode) {
			mRadioCode = radioCode; 
		}
		public int getRadioCode() {
			return mRadioCode;
		}
		/**
		 * Cycles in declaration order and wraps from RADIO_16_9_CROP back to RADIO_ADJUST_CONTENT,
		 * so six calls return to the start.
		 */
		public AspectRadio getNext() {
			int nextIndex = ordinal() + 1;
			AspectRadio[] allValues = values();
			if (nextIndex >= allValues.length) {
				nextIndex = 0;
			}
			return allValues[nextIndex];
		}
	}
	
	public static final PlayerParams createParamsFromPreferences(Context context) {
		PlayerParams params = new PlayerParams();
		return params;
	}

	public static final void applyParamsFromPreferences(Context context, PlayerParams params) {
	}

	public static final Player getFirstPlayer(PlayerParams params) {
		return Player.VLC_PLAYER;
	}
	
	public static final Player getFirstPlayer(PlayerContext holder) {
		return getFirstPlayer(holder.mParams);
	}
	
	/**
	 * In USE_AUTO_PLAYER mode both Android players fall back to VLC and VLC ends the chain with
	 * NONE; every other mode yields NONE for any current player.
	 */
	public static final Player getNextPlayer(PlayerParams params, Player currentPlayer) {
		Player next = Player.NONE;

		/**
		 * Hardcode 
		 */
		switch (params.mPlayMode) {
		case USE_AUTO_PLAYER:
			switch (currentPlayer) {
			case ANDROID_PLAYER:
				DebugLog.v(TAG, "next after android player: android");
				next = Player.VLC_PLAYER;
				break;
			case ANDROID_LIST_PLAYER:
				DebugLog.v(TAG, "next after android-list player: android");
				next = Player.VLC_PLAYER;
				break;
			case VLC_PLAYER:
				DebugLog.v(TAG, "next after vlc player: NONE");
				next = Player.NONE;
				break;
			case NONE:
				// fall through
			default:
				DebugLog.v(TAG, "next after vlc player: NONE");
				next = Player.NONE;
				break;
			}
			break;
		default:
			next = Player.NONE;
			break;
		}
		
		return next;
	}
	
	public static final Player getNextPlayer(PlayerContext holder, Player currentPlayer) {
		return getNextPlayer(holder.mParams, currentPlayer);
	}
	
	public static final boolean isFromYouku(PlayerParams params) {
		boolean ret = false;
		
		// TextUtils.isEmpty is true for null as well as an empty string, so a missing source name
		// yields false; the name match ignores case.
		if (!TextUtils.isEmpty(params.mFrom)) {
			ret = params.mFrom.equalsIgnoreCase("youku");
		}
		
		return ret;
	}

	public static final boolean isFromSina(PlayerParams params) {
		boolean ret = false;
		
		if (!TextUtils.isEmpty(params.mFrom)) {
			ret = params.mFrom.equalsIgnoreCase("sina");
		}
		
		return ret;
	}
	
	public static final boolean isHighVideoQuality(int videoQuality) {
		boolean ret = false;
		switch (videoQuality) {
		case VIDEO_HIGH_QUALITY_HW:
			// fall through
		case VIDEO_HIGH_QUALITY_MZHW:
			// fall through
		case VIDEO_HIGH_QUALITY_SW:
			ret = true;
			break;
		case VIDEO_LOW_QUALITY_SW:
			// fall through
		case VIDEO_LOW_QUALITY:
			// fall through
		default:
			break;
		}
		return ret;
	}
	
	public static final boolean isHighVideoQuality(PlayerParams params) {
		return isHighVideoQuality(params.mVideoQuality);
	}
	
	public static final boolean isHighVideoQuality(PlayerContext holder) {
		return isHighVideoQuality(holder.mParams); 
	}
	
	public static final int getMaxBitRateForYoukuLowQuality() {
		// Both limits sit one below a round figure: 749999 on ARMv7a or x86 builds, 499999
		// otherwise.
		if (BuildHelper.supportARMv7a() || BuildHelper.supportX86()) {
			return 750*1000-1;
		} else {
			return 500*1000-1;
		}
	}
	
	public static boolean supportHighVideoQuality(Context context) {
		// Starts true, so if CpuInfo.parseCpuInfo throws before the architecture check, the method
		// still reports support.
		boolean support = true;
		try {
			CpuInfo cpuInfo = CpuInfo.parseCpuInfo();
			if (BuildHelper.supportARMv7a() || BuildHelper.supportX86()) {
				// ANY version of ARM v7a can support 
				support = true;
			} else {
				// only ARMv7a and x86 support high quality.
				support = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return support;
	}

	public static final boolean seekOnlyBuffered(int playMode) {
		boolean ret = false;
		ret = USE_ANDROID_PLAYER == playMode;
		return ret;
	}
	
	public static final boolean seekOnlyBuffered(PlayerParams params) {
		return seekOnlyBuffered(params.mPlayMode);
	}
	
	public static final boolean seekOnlyBuffered(PlayerContext holder) {
		return seekOnlyBuffered(holder.mParams);
	}
	
	public static final boolean isEnableOpenSLES(PlayerParams params) {
		return false;
	}
	
	public static final boolean isEnableOpenSLES(PlayerContext holder) {
		return false;
	}
	
	public static final boolean isGlobalEnableIOMX(PlayerParams params) {
		return false;
	}
	
	public static final boolean isGlobalEnableIOMX(PlayerContext holder) {
		return false;
	}

	public static final boolean needIOMX(PlayerParams params) {
		boolean ret = false;
		// Checks run in priority order: a youku source disables IOMX even at hardware quality, and
		// since isGlobalEnableIOMX returns false, other sources need IOMX only at HW or MZHW
		// quality. Example: mFrom "sina" with quality 2 gives true; mFrom "YOUKU" with quality 2
		// gives false.
		if (isFromYouku(params)) {
			ret = false;
		} else if (isGlobalEnableIOMX(params)) {
			ret = true;
		} else if (VIDEO_HIGH_QUALITY_HW == params.mVideoQuality) {
			ret = true;
		} else if (VIDEO_HIGH_QUALITY_MZHW == params.mVideoQuality) {
			ret = true;
		}
		return ret;
	}
	
	public static final boolean needIOMX(PlayerContext holder) {
		return needIOMX(holder.mParams);
	}

	public static final boolean needVlcEnableLog(PlayerParams params) {
		return AppConfig.DEBUG;
	}
	
	/**
	 * Returns the area the video should fill for an aspect mode, or null when no default display
	 * is found; modes other than the two INSIDE ones, the CROP modes included, get the full window
	 * size.
	 */
	public static Point GetClippedDisplaySize(Context context, AspectRadio radio) {
		Point ret = null;
		
		Display display = WindowManagerHelper.getDefaultDisplay(context);
		if (null == display) {
			ret = null;
		} else {
			int windowHeight = display.getHeight();
			int windowWidth = display.getWidth();
	
			// Window width over height, compared with the target ratio to decide which side limits
			// the fit.
			final double screenRatio = (double) windowWidth / windowHeight;
			double radioInFloat = 0;
			boolean crop = false;
			switch (radio) {
			case RADIO_4_3_INSIDE:
				radioInFloat = 4 / 3.0;
				break;
			case RADIO_16_9_INSIDE:
				radioInFloat = 16 / 9.0;
				break;
			default:
				// fall through
			case RADIO_ADJUST_CONTENT:
				// fall through
			case RADIO_ADJUST_SCREEN:
				ret = new Point(windowWidth, windowHeight);
				break;
			}
			// radioInFloat stays 0 only for the full-window cases, which have already set ret.
			if (radioInFloat != 0) {
				final int newWidth;
				final int newHeight;
				if (crop) {
					if (screenRatio > radioInFloat) {
						newHeight = (int) Math.round(windowWidth / radioInFloat);
						newWidth = windowWidth;
					} else {
						newWidth = (int) Math.round(windowHeight * radioInFloat);
						newHeight = windowHeight;
					}				
				} else {
					// Fit inside the window by shrinking the side that is too long for the target
					// ratio. Example: 1920x1080 with 4:3 gives 1.78 > 1.33, so width becomes
					// min(round(1080*1.333)=1440, 1920), giving 1440x1080; 1024x768 with 16:9
					// gives 1.33 < 1.78, so height becomes round(1024/1.778)=576, giving 1024x576.
					if (screenRatio > radioInFloat) {
						newWidth = Math.min((int) Math.round(windowHeight * radioInFloat), windowWidth);
						newHeight = windowHeight;
					} else {
						newHeight = Math.min((int) Math.round(windowWidth / radioInFloat), windowHeight);
						newWidth = windowWidth;
					} 
				}
	
				ret = new Point(newWidth, newHeight);
			}
		}
		
		return ret;
	}

}
