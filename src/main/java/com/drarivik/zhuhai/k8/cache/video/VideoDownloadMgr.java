/*
 * Queues offline video downloads on a single-thread executor and tracks each queued or running
 * task by video id in a map of futures. Public calls submit, resume, pause, delete or cancel
 * tasks; each one writes the video's status or row through a database adapter and then reports to
 * an optional remote listener. Download threads report back through an internal bridge listener.
 * When a task finishes, the bridge forwards the event, drops the task from the map and sends a
 * broadcast. It sends an all-complete broadcast once the map is empty. Every database call retries
 * after a SQLiteException, sleeping briefly between tries.
 */
package com.drarivik.zhuhai.k8.cache.video;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.RemoteException;

import com.drarivik.android.common.file.FileUtil;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.aidl.IVideoDownloadListener;
import com.drarivik.zhuhai.k8.db.VideoAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.DebugLog;

public class VideoDownloadMgr  {

	private static final String TAG = "VideoDownloadMgr";

	/**
	 * 下载状态监听接口。
	 */
	public interface DownloadListener {
		public void onPrepare(String video_id);

		public void onStart(String video_id, long total_size);

		public void onProgress(String video_id, long download_size, long total_size, float progress);

		public void onFinish(String video_id, int status);
	}

	private static VideoDownloadMgr mInstance = null;
	/** 下载完成之后的广播 */
	public static final String ACTION_ALL_TASK_COMPLETE = "com.drarivik.zhuhai.k8.action.ALL_TASK_COMPLETE";
	public static final String ACTION_A_TASK_FINISH = "com.drarivik.zhuhai.k8.action.ACTION_A_TASK_FINISH";
	public static final String ACTION_A_TASK_START = "com.drarivik.zhuhai.k8.action.ACTION_A_TASK_START";
	/**
	 * One worker thread, so submitted downloads run one at a time in submit order while the others
	 * wait in the queue.
	 */
	private static final int DEFAULT_THREAD_COUNT = 1;
	/**
	 * Total attempts for a database call. After the fifth SQLiteException the loop gives up,
	 * leaving the result null or 0.
	 */
	private static final int MAX_RETRY_COUNT = 5;
	/**
	 * Starts as a plain object, but getInstance replaces it with the instance. After that,
	 * removeTask locks the same monitor as the synchronized methods.
	 */
	private static Object mSyncLock = new Object();

	private VideoAdapter mVideoAdapter;
	private ExecutorService mExecutorService = null;
	private Context mContext;
	/**
	 * Keyed by video id. It holds tasks that are queued as well as running, so hasRunningTask
	 * counts both. Entries leave on finish, pause, delete or cancel.
	 */
	private HashMap<String, Future<?>> mFutures;

	private VideoDownloadMgr(int max_thread_count) {
		mExecutorService = Executors.newFixedThreadPool(max_thread_count);
		mFutures = new HashMap<String, Future<?>>();
	}

	public static VideoDownloadMgr getInstance() {
		if (mInstance == null) {
			mInstance = new VideoDownloadMgr(DEFAULT_THREAD_COUNT);
			// Makes the bridge's removeTask share the lock used by download, pause and the other
			// synchronized methods.
			mSyncLock = mInstance;
		}
		return mInstance;
	}

	@Override
	protected void finalize() throws Throwable {
		mFutures.clear();
		super.finalize();
	}

	/**
	 * Remote AIDL listener. Every call to it catches RemoteException, so a dead client process
	 * does not break a download or a public call.
	 */
	private IVideoDownloadListener mProgressReporter;

