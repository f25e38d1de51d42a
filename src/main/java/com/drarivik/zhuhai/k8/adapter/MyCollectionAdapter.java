/*
 * Shows a list of JSON records as rows of three thumbnail cells, or as a single empty-hint row
 * when there is no data. getView maps each cell to a record and binds its thumbnail from a local
 * file through the shared bitmap cache, or starts a download when the file is absent. The download
 * listener either triggers an asynchronous decode or redraws the list. The decode listener stores
 * the bitmap in the cache and redraws, so the next getView finds it there. mTasks keeps a picture
 * from being requested again while its download runs.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.time.TimeUtil;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyCollectionAdapter extends BaseAdapter {

	/**
	 * Row count set by initData; getCount ignores it when there is no data.
	 */
	private int mRowNum = 0;
	private int mColNum = 3;
	/**
	 * Stays -1 until bindHeadFile2ImageView first needs a decode and derives it from the image
	 * view's layout height minus vertical padding.
	 */
	private int mMaxBitmapHeight = -1;

	private MyApplication app;

	private List<JSONObject> mDatas;

	private AsyncImageLoader mAsyncImageLoader;

	// pic ids whose download is currently running
	private List<String> mTasks;
	private WeiKanBitmapCache mBitmapCache;
	private UnitConvertor mUnitConvertUtil;

	private LayoutInflater mInflater;

	private DecodeImageUtil mDecodeImgUtil;
	private View.OnClickListener mOnClickListener;

	private DownloadManager.DownloadListener mDownloadBitmapListener = new DownloadManager.DownloadListener() {

		@Override
		public void onFinish(Bitmap imageBitmap, String target, String pic_id) {
			// Removing the id first lets getView request this picture again if it is needed later.
			mTasks.remove(pic_id);

			// Before the height is known only a redraw happens; getView then finds the file on
			// disk and bindHeadFile2ImageView sets the height and decodes.
			if (mMaxBitmapHeight > 0) {
				 mDecodeImgUtil.decodeImage(pic_id, target,
				 mMaxBitmapHeight, mDecodeListener);
			} else {
				notifyDataSetChanged();
			}

		}

		@Override
		public void onError(String pic_id, int statusCode) {
			// Dropping the id lets the next getView retry the download.
			mTasks.remove(pic_id);
		}

		@Override
		public void onStart(String pic_id) {
			mTasks.add(pic_id);
		}

		@Override
		public void onProgress(String pic_id, int per) {
		}
	};
	
	private DecodeImageUtil.OnDecodeListener mDecodeListener = new DecodeImageUtil.OnDecodeListener() {

		@Override
		public void onFinish(String id, Bitmap bitmap) {
			// A failed decode adds nothing to the cache, so the cell keeps its placeholder.
			if (bitmap == null) {
				return;
			}

			mBitmapCache.put(id, bitmap);
			notifyDataSetChanged();
		}

		@Override
		public void onStart(String id) {

		}
	};
	public MyCollectionAdapter(Context context, List<JSONObject> data, View.OnClickListener listener) {

		mOnClickListener = listener;
		app = (MyApplication) context.getApplicationContext();
		mUnitConvertUtil = new UnitConvertor(context);
		mInflater = LayoutInflater.from(context);
		mTasks = new ArrayList<String>();

		mDatas = new ArrayList<JSONObject>();
		// The records are copied into the adapter's own list, so later changes to the caller's
		// list show only after update.
		if (data != null && data.size() > 0) {
			mDatas.addAll(data);
		}

		initData();
	}

	@Override
	public int getCount() {
		// 有数据时返回要展示的行数，否则返回 1 用于展示空提示。
		return mDatas == null || mDatas.size() == 0 ? 1 : mRowNum;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The hint view is inflated on each call rather than reusing convertView.
		if (mDatas == null || mDatas.size() == 0) {
			convertView = mInflater.inflate(R.layout.widget_recently_watched_empty_item, null);
			TextView emptyText = (TextView) convertView.findViewById(R.id.recently_empty_text);
			emptyText.setText("你还没有收藏图片哦！");
			return convertView;
		}
		
		Holder holder = null;
		// A recycled hint view has no Holder tag, so it is rebuilt as a full row of mColNum cells.
		if (convertView == null || !(convertView.getTag() instanceof Holder)) {
			convertView = mInflater.inflate(R.layout.widget_mycollection_pic, null);
			holder = new Holder();
			for (int i = 0; i < mColNum; i++) {
				View view = mInflater.inflate(R.layout.widget_mycollection_pic_item, null);
				view.setVisibility(View.INVISIBLE);

				ViewItem item = new ViewItem();
				item.view = view;
				item.imageView = (ImageView) view.findViewById(R.id.mycollection_pic_img);
				item.dateView = (TextView) view.findViewById(R.id.mycollection_date);
				item.programView = (TextView) view.findViewById(R.id.mycollection_pic_program);

				holder.list.add(item);

				// A weight of 1 on every cell splits the row width equally among the columns.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				layoutParams.topMargin = mUnitConvertUtil.dip2px(5);
				layoutParams.bottomMargin = mUnitConvertUtil.dip2px(5);
				layoutParams.leftMargin = mUnitConvertUtil.dip2px(8);
				layoutParams.rightMargin = mUnitConvertUtil.dip2px(8);
				layoutParams.gravity = -1;
				layoutParams.weight = 1;
				((LinearLayout) convertView).addView(view, layoutParams);
			}

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		for (int i = 0; i < mColNum; i++) {

			// The record index is row times columns plus column: with 3 columns, row 2 and column
			// 1 give record 7.
			int mark = position * mColNum + i;

			ViewItem tmpData = holder.list.get(i);

			if (mark < mDatas.size()) {
				JSONObject collect = mDatas.get(mark);
				long ctime = collect.optLong("ctime");
				String tvs_name = collect.optString("tvs_name");
				String pic_id = collect.optString("pic");

				tmpData.view.setVisibility(View.VISIBLE);
				tmpData.view.setId(mark);
				
				// initialize picture
				if (pic_id != null && pic_id.length() > 0) {
					File head_file = new File(app.getCollectionImgFolder(CONST.PIC_SIZE.small), pic_id + ".jpg");

					// A zero-length file counts as missing and goes down the download path.
					if (head_file.exists() && head_file.length() > 0) {
						if (!bindHeadFile2ImageView(head_file, tmpData.imageView)) {
							tmpData.imageView.setImageResource(R.drawable.normal_preview);
						}
					} else {
						// While a download for this id runs, the image view is left untouched, so
						// a recycled cell keeps whatever it showed before.
						if (!mTasks.contains(pic_id)) {
							tmpData.imageView.setImageResource(R.drawable.normal_preview);
							loadImage(pic_id, CONST.PIC_CATEGORY.pic, CONST.PIC_SIZE.small, head_file, 
									mDownloadBitmapListener);
						}
					}
				}
				tmpData.imageView.setOnClickListener(mOnClickListener);
				tmpData.programView.setText(tvs_name);
				tmpData.dateView.setText(TimeUtil.format2String(ctime, "MM-dd"));
			} else {
				// Cells past the last record are hidden: with 7 records the third row shows one
				// cell and hides two.
				tmpData.view.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	public void update(List<JSONObject> data) {
		if(mDatas != null && data != null) {
			mDatas.clear();
			mDatas.addAll(data);
		}
		// recompute the row number for the new data
		initData();
		notifyDataSetChanged();
	}
	/*---------------------------------------------------------*/
	/*------------       内部函数        -----------------------*/
	/*---------------------------------------------------------*/
	private void initData() {
		// AsyncImageLoader builder
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = AsyncImageLoader.getInstance();
		}

		if (mDecodeImgUtil == null) {
			mDecodeImgUtil = new DecodeImageUtil();
		}

		// get wei kan bitmap cache
		if (mBitmapCache == null) {
			mBitmapCache = WeiKanBitmapCache.getInstance();
		}

		// With no data this returns before recounting, so mRowNum keeps its previous value.
		if (mDatas == null || mDatas.size() == 0) {
			return;
		}

		// get row number
		mRowNum = mDatas.size() / mColNum;
		int mod = mDatas.size() % mColNum;
		if (mod > 0)
			mRowNum++;
	}

	/**
	 * <p>
	 * Loads the picture asynchronously into the target file.
	 * 
	 * @param pic_id
	 *            the picture's id
	 * @param target
	 *            the file the picture is saved to
	 */
	private void loadImage(String pic_id, CONST.PIC_CATEGORY category, CONST.PIC_SIZE size, File target, DownloadManager.DownloadListener listener) {
		mAsyncImageLoader.loadImageBitmap(pic_id, category, size, target, listener);
	}

	private class ViewItem {
		ImageView imageView;
		// 收藏的时间
		TextView dateView;
		// 节目名称
		TextView programView;

		View view;
	}

	private class Holder {
		List<ViewItem> list = new ArrayList<ViewItem>();
	}

	/**
	 * Shows the cached bitmap for the file when there is one; otherwise it shows the placeholder
	 * and starts an asynchronous decode whose result arrives through mDecodeListener.
	 */
	private boolean bindHeadFile2ImageView(File file, ImageView view) {

		ViewGroup.LayoutParams param = view.getLayoutParams();

		String file_path = file.getAbsolutePath();
		// The cache key is the MD5 of the absolute path, and the decode is started with that same
		// key, so its result is stored where the next call looks.
		String key = MD5.GenFromString(file_path);
		Bitmap cacheBitmap = mBitmapCache.get(key);
		// 如果已经建立了缓存，取出来展示就好了
		if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
			// Only the width is adjusted, to the bitmap width plus horizontal padding; the height
			// keeps the layout value that bounded the decode.
			param.width = cacheBitmap.getWidth() + view.getPaddingLeft() + view.getPaddingRight();
			view.setLayoutParams(param);
			view.setImageBitmap(cacheBitmap);
		} else {
			view.setImageResource(R.drawable.normal_preview);

			// 异步解码图片
			if (mMaxBitmapHeight < 0) {
				mMaxBitmapHeight = param.height - view.getPaddingBottom() - view.getPaddingTop();
			}
			mDecodeImgUtil.decodeImage(key, file_path, mMaxBitmapHeight, mDecodeListener);
		}	

		return true;
	}
}
