/*
 * Shows a list of posts in three row types: an empty placeholder when there is no data, an
 * original post, and a reply that also quotes, through its "host" object, the post it answers.
 * getItemViewType picks the type from whether "host" is empty, getView inflates a layout and a
 * holder for each type, and the setup methods bind the JSON fields into the holder. The flag set
 * through loading() only affects the empty row, switching it between a progress bar and the empty
 * layout. update replaces the list only with non-empty data and always requests a redraw.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.time.TimeUtil;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.utils.ImageDownloader;
import com.drarivik.zhuhai.k8.utils.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HouseAdapter extends BaseAdapter {

	/**
	 * Type codes must stay below TYPE_MAX_COUNT, which getViewTypeCount reports.
	 */
	private static final int TYPE_EMPTY = 0;
	private static final int TYPE_ORIGINAL = 1;
	private static final int TYPE_REPLY = 2;
	private static final int TYPE_MAX_COUNT = 3;

	private Context mContext;
	/**
	 * Created in the constructor and afterwards only cleared or refilled, so it is never null; an
	 * empty list yields the single empty row.
	 */
	private List<JSONObject> mDatas;
	private ImageLoader imageLoader;
	/**
	 * Read only by setupEmptyView, so a change appears the next time the empty row is drawn.
	 */
	private boolean isLoading;

	public HouseAdapter(Context context, List<JSONObject> data) {
		mContext = context;

		imageLoader = new ImageLoader(mContext.getApplicationContext());

		mDatas = new ArrayList<JSONObject>();
		if (data != null && data.size() > 0) {
			// Elements are copied into the adapter's own list, so adding to or removing from the
			// caller's list later has no effect here.
			mDatas.addAll(data);
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (mDatas == null || mDatas.size() == 0)
			return TYPE_EMPTY;
		JSONObject host = mDatas.get(position).optJSONObject("host");
		// A reply is recognised by a non-empty "host" object; when JSONUtils.isEmpty reports it
		// empty, the row is an original post.
		boolean flag = JSONUtils.isEmpty(host);
		if (flag)
			return TYPE_ORIGINAL;
		else
			return TYPE_REPLY;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		// Reports one row when there is no data, so the placeholder can show.
		return mDatas == null || mDatas.size() == 0 ? 1 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		// With no data, the single row's item is Integer.valueOf(1) rather than a JSONObject, so
		// callers must check the type before casting.
		return mDatas == null || mDatas.size() == 0 ? Integer.valueOf(1)
				: mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void loading(boolean loading) {
		isLoading = loading;
	}

	public void update(List<JSONObject> data) {
		// Null or empty data leaves the current list in place; the redraw still runs, which
		// refreshes the empty row after loading() changes.
		if (data != null && data.size() > 0) {
			mDatas.clear();
			mDatas.addAll(data);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseViewHolder viewholder = null;
		// Holders are built only for fresh views. Recycled views come back with the holder of
		// their own type, because getViewTypeCount and getItemViewType keep recycling separate per
		// type.
		if (convertView == null) {
			int type = getItemViewType(position);
			switch (type) {
			case TYPE_EMPTY:
				EmptyHolder mHolder = new EmptyHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.widget_thread_hall_empty, null);

				mHolder.layout = (LinearLayout) convertView
						.findViewById(R.id.empty_thread_hall_linearlayout);
				mHolder.bar = (CustomProgressBar) convertView.findViewById(R.id.loading);
				viewholder = mHolder;
				viewholder.view_type = TYPE_EMPTY;
				break;
			case TYPE_ORIGINAL:
				ViewHolder vHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.widget_thread_hall_original, null);

				vHolder.userHeadImage = (ImageView) convertView
						.findViewById(R.id.thread_hall_user_head_image);
				vHolder.threadContent = (TextView) convertView
						.findViewById(R.id.thread_hall_content);
				vHolder.threadImage = (ImageView) convertView
						.findViewById(R.id.thread_hall_image);
				vHolder.threadUpdateTime = (TextView) convertView
						.findViewById(R.id.thread_hall_update_time); 
				vHolder.threadForwardingNumber = (TextView) convertView
						.findViewById(R.id.thread_hall_rcount);
				viewholder = vHolder;
				viewholder.view_type = TYPE_ORIGINAL;
				break;
			case TYPE_REPLY:
				vHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.widget_thread_hall_reply, null);

				vHolder.threadImage = (ImageView) convertView
						.findViewById(R.id.thread_hall_image);
				vHolder.userHeadImage = (ImageView) convertView
						.findViewById(R.id.thread_hall_user_head_image);
				vHolder.threadContent = (TextView) convertView
						.findViewById(R.id.thread_hall_content);
				vHolder.originalContent = (TextView) convertView
						.findViewById(R.id.thread_hall_original_content);
				vHolder.threadUpdateTime = (TextView) convertView
						.findViewById(R.id.thread_hall_update_time);
				vHolder.threadForwardingNumber = (TextView) convertView
						.findViewById(R.id.thread_hall_rcount);
				viewholder = vHolder;
				viewholder.view_type = TYPE_REPLY;
				break;

			}

			convertView.setTag(viewholder);
		} else {
			viewholder = (BaseViewHolder) convertView.getTag();
		}

		// Binding dispatches on the holder's stored type, which the casts inside the setup methods
		// rely on.
		switch (viewholder.view_type) {
		case TYPE_EMPTY:
			setupEmptyView(viewholder, position);
			break;
		case TYPE_ORIGINAL:
			setupOrignialView(viewholder, position);
			break;
		case TYPE_REPLY:
			setupReplyView(viewholder, position);
			break;
		}

		return convertView;
	}

	private abstract class BaseViewHolder {
		int view_type;
	}

	private class ViewHolder extends BaseViewHolder {
		ImageView threadImage;
		ImageView userHeadImage;
		TextView threadContent;
		TextView originalContent;
		TextView threadUpdateTime;
		TextView threadForwardingNumber;

	}

	private class EmptyHolder extends BaseViewHolder {
		LinearLayout layout;
		CustomProgressBar bar;
	}

	// 设置回复视图
	private void setupReplyView(BaseViewHolder viewholder, int position) {
		// Only called for TYPE_REPLY rows, so host is a non-empty object here.
		ViewHolder holder = (ViewHolder) viewholder;
		JSONObject obj = mDatas.get(position);
		JSONObject host = obj.optJSONObject("host");

		// 加载头像
		holder.userHeadImage
				.setImageResource(R.drawable.user_head_image);
		String uid = obj.optString("uid");
		if (uid != null && uid.length() > 0) {
			imageLoader.DisplayImage(ImageDownloader.getImageUrl(uid,
					CONST.PIC_CATEGORY.headimg, CONST.PIC_SIZE.small),
					holder.userHeadImage,
					R.drawable.thread_hall_programs_cover_image);
		}

		String userName = obj.optString("name");
		String msg = obj.optString("msg");
		holder.threadContent.setText(userName + ":" + msg);
		
		
		// 原贴
		String originalMsg = host.optString("msg");
		String originalName = host.optString("name");
		// If the quoted post has lost either its name or its message, a deletion notice is shown
		// in its place.
		if (originalName.length() == 0 || originalMsg.length() == 0) {
			if (holder.originalContent != null) {
				holder.originalContent.setText("抱歉，此帖已被原作者或管理员删除!");
			}
		} else {
			if (holder.originalContent != null) {
				holder.originalContent.setText(originalName + " : "
						+ originalMsg);
			}
		}

		// The picture comes from the quoted host post, not from the reply itself.
		String pic = host.optString("pic");
		if(pic==null||pic.length()==0){
			holder.threadImage.setVisibility(View.GONE);
		}else{
			holder.threadImage.setVisibility(View.VISIBLE);
		}
		
		// Forces the image to 326 by 184, in pixels as LayoutParams take them, before loading.
		ViewGroup.LayoutParams params = holder.threadImage.getLayoutParams();
		params.width= 326 ;
		params.height = 184;
		holder.threadImage.setLayoutParams(params);
		if (pic!=null&&pic.length() > 0) {
			imageLoader.DisplayImage(ImageDownloader.getRecommendImageUrl(pic),
					holder.threadImage, R.drawable.thread_hall_programs_cover_image);
		}
		// optLong gives 0 when "ctime" is absent; the value goes unchanged to
		// TimeUtil.format2String.
		Long ctime = (Long) obj.optLong("ctime");

		holder.threadUpdateTime
				.setText(TimeUtil.format2String(ctime));// 设置更新时间

		holder.threadForwardingNumber.setText(String.valueOf(obj
				.optInt("rcount")) + "条评论");
	}

	// 设置原始发贴视图
	private void setupOrignialView(BaseViewHolder viewholder, int position) {
		ViewHolder holder = (ViewHolder) viewholder;
		JSONObject obj = mDatas.get(position);

		// 加载头像
		holder.userHeadImage
				.setImageResource(R.drawable.user_head_image);
		String uid = obj.optString("uid");
		
		if (uid != null && uid.length() > 0) {
			imageLoader.DisplayImage(ImageDownloader.getImageUrl(uid,
					CONST.PIC_CATEGORY.headimg, CONST.PIC_SIZE.small),
					holder.userHeadImage,
					R.drawable.thread_hall_programs_cover_image);
		}

		String userName = obj.optString("name");
		String msg = obj.optString("msg");
		// A missing name or message marks the post as deleted, using the same notice as quoted
		// replies.
		if(userName==null||userName.length()==0||msg==null||msg.length()==0 ){
			holder.threadContent.setText("抱歉，此帖已被原作者或管理员删除!");
		}else{
			holder.threadContent.setText(userName + ":" + msg);// 设置内容
		}
		
		// Here the picture belongs to the post itself.
		String pic = obj.optString("pic");

		if(pic==null||pic.length()==0){
			holder.threadImage.setVisibility(View.GONE);
		}else{
			holder.threadImage.setVisibility(View.VISIBLE);
		}
		
		ViewGroup.LayoutParams params = holder.threadImage.getLayoutParams();
		params.width= 326 ;
		params.height = 184;
		holder.threadImage.setLayoutParams(params);
		if (pic!=null&&pic.length() > 0) {
			imageLoader.DisplayImage(ImageDownloader.getRecommendImageUrl(pic),
					holder.threadImage, R.drawable.thread_hall_programs_cover_image);
		}
		Long ctime = (Long) obj.optLong("ctime");
		holder.threadUpdateTime
				.setText(TimeUtil.format2String(ctime));// 设置更新时间

		holder.threadForwardingNumber.setText(String.valueOf(obj
				.optInt("rcount")) + "条评论");// 设置评论数
	}

	private void setupEmptyView(BaseViewHolder viewholder, int position) {
		EmptyHolder holder = (EmptyHolder) viewholder;
		// While loading, the progress bar replaces the empty layout; otherwise the empty layout
		// shows and the bar is hidden.
		if(isLoading){
			holder.bar.setVisibility(View.VISIBLE);
			holder.layout.setVisibility(View.GONE);
		}else{
			holder.bar.setVisibility(View.GONE);
			holder.layout.setVisibility(View.VISIBLE);
		}
	}
}
