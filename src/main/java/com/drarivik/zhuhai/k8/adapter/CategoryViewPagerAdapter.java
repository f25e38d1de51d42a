/*
 * Pages a JSON array of recommended programs through a ViewPager, two per page, each side an image
 * with its title. instantiateItem inflates a page, fills it through setViewData and adds it to the
 * pager, returning the view itself as the page key that isViewFromObject and destroyItem rely on.
 * update swaps the array and recounts pages, and getItemPosition answering POSITION_NONE makes the
 * pager rebuild every page afterwards. Taps on either side are forwarded with the element's array
 * index read from a view tag.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.utils.ImageDownloader;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.lazylist.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryViewPagerAdapter extends PagerAdapter {
	private JSONArray mData;
	private int mCount;
	private ImageLoader imageLoader;
	private Context mContext;
	/**
	 * Receives the tapped view and the element's index in the JSON array.
	 */
	private CategoryHeaderAdapter.OnClickListener mOnClickListener;
	private LayoutInflater mLayoutInflater;
	private UnitConvertor mUnitConvertor;
	private int mItemWidth;
	private int mItemHeight;

	/**
	 * Shared by both halves of every page; tag_index is set only on halves that hold an element.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mOnClickListener != null) {
				int tag = (Integer)v.getTag(R.id.tag_index);
				mOnClickListener.onClick(v, tag);
			}
		}
	};
	
	public CategoryViewPagerAdapter(Context context, JSONArray data, CategoryHeaderAdapter.OnClickListener onClickListener) {
		mData = data;
		mContext = context;
		mOnClickListener = onClickListener;
		imageLoader = new ImageLoader(context.getApplicationContext());
		mUnitConvertor = new UnitConvertor(context);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int width = PhoneUtil.getScreenWidth(context);
		// The two images share the screen width minus dip2px(30), at a 433:241 aspect. Example: a
		// 1080 px screen where dip2px(30) gives 90 yields width 495 and height 495*241/433 = 275.
		mItemWidth = (width - mUnitConvertor.dip2px(30)) / 2;
		mItemHeight = mItemWidth * 241 / 433;
		
		// data must be non-null here, since initCount reads its length.
		initCount();
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public void destroyItem(ViewGroup viewGroup, int position, Object object) {
		// Removes the exact view returned by instantiateItem, which works because the page key is
		// the view itself.
		ViewPager viewPager = (ViewPager) viewGroup;
		viewPager.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position) {
		ViewPager viewPager = (ViewPager) viewGroup;
		View root = mLayoutInflater.inflate(R.layout.widget_category_recommend_header_item,
				null);
		setViewData(root, mData, position);
		// The returned root also serves as the key object that isViewFromObject compares by
		// identity.
		viewPager.addView(root, 0);
		return root;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// Without POSITION_NONE the pager would keep its existing pages after update and show
		// stale elements; with it every page is destroyed and re-created.
		return POSITION_NONE;
	}

	public void update(JSONArray data) {
		// Null or empty data is ignored, so this call never drops the pager to zero pages.
		if (data == null || data.length() == 0) {
			return;
		}
		mData = data;
		initCount();
		notifyDataSetChanged();
	}

	private void initCount() {
		int length = mData.length();
		// Pages are half the length rounded up: 3 elements give 2 pages, the second with only a
		// left item.
		mCount = length % 2 == 0 ? length / 2 : length / 2 + 1;
	}

	private void setViewData(View root, JSONArray data, final int position) {
		RelativeLayout left = (RelativeLayout) root.findViewById(R.id.category_recommend_header_left_relative);
		left.setOnClickListener(mListener);
		TextView programLeft = (TextView) root
				.findViewById(R.id.category_header_recommend_left_title);
		ImageView imageLeft = (ImageView) root
				.findViewById(R.id.category_recommend_header_left);
		android.widget.RelativeLayout.LayoutParams paramLeft = (android.widget.RelativeLayout.LayoutParams) imageLeft
				.getLayoutParams();
		paramLeft.width = mItemWidth;
		paramLeft.height = mItemHeight;
		imageLeft.setLayoutParams(paramLeft);

		RelativeLayout right = (RelativeLayout) root.findViewById(R.id.category_header_recommend_right_relative);
		right.setOnClickListener(mListener);
		ImageView imageRight = (ImageView) root
				.findViewById(R.id.category_recommend_header_right);
		TextView programRight = (TextView) root
				.findViewById(R.id.category_recommend_header_right_title);
		android.widget.RelativeLayout.LayoutParams paramRight = (android.widget.RelativeLayout.LayoutParams) imageRight
				.getLayoutParams();
		paramRight.width = mItemWidth;
		paramRight.height = mItemHeight;
		imageRight.setLayoutParams(paramRight);

		String picId;
		String name;
		JSONObject object;
		int size = mData.length();
		if (position * 2 < size) {

			object = mData.optJSONObject(position * 2);
			name = object.optString("title");
			picId = object.optString("pic");
			// Wildcard text found in the pic value is stripped before the image URL is built; the
			// title is shown as it is.
			String picNews = TextUtils.getWildCardText(picId);
			
			if (picNews != null && picNews.length() > 0) {
				picId = picId.replace(picNews, "");
			}
			imageLoader.DisplayImage(
					ImageDownloader.getRecommendImageUrl(picId), imageLeft,
					R.drawable.thread_hall_programs_cover_image);
			imageLeft.setTag(picId);
			programLeft.setText(name);
			left.setVisibility(View.VISIBLE);
			left.setTag(R.id.tag_index, position * 2);
		} else {
			left.setVisibility(View.INVISIBLE);
		}

		// Index 2p+1 is missing on the last page when the array length is odd; the right half is
		// then hidden but keeps its space.
		if (position * 2 + 1 < size) {

			object = mData.optJSONObject(position * 2 + 1);
			name = object.optString("title");
			picId = object.optString("pic");
			String picNews = TextUtils.getWildCardText(picId);
			
			if (picNews != null && picNews.length() > 0) {
				picId = picId.replace(picNews, "");
			}
			imageLoader.DisplayImage(
					ImageDownloader.getRecommendImageUrl(picId), imageRight,
					R.drawable.thread_hall_programs_cover_image);
			imageRight.setTag(picId);
			programRight.setText(name);
			right.setVisibility(View.VISIBLE);
			right.setTag(R.id.tag_index, position * 2 + 1);
		} else {
			right.setVisibility(View.INVISIBLE);
		}
	}
}