	public void setDownloadListener(IVideoDownloadListener listener) {
		mProgressReporter = listener;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Receives events from DownloadThread on the executor thread and forwards them to the remote
	 * listener and to broadcasts.
	 */
	private DownloadListener mDownloadListenerBridge = new DownloadListener() {
		// Counts RemoteExceptions from onProgress only. It is never reset on success, so the
		// listener is dropped after six failures in total, not six in a row.
		private int mRemoteErrorCount = 0;

		@Override
		public void onPrepare(String video_id) {
			if (mProgressReporter == null) {
				return;
			}
			try {
				mProgressReporter.onPrepare(video_id);
			} catch (RemoteException e) {
				KLog.w(TAG, "onPrepare RemoteException", e);
			} catch (Exception e) {
				KLog.w(TAG, "onPrepare Exception", e);
			}
		}

		@Override
		public void onStart(String video_id, long total_size) {
			if (mProgressReporter != null) {
				try {
					mProgressReporter.onStart(video_id, total_size);
				} catch (RemoteException e) {
					KLog.w(TAG, "onStart RemoteException", e);
				} catch (Exception e) {
					KLog.w(TAG, "onStart Exception", e);
				}
			}
			if (mContext != null) {
				mContext.sendBroadcast(new Intent(ACTION_A_TASK_START));
			}
		}

		@Override
		public void onProgress(String video_id, long download_size, long total_size, float progress) {
			if (mProgressReporter != null) {
				try {
					mProgressReporter.onProgress(video_id, download_size, total_size, progress);
				} catch (RemoteException e) {
					KLog.w(TAG, "onProgress RemoteException", e);
					// drop the remote listener after repeated failures
					if (++mRemoteErrorCount >= 6) {
						mProgressReporter = null;
						mRemoteErrorCount = 0;
					}
				} catch (Exception e) {
					KLog.w(TAG, "onProgress Exception", e);
				}
			}
		}

		@Override
		public void onFinish(String video_id, int status) {
			if (mProgressReporter != null) {
				try {
					mProgressReporter.onFinish(video_id, status);
				} catch (RemoteException e) {
					KLog.w(TAG, "onFinish RemoteException", e);
				} catch (Exception e) {
					KLog.w(TAG, "onFinish Exception", e);
				}
			}
			KLog.w(TAG, "onFinish video_id:" + video_id + " status:" + status);
			// The finished id must leave the map before hasRunningTask runs. Otherwise the last
			// task would count itself and the all-complete broadcast would never go out.
			removeTask(video_id);
			if (mContext != null) {
				mContext.sendBroadcast(new Intent(ACTION_A_TASK_FINISH));
				// Zero means no task is queued or running. Example: with two downloads queued, the
				// first finish leaves size 1, and only the second finish sends ALL_TASK_COMPLETE.
				if (0 == hasRunningTask()) {
					mContext.sendBroadcast(new Intent(ACTION_ALL_TASK_COMPLETE));
				}
			}
		}
	};

	/* for exposed APIs */
	public synchronized int download(Context context, String video_id, String url, String vslTag, String name, int tsid) {
		// Returns 0 when the task is submitted, -1 when the id is already queued or running, and
		// -2 when no writable external storage is available.
		int res = 0;
		if (mFutures.containsKey(video_id)) {
			res = -1;
		} else {
			File save_folder = getSaveTarget(context, video_id, tsid);
			if (null == save_folder) {
				res = -2;
			} else {
				// save video info to DB before downloading
				insertVideoInfo2DB(context, video_id, url, vslTag, name, save_folder.getAbsolutePath(), tsid);
				// The row is written first so the new task can find its video info in the
				// database. The future is stored only after submit returns.
				DownloadThread downloader = new DownloadThread(context, video_id, String.valueOf(tsid), url, vslTag, save_folder,
						mDownloadListenerBridge);
				Future<?> future = mExecutorService.submit(downloader);
				KLog.i(TAG, "downloader(@" + downloader.hashCode() + ") has submit to ExecutorService");
				mFutures.put(video_id, future);
			}
		}
		return res;
	}

	/* for exposed APIs */
	public synchronized int resume(Context context, String video_id, String tsid) {

		// Returns -1 if the id is already tracked and 0 otherwise. Exceptions are logged, not
		// rethrown, so the return value can be 0 even when submitting did not happen.
		int res = 0;
		try {
			DebugLog.d(TAG, "download:resume(), contains?" + mFutures.containsKey(video_id) + ", size:" + mFutures.size());
			if (mFutures.containsKey(video_id)) {
				res = -1;
			} else {
				DebugLog.d(TAG, "download:resume:new_thread()");
				// Marks the row WAIT before submitting. This constructor takes no url or folder,
				// only the id and tsid, and passes tsid on as the string given.
				updateVideoStatus2DB(context, video_id, DOWNSTATUS.WAIT);
				DownloadThread downloader = new DownloadThread(context, video_id, tsid, mDownloadListenerBridge);
				Future<?> future = mExecutorService.submit(downloader);
				KLog.i(TAG, "download:(@" + downloader.hashCode() + ") has submit to ExecutorService");
				mFutures.put(video_id, future);
				if (mProgressReporter != null) {
					mProgressReporter.onResume(video_id, res);
				}
			}
		} catch (RemoteException e) {
			KLog.w(TAG, "resume RemoteException", e);
		} catch (Exception e) {
			KLog.w(TAG, "resume Exception", e);
		}
		return res;
	}

	/* for exposed APIs */
	public synchronized int resume_all(Context context) {

		// Every call to resume runs on the same monitor, which is reentrant. The returned count
		// covers only videos that resume returned 0 for, so already-tracked ids are skipped.
		int count = 0;
		JSONArray videos = fetchAllWaitingExceptionVideos(context);
		for (int i = 0; i < videos.length(); ++i) {
			JSONObject video = videos.optJSONObject(i);
			int ret = resume(context, video.optString("video_id"), video.optString("tsid"));
			if (0 == ret) {
				++count;
			}
		}
		return count;
	}

	/* for exposed APIs */
	public synchronized int delete(Context context, String video_id) {
		// Removing the future here keeps the bridge's later removeTask from finding the id.
		// cancel(true) interrupts the worker if the task has already started.
		if (mFutures.containsKey(video_id)) {
			Future<?> future = mFutures.remove(video_id);
			if (!(future.isDone() || future.isCancelled())) {
				future.cancel(true);
			}
		}
		// The folder path is read from the row before the row is deleted, because the row is its
		// only source here. A missing row or an empty target skips the folder removal.
		JSONObject video = queryVideoInfo(context, video_id);
		String target = (video == null) ? null : video.optString("target");
		if (target != null && target.length() > 0) {
			File remove_target = new File(target);
			FileUtil.deleteFolder(remove_target);
		}
		deleteVideoFromDB(context, video_id);

		// notify progress reporter with delete id and status
		if (mProgressReporter != null) {
			try {
				mProgressReporter.onDelete(video_id, 0);
			} catch (RemoteException e) {
				KLog.w(TAG, "onDelete RemoteException", e);
			} catch (Exception e) {
				KLog.w(TAG, "onDelete Exception", e);
			}
		}

		return 0;
	}

	/* for exposed APIs */
	public synchronized int pause(Context context, String video_id) {

		// manually cancel downloading thread and update status to database
		DebugLog.d(TAG, "download:pause()");
		// Removing the entry before cancelling means a finish event from the interrupted thread no
		// longer counts toward hasRunningTask.
		if (mFutures.containsKey(video_id)) {
			DebugLog.dfmt(TAG, "download:pause:cancel() remove %s", video_id);
			Future<?> future = mFutures.remove(video_id);
			if (future.isDone() || future.isCancelled()) {
				if (future.isDone()) {
					DebugLog.d(TAG, "download:pause:cancel() isDone()");
				}
				if (future.isCancelled()) {
					DebugLog.d(TAG, "download:pause:cancel() isCancelled()");
				}
			} else {
				boolean ret = future.cancel(true);
				DebugLog.d(TAG, "download:pause:cancel() isSuccess?" + ret);
			}
		} else {
			// No task runs for this id, so nothing is stopped: the shared static stop flag on
			// DownloadThread would stop whichever download checks it next.
			DebugLog.dfmt(TAG, "download:pause:cancel() no key %s", video_id);
		}
		// The PAUSE status is written and reported whether or not a task was tracked for this id.
		updateVideoStatus2DB(context, video_id, DOWNSTATUS.PAUSE);
		// notify progress reporter with pause id and status
		if (mProgressReporter != null) {
			try {
				mProgressReporter.onPaused(video_id, 0);
			} catch (RemoteException e) {
				KLog.w(TAG, "onPaused RemoteException", e);
			} catch (Exception e) {
				KLog.w(TAG, "onPaused Exception", e);
			}
		}

		return 0;
	}

	public synchronized int cancelAll(Context context) {

		int size = 0;
		// Only unfinished futures are cancelled, marked PAUSE and counted. Finished ones are
		// dropped by the clear below without any database change.
		Iterator<Map.Entry<String, Future<?>>> iter = mFutures.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Future<?>> entry = iter.next();
			Future<?> future = entry.getValue();
			String video_id = entry.getKey();
			if (!(future.isDone() || future.isCancelled())) {
				KLog.i(TAG, String.format("Cancel Task (%d) @%d: %s", size, future.hashCode(), video_id));
				future.cancel(true);
				updateVideoStatus2DB(context, video_id, DOWNSTATUS.PAUSE);
				++size;
			}
		}
		mFutures.clear();
		return size;
	}

