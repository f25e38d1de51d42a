package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Pager of pictures whose pages 0 and mTotal - 1 are always blank, so pictures sit at positions 1
 * to mTotal - 2. Page data lives in mDatas keyed by position, and mShouldUpdate decides which live
 * pages are rebuilt on notifyDataSetChanged.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private static final String TAG = "ImagePagerAdapter";

	public static interface OnPageEventListener {
		void onItemClick(View view, int position);

		void onChoosed(View view, int position);
	}

	private Context mContext;
	private MyApplication app;

	private OnPageEventListener mListener;
	private int mTotal;
	private int mScreenWidth;

	/**
	 * <p>
	 * key's value is the same with position in ViewPager
	 * <p>
	 * value of this map can simply be <tt>Map</tt>, include pic_id, error,
	 * select_state
	 */
	private Map<Integer, Map<String, Object>> mDatas;
	private LayoutInflater mInflate;
	private WeiKanBitmapCache mImageCache;
	/**
	 * <p>
	 * value of this map indicate whether this item must be updated.
	 * <p>
	 * For example, first time, we can only load a LOADING Image and load image in
	 * <tt>instantiatePage</tt> must be asynchronous. Then, when we call
	 * <tt>notifyDataChange</tt>, current item should be updated, so we must get new data
	 * and put into <tt>mDatas</tt>, and then set the position's value be <tt>true</tt>
	 * to indicate this page must update.
	 */
	private Map<Integer, Boolean> mShouldUpdate;

	private boolean mMultiChoosable;
	
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				int position = v.getId();
				mListener.onItemClick(v, position);
			}
		}
	};
	
	private View.OnClickListener mChooseBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				int position = (Integer) v.getTag();
				mListener.onChoosed(v, position);
			}
		}
	};
	
	public ImagePagerAdapter(Context context, int total, OnPageEventListener listener) {
		
		mDatas = new HashMap<Integer, Map<String,Object>>();
		mShouldUpdate = new HashMap<Integer, Boolean>();
		
		mContext = context;
		mListener = listener;
		mTotal = total;
		mImageCache = WeiKanBitmapCache.getInstance();

		mInflate = LayoutInflater.from(context);

		app = (MyApplication) context.getApplicationContext();
		mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		/**
		 * <p>
		 * default value if <tt>false</true>, we can change it at somewhere.
		 */
		mMultiChoosable = false;
	}

	@Override
	public int getCount() {
		return mTotal;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void startUpdate(View container) {

	}

	/**
	 * <p>
	 * ViewPager's default offScreenPageLimit is <tt>1<tt/>, So I think there are always
	 * 3 items in this ViewPager :<tt>pre_page, current_page, next_page</tt>
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		KLog.d(TAG, "instantiateItem() position: " + position);
		 
		RelativeLayout vi = (RelativeLayout) mInflate.inflate(R.layout.widget_view_pager_item,
				null, false);
		// The view id holds the position. mOnItemClickListener reports it and getItemPosition uses
		// it to look up mShouldUpdate, so both break if the id changes.
		vi.setId(position);
		ImageView imageView = (ImageView) vi.findViewById(R.id.img);
		CustomProgressBar loadingBar = (CustomProgressBar) vi.findViewById(R.id.loading_bar);
		
		ImageView chooseBtn = (ImageView) vi.findViewById(R.id.choose);
		chooseBtn.setVisibility(View.GONE);
		// mChooseBtnClickListener casts this tag back to Integer.
		chooseBtn.setTag(position);
		chooseBtn.setOnClickListener(mChooseBtnClickListener);

		// Edge pages get no picture, no click listener and no choose button, and count as
		// finished.
		if (position == 0 || position == mTotal - 1) {
			imageView.setBackgroundColor(mContext.getResources().getColor(R.color.wk_color_none));
			loadingBar.setVisibility(View.INVISIBLE);

			vi.setTag("OK");
		} else {
			Map<String, Object> item = mDatas.get(position);
			// A position with no data yet, or with no pic_id, shows the preview image. The spinner
			// runs unless the item carries error = true.
			String pic_id = item == null ? null : (String) item.get("pic_id");
			if (pic_id == null) {
				Boolean error_tag = item == null ? null : (Boolean) item.get("error");

				if (error_tag != null && error_tag) {
					imageView.setImageResource(R.drawable.error_normal_preview);
					loadingBar.setVisibility(View.INVISIBLE);
				} else {
					imageView.setImageResource(R.drawable.normal_preview);
					loadingBar.setVisibility(View.VISIBLE);
				}

				// Tag null marks a page still waiting for data, and "OK" marks one that is
				// settled.
				vi.setTag(null);
			} else {
				vi.setOnClickListener(mOnItemClickListener);

				File f = new File(app.getPicCacheFolder(CONST.PIC_SIZE.normal), pic_id + ".jpg");

				// The cache key is the MD5 of the file's absolute path, the same scheme
				// MyCollectionAdapter uses.
				String key = MD5.GenFromString(f.getAbsolutePath());
				Bitmap cacheBitmap = mImageCache.get(key);
				if (cacheBitmap != null) {
					imageView.setImageBitmap(cacheBitmap);
					toggleChooseBtn(chooseBtn, position);
				} else {
					Bitmap ori_bitmap = DecodeImageUtil.decodeFile(f.getAbsolutePath());
					if (ori_bitmap == null) {
						imageView.setImageResource(R.drawable.normal_preview);
						KLog.w(TAG, "DecodeImageUtil.decodeFile Failed: " + f.getAbsolutePath());
					} else {
						ViewGroup.LayoutParams param = imageView.getLayoutParams();

						int b_w = ori_bitmap.getWidth();
						int b_h = ori_bitmap.getHeight();
						// 如果图片宽度比屏幕宽，将其缩放并设置适合的宽度和高度
						if (b_w > mScreenWidth) {
							param.width = mScreenWidth;
							// The picture is scaled to screen width with its aspect kept. A 720 px
							// screen and a 1080 x 1440 bitmap give 720 x 960.
							param.height = mScreenWidth * b_h / b_w;
							// 计算缩放比例
							float scale_w = (float) (param.width - imageView.getPaddingLeft()
									- imageView.getPaddingRight())
									/ b_w;
							// Each axis is scaled on its own after padding is taken away. With 10
							// px on every side that is 700 / 1080 and 940 / 1440, so the ratio can
							// shift slightly.
							float scale_h = (float) (param.height - imageView.getPaddingTop()
									- imageView.getPaddingBottom())
									/ b_h;
							// 取得想要缩放的matrix参数
							Matrix matrix = new Matrix();
							matrix.postScale(scale_w, scale_h);
							Bitmap bitmap = null;
							try {
								// On OutOfMemoryError nothing is cached and the preview image
								// shows, though the layout still takes the scaled size.
								bitmap = Bitmap.createBitmap(ori_bitmap, 0, 0, b_w, b_h, matrix,
										true);
								// cache it
								mImageCache.put(key, bitmap);
								// show it
								imageView.setImageBitmap(bitmap);
								toggleChooseBtn(chooseBtn, position);
							} catch (OutOfMemoryError e) {
								imageView.setImageResource(R.drawable.normal_preview);
								if (bitmap != null && !bitmap.isRecycled()) {
									bitmap.recycle();
								}
							}

							// The source is recycled on both paths, and only the scaled copy is
							// kept.
							if (ori_bitmap != null && !ori_bitmap.isRecycled()) {
								ori_bitmap.recycle();
							}
						} else {
							// Pictures no wider than the screen keep their own size, with padding
							// added around them.
							param.width = imageView.getPaddingLeft() + b_w
									+ imageView.getPaddingRight();
							param.height = imageView.getPaddingTop() + b_h
									+ imageView.getPaddingBottom();
							// cache ori_bitmap
							mImageCache.put(key, ori_bitmap);
							// show ori_bitmap
							imageView.setImageBitmap(ori_bitmap);
							toggleChooseBtn(chooseBtn, position);
						}
						imageView.setLayoutParams(param);

						// enlarge the container height if the image is taller
						ViewGroup.LayoutParams parent_param = container.getLayoutParams();
						// The pager grows to the tallest picture plus 30 px and never shrinks.
						if (parent_param.height < param.height) {
							parent_param.height = param.height + 30;
							container.setLayoutParams(parent_param);
						}
					}
				}
				loadingBar.setVisibility(View.INVISIBLE);

				vi.setTag("OK");
			}
		}

		// Marks the page as fresh, so getItemPosition keeps it until updateItem, updateData or
		// setMultiChoosable flags it again.
		mShouldUpdate.put(position, false);
		// add the page view at index 0
		((ViewPager) container).addView(vi, 0);
		return vi;
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		KLog.d(TAG, "destroyItem, position: " + position);

		// A failed removal is only logged.
		try {
			((ViewPager) container).removeView((View) object);
		} catch (Exception e) {
			KLog.w(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No state is saved, so nothing comes back after recreation.
		return null;
	}

	/**
	 * <p>
	 * Although return <tt>POSITION_NONE<tt/>, the destroyItem will be called first, but the
	 * instantiateItem won't be called second, instead it will be called in
	 * <tt>notifyDataChanged<tt/>, so the <tt>instantiateItem<tt/> is called before
	 * <tt>notifyDataChanged<tt/> and this function is called, because when new view wants
	 * to display, ViewPager should know its bounds, who can tell the view it's size or
	 * position? It's the good question.
	 * <p>
	 * 
	 * @param object
	 */
	@Override
	public int getItemPosition(Object object) {
		RelativeLayout view = (RelativeLayout) object;
		int viewId = view.getId();

		// Positions never instantiated count as up to date. Ids outside 0 to mTotal - 1, such as
		// after updateData shrinks the count, return POSITION_NONE, and so do flagged ones, so the
		// pager destroys and rebuilds those pages.
		boolean needUpdate = mShouldUpdate.get(viewId) == null ? false : mShouldUpdate.get(viewId);

		// return POSITION_NONE to refresh page in same location.
		return (viewId < 0 || viewId >= mTotal || needUpdate) ? POSITION_NONE : viewId;
	}

	/*---------------------------------------------------------*/
	/*------------       外部接口        -----------------------*/
	/*---------------------------------------------------------*/
	public Map<String, Object> getItemByPosition(int position) {
		return position < 0 ? null : mDatas.get(position);
	}

	public void updateItem(int position, Map<String, Object> item, boolean reDrawNow) {
		if(position < 0) return;
		
		// An existing item is merged: keys in item overwrite, and other keys stay. A map stored
		// for a new position must be a HashMap for later merges to cast it, and it is kept by
		// reference.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> cachedItem = (HashMap<String, Object>) getItemByPosition(position);
		if (cachedItem != null) {
			Iterator<String> keyIt = item.keySet().iterator();
			while (keyIt.hasNext()) {
				String key = keyIt.next();
				cachedItem.put(key, item.get(key));
			}
		} else {
			mDatas.put(position, item);
		}
		// The position is flagged even without a redraw, so the next notifyDataSetChanged rebuilds
		// it.
		mShouldUpdate.put(position, true);
		if (reDrawNow) {
			notifyDataSetChanged();
		}
	}

	public void updateItem(int position, Map<String, Object> item) {
		updateItem(position, item, true);
	}

	public void updateData(int total) {
		// Every page built so far is flagged and all data is dropped, so rebuilt pages show the
		// loading preview until updateItem refills them. mTotal changes before the notify so
		// getItemPosition sees the new count.
		Set<Integer> posSet = mShouldUpdate.keySet();
		Iterator<Integer> it = posSet.iterator();
		while (it.hasNext()) {
			int position = it.next();
			mShouldUpdate.put(position, true);
		}
		mTotal = total;
		mDatas.clear();
		
		notifyDataSetChanged();
	}
	
	public void setMultiChoosable(boolean enable) {
		// Only a real change rebuilds the pages, which reruns toggleChooseBtn on each.
		if (mMultiChoosable != enable) {
			mMultiChoosable = enable;
			Set<Integer> posSet = mShouldUpdate.keySet();
			Iterator<Integer> it = posSet.iterator();
			while (it.hasNext()) {
				int position = it.next();
				mShouldUpdate.put(position, true);
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Needs data stored at position; it is only called after a pic_id was read from it. A missing
	 * or false select_state shows as unselected.
	 */
	private void toggleChooseBtn(View v, int position) {
		// set multi choosable feature
		if (mMultiChoosable) {
			// true -> 是，false 或未设置 -> 否
			Boolean selected = (Boolean) (mDatas.get(position).get("select_state"));
			
			ImageView chooseBtn = (ImageView) v;
			if (selected != null && selected) {
				chooseBtn.setImageResource(R.drawable.bg_btn_mutipic_selected);
			} else {
				chooseBtn.setImageResource(R.drawable.bg_btn_mutipic_select);
			}
			
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}
}
