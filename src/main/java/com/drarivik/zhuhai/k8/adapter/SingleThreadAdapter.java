/*
 * Shows reply rows (name, time, message) from a private copy of a JSONObject list, reusing
 * inflated rows through a Holder, while updateData replaces the copy's contents and refreshes the
 * list.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarivik.android.common.time.TimeUtil;
import com.drarivik.zhuhai.k8.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SingleThreadAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<JSONObject> mDatas;

    public SingleThreadAdapter(Context context, ArrayList<JSONObject> data) {
        mContext = context;
        // Copying keeps later changes to the caller's list away from the adapter until updateData;
        // a null argument throws here.
        mDatas = new ArrayList<JSONObject>();
        mDatas.addAll(data);
    }

    @Override
    public int getCount() {
        // A null list would report one row, which getView fills with an empty View.
        return mDatas == null ? 1 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas == null ? 1 : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        final JSONObject obj;
        Holder holder;
        if (mDatas == null) {
            v = new View(mContext);
        } else {
            obj = mDatas.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.widget_single_thread_reply_item, null);
                holder = new Holder();
                holder.replyUserName = (TextView) convertView
                        .findViewById(R.id.single_thread_reply_user_name);
                holder.replyTime = (TextView) convertView
                        .findViewById(R.id.single_thread_reply_updatetime);
                holder.replyContent = (TextView) convertView
                        .findViewById(R.id.single_thread_reply_content);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            String mReplyUserName = obj.optString("name");
            holder.replyUserName.setText(mReplyUserName);

            // ctime defaults to 0 when absent; the raw number is handed to TimeUtil for
            // formatting.
            Long mReplyTime = obj.optLong("ctime");
            holder.replyTime.setText(TimeUtil.format2String(mReplyTime.longValue()));

            String mReplyContent = obj.optString("msg");
            holder.replyContent.setText(mReplyContent);
            v = convertView;
        }
        return v;
    }

    public void updateData(ArrayList<JSONObject> arraylist) {
        // Contents are replaced in place rather than swapping the reference, so the adapter never
        // shares the caller's list; the argument must be non-null.
        if (mDatas != null && mDatas.size() > 0) {
            mDatas.clear();
        }
        mDatas.addAll(arraylist);
        notifyDataSetChanged();
    }

    private class Holder {
        TextView replyUserName, replyTime, replyContent;
    }
}
