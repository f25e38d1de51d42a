/*
 * Plain mutable holder shared by the adapter, the source resolver and the video view; mResolvedUrl
 * must be filled before message 10201 starts playback.
 */
package com.drarivik.zhuhai.k8.media.video;

import com.drarivik.zhuhai.k8.media.videosrc.BIT_RATE;
import com.drarivik.zhuhai.k8.media.videosrc.Fragment;

import java.util.List;

import tv.danmaku.ijk.media.player.list.MediaList;

public class PlayerContext {

	public List<Fragment> mPlayList;
	public List<BIT_RATE> mSupportBitRate;
	public MediaList.Resolver mResolver;
	public String mVideoProvider;
	public String mLogoPath;
	public int mLogoResId;
	public String mResolvedUrl;
	public int mProgramChanged;
	/**
	 * Codes 1 to 4 pick fixed ratios in initAdapter; other values adjust to content.
	 */
	public int mAspectRadio;
	public PlayerParams mParams;
	public String mLiveResource;
}
