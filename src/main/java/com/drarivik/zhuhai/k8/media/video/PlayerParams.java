/*
 * Holds one video playback request (title, source, ids, links, parser tag, play mode, quality,
 * live flag and free-form extras) and carries it across Parcel boundaries. writeToParcel packs
 * every field into a single Bundle under the string keys below, and the private Parcel constructor
 * reads them back by the same keys, so the two must change together. Extras travel as one nested
 * Bundle and are merged into a new Bundle on read.
 */
package com.drarivik.zhuhai.k8.media.video;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PlayerParams implements Parcelable {
    /**
     * 多段播放：播放全部.
     */
    public static final int SEGMENT_PLAY_ALL = -1;

    /**
     * 标题.
     */
    public String mTitle;
    
    /**
     * 来源, 表明该视频是从哪里得到的.
     */
    public String mFrom;
    
    /**
     * 该视频在其对应的来源中的id.
     */
    public String mVid;
    
    /**
     * avid.
     */
    public int mAvid;
    
    /**
     * 视频的原始链接.
     */
    public String mLink;
    
    /**
     * 视频url, 解析时使用.
     */
    public String mUrl;
    
    /**
     * vsl 标签.
     */
    public String mVslTag;
    
    /**
     * 播放模式.
     */
    public int mPlayMode = 8;
    
    /**
     * 默认播放清晰度.
     */
    public int mVideoQuality = 0;
    
    /**
     * 是否直播.
     */
    public boolean mIsLive;
    
    /**
     * 扩展数据.
     */
    public Bundle mExtData;
    
    /**
     * Starting with an empty extras Bundle lets callers put values into mExtData without a null
     * check.
     */
    public PlayerParams() {
        mExtData = new Bundle();
    }
    
    public boolean isFromYouku() {
        // The isEmpty guard keeps a null source from throwing, and the match ignores case.
        return !TextUtils.isEmpty(mFrom) && mFrom.equalsIgnoreCase("youku");
    }
    
    /**
     * Each key is used by both writeToParcel and the Parcel constructor, so renaming one changes
     * what both sides write and read.
     */
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_FROM = "from";
    public static final String BUNDLE_VID = "vid";
    public static final String BUNDLE_LINK = "link";
    public static final String BUNDLE_URL = "url";
    public static final String BUNDLE_VSL_TAG = "vsl_tag";
    public static final String BUNDLE_WEIKAN_URL = "weikan_url";
    public static final String BUNDLE_IS_LIVE = "is_live";
    private static final String BUNDLE_AVID = "avid";
    private static final String BUNDLE_PLAY_MODE = "play_mode";
    private static final String BUNDLE_VIDEO_QUALITY = "video_quality";
    
    public static final String BUNDLE_EXT_DATA = "ext_data";
    
    private PlayerParams(Parcel in) {
        // The class loader is passed so that Parcelable values stored in the nested extras can be
        // unmarshalled.
        Bundle bundle = in.readBundle(PlayerParams.class.getClassLoader());
        
        mTitle = bundle.getString(BUNDLE_TITLE);
        mFrom = bundle.getString(BUNDLE_FROM);
        mVid = bundle.getString(BUNDLE_VID);
        mLink = bundle.getString(BUNDLE_LINK);
        mUrl = bundle.getString(BUNDLE_URL);
        mVslTag = bundle.getString(BUNDLE_VSL_TAG);
        
        // The public constructor does not run on this path, so the field starts null here and a
        // new Bundle is always created.
        if (null == mExtData) {
            mExtData = new Bundle();
        }
        
        mExtData.putAll(bundle.getBundle(BUNDLE_EXT_DATA));
        
        mIsLive = bundle.getBoolean(BUNDLE_IS_LIVE);
        // Each default is the field's current value, so a missing key keeps it: with no
        // "play_mode" entry, mPlayMode stays at 8 from its initializer, which runs before this
        // body.
        mAvid = bundle.getInt(BUNDLE_AVID, mAvid);
        mPlayMode = bundle.getInt(BUNDLE_PLAY_MODE, mPlayMode);
        mVideoQuality = bundle.getInt(BUNDLE_VIDEO_QUALITY, mVideoQuality);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Bundle holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        
        bundle.putString(BUNDLE_TITLE, mTitle);
        bundle.putString(BUNDLE_FROM, mFrom);
        bundle.putString(BUNDLE_VID, mVid);
        bundle.putString(BUNDLE_LINK, mLink);
        bundle.putString(BUNDLE_URL, mUrl);
        bundle.putString(BUNDLE_VSL_TAG, mVslTag);
        
        bundle.putBundle(BUNDLE_EXT_DATA, mExtData);
        
        bundle.putBoolean(BUNDLE_IS_LIVE, mIsLive);
        bundle.putInt(BUNDLE_AVID, mAvid);
        bundle.putInt(BUNDLE_PLAY_MODE, mPlayMode);
        bundle.putInt(BUNDLE_VIDEO_QUALITY, mVideoQuality);
        
        dest.writeBundle(bundle);
    }
    
    /**
     * Android rebuilds instances through this public static CREATOR, which routes to the private
     * Parcel constructor.
     */
    public static final Creator<PlayerParams> CREATOR = new Creator<PlayerParams>() {
        @Override
        public PlayerParams createFromParcel(Parcel source) {
            return new PlayerParams(source);
        }

        @Override
        public PlayerParams[] newArray(int size) {
            return new PlayerParams[size];
        }
        
    };
}
