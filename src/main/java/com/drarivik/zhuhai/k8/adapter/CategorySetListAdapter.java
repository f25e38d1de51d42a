/*
 * Lays out a JSON array of categories two per ListView row, each side a rounded cover image with a
 * title. The row count is half the array length rounded up, recomputed by initCount whenever
 * update swaps in new data. getView inflates a fresh row, and setViewData sizes both images from
 * the screen width and loads covers through the ImageLoader. It also stores each side's array
 * index as a view tag, which the shared click listener reads to report the tapped element to the
 * caller's OnClickListener.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ui.ctrls.RoundedImageView;
import com.drarivik.zhuhai.k8.utils.ImageDownloader;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.lazylist.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategorySetListAdapter extends BaseAdapter {
	/**
	 * Callback receiving the tapped side's view and that element's index in the JSON array, not
	 * the row position.
	 */
	public interface OnClickListener {
		public void onClick(View v, int index);
	}
	private Context mContext;
	private JSONArray mData;
	private int mCount;
	private ImageLoader imageLoader;
	private int mItemWidth;
	private int mItemHeight;
	private OnClickListener mOnClickListener;
	
	/**
	 * Shared by both sides of every row; the index comes from the tag_index tag that setViewData
	 * sets only on a side holding an element.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mOnClickListener != null) {
				int position = (Integer) v.getTag(R.id.tag_index);
				mOnClickListener.onClick(v, position);
			}
		}
	};
	/**
	 * data must be non-null here, since initCount calls length on it.
	 */
	public CategorySetListAdapter(Context context, JSONArray data, OnClickListener onClickListener) {
		mContext = context;
		mData = data;
		mOnClickListener = onClickListener;
		imageLoader = new ImageLoader(context.getApplicationContext());
		mUnitConvertor = new UnitConvertor(context);
		int width = PhoneUtil.getScreenWidth(context);
		// Each image takes the screen width divided by 2.2 at a 290:160 aspect. Example: a 1080 px
		// screen gives width 490 and height 490*160/290 = 270 after integer division.
		mItemWidth = (int)(width / 2.2);
		mItemHeight = mItemWidth * 160 / 290;
		initCount();
	}
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated on every call, so no view state carries
		// over between positions.
		View root = LayoutInflater.from(mContext).inflate(
				R.layout.widget_category_set_item, null);
		root.setTag(position);
		setViewData(root, mData, position);
		return root;
	}

	private void initCount() {
		int length = mData.length();
		// Rounds up so an odd leftover gets its own row: 5 elements give 3 rows, the last showing
		// element 4 on the left only.
		mCount = length % 2 == 0 ? length / 2 : length / 2 + 1;
	}
	
	
	private UnitConvertor mUnitConvertor;
	
	public void update(JSONArray data){
		// Data that JSONUtils.isEmpty reports as empty is ignored, leaving the current list and
		// count on screen.
		if(!JSONUtils.isEmpty(data)){
			mData = data;
			initCount();
			notifyDataSetChanged();
		}
	}
	
	private void setViewData(View root, JSONArray data, final int position) {
		LinearLayout left = (LinearLayout) root.findViewById(R.id.category_set_left_liner);
		left.setOnClickListener(mListener);
		TextView nameLeft = (TextView) root.findViewById(R.id.category_set_title_left);
		RoundedImageView imageLeft = (RoundedImageView) root.findViewById(R.id.category_set_left);
		LinearLayout.LayoutParams paramLeft =  (android.widget.LinearLayout.LayoutParams) imageLeft
				.getLayoutParams();
		paramLeft.width = mItemWidth;
		paramLeft.height = mItemHeight;
		imageLeft.setLayoutParams(paramLeft);
		imageLeft.setCornerRadius(10);
		
		LinearLayout right = (LinearLayout) root.findViewById(R.id.category_set_right_liner);
		right.setOnClickListener(mListener);
		TextView nameRight = (TextView) root.findViewById(R.id.category_set_title_right);
		RoundedImageView imageRight = (RoundedImageView) root.findViewById(R.id.category_set_right);
		LinearLayout.LayoutParams LayoutParam =  (android.widget.LinearLayout.LayoutParams) imageRight
				.getLayoutParams();
		LayoutParam.width = mItemWidth;
		LayoutParam.height = mItemHeight;
		imageRight.setLayoutParams(LayoutParam);
		imageRight.setCornerRadius(10);

		String picId;
		String name;
		JSONObject object;
		// Reads mData rather than the data argument; getView passes mData, so both are the same
		// array.
		int size = mData.length();

		// Row p shows elements 2p and 2p+1; a slot past the end is made INVISIBLE so the row keeps
		// its two-column spacing.
		if (position * 2 < size) {
			object = mData.optJSONObject(position * 2);
			picId = object.optString("pic");
			name = object.optString("title");
			picId = TextUtils.getPicId (picId);
			imageLoader.DisplayImage(
					ImageDownloader.getCategoryImageUrl(picId), imageLeft,
					R.drawable.set_cover_image);
			imageLeft.setTag(picId);
			nameLeft.setText(name);
			left.setVisibility(View.VISIBLE);
			left.setTag(R.id.tag_index, position * 2);
		}else{
			left.setVisibility(View.INVISIBLE);
		}
		
		if (position * 2 + 1 < size) {

			object = mData.optJSONObject(position * 2 + 1);
			picId = object.optString("pic");
			name = object.optString("title");
			picId = TextUtils.getPicId (picId);
			imageLoader.DisplayImage(
					ImageDownloader.getCategoryImageUrl(picId), imageRight,
					R.drawable.set_cover_image);
			imageRight.setTag(picId);
			nameRight.setText(name);
			right.setVisibility(View.VISIBLE);
			right.setTag(R.id.tag_index, position * 2 + 1);
		}else{
			right.setVisibility(View.INVISIBLE);
		}
	}
}
