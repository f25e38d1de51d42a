/*
 * Feeds a search result list that mixes two row kinds from one list of JSONObjects: the first
 * tvssize entries are program rows with a cover, counts and state, the rest are video rows with a
 * title and count. getItemViewType splits rows by that index, so setTvssize has to match the list
 * before it is drawn. Each inflated row keeps its kind in a ViewHolder, so getView binds only the
 * views that row actually has. Program covers load through a lazy ImageLoader with a placeholder.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.utils.ImageDownloader;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.lazylist.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {
    private static final int TYPE_TVS = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_MAX_COUNT = TYPE_VIDEO + 1;
    private ImageLoader imageLoader;
    private Context mContext;
    private List<Object> mDatas;
    /**
     * Number of leading program rows; zero makes every row a video row.
     */
    private int tvssize = 0;

    public SearchAdapter(Context context, List<Object> list) {
        mContext = context;
        mDatas = list;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    public void setTvssize(int tvssize) {
        this.tvssize = tvssize;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with tvssize 3, positions 0 to 2 are program rows and 3 onward are video rows.
        return position < tvssize ? TYPE_TVS : TYPE_VIDEO;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        // A null or empty list reports zero rows.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        // A null or empty list returns the boxed number 1 instead of a row.
        return mDatas == null || mDatas.size() == 0 ? 1 : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;
        // ListView hands back only views of the same type, so a recycled view's holder already
        // matches this position's kind.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
            case TYPE_TVS:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_category_recommend, null);
                holder.mImageViewCover = (ImageView) convertView
                        .findViewById(R.id.category_recommend_image_cover);
                holder.mProgram = (TextView) convertView
                        .findViewById(R.id.category_recommend_program);
                holder.mDescr = (TextView) convertView.findViewById(R.id.category_recommend_descr);
                holder.mReply = (TextView) convertView.findViewById(R.id.category_recommend_reply);
                holder.mPlayCount = (TextView) convertView
                        .findViewById(R.id.category_recommend_play_count);
                holder.mPstate = (TextView) convertView.findViewById(R.id.category_recommend_pstate);
                holder.view_type = TYPE_TVS;
                break;
            case TYPE_VIDEO:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_room_tvs_item, null);
                holder.mVideoTitle = (TextView) convertView.findViewById(R.id.room_video_item_title);
                holder.mVideoPlayCount = (TextView) convertView
                        .findViewById(R.id.room_video_item_playcount);
                holder.view_type = TYPE_VIDEO;
                break;
            default:
                break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Switching on the holder's stored kind ties binding to the views that were actually
        // inflated.
        switch (holder.view_type) {
        case TYPE_TVS:
            // The placeholder is set first so a recycled row does not show the previous cover
            // while the new one loads.
            holder.mImageViewCover.setImageResource(R.drawable.thread_hall_programs_cover_image);
            // Entries must be JSONObject; any other element type throws ClassCastException.
            JSONObject object = (JSONObject) mDatas.get(position);
            int state = object.optInt("state");
            int room_type = object.optInt("room_type");
            String title = object.optString("title");
            String pstate = object.optString("pstate");
            String num1 = object.optString("num1");
            String num2 = object.optString("num2");
            String descr = object.optString("descr");
            String picId = object.optString("pic");

            // Each marker from getWildCardText is cut out of its field; the markers on num1 and
            // num2 also decide which view each count goes to.
            String num1Str = TextUtils.getWildCardText(num1);
            String num2Str = TextUtils.getWildCardText(num2);
            String picIdStr = TextUtils.getWildCardText(picId);
            String titleStr = TextUtils.getWildCardText(title);
            String descrStr = TextUtils.getWildCardText(descr);

            if (num1Str != null && num1Str.length() > 0) {
                num1 = num1.replace(num1Str, "");
            }
            if (num2Str != null && num2Str.length() > 0) {
                num2 = num2.replace(num2Str, "");
            }
            if (picIdStr != null && picIdStr.length() > 0) {
                picId = picId.replace(picIdStr, "");
            }
            if (titleStr != null && titleStr.length() > 0) {
                title = title.replace(titleStr, "");
            }
            if (descrStr != null && descrStr.length() > 0) {
                descr = descr.replace(descrStr, "");
            }
            // Any nonzero state replaces the program state text with the fixed on-air label.
            if (state != 0) {
                pstate = "正在播出";
            }

            holder.mProgram.setText(title); // 节目名称
            holder.mDescr.setText(descr); // 节目描述
            holder.mPstate.setText(pstate); // 节目状态
            // Both counts are blanked first so a recycled row keeps none of its old numbers.
            holder.mPlayCount.setText("");
            holder.mReply.setText("");
            // A marker with the play word sends the count to the play view and one with the
            // comment word to the reply view; num2 is checked after num1, so it wins when both
            // name the same view.
            if (num1Str.contains("播放")) {
                holder.mPlayCount.setText(num1);
            } else if (num1Str.contains("评论")) {
                holder.mReply.setText(num1);
            }
            if (num2Str.contains("播放")) {
                holder.mPlayCount.setText(num2);
            } else if (num2Str.contains("评论")) {
                holder.mReply.setText(num2);
            }
            if (pstate.length() > 0)
                holder.mPstate.setVisibility(View.VISIBLE); // 节目状态
            // Room type 4 hides both counts with INVISIBLE, which keeps their space in the layout.
            if (room_type == 4) {
                holder.mReply.setVisibility(View.INVISIBLE);
                holder.mPlayCount.setVisibility(View.INVISIBLE);
            } else {
                holder.mReply.setVisibility(View.VISIBLE);
                holder.mPlayCount.setVisibility(View.VISIBLE);
            }
            // The cover id, stripped of its marker, becomes an image URL; the placeholder stays
            // until the loader delivers.
            imageLoader.DisplayImage(ImageDownloader.getRecommendImageUrl(picId),
                    holder.mImageViewCover, R.drawable.thread_hall_programs_cover_image);
            break;
        case TYPE_VIDEO:
            JSONObject vobject = (JSONObject) mDatas.get(position);
            String vtitle = vobject.optString("title");
            // Video rows show num1 as it stands, with no marker removal.
            String vpstate = vobject.optString("num1");
            holder.mVideoTitle.setText(vtitle);
            holder.mVideoPlayCount.setText(vpstate);
            break;
        default:
            break;
        }

        return convertView;
    }

    class ViewHolder {
        ImageView mImageViewCover;
        TextView mProgram;
        TextView mDescr;
        TextView mSeparator;
        TextView mReply;
        TextView mPlayCount;
        TextView mPstate;
        TextView mVideoTitle;
        TextView mVideoPlayCount;
        int view_type;
    }
}
