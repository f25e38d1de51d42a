/*
 * Binds a program list, read from a JSON object with "svrtime" and "list", to rows that show a
 * cover, airing status, a viewer or click count and a reply count, with an optional checkbox mode
 * for picking entries. Cover downloads start for every entry at construction and in updateData.
 * Each finished download is decoded to 120x120, cached and followed by a redraw. getView looks up
 * decoded covers in the shared cache by an MD5 of the file path; on a miss it starts a decode.
 * Picked rows are kept in mSelectedTsids, and update() switches the checkbox mode on or off.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.TimeTool;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentlyWatchedAdapter extends BaseAdapter {

	/**
	 * Stays null when the constructor gets a null or empty object; getCount then reports one
	 * placeholder row.
	 */
	private JSONArray mData;
	/**
	 * Server time from the payload, compared in getView with each item's btime, etime and foretell
	 * window.
	 */
	private long mSvrtime = 0;
	private Context mContext;
	private MyApplication mApp;
	private AsyncImageLoader mAsyncImageLoader;
	private DecodeImageUtil mDecodeImgUtil;
	private WeiKanBitmapCache mImageCache;
	/**
	 * Pic ids of downloads in flight: added in onStart and removed on finish or error, so
	 * loadImage does not request an empty file twice.
	 */
	private List<String> mTasks;
	private boolean isSelected = false;

	/**
	 * Holds the very JSONObjects taken from mData; the checkbox listener adds them and removes
	 * them.
	 */
	private List<JSONObject> mSelectedTsids;

	public RecentlyWatchedAdapter(Context context, JSONObject info) {
		super();
		mContext = context;
		mApp = (MyApplication)context.getApplicationContext();
		if (info != null && info.length() > 0) {
			mSvrtime = info.optLong("svrtime");
			mData = info.optJSONArray("list");
		}
		mAsyncImageLoader = AsyncImageLoader.getInstance();
		mDecodeImgUtil = new DecodeImageUtil();
		mImageCache = WeiKanBitmapCache.getInstance();
		mTasks = new ArrayList<String>();
		mSelectedTsids = new ArrayList<JSONObject>();
		reloadAllPic(mData);
	}

	@Override
	public int getCount() {
		// one placeholder row when there is no data
		return mData == null || mData.length() == 0 ? 1 : mData.length();
	}

	@Override
	public Object getItem(int position) {
		// On the placeholder row this yields null whether mData is null or empty, because opt(0)
		// on an empty array returns null.
		return mData == null ? null : mData.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (mTasks != null)
			mTasks.clear();
		super.finalize();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (mData != null && mData.length() !=0) {
			// The tag check stops a recycled placeholder view, which never gets a tag, from being
			// used as an item row.
			if (convertView == null || !ViewHolder.ITEM.equals(convertView.getTag())) {
				LayoutInflater layoutInflater = LayoutInflater.from(mContext);
				convertView = layoutInflater.inflate(R.layout.widget_recently_watched_program_item, null);
				convertView.setTag(ViewHolder.ITEM);
			}
			
			
			ImageView cover = (ImageView)convertView.findViewById(R.id.recently_watched_recommend_image_cover);
			TextView onlieNum = (TextView)convertView.findViewById(R.id.recently_watched_recommend_online_count);
			TextView program = (TextView)convertView.findViewById(R.id.recently_watched_recommend_program);
			TextView channel = (TextView)convertView.findViewById(R.id.recently_watched_recommend_channel);
			TextView playtips = (TextView)convertView.findViewById(R.id.recently_watched_recommend_playtip);
			TextView chapter = (TextView)convertView.findViewById(R.id.recently_watched_recommend_chapter);
			TextView replyCount = (TextView)convertView.findViewById(R.id.recently_watched_recommend_reply_count);
			TextView descr = (TextView)convertView.findViewById(R.id.recently_watched_recommend_reply);
			final CheckBox ck = (CheckBox)convertView.findViewById(R.id.recently_watched_recommend_ck);
			// The listener is replaced before setChecked on the next lines. setChecked then fires
			// the listener for this position with its current state, which changes nothing. If the
			// order were reversed, the previous row's listener would add or drop the wrong item.
			ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject obj = mData.optJSONObject(position);
					if(isChecked) {
						if (!mSelectedTsids.contains(obj)) {
							mSelectedTsids.add(obj);
						}
					} else {
						mSelectedTsids.remove(obj);
					}
				}
				
			});
			
			JSONObject object = mData.optJSONObject(position);
			ck.setChecked(mSelectedTsids.contains(object));
			String pic = object.optString("pic");
			
			File target = new File(mApp.getRecommendPicCoverFolder(),
					pic + ".jpg");
			
			// A zero-length file counts as missing, so the placeholder cover stays. The download
			// itself is started from reloadAllPic, not from here.
			if (target.exists() && target.length() > 0) {
				// 显示
				bindFile2View(target, cover);
			} else {
				cover.setImageResource(R.drawable.thread_hall_programs_cover_image);
			}

			long btime = object.optLong("btime"); //当前期的开始时间
			long etime = object.optLong("etime");
			StringBuilder sb_next_info = new StringBuilder();
			long _diff_time = (btime - mSvrtime)/1000;
			String foretell_str = "";
			// Integer division truncates toward zero. For example, etime - svrtime = -4000 gives
			// -4 and "已经播完", but -500 gives 0 and falls through to TimeTool.
			if((etime - mSvrtime)/1000 < 0) {
				foretell_str = "已经播完";
			} else {
				foretell_str = TimeTool.playing2String(btime, _diff_time);
			}
			
			String latest_chapter = object.optString("latest_chapter");
			long foretell_btime = object.optLong("foretell_btime");
			long foretell_etime = object.optLong("foretell_etime");
			// optString returns "" for a missing key. With a chapter present and svrtime outside
			// the foretell window, channel and chapter are hidden and the tip becomes "已经更新到" plus
			// the chapter.
			if(latest_chapter != null && latest_chapter.length() > 0) {
				if (mSvrtime > foretell_btime && mSvrtime < foretell_etime) {
					channel.setVisibility(View.VISIBLE);
					chapter.setVisibility(View.VISIBLE);
				} else {
					channel.setVisibility(View.GONE);
					chapter.setVisibility(View.GONE);
					foretell_str = "已经更新到"+latest_chapter;
				}
			} else {
				channel.setVisibility(View.VISIBLE);
				chapter.setVisibility(View.VISIBLE);
			}
			sb_next_info.append(foretell_str);
			
			String programText = object.optString("program");
			program.setText(programText);

			String chapterText = object.optString("chapter");
			String channelText = object.optString("channel");
			String descriptionText = object.optString("descr");
			int statNum = object.optInt("stat_num");
			int statType = object.optInt("stat_type");
			// With stat_num 120000, 12 > 10 gives "12万+". With 100000 the quotient is 10, which is
			// not above 10, so the raw "100000" is shown.
			int _statNum = statNum / 10000;
			if (_statNum > 10) {
				onlieNum.setText(String.valueOf(_statNum) + "万+");
			} else {
				onlieNum.setText(String.valueOf(statNum));
			}
			Drawable drawable = null;
			// 0 hides the count, 1 uses the online icon and 2 the click icon. Other values keep
			// whatever drawable the recycled view had.
			if (statType == 0) {
				onlieNum.setVisibility(View.GONE);
			} else {
				if (statType == 1) {
					onlieNum.setVisibility(View.VISIBLE);
					drawable = mContext.getResources().getDrawable(
							R.drawable.bg_online_icon);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					onlieNum.setCompoundDrawables(drawable, null, null, null);
				} else if (statType == 2) {
					onlieNum.setVisibility(View.VISIBLE);
					drawable = mContext.getResources().getDrawable(
							R.drawable.bg_click_icon);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					onlieNum.setCompoundDrawables(drawable, null, null, null);
				}
			}
			int replyNum = object.optInt("total");

			UnitConvertor convert = new UnitConvertor(mContext);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) replyCount.getLayoutParams();
			// The right margin is 3dp when a count is shown and -2dp when the text is empty. The
			// existing params object is edited in place and set back.
			if (replyNum > 0) {
				replyCount.setText(String.valueOf(replyNum));
				params.setMargins(params.leftMargin, params.topMargin, convert.dip2px(3), params.bottomMargin);
			} else {
				replyCount.setText("");
				params.setMargins(params.leftMargin, params.topMargin, convert.dip2px(-2), params.bottomMargin);
			}
			replyCount.setLayoutParams(params);
		
			channel.setText(channelText);
			// Only the exact tip text "正在播出" gets white text on the playing colour; all other tips
			// use the normal colour on a transparent background.
			if (sb_next_info.toString().equals("正在播出")) {
				playtips.setTextColor(Color.WHITE);
				playtips.setBackgroundColor(mContext.getResources().getColor(R.color.text_playing_color));
			} else {
				playtips.setTextColor(mContext.getResources().getColor(R.color.text_normal_color));
				playtips.setBackgroundColor(mContext.getResources().getColor(R.color.wk_color_none));
			}
			playtips.setText(sb_next_info.toString());
			chapter.setText(chapterText);
			descriptionText = descriptionText.length() == 0?"":descriptionText;
			descr.setText(descriptionText);
			// Selection mode overrides the count visibility set above, and the checkbox is shown
			// only in that mode.
			if (isSelected) {
				onlieNum.setVisibility(View.GONE);
				ck.setVisibility(View.VISIBLE);
			} else {
				onlieNum.setVisibility(statType == 0 ? View.GONE : View.VISIBLE);
				ck.setVisibility(View.GONE);
			}
		} else {
			// A fresh placeholder is inflated on every call and left untagged.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_recently_watched_empty_item, null);
		}

		return convertView;
	}

	
	private static class ViewHolder {
		/**
		 * Tag value that marks a view as an item row for reuse in getView.
		 */
		public static final String ITEM = "r";
	}

	public void refreshSvrtime(long svrtime) {
		mSvrtime = svrtime;
	}
	
	public long getSvrtime() {
		return mSvrtime;
	}
	
	public JSONArray getData() {
		return mData;
	}
	
	/**
	 * Returns the live list, so changes by the caller affect the checkbox state.
	 */
	public List<JSONObject> getSelectedData() {
		return mSelectedTsids;
	}
	
	public void clearSelectData() {
		mSelectedTsids.clear();
	}
	
	/**
	 * Switches the mode without clearing the selection, then redraws every visible row.
	 */
	public void update() {
		isSelected = !isSelected;
		this.notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged. A null argument clears mData but keeps svrtime and the
	 * selection.
	 */
	public void updateData(JSONObject data) {
		if (data != null) {
			if (mTasks != null)
				mTasks.clear();
			mSvrtime = data.optLong("svrtime");
			mData = data.optJSONArray("list");
			reloadAllPic(mData);
		} else {
			mData = null;
		}
		
	}
	
	/**
	 * Uses the MD5 of the absolute path as the cache key. On a miss the placeholder is shown until
	 * onFinish caches the bitmap and redraws.
	 */
	private void bindFile2View(File f, ImageView view) {
		String path = f.getAbsolutePath();
		String key = MD5.GenFromString(path);
		Bitmap bitmap = mImageCache.get(key);
		if (bitmap != null && !bitmap.isRecycled()) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageResource(R.drawable.thread_hall_programs_cover_image);
			mDecodeImgUtil.decodeImage(key, path, 120, 120, mDecodeListener);
		}
	}
	
	private DecodeImageUtil.OnDecodeListener mDecodeListener = new DecodeImageUtil.OnDecodeListener() {

		@Override
		public void onStart(String url) {

		}

		@Override
		public void onFinish(String url, Bitmap imageBitmap) {
			// A null decode result is ignored, so the row keeps its placeholder.
			if (imageBitmap != null) {
				mImageCache.put(url, imageBitmap);
				RecentlyWatchedAdapter.this.notifyDataSetChanged();
			}
		}

	};

	/**
	 * Requests a download for every entry whose cover file is absent, or is empty and not in
	 * flight.
	 */
	private void reloadAllPic(JSONArray array) {
		if (array != null && array.length() != 0) {
			for (int i=0; i < array.length(); i++) {
				String pic = array.optJSONObject(i).optString("pic");
				File target = new File(mApp.getRecommendPicCoverFolder(), pic + ".jpg");
				loadImage(pic, target);
			}
		}
	}
	
	
	private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

		@Override
		public void onStart(String task) {
			mTasks.add(task);
		}

		@Override
		public void onFinish(Bitmap bitmap, String path, String task) {
			mTasks.remove(task);
			mDecodeImgUtil.decodeImage(task, path, 120, 120, mDecodeListener);
		}

		@Override
		public void onError(String task, int error_code) {
			KLog.w("", "Download cover: " + task + ";  error: " + error_code);
			mTasks.remove(task);
		}
		

		@Override
		public void onProgress(String id, int percentage) {
		}
	};

	private void loadImage(String pic, File target) {
		// An absent file is always requested. An existing zero-length file is requested only when
		// its pic id is not in mTasks.
		if (!target.exists() || (target.length() == 0 && !mTasks.contains(pic))) {
			mAsyncImageLoader.loadRecommendCover(pic, target, downloadListener);
		}
	}
}