	/**
	 * Same as cancelAll, but cancelled tasks are marked PAUSE_EXCEPTION, which is the status
	 * resume_all later picks up.
	 */
	public synchronized int cancelAllByException(Context context) {
		int size = 0;
		Iterator<Map.Entry<String, Future<?>>> iter = mFutures.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Future<?>> entry = iter.next();
			Future<?> future = entry.getValue();
			String video_id = entry.getKey();
			if (!(future.isDone() || future.isCancelled())) {
				KLog.i(TAG, String.format("Cancel Task (%d) @%d: %s", size, future.hashCode(), video_id));
				future.cancel(true);
				updateVideoStatus2DB(context, video_id, DOWNSTATUS.PAUSE_EXCEPTION);
				++size;
			}
		}
		mFutures.clear();
		return size;
	}

	/**
	 * Not synchronized. fetchAllWaitingVideos creates mVideoAdapter if needed, so the direct
	 * adapter call below has an adapter to use. Returns how many waiting rows were found in a
	 * status other than PAUSE.
	 */
	public int repairDownloadStatus(Context context) {

		int count = 0;
		JSONArray videos = fetchAllWaitingVideos(context);
		for (int i = 0; i < videos.length(); ++i) {
			JSONObject video = videos.optJSONObject(i);
			if (video.optInt("status") != DOWNSTATUS.PAUSE) {
				// Same bounded retry as the DB helpers: up to five attempts with 200 ms sleeps.
				for (int retry = 0;;) {
					try {
						mVideoAdapter.updateVideoStatus(video.optString("video_id"), DOWNSTATUS.PAUSE);
						break;
					} catch (SQLiteException e) {
						sleep(200);
						if (++retry >= MAX_RETRY_COUNT) {
							break;
						}
					}
				}
				++count;
			}
		}
		return count;
	}

	/**
	 * Returns null when the external storage root is missing or not writable. Otherwise it returns
	 * the offline folder plus tsid/video_id: tsid 3 and id "abc" give <offline folder>/3/abc. The
	 * folder itself is not created here.
	 */
	private File getSaveTarget(Context context, String video_id, int tsid) {
		File save_folder = null;
		File savePath = Environment.getExternalStorageDirectory();
		if (savePath.exists() && savePath.canWrite()) {
			MyApplication app = (MyApplication) context.getApplicationContext();
			File subFolder = app.getOfflineVideoFolder();
			save_folder = new File(subFolder, String.format("%d/%s", tsid, video_id));
		}
		return save_folder;
	}

	/**
	 * Called from the bridge on the executor thread, so it locks mSyncLock rather than being a
	 * synchronized method.
	 */
	private void removeTask(String task_id) {
		synchronized (mSyncLock) {
			if (mFutures.containsKey(task_id)) {
				mFutures.remove(task_id);
				KLog.w(TAG, "remove key " + task_id + " from mFutures");
			}
		}
	}

	public synchronized int hasRunningTask() {
		KLog.i(TAG, "Running task , mFutures.size:" + mFutures.size());
		return mFutures.size();
	}

	/**
	 * When callback is true, the result is also sent to the remote listener as a JSON string, or
	 * as an empty string if every retry failed and the result is null.
	 */
	public JSONArray fetchAllVideos(Context context, boolean callback) {
		if (mVideoAdapter == null) {
			mVideoAdapter = new VideoAdapter(context);
		}
		JSONArray result_json = null;
		// retry counts failures. Five failures sleep 300 ms each, about 1.5 s in total, before
		// giving up with null.
		for (int retry = 0;;) {
			try {
				result_json = mVideoAdapter.fetchAllVideos();
				break;
			} catch (SQLiteException e) {
				sleep(300);
				if (++retry >= MAX_RETRY_COUNT) {
					break;
				}
			}
		}
		if (mProgressReporter != null && callback) {
			try {
				mProgressReporter.onQueryFinish((result_json == null) ? "" : result_json.toString());
			} catch (RemoteException e) {
				KLog.w(TAG, "onQueryFinish RemoteException", e);
			} catch (Exception e) {
				KLog.w(TAG, "onQueryFinish Exception", e);
			}
		}

		return result_json;
	}

	/**
	 * Returns null rather than an empty array after five failed attempts.
	 */
	private JSONArray fetchAllWaitingVideos(Context context) {
		if (mVideoAdapter == null) {
			mVideoAdapter = new VideoAdapter(context);
		}
		JSONArray result_json = null;
		for (int retry = 0;;) {
			try {
				result_json = mVideoAdapter.fetchWaitingVideos();
				break;
			} catch (SQLiteException e) {
				sleep(300);
				if (++retry >= MAX_RETRY_COUNT) {
					break;
				}
			}
		}
		return result_json;
	}

	/**
	 * Source list for resume_all: videos waiting to resume after an exception.
	 */
	private JSONArray fetchAllWaitingExceptionVideos(Context context) {
		if (mVideoAdapter == null) {
			mVideoAdapter = new VideoAdapter(context);
		}
		JSONArray result_json = null;
		for (int retry = 0;;) {
			try {
				result_json = mVideoAdapter.fetchWaitingExceptionVideos();
				break;
			} catch (SQLiteException e) {
				sleep(300);
				if (++retry >= MAX_RETRY_COUNT) {
					break;
				}
			}
		}
		return result_json;
	}

	/**
	 * Returns null if the adapter finds no row or if all five attempts fail.
	 */
	private JSONObject queryVideoInfo(Context context, String video_id) {
		if (mVideoAdapter == null) {
			mVideoAdapter = new VideoAdapter(context);
		}
		JSONObject result_json = null;
		for (int retry = 0;;) {
			try {
				result_json = mVideoAdapter.queryVideoById(video_id);
				break;
			} catch (SQLiteException e) {
				sleep(200);
				if (++retry >= MAX_RETRY_COUNT) {
					break;
				}
			}
		}

		return result_json;
	}

	/*
	 * 所有访问数据库的函数在SQLiteException时最多尝试5次
	 */
	/**
	 * 将视频信息插入数据库中
	 * 
	 * @param context
	 * @param video_id
	 * @param url
	 * @param vslTag
	 * @param name
	 * @param target
	 * @param tsid
	 * @return id
	 */
	private long insertVideoInfo2DB(Context context, String video_id, String url, String vslTag, String name, String target, int tsid) {
		if (mVideoAdapter == null) {
			mVideoAdapter = new VideoAdapter(context);
		}

		long id = 0;
		for (int retry = 0;;) {
			try {
				id = mVideoAdapter.insertVideo(video_id, url, vslTag, name, target, tsid);
				break;
			} catch (SQLiteException e) {
				sleep(200);
				if (++retry >= MAX_RETRY_COUNT) {
					break;
				}
			}
		}
		KLog.i(TAG, "insert data to video_cache table, return id: " + id);

		return id;
	}

	/**
	 * 更新数据库中的视频状态
	 * 
	 * @param context
	 * @param video_id
	 * @param status
	 */
	private int updateVideoStatus2DB(Context context, String video_id, int status) {
		KLog.i(TAG, "updateVideoStatus2DB, video_id: " + video_id + "; status: " + status);

		if (mVideoAdapter == null) {
			mVideoAdapter = new VideoAdapter(context);
		}
		int ret = 0;
		for (int retry = 0;;) {
			try {
				ret = mVideoAdapter.updateVideoStatus(video_id, status);
				break;
			} catch (SQLiteException e) {
				sleep(200);
				if (++retry >= MAX_RETRY_COUNT) {
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * The adapter's result is not read, so this always returns 0.
	 */
	private int deleteVideoFromDB(Context context, String video_id) {
		if (mVideoAdapter == null) {
			mVideoAdapter = new VideoAdapter(context);
		}
		int ret = 0;
		for (int retry = 0;;) {
			try {
				mVideoAdapter.deleteVideo(video_id);
				break;
			} catch (SQLiteException e) {
				sleep(200);
				if (++retry >= MAX_RETRY_COUNT) {
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * 更新数据库分片表的状态
	 * 
	 * @param context
	 * @param video_id
	 * @param vindex
	 * @param current_offset
	 * @param status
	 */
	private int updatePartOfTask2DB(Context context, String video_id, int vindex, long current_offset, int status) {
		if (mVideoAdapter == null) {
			mVideoAdapter = new VideoAdapter(context);
		}
		int ret = 0;
		for (int retry = 0;;) {
			try {
				mVideoAdapter.updateFragmentInfo(video_id, vindex, current_offset, status);
				break;
			} catch (SQLiteException e) {
				sleep(200);
				if (++retry >= MAX_RETRY_COUNT) {
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * An interrupt ends the wait early and is logged nowhere. The caller's retry loop simply goes
	 * on.
	 */
	private void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
		}
	}
}
