/*
 * Lays out category entries from a JSONArray two to a row and reports taps with the entry's index.
 * Each cell shows a square cover image, an icon, a title and a gradient background. getView builds
 * rows and tags each with its position. update finds existing rows in the supplied
 * VerticalLinearLayout by that tag, rebinds them to the new array, and adds or removes rows as the
 * row count changes. setViewData does all per-cell binding, and the private click listener reads
 * the index stored on each cell to call the caller's OnClickListener.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ui.ctrls.RoundedImageView;
import com.drarivik.zhuhai.k8.ui.ctrls.VerticalLinearLayout;
import com.drarivik.zhuhai.k8.utils.ImageDownloader;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.lazylist.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryHeaderAdapter extends BaseAdapter {

	/**
	 * Number of rows, entries divided by two and rounded up, recomputed by initCount whenever
	 * mData changes.
	 */
	private int mCount;
	private int mItemWidth;
	private int mItemHeight;
	private JSONArray mData;
	private Context mContext;
	private ImageLoader imageLoader;
	private OnClickListener mOnClickListener;
	private VerticalLinearLayout mParentView;
	private UnitConvertor mUnitConvertor;

	public CategoryHeaderAdapter(Context context, JSONArray array,
			VerticalLinearLayout parent, OnClickListener listener) {
		this.mContext = context;
		this.mData = array;
		this.mParentView = parent;
		this.mOnClickListener = listener;
		this.imageLoader = new ImageLoader(context.getApplicationContext());
		this.mUnitConvertor = new UnitConvertor(context);

		int width = PhoneUtil.getScreenWidth(context);
		// Cover images are square, a quarter of the screen width: on a 1080-pixel-wide screen each
		// is 270 by 270.
		mItemWidth = width / 4;
		mItemHeight = mItemWidth;

		initCount();
	}

	@Override
	public int getCount() {
		return this.mCount;
	}

	@Override
	public Object getItem(int position) {
		return this.mData == null ? null : this.mData.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call, ignoring convertView; the position tag is what
		// update uses later to find the row again.
		convertView = LayoutInflater.from(mContext).inflate(
				R.layout.widget_category_header_item, null);
		convertView.setTag(position);

		setViewData(convertView, this.mData, position);
		return convertView;
	}

	public void update(JSONArray array) {

		// A null or empty array is ignored, and the old rows and data stay.
		if (array == null || array.length() == 0)
			return;

		int oldDataLength = this.mData.length();
		int newDataLength = array.length();

		this.mData = array;
		initCount();

		// (n + 1) / 2 matches initCount. Going from 6 entries to 9 gives 3 rows then 5, so rows 3
		// and 4 are added; going from 9 to 4 gives 5 then 2, so rows tagged 2 to 4 are removed.
		int oldRowCount = (oldDataLength + 1) / 2;
		int newRowCount = (newDataLength + 1) / 2;

		// Existing rows are first rebound to the new array. Children are then added or removed
		// only for the change in row count.
		refreshViewData(this.mData);

		if (oldRowCount < newRowCount) {
			addItemView(oldRowCount, newRowCount);
		} else if (oldRowCount > newRowCount) {
			removeItemView(oldRowCount, newRowCount);
		}
	}

	private void initCount() {
		int length = this.mData.length();
		// Rounds up: 5 entries give 3 rows, the last with only a left cell.
		this.mCount = length % 2 == 0 ? length / 2 : length / 2 + 1;
	}

	/**
	 * Both parameters are row counts; each row index from the old count up to, but not including,
	 * the new count is passed to the parent's addItem.
	 */
	private void addItemView(int oldDataLength, int newDataLength) {
		for (int i = oldDataLength; i < newDataLength; i++) {
			mParentView.addItem(i);
		}
	}

	/**
	 * Removes the rows tagged from the new count up to the old count, skipping any tag with no
	 * matching view.
	 */
	private void removeItemView(int oldDataLength, int newDataLength) {
		for (int i = newDataLength; i < oldDataLength; i++) {
			View view = mParentView.findViewWithTag(i);
			if (view != null){
				mParentView.removeView(view);
			}
		}
	}

	/**
	 * Loops over the entry count rather than the row count; findViewWithTag returns null for tags
	 * with no row, and those are skipped.
	 */
	private void refreshViewData(JSONArray array) {
		int length = array.length();
		for (int i = 0; i < length; i++) {
			View view = mParentView.findViewWithTag(i);
			if (view != null){
				setViewData(view, this.mData, i);
			}
		}
	}

	/**
	 * Binds row position to entries 2*position on the left and 2*position+1 on the right. A cell
	 * past the end is made INVISIBLE rather than GONE, so the other cell keeps its place: with 5
	 * entries, row 2 shows entry 4 and hides the right cell.
	 */
	private void setViewData(View convertView, JSONArray array, int position) {

		LinearLayout leftRelativeLayout = (LinearLayout) convertView
				.findViewById(R.id.category_header_left_relative);
		leftRelativeLayout.setOnClickListener(mListener);
		TextView leftCategory = (TextView) convertView
				.findViewById(R.id.category_header_left_title);
		RoundedImageView leftImageView = (RoundedImageView) convertView
				.findViewById(R.id.category_header_left);

		ImageView lefticon = (ImageView) convertView
				.findViewById(R.id.category_header_left_icon);

		LinearLayout.LayoutParams leftImageViewLayoutParams = (LinearLayout.LayoutParams) leftImageView
				.getLayoutParams();
		leftImageViewLayoutParams.width = mItemWidth;
		leftImageViewLayoutParams.height = mItemHeight;
		leftImageView.setLayoutParams(leftImageViewLayoutParams);
		leftImageView.setCornerRadius(10);

		LinearLayout rightRelativeLayout = (LinearLayout) convertView
				.findViewById(R.id.category_header_right_relative);
		rightRelativeLayout.setOnClickListener(mListener);
		TextView rightCategory = (TextView) convertView
				.findViewById(R.id.category_header_right_title);
		RoundedImageView rightImageView = (RoundedImageView) convertView
				.findViewById(R.id.category_header_right);

		ImageView righticon = (ImageView) convertView
				.findViewById(R.id.category_header_right_icon);

		LinearLayout.LayoutParams rightImageViewLayoutParams = (LinearLayout.LayoutParams) rightImageView
				.getLayoutParams();
		rightImageViewLayoutParams.width = mItemWidth;
		rightImageViewLayoutParams.height = mItemHeight;
		rightImageView.setLayoutParams(rightImageViewLayoutParams);
		rightImageView.setCornerRadius(10);

		int length = this.mData.length();

		int leftIndex = position * 2;
		if (leftIndex < length) {
			JSONObject obj = this.mData.optJSONObject(leftIndex);
			String pic = obj.optString("pic");
			String pic2 = obj.optString("pic2");
			String bg_color = obj.optString("bg_color");
			String category = obj.optString("category");
			// The pic value goes through TextUtils.getPicId before the cover URL is built, and
			// that result is also stored as the image view's tag.
			pic = TextUtils.getPicId(pic);

			imageLoader.DisplayImage(ImageDownloader.getRecommendImageUrl(pic),
					leftImageView, R.drawable.thread_hall_programs_cover_image);
			imageLoader.DisplayImage(
					ImageDownloader.getCategoryImageUrl(pic2), lefticon,
					R.drawable.thread_hall_programs_cover_image);
			leftImageView.setTag(pic);
			leftCategory.setText(category);
			leftRelativeLayout.setVisibility(View.VISIBLE);
			// The click listener reads the entry index, not the row, from this tag.
			leftRelativeLayout.setTag(R.id.tag_index, leftIndex);

			// bg_color must hold two colors separated by a comma, top then bottom of the gradient,
			// each in a form Color.parseColor accepts.
			String[] colors = bg_color.split(",");
			String start = colors[0];
			String end = colors[1];
			int sc = Color.parseColor(start);
			int ec = Color.parseColor(end);

			GradientDrawable gradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] { sc, ec });
			// The eight values are the x and y radii of the four corners, all 10 to match the
			// cover image's corner radius; shape 0 is GradientDrawable.RECTANGLE.
			gradient.setCornerRadii(new float[] { 10, 10, 10, 10, 10, 10, 10,
					10 });
			gradient.setShape(0);
			leftRelativeLayout.setBackgroundDrawable(gradient);

		} else {
			leftRelativeLayout.setVisibility(View.INVISIBLE);
		}

		int rightIndex = position * 2 + 1;
		// Same binding as the left cell, for the odd-indexed entry of the row.
		if (rightIndex < length) {
			JSONObject obj = this.mData.optJSONObject(rightIndex);
			String pic = obj.optString("pic");
			String pic2 = obj.optString("pic2");
			String category = obj.optString("category");
			String bg_color = obj.optString("bg_color");
			pic = TextUtils.getPicId(pic);

			imageLoader.DisplayImage(ImageDownloader.getRecommendImageUrl(pic),
					rightImageView, R.drawable.thread_hall_programs_cover_image);
			imageLoader.DisplayImage(
					ImageDownloader.getCategoryImageUrl(pic2), righticon,
					R.drawable.thread_hall_programs_cover_image);

			rightImageView.setTag(pic);
			rightCategory.setText(category);
			rightRelativeLayout.setVisibility(View.VISIBLE);
			rightRelativeLayout.setTag(R.id.tag_index, rightIndex);

			String[] colors = bg_color.split(",");
			String start = colors[0];
			String end = colors[1];
			int sc = Color.parseColor(start);
			int ec = Color.parseColor(end);
			GradientDrawable gradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] { sc, ec });
			gradient.setCornerRadii(new float[] { 10, 10, 10, 10, 10, 10, 10,
					10 });
			gradient.setShape(0);
			rightRelativeLayout.setBackgroundDrawable(gradient);

		} else {
			rightRelativeLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Used by both cells of every row. It passes the view and its stored entry index to the
	 * caller's listener, and does nothing when no listener was given.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnClickListener != null) {
				int id = (Integer) v.getTag(R.id.tag_index);
				mOnClickListener.onClick(v, id);
			}
		}
	};

	/**
	 * Receives the tapped cell and the index of its entry in the current array.
	 */
	public interface OnClickListener {
		void onClick(View view, int index);
	}
}
