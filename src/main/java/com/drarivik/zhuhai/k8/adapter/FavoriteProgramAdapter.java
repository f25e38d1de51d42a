/*
 * Feeds a favorites list with two sections: it flattens the "list_new" and "list_others" arrays
 * into one JSONArray, putting a divider object before each non-empty section, and renders dividers
 * and program rows as two view types. Cover images pass from download to decode to the bitmap
 * cache. reloadAllPic requests missing cover files, downloadListener decodes each finished file,
 * and mDecodeListener caches the bitmap and redraws the list. Checked rows live in mSelectedTsids,
 * and update() toggles whether the checkboxes show. mTasks holds the cover downloads still
 * running, so a cover whose file exists but is still empty is not requested again.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.time.TimeUtil;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteProgramAdapter extends BaseAdapter {
	/**
	 * View type codes returned by getItemViewType; getViewTypeCount reports 2, so both values must
	 * stay below 2.
	 */
	private final int TYPE_SEPARATOR = 1;
	private final int TYPE_ITEM = 0;
	private Context mContext;
	/**
	 * Flattened list built by updateData(JSONArray, JSONArray); positions in getView, getItem and
	 * the checkbox listener index into it, with dividers included.
	 */
	private JSONArray mData;
	private JSONArray mDataNew;
	private JSONArray mDataOld;
	/**
	 * Size of the new-programs section, which is copied into the first divider's "show_more" and
	 * shown as its badge.
	 */
	private int mNewCount;
	/**
	 * Rows the user has checked, held as the JSONObject instances taken from mData; getView
	 * restores each checkbox from this list.
	 */
	private List<JSONObject> mSelectedTsids;
	/**
	 * Edit mode flag: when true, every program row shows its checkbox.
	 */
	private boolean isSelected = false;
	private WeiKanBitmapCache mImageCache;
	private DecodeImageUtil mDecodeImgUtil;
	private AsyncImageLoader mAsyncImageLoader;
	/**
	 * Identifiers of cover downloads that have started and have not yet finished or failed.
	 */
	private List<String> mTasks;
	private MyApplication mApp;

	public long getSvrtime() {
		return 0;
	}

	public FavoriteProgramAdapter(Context context, JSONArray dataNew,
			JSONArray dataOld) {
		mContext = context;
		// Must be set before updateData runs, because the new-section divider copies it into
		// "show_more".
		mNewCount = dataNew != null ? dataNew.length() : 0;

		mApp = (MyApplication) context.getApplicationContext();
		mDataNew = dataNew;
		mDataOld = dataOld;
		try {
			mData = updateData(mDataNew, mDataOld);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mAsyncImageLoader = AsyncImageLoader.getInstance();
		mDecodeImgUtil = new DecodeImageUtil();
		mImageCache = WeiKanBitmapCache.getInstance();
		// mTasks must exist before reloadAllPic runs, because loadImage consults it for every
		// entry.
		mTasks = new ArrayList<String>();
		mSelectedTsids = new ArrayList<JSONObject>();
		reloadAllPic(mData);
	}

	/*
	 * 更新最终结果
	 */
	private JSONArray updateData(JSONArray dataArrayNew, JSONArray dataArrayOld)
			throws JSONException {
		// Example: two new and three old items give seven entries: a divider, the two new items, a
		// divider, then the three old items. An empty or null section adds neither a divider nor
		// items.
		JSONArray newArray = new JSONArray();
		if (dataArrayNew != null && dataArrayNew.length() > 0) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("category", "节目有更新：");
			jsonObject.put("show_more", mNewCount);
			jsonObject.put("is_divider", true);
			newArray.put(jsonObject);
		}
		for (int i = 0; dataArrayNew != null && i < dataArrayNew.length(); i++) {
			newArray.put(dataArrayNew.get(i));
		}
		if (dataArrayOld != null && dataArrayOld.length() > 0) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("category", "其他收藏");
			jsonObject.put("show_more", dataArrayOld.length());
			jsonObject.put("is_divider", true);
			newArray.put(jsonObject);
		}
		for (int i = 0; dataArrayOld != null && i < dataArrayOld.length(); i++) {
			newArray.put(dataArrayOld.get(i));
		}
		return newArray;
	}

	public int getNewCount() {
		return mNewCount;
	}

	public JSONArray getData() {
		return mData;
	}

	public List<JSONObject> getSelectedData() {
		return mSelectedTsids;
	}

	public void clearSelectData() {
		mSelectedTsids.clear();
	}

	public void update() {
		// Flipping the flag and redrawing makes getView show or hide the checkbox on every program
		// row.
		isSelected = !isSelected;
		this.notifyDataSetChanged();
	}

	public void updateData(JSONObject data) {
		if (data != null) {

			if (mTasks != null) {
				// Forgets the running downloads so that covers for the replacement data can be
				// requested again.
				mTasks.clear();
			}
			// 更新个人收藏，也先显示新数组
			mDataNew = data.optJSONArray("list_new");
			mDataOld = data.optJSONArray("list_others");
			mNewCount = mDataNew != null ? mDataNew.length() : 0;
			try {
				mData = updateData(mDataNew, mDataOld);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			reloadAllPic(mData);
		} else {
			// With mData null, getCount returns 1 and getView renders the empty-state row.
			mData = null;
		}
	}

	@Override
	public int getCount() {
		// An empty or missing list still reports one row, so the empty-state layout at position 0
		// can be shown.
		return mData != null && mData.length() != 0 ? mData.length() : 1;
	}

	@Override
	public Object getItem(int position) {
		return mData != null ? mData.opt(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Covers are cached under the MD5 of the file's absolute path. On a miss the placeholder is
	 * shown and an asynchronous 120x120 decode starts, and its result reaches the cache through
	 * mDecodeListener.
	 */
	private void bindFile2View(File f, ImageView view) {
		String path = f.getAbsolutePath();
		String key = MD5.GenFromString(path);
		Bitmap cacheBitmap = mImageCache.get(key);
		if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
			view.setImageBitmap(cacheBitmap);
		} else {
			view.setImageResource(R.drawable.thread_hall_programs_cover_image);
			mDecodeImgUtil.decodeImage(key, path, 120, 120, mDecodeListener);
			return;
		}
	}

	private DecodeImageUtil.OnDecodeListener mDecodeListener = new DecodeImageUtil.OnDecodeListener() {

		@Override
		public void onStart(String id) {
		}

		@Override
		public void onFinish(String id, Bitmap bitmap) {
			// Caching and then redrawing lets the next getView find the bitmap; a failed decode
			// leaves the placeholder in place.
			if (bitmap != null) {
				mImageCache.put(id, bitmap);
				notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void finalize() throws Throwable {
		if (mTasks != null) {
			mTasks.clear();
		}
		super.finalize();
	}

	private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

		@Override
		public void onStart(String identify) {
			// Recording the identifier stops loadImage from requesting the same cover again while
			// its file is still empty.
			mTasks.add(identify);
		}

		@Override
		public void onProgress(String identify, int progress) {
		}

		@Override
		public void onFinish(Bitmap imageBitmap, String target, String identify) {

			// The downloaded file is decoded with the download identifier as its cache key, then
			// mDecodeListener caches it and redraws.
			mTasks.remove(identify);
			mDecodeImgUtil.decodeImage(identify, target, 120, 120,
					mDecodeListener);
		}

		@Override
		public void onError(String identify, int error_code) {
			KLog.w("", "Download cover: " + identify + ";  error: "
					+ error_code);
			// Removing the identifier lets a later reloadAllPic request this cover again.
			mTasks.remove(identify);
		}
	};

	@Override
	public int getItemViewType(int position) {
		boolean isFirst = false;
		try {
			// Divider objects carry "is_divider": true. Any object without a true value there gets
			// TYPE_ITEM, and so does the lone empty-state row.
			isFirst = mData != null && mData.length() != 0 ? (Boolean) ((JSONObject) mData
					.get(position)).optBoolean("is_divider") : false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isFirst ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mData != null && mData.length() != 0) {
			ViewHolder holder;
			// Empty-state views are returned without a tag, so a recycled one fails this test and
			// a fresh row is inflated instead of casting a null holder.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				int type = getItemViewType(position);
				switch (type) {
				case TYPE_ITEM:
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.widget_favorite_program_item, null);
					holder.cover = (ImageView) convertView
							.findViewById(R.id.favorite_recommend_image_cover);
					holder.program = (TextView) convertView
							.findViewById(R.id.favorite_recommend_program);
					holder.updateToTv = (TextView) convertView
							.findViewById(R.id.favorite_update_to);
					holder.updateTimeTv = (TextView) convertView
							.findViewById(R.id.favorite_update_time);
					holder.ck = (CheckBox) convertView
							.findViewById(R.id.favorite_recommend_ck);
					holder.view_type = TYPE_ITEM;
					break;
				case TYPE_SEPARATOR:
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.widget_category_title_header, null);
					holder.categorytitle = (TextView) convertView
							.findViewById(R.id.category_title);
					holder.news_remind = (TextView) convertView
							.findViewById(R.id.category_news_remind);
					holder.categorytitle_more = (TextView) convertView
							.findViewById(R.id.category_title_more);
					holder.view_type = TYPE_SEPARATOR;
					break;

				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			
			final JSONObject object = mData.optJSONObject(position);
			// Binding follows the holder's own view_type, which matches this position's type
			// because ListView recycles views per getItemViewType.
			if (holder.view_type == TYPE_ITEM) {
				// The listener is replaced before setChecked so that the call below reports to
				// this position, not to the row the recycled view showed before. Because the
				// checked state mirrors membership, that call leaves mSelectedTsids unchanged.
				holder.ck
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								// 按位置取当前数据，记录或移除选中项
								JSONObject obj = mData.optJSONObject(position);
								if (isChecked) {
									if (!mSelectedTsids.contains(obj)){
										mSelectedTsids.add(obj);
									}
								} else {
									mSelectedTsids.remove(obj);
								}

							}
						});
				holder.ck.setChecked(mSelectedTsids.contains(object));

				// 加载图片
				String pic = object.optString("pic");
				// reloadAllPic builds the same name, with "{new}" stripped and ".jpg" added, so
				// both look at the same cover file.
				pic = pic.replace("{new}", "");
				File target = new File(mApp.getRecommendPicCoverFolder(), pic
						+ ".jpg");
				// A zero-length file counts as not yet downloaded and shows the placeholder.
				if (target.exists() && target.length() > 0) {
					bindFile2View(target, holder.cover);
				} else {
					holder.cover
							.setImageResource(R.drawable.thread_hall_programs_cover_image);
				}

				// 设置名字
				String programText = object.optString("title");
				holder.program.setText(programText);

				// 已更新到
				String channelText = object.optString("pstate");
				holder.updateToTv.setText("已更新到：" + channelText);

				// 更新时间
				int updateTime = object.optInt("vmtime");
				// vmtime is in seconds. Casting to long first avoids int overflow, since any value
				// above 2,147,483 seconds times 1000 exceeds Integer.MAX_VALUE.
				long updateTimeLong = (long) updateTime * 1000;
				String updateTimeStr = TimeUtil.format2String(updateTimeLong,
						"yyyy-MM-dd");
				// 当前时间
				long currentTime = System.currentTimeMillis();
				String currentTimeStr = TimeUtil.format2String(currentTime,
						"yyyy-MM-dd");

				// Both strings use the same fixed-width pattern. If they differ only in the final
				// digit by one, their hashCodes differ by exactly one, because String.hashCode
				// weights the last character by 1, and the label becomes "昨天". Equal strings give
				// 0 and "今天"; any other case keeps the formatted date.
				if (currentTimeStr.hashCode() - updateTimeStr.hashCode() == 1)
					updateTimeStr = "昨天";
				else if (currentTimeStr.hashCode() - updateTimeStr.hashCode() == 0)
					updateTimeStr = "今天";

				holder.updateTimeTv.setText("更新时间：" + updateTimeStr);
				if (isSelected) {
					holder.ck.setVisibility(View.VISIBLE);
				} else {
					holder.ck.setVisibility(View.GONE);
				}

			} else {

				// 名字
				holder.categorytitle.setText(object.optString("category"));
				// 分割
				if (object.optString("category").equals("其他收藏")) {
					holder.news_remind.setVisibility(View.GONE);
				}
				// 更多(新)
				else {
					holder.news_remind
							.setText("" + object.optInt("show_more"));
					holder.news_remind.setVisibility(View.VISIBLE);
				}
			}

		} else {
			// The empty layout is inflated fresh on each call and left untagged; only position 0
			// is made visible.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.widget_favorite_empty_item, null);
			// 只在第一个位置显示空状态item
			if (position == 0) {
				convertView.setVisibility(View.VISIBLE);
			} else {
				convertView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	private void reloadAllPic(JSONArray array) {
		if (array == null || array.length() == 0) {
			return;
		}
		int count = array.length();
		for (int index = 0; index < count; index++) {
			JSONObject item = array.optJSONObject(index);
			String pic = item.optString("pic").replace("{new}", "");
			File target = new File(mApp.getRecommendPicCoverFolder(), pic
					+ ".jpg");
			loadImage(pic, target);
		}
	}

	private void loadImage(String pic, File target) {
		// A missing file is always requested; an existing empty file is requested only when mTasks
		// records no download for it.
		if (!target.exists()
				|| (target.length() == 0 && !mTasks.contains(pic))) {
			mAsyncImageLoader.loadRecommendCover(pic, target, downloadListener);
		}
	}

	/**
	 * Shared by both row layouts. Item rows fill the fields from cover through ck, separator rows
	 * fill the category fields, and view_type says which set is valid.
	 */
	public static class ViewHolder {
		ImageView cover;
		TextView program;
		TextView updateToTv;
		TextView updateTimeTv;
		CheckBox ck;
		TextView num2;
		TextView descr;
		TextView pstate;
		TextView paly_count;
		ImageView recommend_live_item;
		TextView categorytitle;
		TextView news_remind;
		TextView categorytitle_more;
		int view_type;
	}

}
