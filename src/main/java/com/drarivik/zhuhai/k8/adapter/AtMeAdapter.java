/*
 * Feeds a list of message entries, each a JSONObject, into a list view, showing one row per entry
 * or a single empty-state row when there are none. getView picks the reply layout when an entry
 * carries a non-empty "host" object and the original-post layout otherwise, then fills it. Both
 * fill paths take head and post images from local files when present and start downloads when not.
 * mTasks holds ids whose downloads have started but not ended, so repeated binds don't queue the
 * same id twice. Finished downloads and decodes feed the shared bitmap cache and call
 * notifyDataSetChanged, so the list redraws and the next bind finds the image.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.time.TimeUtil;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil.OnDecodeListener;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AtMeAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Ids of downloads that have started and not yet finished or failed; only the two download
	 * listeners add to it or remove from it.
	 */
	private List<String> mTasks;
	private List<JSONObject> mDatas;

	/**
	 * Target decode height for post images. It stays -1 until the first cache miss computes it
	 * from the image view's height minus vertical padding; while it is -1, a finished download
	 * only refreshes the list.
	 */
	private int mMaxBitmapHeight = -1;
	/**
	 * Target decode height for head images, -1 until the first head-image cache miss derives it
	 * from that view's layout height minus vertical padding.
	 */
	private int mMaxHeadImgHeight = -1;
	private AsyncImageLoader mAsyncImageLoader;
	private DecodeImageUtil mDecodeImgUtil;
	private WeiKanBitmapCache mBitmapCache;

	public AtMeAdapter(Context context, List<JSONObject> data) {

		this.mContext = context;
		this.mTasks = new ArrayList<String>();
		this.mDatas = new ArrayList<JSONObject>();
		this.mAsyncImageLoader = AsyncImageLoader.getInstance();
		this.mDecodeImgUtil = new DecodeImageUtil();
		this.mBitmapCache = WeiKanBitmapCache.getInstance();

		// Entries are copied into the adapter's own list, so later adds or removes on the caller's
		// list don't change the rows.
		if (data != null && data.size() > 0)
			this.mDatas.addAll(data);
	}

	/**
	 * Replaces the entries only when the new list is non-empty; a null or empty list keeps the
	 * current rows. Callers must call notifyDataSetChanged for the list to redraw.
	 */
	public void update(List<JSONObject> data) {
		if (data != null && data.size() > 0) {
			mDatas.clear();
			mDatas.addAll(data);
		}
	}

	@Override
	public int getCount() {
		// Reports one row when there is no data so getView can show the empty-state message: 0
		// entries give 1 row, 3 entries give 3.
		return mDatas == null || mDatas.size() == 0 ? 1 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		// In the empty case this returns the Integer 1 instead of an entry, so callers can't cast
		// the result to JSONObject unchecked.
		return mDatas == null || mDatas.size() == 0 ? 1 : mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Empty state: inflates a fresh item every time, ignoring convertView, and sets a fixed
		// message.
		if (this.mDatas == null || this.mDatas.size() == 0) {
			convertView = LayoutInflater.from(this.mContext).inflate(
					R.layout.widget_recently_watched_empty_item, null);
			TextView tv = (TextView) convertView
					.findViewById(R.id.recently_empty_text);
			tv.setText("你还没有消息!");
			return convertView;
		}

		JSONObject obj = mDatas.get(position);
		JSONObject host = obj.optJSONObject("host");
		if (host != null && host.length() > 0) {
			// The tag "r" or "o" records which layout a recycled view came from. When there is no
			// view, or it has the other tag, the matching layout is inflated, since the adapter
			// declares no separate view types.
			if (convertView == null || !"r".equals((convertView.getTag()))) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.widget_thread_hall_reply, null);
				convertView.setTag("r");
			}

			// The picture slot is hidden when the host post has no pic, so the reply row drops the
			// image area.
			String pic = host.optString("pic");
			ImageView image = (ImageView) convertView
					.findViewById(R.id.thread_hall_image);
			if (pic == null || pic.length() == 0)
				image.setVisibility(View.GONE);
			else
				image.setVisibility(View.VISIBLE);
			getReplyView(convertView, obj, host);
		} else {
			if (convertView == null || !"o".equals((convertView.getTag()))) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.widget_thread_hall_original, null);
				convertView.setTag("o");
			}

			// Original posts take their picture from the entry itself, not from a host object.
			String pic = obj.optString("pic");
			ImageView image = (ImageView) convertView
					.findViewById(R.id.thread_hall_image);
			if (pic == null || pic.length() == 0)
				image.setVisibility(View.GONE);
			else
				image.setVisibility(View.VISIBLE);
			getOriginalView(convertView, obj);
		}
		return convertView;
	}

	/**
	 * Fills the original-post layout with the head image, "name:msg" or a deleted-post notice, the
	 * post image, the formatted time and the comment count.
	 */
	private void getOriginalView(View mOriginalView, JSONObject obj) {

		ImageView userHeadImage = (ImageView) mOriginalView
				.findViewById(R.id.thread_hall_user_head_image);
		// Reset to the default first, because a recycled view may still show another user's head
		// image.
		userHeadImage.setImageResource(R.drawable.user_head_image);

		String uid = obj.optString("uid");
		MyApplication app = (MyApplication) mContext.getApplicationContext();
		if (uid != null && uid.length() > 0) {
			File head_file = new File(
					app.getHeadImgFolder(CONST.PIC_SIZE.small), uid + ".jpg");
			if (head_file.exists() && head_file.length() > 0) {
				boolean bRet = bindHeadFile2ImageView(head_file, userHeadImage);
				if (!bRet)
					userHeadImage.setImageResource(R.drawable.user_head_image);
			} else {
				// No new download starts while one for this id is in flight.
				if (!this.mTasks.contains(uid)) {
					userHeadImage.setImageResource(R.drawable.user_head_image);
					loadImage(uid, CONST.PIC_CATEGORY.headimg,
							CONST.PIC_SIZE.small, head_file,
							mDownloadHeadImgListener);
				}
			}
		}

		TextView threadContent = (TextView) mOriginalView
				.findViewById(R.id.thread_hall_content);
		String userName = obj.optString("name");
		String msg = obj.optString("msg");
		// optString returns "" for a missing key, so an entry lacking either name or msg shows the
		// deleted-post notice.
		if (userName == null || userName.length() == 0 || msg == null
				|| msg.length() == 0) {
			threadContent.setText("抱歉，此帖已被原作者或管理员删除!");
		} else {
			threadContent.setText(userName + ":" + msg);
		}

		ImageView threadImage = (ImageView) mOriginalView
				.findViewById(R.id.thread_hall_image);
		LayoutParams params = threadImage.getLayoutParams();
		// Fixed preview size in pixels, reset on every bind because bindFile2ImageView widens the
		// view to the cached bitmap's width.
		params.width = 326;
		params.height = 184;
		threadImage.setLayoutParams(params);
		threadImage.setImageResource(R.drawable.normal_preview);

		String pic = obj.optString("pic");
		if (pic != null && pic.length() > 0) {
			File pic_file = new File(
					app.getPicCacheFolder(CONST.PIC_SIZE.small), pic + ".jpg");
			if (pic_file.exists() && pic_file.length() > 0) {
				bindFile2ImageView(pic_file, threadImage);
			} else {
				if (!this.mTasks.contains(pic)) {
					loadImage(pic, CONST.PIC_CATEGORY.pic,
							CONST.PIC_SIZE.small, pic_file,
							mDownloadBitmapListener);
				}
			}
		}

		TextView threadUpdateTime = (TextView) mOriginalView
				.findViewById(R.id.thread_hall_update_time);
		// optLong gives 0 for a missing ctime, and that 0 is passed to the formatter as is.
		long ctime = obj.optLong("ctime");
		threadUpdateTime.setText(TimeUtil.format2String(ctime));

		TextView threadForwardingNumber = (TextView) mOriginalView
				.findViewById(R.id.thread_hall_rcount);
		threadForwardingNumber.setText(String.valueOf(obj.optInt("rcount"))
				+ "条评论");
	}

	/**
	 * Works like getOriginalView, but the main text is the reply's own name and msg, while the
	 * quoted post and its picture come from host. Only the host gets the deleted-post notice.
	 */
	private void getReplyView(View mReplyView, JSONObject obj, JSONObject host) {

		ImageView userHeadImage = (ImageView) mReplyView
				.findViewById(R.id.thread_hall_user_head_image);
		userHeadImage.setImageResource(R.drawable.user_head_image);

		String uid = obj.optString("uid");
		MyApplication app = (MyApplication) mContext.getApplicationContext();
		if (uid != null && uid.length() > 0) {
			File head_file = new File(
					app.getHeadImgFolder(CONST.PIC_SIZE.small), uid + ".jpg");
			if (head_file.exists() && head_file.length() > 0) {
				boolean bRet = bindHeadFile2ImageView(head_file, userHeadImage);
				if (!bRet)
					userHeadImage.setImageResource(R.drawable.user_head_image);
			} else {
				if (!this.mTasks.contains(uid)) {
					userHeadImage.setImageResource(R.drawable.user_head_image);
					loadImage(uid, CONST.PIC_CATEGORY.headimg,
							CONST.PIC_SIZE.small, head_file,
							mDownloadHeadImgListener);
				}
			}
		}

		TextView threadContent = (TextView) mReplyView
				.findViewById(R.id.thread_hall_content);
		String userName = obj.optString("name");
		String msg = obj.optString("msg");
		threadContent.setText(userName + ":" + msg);

		String pic = host.optString("pic");
		TextView categoryTitleTextView = (TextView) mReplyView
				.findViewById(R.id.thread_hall_original_content);
		String originalMsg = host.optString("msg");
		String originalName = host.optString("name");
		if (originalName.length() == 0 || originalMsg.length() == 0) {
			categoryTitleTextView.setText("抱歉，此帖已被原作者或管理员删除!");
		} else {
			categoryTitleTextView.setText(originalName + " : " + originalMsg);
		}

		// Size and placeholder are set only when the host has a pic, because getView has already
		// hidden the view otherwise.
		if (pic != null && pic.length() > 0) {
			ImageView threadImage = (ImageView) mReplyView
					.findViewById(R.id.thread_hall_image);
			LayoutParams params = threadImage.getLayoutParams();
			params.width = 326;
			params.height = 184;
			threadImage.setLayoutParams(params);
			threadImage.setImageResource(R.drawable.normal_preview);

			File pic_file = new File(
					app.getPicCacheFolder(CONST.PIC_SIZE.small), pic + ".jpg");
			if (pic_file.exists() && pic_file.length() > 0) {
				bindFile2ImageView(pic_file, threadImage);
			} else {
				if (!this.mTasks.contains(pic)) {
					loadImage(pic, CONST.PIC_CATEGORY.pic,
							CONST.PIC_SIZE.small, pic_file,
							mDownloadBitmapListener);
				}
			}
		}

		TextView threadUpdateTime = (TextView) mReplyView
				.findViewById(R.id.thread_hall_update_time);
		long ctime = obj.optLong("ctime");
		threadUpdateTime.setText(TimeUtil.format2String(ctime));

		TextView threadForwardingNumber = (TextView) mReplyView
				.findViewById(R.id.thread_hall_rcount);
		threadForwardingNumber.setText(String.valueOf(obj.optInt("rcount"))
				+ "条评论");
	}

	/**
	 * Both fill paths pass the id, category, size, target file and listener straight through to
	 * the shared loader.
	 */
	private void loadImage(String pic_id, CONST.PIC_CATEGORY category,
			CONST.PIC_SIZE size, File target,
			DownloadManager.DownloadListener listener) {
		this.mAsyncImageLoader.loadImageBitmap(pic_id, category, size, target,
				listener);
	}

	/**
	 * Listener for post images. onStart adds the id and onError or onFinish removes it, so mTasks
	 * tracks downloads in flight.
	 */
	private DownloadManager.DownloadListener mDownloadBitmapListener = new DownloadManager.DownloadListener() {
		@Override
		public void onProgress(String recordID, int percent) {
		}

		@Override
		public void onStart(String recordID) {
			mTasks.add(recordID);
		}

		@Override
		public void onError(String recordID, int error_code) {
			mTasks.remove(recordID);
		}

		@Override
		public void onFinish(Bitmap imageBitmap, String targetPath,
				String recordID) {
			mTasks.remove(recordID);
			// When a decode height is known, the downloaded file is decoded under recordID and the
			// decode listener redraws the list. Otherwise the list is redrawn now, and the next
			// bind decodes from the file.
			if (mMaxBitmapHeight > 0)
				mDecodeImgUtil.decodeImage(recordID, targetPath,
						mMaxBitmapHeight, mDecodeListener);
			else
				notifyDataSetChanged();
		}
	};

	/**
	 * Same as the post-image listener, but it decodes to the head-image height.
	 */
	private DownloadManager.DownloadListener mDownloadHeadImgListener = new DownloadManager.DownloadListener() {
		@Override
		public void onProgress(String recordID, int percent) {
		}

		@Override
		public void onStart(String recordID) {
			mTasks.add(recordID);
		}

		@Override
		public void onError(String recordID, int error_code) {
			mTasks.remove(recordID);
		}

		@Override
		public void onFinish(Bitmap imageBitmap, String targetPath,
				String recordID) {
			mTasks.remove(recordID);
			if (mMaxHeadImgHeight > 0)
				mDecodeImgUtil.decodeImage(recordID, targetPath,
						mMaxHeadImgHeight, mDecodeListener);
			else
				notifyDataSetChanged();
		}
	};

	/**
	 * Used by every decode. A non-null bitmap is cached under the decode id and the list is
	 * redrawn; a null result is dropped, which leaves the placeholder.
	 */
	private OnDecodeListener mDecodeListener = new OnDecodeListener() {
		@Override
		public void onStart(String id) {
		}

		@Override
		public void onFinish(String id, Bitmap bitmap) {
			if (bitmap != null) {
				mBitmapCache.put(id, bitmap);
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Shows a post image from its file, with the MD5 of the absolute path as the cache key. On a
	 * hit the view width becomes bitmap width plus horizontal padding and the caller's height is
	 * kept. On a miss the placeholder is shown and a decode starts, whose bitmap arrives through
	 * mDecodeListener. Always returns true.
	 */
	private boolean bindFile2ImageView(File file, ImageView view) {
		LayoutParams params = view.getLayoutParams();
		final String file_path = file.getAbsolutePath();
		final String key = MD5.GenFromString(file_path);
		Bitmap cacheBitmap = this.mBitmapCache.get(key);
		if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
			params.width = cacheBitmap.getWidth() + view.getPaddingLeft()
					+ view.getPaddingRight();
			view.setLayoutParams(params);
			view.setImageBitmap(cacheBitmap);
		} else {
			params.width = 326;
			params.height = 184;
			view.setLayoutParams(params);
			view.setImageResource(R.drawable.normal_preview);
			// The first miss fixes the post decode height: with the 184-pixel height and 4 pixels
			// of padding at top and bottom, decodes target 176.
			if (mMaxBitmapHeight < 0)
				mMaxBitmapHeight = params.height - view.getPaddingBottom()
						- view.getPaddingTop();
			this.mDecodeImgUtil.decodeImage(key, file_path, mMaxBitmapHeight,
					mDecodeListener);
		}
		return true;
	}

	/**
	 * Does the same cache lookup for head images, but leaves the view's size unchanged. The first
	 * miss derives mMaxHeadImgHeight from the layout height minus vertical padding. Always returns
	 * true.
	 */
	private boolean bindHeadFile2ImageView(File file, ImageView view) {
		final String file_path = file.getAbsolutePath();
		final String key = MD5.GenFromString(file_path);
		Bitmap cacheBitmap = this.mBitmapCache.get(key);
		if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
			view.setImageBitmap(cacheBitmap);
		} else {
			if (mMaxHeadImgHeight < 0) {
				LayoutParams params = view.getLayoutParams();
				mMaxHeadImgHeight = params.height - view.getPaddingTop()
						- view.getPaddingBottom();
			}

			this.mDecodeImgUtil.decodeImage(key, file_path, mMaxHeadImgHeight,
					mDecodeListener);
		}
		return true;
	}
}
