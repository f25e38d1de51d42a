/*
 * Shows recommended-app banners two per row: row n holds items 2n and 2n+1 of mData. Every row
 * view is tagged with its row index inside a VerticalLinearLayout parent. update() finds existing
 * rows by that tag, binds them again and adds or removes row views when the row count changes.
 * Pictures are downloaded into the app picture folder, and every finished download binds all rows
 * again. A tap reports the item index through OnClickListener.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.ui.ctrls.VerticalLinearLayout;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.lazylist.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RecommendAppAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray mData;

	private AsyncImageLoader mAsyncImageLoader;
	private DecodeImageUtil mDecodeImgUtil;
	private UnitConvertor mUnitConvertor;
	private List<String> mTasks;
	private MyApplication mApp;
	/**
	 * Half the screen width after subtracting 10dp. For example, a 1080px screen at 3x density
	 * gives (1080 - 30) / 2 = 525.
	 */
	private int mItemWidth;
	/**
	 * Starts at a 241:562 ratio (525 gives 225) and is later replaced by bitmap proportions in
	 * bindFile2View.
	 */
	private int mItemHeight;
	/**
	 * Number of rows, rounded up from the item count.
	 */
	private int mCount;
	private OnClickListener mOnClickListener;
	private VerticalLinearLayout mParentView;
	private ImageLoader imageLoader;

	public RecommendAppAdapter(Context context, JSONArray array,
			VerticalLinearLayout parent, OnClickListener listener) {
		super();
		mContext = context;
		mData = array;
		mParentView = parent;
		mOnClickListener = listener;
		mAsyncImageLoader = AsyncImageLoader.getInstance();
		mDecodeImgUtil = new DecodeImageUtil();
		mUnitConvertor = new UnitConvertor(context);
		mTasks = new ArrayList<String>();
		mApp = (MyApplication) context.getApplicationContext();
		int width = PhoneUtil.getScreenWidth(context);
		mItemWidth = (width - mUnitConvertor.dip2px(10)) / 2;
		mItemHeight = mItemWidth * 241 / 562;
		imageLoader = new ImageLoader(context.getApplicationContext());
		initCount();
		reloadAllPic(array);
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
		// Views are not recycled. The position tag is what refreshViewData and removeItemView look
		// up with findViewWithTag.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.widget_recommend_app, null);
		view.setTag(position);
		setViewData(view, mData, position);
		return view;
	}

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOnClickListener != null) {
				// tag_index is set only on visible cells and holds the item index into mData, not
				// the row.
				int id = (Integer) v.getTag(R.id.tag_index);
				mOnClickListener.onClick(v, id);
			}
		}

	};

	public interface OnClickListener {
		void onClick(View convertView, int position);
	}

	public void update(JSONArray array) {
		// A null or empty array is ignored. mData must already be non-null, since its old length
		// is read here.
		if (array != null && array.length() != 0) {
			int oldDataLength = mData.length();
			int newDataLength = array.length();
			mData = array;
			initCount();
			refreshViewData(mData);
			// For example, going from 3 to 6 items adds rows from (3+1)/2 = 2 up to (6+1)/2 = 3,
			// which is just row 2.
			if (oldDataLength < newDataLength) {
				addItemView(oldDataLength, newDataLength);
			} else if (oldDataLength > newDataLength) {
				removeItemView(oldDataLength, newDataLength);
			}
		}

	}

	private void initCount() {
		// The constructor's array must be non-null, because length() is called on it directly.
		int length = mData.length();
		// Rounds up: 5 items give 3 rows. The count is computed here, in the constructor and on update.
		mCount = length % 2 == 0 ? length / 2 : length / 2 + 1;
	}

	private void addItemView(int oldDataLength, int newDataLength) {
		for (int i = (oldDataLength + 1) / 2; i < (newDataLength + 1) / 2; i++) {
			mParentView.addItem(i);
		}
	}

	private void removeItemView(int oldDataLength, int newDataLength) {
		for (int i = (newDataLength + 1) / 2; i < (oldDataLength + 1) / 2; i++) {
			View view = mParentView.findViewWithTag(i);
			if (view != null) {
				mParentView.removeView(view);
			}
		}
	}

	private void refreshViewData(JSONArray array) {
		int length = array.length();
		// Loops over item count while the tags are row indices, so indices past the last row find
		// no view.
		for (int i = 0; i < length; i++) {
			View view = mParentView.findViewWithTag(i);
			if (view != null) {
				setViewData(view, mData, i);
			}
		}
	}

	private void setViewData(View convertView, JSONArray array, int position) {

		// 左一
		RelativeLayout leftRelativeLayout = (RelativeLayout) convertView
				.findViewById(R.id.recommend_app_left_relative);
		leftRelativeLayout.setOnClickListener(mListener);
		ImageView leftImageView = (ImageView) convertView
				.findViewById(R.id.recommend_app_left);
		RelativeLayout.LayoutParams leftImageViewLayoutParams = (RelativeLayout.LayoutParams) leftImageView
				.getLayoutParams();
		// The cell size minus the image's own margins gives the image size.
		leftImageViewLayoutParams.width = mItemWidth
				- leftImageViewLayoutParams.leftMargin
				- leftImageViewLayoutParams.rightMargin;
		leftImageViewLayoutParams.height = mItemHeight
				- leftImageViewLayoutParams.topMargin
				- leftImageViewLayoutParams.bottomMargin;
		leftImageView.setLayoutParams(leftImageViewLayoutParams);

		// 右一
		RelativeLayout rightRelativeLayout = (RelativeLayout) convertView
				.findViewById(R.id.recommend_app_right_relative);
		rightRelativeLayout.setOnClickListener(mListener);
		ImageView rightImageView = (ImageView) convertView
				.findViewById(R.id.recommend_app_right);
		RelativeLayout.LayoutParams rightImageViewLayoutParams = (RelativeLayout.LayoutParams) rightImageView
				.getLayoutParams();
		rightImageViewLayoutParams.width = mItemWidth
				- rightImageViewLayoutParams.leftMargin
				- rightImageViewLayoutParams.rightMargin;
		rightImageViewLayoutParams.height = mItemHeight
				- rightImageViewLayoutParams.topMargin
				- rightImageViewLayoutParams.bottomMargin;
		rightImageView.setLayoutParams(rightImageViewLayoutParams);

		int length = mData.length();
		int leftIndex = position * 2;
		// With an odd count the last right cell is INVISIBLE, so it keeps its space in the row.
		if (leftIndex < length) {
			String pic = mData.optJSONObject(leftIndex).optString("pic");
			String picId = TextUtils.getPicId(pic);
			File target = new File(mApp.getRecommendAppPicFolder(), picId
					+ ".jpg");

			if (target.exists() && target.length() > 0) {
				// 显示
				bindFile2View(target, leftImageView);
			} else {
				// A missing picture only starts a download and leaves the image unset until
				// onFinish binds it again.
				loadImage(picId, target);
			}
			leftImageView.setTag(picId);
			leftRelativeLayout.setVisibility(View.VISIBLE);
			leftRelativeLayout.setTag(R.id.tag_index, leftIndex);
		} else {
			leftRelativeLayout.setVisibility(View.INVISIBLE);
		}

		int rightIndex = position * 2 + 1;
		if (rightIndex < length) {
			String pic = mData.optJSONObject(rightIndex).optString("pic");
			String picId = TextUtils.getPicId(pic);
			File target = new File(mApp.getRecommendAppPicFolder(), picId
					+ ".jpg");
			if (target.exists() && target.length() > 0) {
				// 显示
				bindFile2View(target, rightImageView);
			} else {
				loadImage(picId, target);
			}
			rightImageView.setTag(picId);
			rightRelativeLayout.setVisibility(View.VISIBLE);
			rightRelativeLayout.setTag(R.id.tag_index, rightIndex);
		} else {
			rightRelativeLayout.setVisibility(View.INVISIBLE);
		}
	}

	private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

		@Override
		public void onStart(String task) {
			mTasks.add(task);
		}

		@Override
		public void onFinish(Bitmap bitmap, String path, String task) {
			// Any finished download binds all tagged rows again, not just the one that changed.
			mTasks.remove(task);
			refreshViewData(mData);
			notifyDataSetChanged();
		}

		@Override
		public void onError(String task, int error_code) {
			mTasks.remove(task);
		}

		@Override
		public void onProgress(String id, int percentage) {
		}
	};

	private void bindFile2View(File f, ImageView view) {
		String path = f.getAbsolutePath();
		// Decoded on the calling thread on every bind, with no cache.
		Bitmap bitmap = DecodeImageUtil.decodeFile(path);
		if (bitmap != null && !bitmap.isRecycled()) {
			view.setImageBitmap(bitmap);
			int b_width = bitmap.getWidth();
			int b_height = bitmap.getHeight();
			// Replaces the shared height with this bitmap's aspect ratio, which later binds then
			// use. For example, width 525 and a 562x241 bitmap give 225.
			mItemHeight = mItemWidth * b_height / b_width;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
					.getLayoutParams();
			params.width = mItemWidth - params.leftMargin - params.rightMargin;
			params.height = mItemHeight - params.topMargin - params.bottomMargin;
			view.setLayoutParams(params);
		}
	}

	private void reloadAllPic(JSONArray array) {
		if (array != null && array.length() != 0) {
			for (int i = 0; i < array.length(); i++) {
				String pic = array.optJSONObject(i).optString("pic");
				String picId = TextUtils.getPicId(pic);
				File target = new File(mApp.getRecommendAppPicFolder(), picId
						+ ".jpg");
				loadImage(picId, target);
			}
		}
	}

	private void loadImage(String pic, File target) {
		// An absent file is always requested. An empty file is requested only when its id is not
		// already downloading.
		if (!target.exists() || (target.length() == 0 && !mTasks.contains(pic))) {
			mAsyncImageLoader.loadRecommendCover(pic, target, downloadListener);
		}
	}
}
