/*
 * Supplies ViewPager pages for a JSONArray of recommended programs. Each page shows a cached
 * picture, a channel icon, a tinted caption bar and a count. Pictures and icons are read from two
 * cache folders supplied by the application, and the constructor and updateData call reloadPic to
 * request missing files through AsyncImageLoader. Two listeners track downloads in progress in
 * shared lists and call notifyDataSetChanged when one finishes. Because getItemPosition reports
 * every page as changed, the pager then rebuilds its pages and picks up the newly cached files.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ResourceMapping;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendViewPagerAdapter extends PagerAdapter {
    private static final String TAG = "RecommendViewPagerAdapter";
    private Context mContext;
    private JSONArray mData;
    private long mSvrtime = 0;
    private View.OnClickListener mListener;
    private AsyncImageLoader mAsyncImageLoader = null;
    /**
     * Identifiers of picture downloads in progress: added in onStart and removed on finish or
     * error. reloadPic skips any id found here, so a picture is not requested twice while its
     * download runs.
     */
    private List<String> mRecommendPicTasks = new ArrayList<String>();
    /**
     * Same bookkeeping for channel icon downloads; reloadPic checks it with the channel id written
     * as a string.
     */
    private List<String> mChannelIconTasks = new ArrayList<String>();
    private int mScreenWidth;
    private MyApplication mApp;

    private File mRecommendCache;
    private File mChannelFlagCache;

    /**
     * Holds the most recently decoded channel icon; each page instantiated with a cached icon
     * overwrites it, so finalize can recycle only the last one.
     */
    private Bitmap mChannelFlagBitmap;

    public RecommendViewPagerAdapter(Context context, JSONArray jsonArray,
            View.OnClickListener listener, long time) {
        this.mListener = listener;
        this.mContext = context;
        // A null or empty array leaves mData null, so getCount reports zero and reloadPic does
        // nothing; the server time is kept only together with real data.
        if (jsonArray != null && jsonArray.length() > 0) {
            this.mSvrtime = time;
            this.mData = jsonArray;
        }

        if (this.mAsyncImageLoader == null) {
            this.mAsyncImageLoader = AsyncImageLoader.getInstance();
        }

        // Read once here; bindFile2ImageView sizes every picture to this width.
        this.mScreenWidth = PhoneUtil.Screen.width;

        this.mApp = (MyApplication) context.getApplicationContext();
        this.mRecommendCache = mApp.getRecommendPicFolder();
        this.mChannelFlagCache = mApp.getChannelFlagFolder();

        // Starts downloads right away, which is why the cache folders are set just before this
        // call.
        this.reloadPic();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.length();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        View view = LayoutInflater.from(this.mContext).inflate(
                R.layout.widget_recommend_program_viewpager_item, null);
        RelativeLayout mRecommendProgramBottom = (RelativeLayout) view
                .findViewById(R.id.recommend_program_header_bottom);
        ImageView mRecommendImage = (ImageView) view
                .findViewById(R.id.recommend_program_image);
        TextView mDescrView = (TextView) view
                .findViewById(R.id.recommend_descr);
        TextView mOnlineCountView = (TextView) view
                .findViewById(R.id.recommend_online_count);
        ImageView mRecommendChannelIcon = (ImageView) view
                .findViewById(R.id.recommend_program_channel_icon);
        // optJSONObject gives null for a missing or non-object entry; such a page still gets an id
        // and click listener but keeps the layout's default content.
        JSONObject mItem = mData.optJSONObject(position);
        if (mItem == null || mItem.length() == 0) {
            view.setId(position);
            view.setOnClickListener(this.mListener);
            ((ViewPager) container).addView(view, 0);
            return view;
        }
        int mChannelId = mItem.optInt("cid");
        // Channel icons are cached as the cid followed by .jpg; a missing or empty file leaves the
        // layout's default icon until a download fills the cache.
        File mChannelFlagFile = new File(mChannelFlagCache, mChannelId + ".jpg");
        if (mChannelFlagFile.exists() && mChannelFlagFile.length() > 0) {
            mChannelFlagBitmap = DecodeImageUtil.decodeFile(mChannelFlagFile
                    .getAbsolutePath());
            mRecommendChannelIcon.setImageBitmap(mChannelFlagBitmap);
        }
        /**
         * obtain the id of pic
         */
        String mImageId = mItem.optString("pic");
        File mPicFile = new File(mRecommendCache, mImageId + ".jpg");
        // An empty file is treated like a missing one and falls back to the bundled placeholder.
        if (mPicFile.exists() && mPicFile.length() > 0) {
            bindFile2ImageView(mPicFile, mRecommendImage, container);
        } else {
            mRecommendImage.setImageResource(R.drawable.recommend_program_image);
        }

        /* obtain the descr */
        String mDescr = mItem.optString("descr");
        // Worked example: mask_color 0x32FF0000 has alpha byte 0x32 = 50; 50 * 2.55 = 127.5,
        // truncated to 127 (0x7F), giving 0x7FFF0000 with the colour bytes kept.
        int mMaskColor = mItem.optInt("mask_color");
        // alpha is given as a percentage (0-100); scale it to 0-255
        int mNewColor = (int) ((mMaskColor >> 24 & 0xFF) * 2.55) << 24
                | 0x00FFFFFF & mMaskColor;

        /* obtain the online count */
        String mOnlineCount = mItem.optString("num1");
        // Marker text found by getWildCardText is cut out of both the count and the description;
        // the description's marker also selects the medal icon below.
        String mOnlineCountDrawableStr = TextUtils.getWildCardText(mOnlineCount);
        String mCountDrawableDescrStr = TextUtils.getWildCardText(mDescr);
        mOnlineCount = mOnlineCount.replace(mOnlineCountDrawableStr, "");
        // A count that held only the marker becomes empty and its view is hidden.
        if (mOnlineCount == null || mOnlineCount.equalsIgnoreCase("")) {
            mOnlineCountView.setVisibility(View.GONE);
        } else {
            mOnlineCountView.setText(mOnlineCount);
        }

        /* set the mask_color and the descr of recommend program */
        mDescrView.setText(mDescr.replace(mCountDrawableDescrStr, ""));

        // No marker in the description means no icon, so any compound drawable is cleared.
        if (mCountDrawableDescrStr.equals("")) {
            mDescrView.setCompoundDrawables(null, null, null, null);
        } else {
            Integer mMedalDrawableId = ResourceMapping.getDrawableId(mCountDrawableDescrStr);
            if (mMedalDrawableId != null) {
                Drawable mMedalDrawable = this.mContext.getResources().getDrawable(
                        mMedalDrawableId.intValue());
                // setCompoundDrawables draws nothing without bounds, so they are set to the
                // drawable's own minimum size.
                mMedalDrawable.setBounds(0, 0, mMedalDrawable.getMinimumWidth(),
                        mMedalDrawable.getMinimumHeight());
                mDescrView.setCompoundDrawables(null, null, mMedalDrawable, null);
            } else {
                //If there's no relevant drawable resource, just clear the existed one.
                mDescrView.setCompoundDrawables(null, null, null, null);
            }
        }

        mRecommendProgramBottom.setBackgroundColor(mNewColor);
        // The page position is stored as the view id so the shared click listener can tell which
        // recommendation was tapped.
        view.setId(position);
        view.setOnClickListener(mListener);
        ViewPager pager = (ViewPager) container;
        pager.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own root view, as returned by instantiateItem.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View view) {
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all live
        // pages, which is how pictures that finish downloading get shown.
        return POSITION_NONE;
    }

    @Override
    protected void finalize() throws Throwable {
        if (mChannelFlagBitmap != null && !mChannelFlagBitmap.isRecycled()) {
            mChannelFlagBitmap.recycle();
        }
        clearEnv();
        super.finalize();
    }

    /**
     * A null array is ignored and the old data kept; an empty one is accepted and yields zero
     * pages.
     */
    public void updateData(JSONArray data, long time) {
        if (data == null) {
            return;
        }
        this.mSvrtime = time;
        this.mData = data;
        // Clearing the task lists forgets downloads still running for the old data, so reloadPic
        // may request those files again. The method itself does not notify; pages change on the
        // next notifyDataSetChanged.
        this.clearEnv();
        this.reloadPic();
    }

    public JSONArray getData() {
        return this.mData;
    }

    private void clearEnv() {
        if (mRecommendPicTasks != null) {
            mRecommendPicTasks.clear();
        }
        if (mChannelIconTasks != null) {
            mChannelIconTasks.clear();
        }
    }

    private void reloadPic() {
        if (mData == null || mData.length() == 0) {
            return;
        }
        for (int i = 0; i < mData.length(); i++) {
            JSONObject mItem = mData.optJSONObject(i);
            if (mItem == null || mItem.length() <= 0) {
                continue;
            }
            int channel_id = mItem.optInt("cid");
            String pic_id = mItem.optString("pic");
            File channel_file = new File(mChannelFlagCache, channel_id
                    + ".jpg");
            File pic_file = new File(mRecommendCache, pic_id + ".jpg");

            long offset_time = System.currentTimeMillis() - channel_file.lastModified();
            // Age is in whole hours by integer division: a file 49 hours old gives 49 > 48 and
            // qualifies, while one 48 hours 59 minutes old still counts as 48.
            if (!channel_file.exists() || channel_file.length() == 0 || offset_time / (1000 * 60 * 60) > 48) {
                if (!mChannelIconTasks.contains(String.valueOf(channel_id))) {
                    loadChannelFlag(channel_id, channel_file);
                }
            }
            if (!pic_file.exists() || pic_file.length() == 0) {
                if (!mRecommendPicTasks.contains(pic_id)) {
                    loadImage(pic_id, pic_file);
                }
            }
        }
    }

    /**
     * Decodes the cached picture and, when that succeeds, sizes both the image and the pager to
     * the screen width at the picture's aspect ratio.
     */
    private void bindFile2ImageView(File f, ImageView imageView, View view) {
        String path = f.getAbsolutePath();
        Bitmap mBitmap = DecodeImageUtil.decodeFile(path);

        if (mBitmap == null) {
            imageView.setImageResource(R.drawable.recommend_program_image);
        } else {
            ViewGroup.LayoutParams param = imageView.getLayoutParams();

            int b_w = mBitmap.getWidth();
            int b_h = mBitmap.getHeight();

            param.width = mScreenWidth;
            // Example: screen width 720 and a 640x320 bitmap give 720 * 320 / 640 = 360;
            // multiplying before dividing keeps the integer result exact here.
            param.height = (mScreenWidth * b_h / b_w);

            imageView.setImageBitmap(mBitmap);
            // The view passed in is the pager container, and its layout params must be
            // AbsListView.LayoutParams, as when the pager sits inside a list; any other type
            // throws ClassCastException here.
            AbsListView.LayoutParams parent_param = (AbsListView.LayoutParams) view
                    .getLayoutParams();
            parent_param.width = param.width;
            parent_param.height = param.height;
            view.setLayoutParams(parent_param);
        }
    }

    /* load recommend channel and image functions here */
    private DownloadManager.DownloadListener mDownloadImageListener = new DownloadManager.DownloadListener() {

        @Override
        public void onError(String identify, int error_code) {
            // A failed download leaves the task list so the next reloadPic may request it again.
            mRecommendPicTasks.remove(identify);
        }

        @Override
        public void onStart(String identify) {
            // Marks the picture as in progress; reloadPic checks this list before requesting.
            mRecommendPicTasks.add(identify);
            KLog.d(TAG, "add Task: " + identify);
        }

        @Override
        public void onProgress(String identify, int progress) {
        }

        @Override
        public void onFinish(Bitmap bitmap, String target, String identify) {
            boolean isRemoved = mRecommendPicTasks.remove(identify);
            KLog.d(TAG, "isRemoved : " + isRemoved + "; con :" + mRecommendPicTasks.contains(identify));
            // Rebuilds every page through POSITION_NONE so the newly written file gets bound.
            notifyDataSetChanged();
        }
    };

    /**
     * Mirrors the picture listener for channel icons, using mChannelIconTasks.
     */
    private DownloadManager.DownloadListener mDownloadChannelListener = new DownloadManager.DownloadListener() {

        @Override
        public void onError(String identify, int error_code) {
            mChannelIconTasks.remove(identify);
        }

        @Override
        public void onStart(String identify) {
            mChannelIconTasks.add(identify);
        }

        @Override
        public void onProgress(String identify, int progress) {
        }

        @Override
        public void onFinish(Bitmap bitmap, String target, String identify) {
            mChannelIconTasks.remove(identify);
            notifyDataSetChanged();
        }
    };

    private void loadChannelFlag(int channel_id, File target) {
        // Requests an icon only when the file is missing or empty; an existing file is not
        // requested here whatever its age.
        if (!target.exists() || target.length() == 0) {
            mAsyncImageLoader.loadChannelIcon(channel_id, target,
                    mDownloadChannelListener);
        }
    }

    private void loadImage(String pic_id, File target) {
        // Same guard for recommendation pictures before handing the request to the shared loader.
        if (!target.exists() || target.length() == 0) {
            mAsyncImageLoader.loadRecommendBitmap(pic_id, target,
                    mDownloadImageListener);
        }
    }
}
