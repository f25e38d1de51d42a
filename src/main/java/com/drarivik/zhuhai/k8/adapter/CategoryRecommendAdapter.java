/*
 * Feeds a ListView with a flat list of JSON objects in which some positions are section headers
 * and the rest are recommended programs. Callers append entries with addItem or addSeparatorItem,
 * and the separator set keeps the indices of header entries so getItemViewType, isEnabled and
 * getView can tell the two row kinds apart. getView inflates one layout per kind and caches its
 * child views in a ViewHolder. Item rows are filled from JSON fields after wildcard text is
 * stripped, and the cover picture is handed to an ImageLoader.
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

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

public class CategoryRecommendAdapter extends BaseAdapter {
	private static final String TAG = "CategoryRecommendAdapter";
	/**
	 * Entries in display order; getView casts each one back to JSONObject, so callers must add
	 * JSONObject instances.
	 */
	private List<Object> mData;
	/**
	 * Indices into mData of header rows. Example: addItem(a) then addSeparatorItem(s) leaves mData
	 * with size 2 and this set as {1}, so row 1 is drawn as a separator.
	 */
	private TreeSet<Integer> mSeparatorsSet;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private Context mContext;
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;
	/**
	 * Two row kinds; getViewTypeCount returns this so ListView recycles item views and header
	 * views in separate pools.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1; 

	public CategoryRecommendAdapter(Context context) {
		mContext = context;
		mData = new ArrayList<Object>();
		mSeparatorsSet = new TreeSet<Integer>();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	public void addItem(final Object item) {
		mData.add(item);
	}

	/**
	 * The index is taken after the add, as size minus one, so the separator flag lines up with the
	 * row just appended.
	 */
	public void addSeparatorItem(final Object item) {
		mData.add(item);
		mSeparatorsSet.add(mData.size() - 1);
	}

	/**
	 * Appends without touching the separator set, so every entry added here is shown as an item
	 * row.
	 */
	public void addAllItem(List<Object> item) {
		mData.addAll(item);
	}

	/**
	 * Both collections are cleared together; separator indices left behind would mark whichever
	 * new entries land at those positions as headers.
	 */
	public void clear() {
		if (mData != null) {
			mData.clear();
		}
		if (mSeparatorsSet != null) {
			mSeparatorsSet.clear();
		}
	}

	public TreeSet<Integer> getSeparatorSet() {
		return mSeparatorsSet;
	}

	@Override
    public int getItemViewType(int position) {
        return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;	
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Header rows report disabled, so the list does not treat them as clickable rows.
	 */
	@Override
	public boolean isEnabled(int position) {
		return !mSeparatorsSet.contains(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int type = getItemViewType(position);
		// A recycled convertView already has this row's type because two view types are reported,
		// so only a newly inflated view needs the type switch.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.widget_category_recommend, null);
				holder.mImageViewCover = (ImageView) convertView
						.findViewById(R.id.category_recommend_image_cover);
				holder.mProgram = (TextView) convertView
						.findViewById(R.id.category_recommend_program);
				holder.mDescr = (TextView) convertView
						.findViewById(R.id.category_recommend_descr);
				holder.mReply = (TextView) convertView
						.findViewById(R.id.category_recommend_reply);
				holder.mPlayCount = (TextView) convertView
						.findViewById(R.id.category_recommend_play_count);
				holder.mPstate = (TextView) convertView
						.findViewById(R.id.category_recommend_pstate);
				holder.image_news = (ImageView) convertView
						.findViewById(R.id.category_recommend_image_news);
				holder.view_type = TYPE_ITEM;
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(
						R.layout.widget_category_second_header, null);
				holder.mSeparator = (TextView)convertView.findViewById(R.id.tvs_top);
				holder.view_type = TYPE_SEPARATOR;
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The holder's recorded type picks the fill path; header rows only show the "class" field.
		if (holder.view_type == TYPE_SEPARATOR) {
			JSONObject object = (JSONObject) mData.get(position);
			String title = object.optString("class");
			holder.mSeparator.setText(title);
		} else {
			// Resetting to the placeholder first stops a recycled row from showing the previous
			// row's cover while the new image loads.
			holder.mImageViewCover.setImageResource(R.drawable.thread_hall_programs_cover_image);
			JSONObject object = (JSONObject) mData.get(position);
			int state = object.optInt("state");
			int room_type = object.optInt("room_type");
			String title = object.optString("title");
			String pstate = object.optString("pstate");
			String num1 = object.optString("num1");
			String num2 = object.optString("num2");
			String descr = object.optString("descr");
			String picId = object.optString("pic");
			// When getWildCardText returns non-empty text for a field, that text is removed from
			// the displayed value below, while num1Str and num2Str are kept to decide which
			// counter each number fills.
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
			if (titleStr != null && titleStr.length() > 0) {
				title = title.replace(titleStr, "");
			}
			if (descrStr != null && descrStr.length() > 0) {
				descr = descr.replace(descrStr, "");
			}
			// Any non-zero state replaces the pstate text from the JSON with the fixed label.
			if (state != 0) {
				pstate = "正在播出";
			}
			holder.mProgram.setText(title);
			holder.mDescr.setText(descr);
			
			holder.mPstate.setText(pstate);
			
			// A wildcard containing "播放" sends the number to the play-count view and one
			// containing "评论" sends it to the reply view; if num1 and num2 carry the same marker,
			// num2 is the value left showing.
			if (num1Str.contains("播放")) {
				holder.mPlayCount.setText(num1);
			} else if(num1Str.contains("评论")) {
				holder.mReply.setText(num1);
			}
			if(num2Str.contains("播放")) {
				holder.mPlayCount.setText(num2);
			} else if(num2Str.contains("评论")) {
				holder.mReply.setText(num2);
			}
			
			if (pstate.length() > 0) {
				holder.mPstate.setVisibility(View.VISIBLE);
			}
			// room_type 4 hides both counters; INVISIBLE keeps their space so the row layout does
			// not shift.
			if(room_type == 4){
				holder.mReply.setVisibility(View.INVISIBLE);
				holder.mPlayCount.setVisibility(View.INVISIBLE);
			} else {
				holder.mReply.setVisibility(View.VISIBLE);
				holder.mPlayCount.setVisibility(View.VISIBLE);
			}
			// This check reads the raw pic value, so it has to run before the wildcard strip that
			// follows.
			if(picId.endsWith("{new}")){
				holder.image_news.setVisibility(View.VISIBLE);
			}else{
				holder.image_news.setVisibility(View.GONE);
			}
			if (picIdStr != null && picIdStr.length() > 0) {
				picId = picId.replace(picIdStr, "");
			}
			// The same placeholder resource is passed to the loader, matching the reset at the
			// start of this branch.
			imageLoader.DisplayImage(ImageDownloader.getRecommendImageUrl(picId),
					holder.mImageViewCover, R.drawable.thread_hall_programs_cover_image);
		}
		return convertView;
	}
	
	/**
	 * Cached child views for one row; view_type records which layout was inflated, and only the
	 * fields belonging to that layout are set.
	 */
	class ViewHolder {
		ImageView mImageViewCover;
		TextView mProgram;
		TextView mDescr;
		TextView mReply;
		TextView mPlayCount;
		TextView mPstate;
		int view_type;
		TextView mSeparator;
		ImageView image_news;
	}
}
