/*
 * Supplies the rows of a list of channels now on air, built from a JSON object that holds a server
 * time ("svrtime") and a "list" array of program entries. The constructor and updateData start a
 * snapshot download for each entry's cid through the shared AsyncImageLoader. The download
 * callbacks record per-channel progress in mSnapshotState and pass finished files to
 * DecodeImageUtil, whose bitmaps go into the shared snapshot cache before notifyDataSetChanged
 * redraws the rows. getView fills each row from its JSON entry and reads snapshots from that
 * cache, keyed by the MD5 of the file path. It also starts a channel icon download when the icon
 * file is missing or stale, and mChannelIconTasks stops duplicate requests.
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
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.time.TimeUtil;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.ui.ctrls.VerticalScrollTextView;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.TimeTool;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentProgramAdapter extends BaseAdapter {
	/**
	 * -1 means not yet measured. The value is the snapshot ImageView's layout height minus its
	 * vertical padding, taken from the first data row or the first bind; it limits decode height,
	 * and download onFinish decodes only once it is positive.
	 */
	private int mMaxBitmapHeight = -1;

	private JSONArray mData;
	
	/**
	 * Keyed by the string id that the download listener reports; getView looks it up with
	 * String.valueOf(cid), and true hides the row's loading bar. onError also stores true under
	 * its reported key.
	 */
	private HashMap<String, Boolean> mSnapshotState = new HashMap<String, Boolean>();
	/**
	 * One StringEx per channel id, created on the first snapshot load and reused after that; it is
	 * handed to loadPlayingSnapshot and read back by getPicId.
	 */
	private HashMap<Integer, CONST.StringEx> mPicIds = new HashMap<Integer, CONST.StringEx>();
	
	/**
	 * Ids of channel icon downloads in progress, added in onStart and removed on finish or error,
	 * so getView never queues the same channel twice while one is running.
	 */
	private List<String> mChannelIconTasks = new ArrayList<String>();
	
	/**
	 * Only the icon decoded most recently is kept here; each bound row replaces it, and finalize
	 * recycles whichever one is left.
	 */
	private Bitmap mChannelFlagBitmap;

	private LayoutInflater mInflater;
	private AsyncImageLoader mAsyncImgLoader;
	private WeiKanBitmapCache mSnapshotCache;
	private DecodeImageUtil mDecodeImgUtil;

	private long mSvrTime;
	private File mPlayingCache;
	private File mChannelFlagCache;

	public CurrentProgramAdapter(Context context, File playing_cache,
								 File channel_flag_cache, JSONObject data) {
		mPlayingCache = playing_cache;
		mChannelFlagCache = channel_flag_cache;
		
		if (data != null && data.length() > 0) {
			mSvrTime = data.optLong("svrtime");
			mData = data.optJSONArray("list");
		}
			
		mAsyncImgLoader = AsyncImageLoader.getInstance();
		mDecodeImgUtil = new DecodeImageUtil();
		mSnapshotCache = WeiKanBitmapCache.getInstance();

		mInflater = LayoutInflater.from(context);
		reloadAllSnapshots();
	}
	
	@Override
	public int getCount() {
		return (mData == null || mData.length() == 0) ? 0 : mData.length();
	}

	@Override
	public Object getItem(int position) {
		return (mData == null) ? null : mData.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (mData == null || mData.length() == 0) {
			convertView = mInflater.inflate(R.layout.widget_empty_item, null);
			
			holder = new ViewHolder();
			holder.isData = false;
			convertView.setTag(holder);
		} else {
			// Views recycled from the empty-item layout carry isData false and lack the row's
			// child views, so they are inflated again rather than reused.
			if (convertView == null || ((ViewHolder)convertView.getTag()).isData == false) {
				convertView = mInflater.inflate(
						R.layout.widget_current_program_item, null);

				holder = new ViewHolder();
				holder.isData = true;
				holder.channelIconContainer = (LinearLayout) convertView.findViewById(R.id.channel_flag_linearlayout);
				holder.channelName = (TextView) convertView.findViewById(R.id.channel_name);
				holder.programSnapshot = (ImageView) convertView.findViewById(R.id.program_snapshot);
				holder.channelIcon = (ImageView) convertView.findViewById(R.id.channel_flag);
				holder.programName = (VerticalScrollTextView) convertView.findViewById(R.id.program_name);
				holder.nextProgramPredict = (VerticalScrollTextView) convertView.findViewById(R.id.next_program_predict);
				holder.tipsImpendingPlay = (TextView) convertView.findViewById(R.id.tips_impending_play);
				holder.timePeriod = (TextView) convertView.findViewById(R.id.time_period);
				holder.loadingBar = (CustomProgressBar) convertView.findViewById(R.id.loading_bar);
				
				convertView.setTag(holder);

				// Measured once from the first inflated row, because every row shares the same
				// snapshot layout.
				if (mMaxBitmapHeight < 0) {
					ViewGroup.LayoutParams params = holder.programSnapshot.getLayoutParams();
					mMaxBitmapHeight = params.height
							- holder.programSnapshot.getPaddingBottom()
							- holder.programSnapshot.getPaddingTop();
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			convertView.setId(position);
			
			JSONObject obj = mData.optJSONObject(position);
			// A non-object entry leaves the recycled row showing whatever it was last bound to.
			if (obj == null) {
				return convertView;
			}
	
			String channel = obj.optString("channel");
			String program = obj.optString("program");
			String chapter = obj.optString("chapter");
			int channel_id = obj.optInt("cid");
			
			JSONObject nextProgram = obj.optJSONObject("next");
			// An empty object lets the opt calls below fall back to 0 and "", so a missing "next"
			// leads to no tip and empty next-program text.
			if (nextProgram == null) {
				nextProgram = new JSONObject();
			}
			long next_btime = nextProgram.optLong("btime");
			String next_program = nextProgram.optString("program");
			String next_chapter = nextProgram.optString("chapter");
			
			// Channels with no recorded state yet, such as right after reloadAllSnapshots clears
			// the map, show the loading bar.
			if (mSnapshotState.containsKey(String.valueOf(channel_id))
					&& mSnapshotState.get(String.valueOf(channel_id)).booleanValue()) {
				holder.loadingBar.setVisibility(View.INVISIBLE);
			} else {
				holder.loadingBar.setVisibility(View.VISIBLE);
			}

			StringBuilder time_period_info = new StringBuilder();

			long btime = obj.optLong("btime");
			String btime_str = TimeUtil.format2String(btime, "HH:mm");
			time_period_info.append(btime_str);
			time_period_info.append("~");
			long etime = obj.optLong("etime");
			String etime_str = TimeUtil.format2String(etime, "HH:mm");
			time_period_info.append(etime_str);
			holder.timePeriod.setText(time_period_info.toString());

			StringBuilder sb_cur_info = new StringBuilder();
			sb_cur_info.append(program);
			if (chapter != null && chapter.length() > 0) {
				sb_cur_info.append(" - ").append(chapter);
			}
			
			StringBuilder time_tips_impending_play = new StringBuilder();
			// Whole minutes from server time to the next start, truncated toward zero; next at
			// 10:30:00 with svrtime 10:05:30 gives 24.5, which becomes 24, so the tip reads
			// "24分钟后".
			long duration = (next_btime - mSvrTime) / (60 * 1000);
			
			if (next_btime <= 0) {
				// No next program, e.g. the last one of the day: no tip.
			} else if (duration < 0) { // 开播后..分钟
				// The gap is turned positive; a next program that began 5 minutes before svrtime
				// gives -5, then 5.
				duration = (mSvrTime - next_btime) / (60 * 1000);
				time_tips_impending_play.append(duration).append("分钟后");
			} else {
				// Only 1 to 59 minutes shows a minute count; 0 or 60 and above goes to
				// playtime2String, which receives 60 times the minute count.
				if (duration < 60 && duration > 0) { // 开播前..分钟
					time_tips_impending_play.append(duration).append("分钟后");
				} else { // 开播时间
					String time = TimeTool.playtime2String(next_btime, 60 * duration);
					time_tips_impending_play.append(time);
				}
			}
			
			StringBuffer sb_next_program_info = new StringBuffer(next_program);
			if (next_chapter != null && next_chapter.length() > 0) {
				sb_next_program_info.append(" - ").append(next_chapter);
			}
			
			holder.channelName.setText(channel);
			holder.programName.setTextEx(sb_cur_info.toString());
			holder.nextProgramPredict.setTextEx(sb_next_program_info.toString());
			holder.tipsImpendingPlay
					.setText(time_tips_impending_play.toString());
			
			// The snapshot is stored as "<cid>.jpg" in the playing cache; a zero-length file is
			// treated as missing and the placeholder is shown.
			File snapshot_file = new File(mPlayingCache, channel_id + ".jpg");
			if (snapshot_file.exists() && snapshot_file.length() > 0) {
				bindFile2ImageView(snapshot_file, holder.programSnapshot);
			} else {
				holder.programSnapshot.setImageResource(R.drawable.normal_preview);
			}
			
			File channel_flag_file = new File(mChannelFlagCache, channel_id + ".jpg");
			// File.lastModified returns 0 for a missing file, but the age is only used when the
			// file exists.
			long offset_time = System.currentTimeMillis() - channel_flag_file.lastModified();
			
			if (channel_flag_file.exists() && channel_flag_file.length() > 0) {
				holder.channelIconContainer.setVisibility(View.VISIBLE);
				
				mChannelFlagBitmap = DecodeImageUtil.decodeFile(channel_flag_file.getAbsolutePath());
				holder.channelIcon.setImageBitmap(mChannelFlagBitmap);

				// 图标缓存超过48小时则重新下载
				if (offset_time / (3600 * 1000) > 48) {
					// Integer hours are compared, so an icon 48 h 59 min old is not refreshed,
					// while one 49 h old is.
					if (!mChannelIconTasks.contains(String.valueOf(channel_id))) {
						loadChannelFlag(channel_id, channel_flag_file);
					}
				}
			} else {
				// INVISIBLE keeps the icon area's space, so row layout does not shift while the
				// icon downloads.
				holder.channelIconContainer.setVisibility(View.INVISIBLE);
				holder.channelIcon.setImageBitmap(null);
				
				if (!mChannelIconTasks.contains(String.valueOf(channel_id))) {
					loadChannelFlag(channel_id, channel_flag_file);
				}
			}
		}

		return convertView;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Recycles only the last icon bitmap and clears the tracking maps when the adapter is
		// collected.
		if (mChannelFlagBitmap != null && !mChannelFlagBitmap.isRecycled()) {
	    	mChannelFlagBitmap.recycle();
	    }
		
    	mChannelIconTasks.clear();
    	mSnapshotState.clear();
    	mPicIds.clear();
    	
		super.finalize();
	}

	/**
	 * 更新数据源并重新加载所有快照
	 * 
	 */
	public void updateData(JSONObject data) {
		// A null argument is ignored; any other object replaces the list, and a missing "list"
		// leaves the adapter empty.
		if (data != null) {
			mSvrTime = data.optLong("svrtime");
			mData = data.optJSONArray("list");
			reloadAllSnapshots();
		}
	}
	
	/**
	 * 将图片绑定到ImageView
	 */
	private void bindFile2ImageView(File f, ImageView i) {
		ViewGroup.LayoutParams params = i.getLayoutParams();
		String path = f.getAbsolutePath();
		// Same key scheme as the download onFinish, an MD5 of the absolute path, so a decoded
		// snapshot is found here on the next redraw.
		String key = MD5.GenFromString(path);
		Bitmap bmp = mSnapshotCache.get(key);

		// 没有加入过缓存，先加载图片
		if (bmp == null || bmp.isRecycled()) {
			// The placeholder stays until mDecodeListener caches the bitmap and calls
			// notifyDataSetChanged, which binds again and takes the cached branch.
			i.setImageResource(R.drawable.normal_preview);
			if (mMaxBitmapHeight < 0) {
				mMaxBitmapHeight = params.height - i.getPaddingBottom()
						- i.getPaddingTop();
			}

			mDecodeImgUtil.decodeImage(key, path, mMaxBitmapHeight,
					mDecodeListener);
		} else {
			// Width follows the decoded bitmap plus horizontal padding, since the bitmap was
			// decoded to fit mMaxBitmapHeight.
			params.width = bmp.getWidth() + i.getPaddingLeft()
					+ i.getPaddingRight();
			i.setLayoutParams(params);
			i.setImageBitmap(bmp);
		}
	}

	/**
	 * 下载频道图标
	 */
	private void loadChannelFlag(int img_id, File target) {
		mAsyncImgLoader.loadChannelIcon(img_id, target, mDownloadChannelIconListener);	
	}
	
	/**
	 * Restarts the snapshot download for one channel into the same "<cid>.jpg" target used by
	 * getView.
	 */
	public void reloadSnapshot(int channel_id) {
		File snapshot_file = new File(mPlayingCache, channel_id + ".jpg");
		loadSnapShot(channel_id, snapshot_file);
	}
	
	/**
	 * Expects the channel to have been loaded through loadSnapShot first, because that is where
	 * its StringEx is created.
	 */
	public String getPicId(int channel_id) {
		CONST.StringEx PicId = mPicIds.get(channel_id);
		return PicId.value;
	}

	/**
	 * 下载节目快照
	 */
	private void loadSnapShot(int channel_id, File target) {
		CONST.StringEx PicId = null;
		
		// Reusing the existing StringEx keeps the object that getPicId reads the same across
		// reloads.
		if (mPicIds.containsKey(channel_id)) {
			PicId = mPicIds.get(channel_id);
		} else {
			PicId = new CONST.StringEx();
			mPicIds.put(channel_id, PicId);
		}
		
		mAsyncImgLoader.loadPlayingSnapshot(channel_id, target, PicId, mDownloadListener);
	}

	/**
	 * 加载当前列表中所有的快照
	 * 
	 */
	private void reloadAllSnapshots() {
		// Clearing state makes every row show its loading bar again until the new downloads report
		// back.
		mSnapshotState.clear();
		
		if (mData != null && mData.length() != 0) {
			for (int i = 0; i < mData.length(); i++) {
				JSONObject obj = mData.optJSONObject(i);
				if (obj != null && obj.length() > 0) {
					int channel_id = obj.optInt("cid");
					File snapshot_file = new File(mPlayingCache, channel_id
							+ ".jpg");
					loadSnapShot(channel_id, snapshot_file);
				}
			}
		}
	}

	private DownloadManager.DownloadListener mDownloadListener = new DownloadManager.DownloadListener() {

		@Override
		public void onError(String url, int errorCode) {
			KLog.w("", "Download Picture '" + url + "' Failed; error code: "
					+ errorCode);
			// A failed download is marked done so the row stops showing progress and keeps the
			// placeholder.
			mSnapshotState.put(url, true);
		}

		@Override
		public void onStart(String id) {
			mSnapshotState.put(id, false);
		}

		@Override
		public void onProgress(String id, int progress) {
		}

		@Override
		public void onFinish(Bitmap result, String output, String arg) {
			mSnapshotState.put(arg, true);
			
			String key = MD5.GenFromString(output);
			// Until a row has been measured, the file is not decoded; the refresh makes getView
			// bind it, and bindFile2ImageView decodes it then.
			if (mMaxBitmapHeight > 0) {
				mDecodeImgUtil.decodeImage(key, output, mMaxBitmapHeight,
						mDecodeListener);
			} else {
				notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Tracks icon downloads only for de-duplication; the finished file is decoded straight from
	 * disk in the next getView.
	 */
	private DownloadManager.DownloadListener mDownloadChannelIconListener = new DownloadManager.DownloadListener() {

			@Override
			public void onError(String url, int errorCode) {
				KLog.w("", "Download Picture '" + url + "' Failed; error code: "
						+ errorCode);
				
				mChannelIconTasks.remove(url);
			}

			@Override
			public void onStart(String id) {
				mChannelIconTasks.add(id);
			}

			@Override
			public void onProgress(String id, int progress) {
			}

			@Override
			public void onFinish(Bitmap result, String output, String arg) {
				mChannelIconTasks.remove(arg);
				
				notifyDataSetChanged();
			}
		};

	/**
	 * Finished bitmaps are cached under the id passed to decodeImage, the MD5 path key; a null
	 * result causes no cache write and no refresh.
	 */
	private DecodeImageUtil.OnDecodeListener mDecodeListener = new DecodeImageUtil.OnDecodeListener() {

		@Override
		public void onStart(String id) {
		}

		@Override
		public void onFinish(String id, Bitmap bmp) {
			if (bmp != null) {
				mSnapshotCache.put(id, bmp);
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Caches a row's child views; isData tells data rows apart from the empty-item layout so
	 * getView never reuses the wrong kind.
	 */
	static class ViewHolder {
		boolean isData;
		LinearLayout channelIconContainer;
		TextView channelName;
		ImageView programSnapshot;
		ImageView channelIcon;
		VerticalScrollTextView programName;
		VerticalScrollTextView nextProgramPredict;
		TextView tipsImpendingPlay;
		TextView timePeriod;
		CustomProgressBar loadingBar;
	}
}
