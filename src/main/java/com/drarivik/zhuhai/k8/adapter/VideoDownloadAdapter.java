/*
 * Feeds a ListView of offline video downloads from a JSONArray of item objects carrying video_id,
 * status, name, size and target. reCombineData rebuilds the row list as two sections, each headed
 * by a synthetic object with a "sep" key, and counts the items in each. getView picks a layout by
 * view type and fills it through setupSeparator, setupWaitView or setupSuccessView. Progress
 * pushed in through updateDownloadProgress lives in two maps keyed by video_id that getItem and
 * the downloading rows read, while update and updateStatus rebuild the rows from fresh data.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarivik.android.common.deivce.SpaceUtil;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.unit.BytesUnit;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloadAdapter extends BaseAdapter {

    private static final String TAG = "VideoDownloadAdapter";

    /**
     * Values stored under the "sep" key of a separator row; real items have no "sep", so optInt
     * returns 0 and any value above 0 marks a separator.
     */
    private static final int SEPARATOR_1 = 1;
    private static final int SEPARATOR_2 = 2;

    /**
     * Row view types; they must stay within 0 to MAX_VIEW_TYPE_COUNT - 1 so ListView only hands
     * back a recycled view of the same type.
     */
    private static final int VIEW_TYPE_SEPRARTOR = 0;
    private static final int VIEW_TYPE_WAIT = 1;
    private static final int VIEW_TYPE_SUCCESS = 2;

    private static final int MAX_VIEW_TYPE_COUNT = 3;

    private Context mContext;
    private List<JSONObject> mData;
    /**
     * Section sizes shown in the separator headers, recomputed on every reCombineData.
     */
    private int mDownloadFileCount = 0, mFinishedFileCount = 0;
    /**
     * Space totals measured on first need; 0 means not yet measured, and update resets both so the
     * headers measure again.
     */
    private long mUsedSpace = 0, mFreeSpace = 0;
    private OnMoreBtnClickListener mMoreBtnClickListener;
    /**
     * Bytes downloaded per video_id; having a key here is what marks an item as downloading in
     * getItem.
     */
    private HashMap<String, Long> mDownloadedSize;
    /**
     * Fraction of the download done per video_id, turned into a percentage in setupWaitView.
     */
    private HashMap<String, Float> mDownloadedProgress;

    private int color_status_normal = 0, color_status_strong = 0;

    @SuppressLint("UseSparseArrays")
    public VideoDownloadAdapter(Context ctx, JSONArray jsonArr,
            OnMoreBtnClickListener more_click_listener) {
        mContext = ctx;
        mMoreBtnClickListener = more_click_listener;
        mDownloadedSize = new HashMap<>();
        mDownloadedProgress = new HashMap<>();
        color_status_normal = mContext.getResources()
                .getColor(R.color.offline_cache_progress_item_status_normal);
        color_status_strong = mContext.getResources()
                .getColor(R.color.offline_cache_progress_item_status_strong);
        // Builds mData at once, so getCount and the other callbacks never see it null.
        reCombineData(jsonArr);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {

        JSONObject item = mData.get(position);
        // Reading an item also promotes it to status 2 when progress has been reported for its
        // video_id, so the row renders as downloading even before a status update arrives.
        String video_id = item == null ? "" : item.optString("video_id");

        // an item with reported progress is downloading (status 2)
        if (mDownloadedSize.containsKey(video_id)
                && item.optInt("status") != 2) {

            try {
                item.put("status", 2);
            } catch (JSONException e) {
                KLog.w(TAG, "change item's status error", e);
            }
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        JSONObject item = (JSONObject) getItem(position);
        // Separator rows are not clickable; every real item is.
        return item.optInt("sep", 0) <= 0;
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject item = (JSONObject) getItem(position);
        if (item.optInt("sep", 0) > 0) {
            return VIEW_TYPE_SEPRARTOR;
        } else {
            // Only status 0 counts as finished; every other value, such as -1, 1, 2, 3 or 4, uses
            // the waiting layout.
            int status = item.optInt("status");
            return status == 0 ? VIEW_TYPE_SUCCESS
                    : VIEW_TYPE_WAIT;
        }
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEW_TYPE_COUNT;
    }

    @Override
    public boolean isEmpty() {
        return mData.size() == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = generateConvertView(holder, position);
        } else {
            // The holder was stored by generateConvertView under tag_first; its view_type, not the
            // position, chooses the setup branch below.
            holder = (ViewHolder) convertView.getTag(R.id.tag_first);
            // a recycled view must report its current position
            if (holder.more != null && mMoreBtnClickListener != null) {
                // The click listener was attached once at inflation, so the position tag must be
                // refreshed each time the view is reused for another row.
                holder.more.setTag(Integer.valueOf(position));
            }
        }

        switch (holder.view_type) {
        case VIEW_TYPE_SEPRARTOR:
            setupSeparator(holder, position);
            break;
        case VIEW_TYPE_WAIT:
            setupWaitView(convertView, holder, position);
            break;
        case VIEW_TYPE_SUCCESS:
            setupSuccessView(convertView, holder, position);
            break;
        default:
            break;
        }

        return convertView;
    }

    public void update(JSONArray arr) {
        // Zeroing these makes the separator headers measure disk space again on the next bind.
        mFreeSpace = 0;
        mUsedSpace = 0;
        mDownloadedSize.clear();
        mDownloadedProgress.clear();
        reCombineData(arr);
    };

    public void updateDownloadProgress(String video_id, long downloaed,
            float progress) {
        // Only the maps change here; rows show the new values the next time getView runs.
        mDownloadedSize.put(video_id, downloaed);
        mDownloadedProgress.put(video_id, progress);
    }

    public void updateStatus(String video_id, int status) {

        // Any status other than 2 ends a download, so its cached size and progress are dropped and
        // the item stops being forced to status 2 in getItem.
        if (mDownloadedSize.containsKey(video_id) && status != 2) {
            mDownloadedSize.remove(video_id);
            mDownloadedProgress.remove(video_id);
        }

        // Separators are skipped so only real items are fed back into reCombineData, which
        // regroups the item if its new status moves it between sections.
        JSONArray arr = new JSONArray();
        for (int i = 0; i < mData.size(); i++) {
            JSONObject item = mData.get(i);
            if (item.optInt("sep", 0) > 0) {
                continue;
            }
            String identify = item.optString("video_id");
            if (video_id.equals(identify)) {
                setJSONObjectValue(item, "status", status);
            }
            arr.put(item);
        }
        reCombineData(arr);
    }

    // unfinished items go first under SEPARATOR_1, finished ones follow under SEPARATOR_2
    private void reCombineData(JSONArray arr) {
        mFinishedFileCount = 0;
        mDownloadFileCount = 0;
        if (mData == null) {
            mData = new ArrayList<JSONObject>();
        } else {
            mData.clear();
        }
        if (arr != null) {
            JSONObject sep1 = null, sep2 = null;
            // Insert index for the unfinished section, which grows at the front while finished
            // items append at the end. Statuses [0, 1, 0, 2] give [S2, A], then [S1, B, S2, A],
            // then [S1, B, S2, A, C], then [S1, B, D, S2, A, C], with both counts 2.
            int bi1 = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                int status = item.optInt("status");
                if (status != 0) {
                    if (sep1 == null) {
                        sep1 = new JSONObject();
                        setJSONObjectValue(sep1, "sep", SEPARATOR_1);
                        mData.add(bi1++, sep1);
                    }
                    mDownloadFileCount++;
                    mData.add(bi1++, item);
                } else {
                    if (sep2 == null) {
                        sep2 = new JSONObject();
                        setJSONObjectValue(sep2, "sep", SEPARATOR_2);
                        mData.add(sep2);
                    }
                    mFinishedFileCount++;
                    mData.add(item);
                }
            }

            KLog.i(TAG, "DownloadFileCount: " + mDownloadFileCount + "; FinishedFileCount: "
                    + mFinishedFileCount);
        }
    }

    /**
     * A failed put is only logged, so callers carry on with the object unchanged.
     */
    private void setJSONObjectValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            KLog.w(TAG, "put key: " + key + "; value: " + value + " to JSONObject error", e);
        }
    }

    /**
     * Cached child views of a row plus the view type it was inflated for; separator rows fill only
     * name.
     */
    private class ViewHolder {
        public TextView name;
        public TextView status;
        public ImageButton more;
        public int view_type;
    }

    private View generateConvertView(ViewHolder holder, int position) {

        View v = null;
        int type = getItemViewType(position);

        switch (type) {
        case VIEW_TYPE_SEPRARTOR:
            v = LayoutInflater.from(mContext).inflate(
                    R.layout.widget_offline_cache_item_separator, null);
            holder.name = (TextView) v.findViewById(R.id.name);
            break;
        case VIEW_TYPE_WAIT:
        case VIEW_TYPE_SUCCESS:
            v = LayoutInflater.from(mContext).inflate(R.layout.widget_offline_cache_item, null);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.status = (TextView) v.findViewById(R.id.status);
            holder.more = (ImageButton) v.findViewById(R.id.more);
            if (mMoreBtnClickListener != null) {
                // The button's tag holds the row position that mClickListener reads back.
                holder.more.setTag(Integer.valueOf(position));
                holder.more.setOnClickListener(mClickListener);
            }
            break;
        default:
            break;
        }
        if (v != null) {
            holder.view_type = type;
            v.setTag(R.id.tag_first, holder);
        }
        return v;
    }


    private void setupSuccessView(View convertView, ViewHolder holder, int position) {
        JSONObject item = (JSONObject) getItem(position);

        holder.name.setText(item.optString("name", ""));
        holder.status.setText(String.format("已完成 大小 : %s",
                (BytesUnit.autoConvert(item.optLong("size", 0), 2))));
        // The row view's own tag carries the video_id; the more button's tag holds the position
        // instead.
        convertView.setTag(item.optString("video_id"));
    }


    private void setupWaitView(View convertView, ViewHolder holder, int position) {

        JSONObject item = (JSONObject) getItem(position);
        int status = item.optInt("status");
        String video_id = item.optString("video_id");

        holder.name.setText(item.optString("name", ""));
        holder.status.setTextColor(color_status_normal);

        // Status -1 shows the error label, and statuses 3 and 4 show the same paused label.
        if (status == -1) {
            holder.status.setText("出错了");
        } else if (status == 2) {

            Long cachedSize = mDownloadedSize.get(video_id);
            long down_size;

            // Without a reported size, the bytes already written are measured from the item's
            // target directory on every bind.
            if (cachedSize == null) {
                File target = new File(item.optString("target"));
                down_size = SpaceUtil.getDirSize(target);
            } else {
                down_size = cachedSize;
            }

            // -1 means no usable progress; a fraction of 0.456 gives 45, and values at or below 0
            // are never converted.
            int percentage = -1;
            Float cachedProgress = mDownloadedProgress.get(video_id);
            if (cachedProgress != null && cachedProgress > 0) {
                float progress = cachedProgress;
                percentage = Math.min(Math.max((int) (progress * 100), -1), 100);
            }

            long total_size = item.optLong("size", 0);
            String content;
            // A known total wins, giving "downloaded/total"; with size 0 but progress 0.5 the text
            // shows the downloaded size and 50%; with neither, the total is shown as "--".
            if (total_size > 0) {
                content = String.format(Locale.US, "正在下载 %s/%s",
                        BytesUnit.autoConvert(down_size, 2),
                        BytesUnit.autoConvert(total_size, 0));

            } else if (percentage >= 0 && percentage <= 100) {

                content = String.format(Locale.US, "正在下载 %s %d%%",
                        BytesUnit.autoConvert(down_size, 2), percentage);

            } else {
                content = String.format(Locale.US, "正在下载 %s/--",
                        (BytesUnit.autoConvert(down_size, 2)));
            }
            holder.status.setText(content);
            holder.status.setTextColor(color_status_strong);
        } else if (status == 3) {
            holder.status.setText("暂停");
        } else if (status == 1) {
            holder.status.setText("等待中");
        } else if(status == 4){
            holder.status.setText("暂停");
        }
        // Set for every status, including values not matched above, whose status text is left as
        // it was on the recycled view.
        convertView.setTag(video_id);
       
    }

    private void setupSeparator(ViewHolder holder, int position) {

        JSONObject item = (JSONObject) getItem(position);
        int separator_type = item.optInt("sep");
        String context;
        // The first header reports the unfinished count and free space, the second the finished
        // count and used space.
        if (separator_type == SEPARATOR_1) {
            context = String.format("正在缓存%d个文件，剩余空间%s", mDownloadFileCount,
                    getAvailableSpace());
        } else if (separator_type == SEPARATOR_2) {
            context = String.format("已缓存%d个文件，共占%s", mFinishedFileCount,
                    getUsedSpace());
        } else {
            context = "这是华丽丽的分隔线 ^_^";
        }
        holder.name.setText(context);

    }

    private String getAvailableSpace() {
        // Measured once and reused until update resets it; a real free space of 0 is measured
        // again on every bind.
        if (mFreeSpace == 0) {
            MyApplication myApp = (MyApplication) mContext.getApplicationContext();
            File video_storage = myApp.getOfflineVideoFolder();
            mFreeSpace = SpaceUtil.getAvailableSize(video_storage);
        }
        return BytesUnit.autoConvert(mFreeSpace, 2);
    }

    private String getUsedSpace() {
        if (mUsedSpace == 0) {
            MyApplication myApp = (MyApplication) mContext.getApplicationContext();
            File video_storage = myApp.getOfflineVideoFolder();
            File video_storage_internal = myApp.getOfflineVideoInternalFolder();
            mUsedSpace = SpaceUtil.getDirSize(video_storage);
            // The internal folder is added only when it exists and is a different folder, so the
            // same files are not counted twice.
            if (video_storage_internal.exists()
                    && !video_storage_internal.equals(video_storage)) {
                mUsedSpace += SpaceUtil.getDirSize(video_storage_internal);
                KLog.i(TAG, "file:" + video_storage_internal.getAbsolutePath() + "--internal space:"
                        + SpaceUtil.getDirSize(video_storage_internal));
            }
            KLog.i(TAG, "file:" + video_storage.getAbsolutePath() + "--space:" + mUsedSpace);
        }
        
        return BytesUnit.autoConvert(mUsedSpace, 2);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mMoreBtnClickListener != null) {
                // The tag was set as an Integer in generateConvertView and refreshed in getView,
                // so it always matches the row's current position.
                int position = (Integer) v.getTag();
                mMoreBtnClickListener.onClick(v, position);
            }
        }
    };

    /**
     * Receives the more button and the adapter position of its row; that position also counts
     * separator rows.
     */
    public interface OnMoreBtnClickListener {
        public void onClick(View v, int position);
    }

}
