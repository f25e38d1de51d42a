/*
 * Shows a pager of television snapshots taken at evenly spaced moments around a reference time,
 * and lets the user pick one or up to four of them for a new post. TaskCreator reads the
 * server-tuned range and interval from preferences, sizes the pager and queues the first
 * downloads. TaskDownloader then drains the shared task queue in the background, guarded by mLock.
 * For each task it asks the server for a snapshot at a computed time, downloads the image into the
 * cache and reports back on the UI thread through publishProgress. Page selection queues the
 * neighbouring snapshots, and a retake, reached by button or by a shake, rebuilds everything from
 * a fresh current time.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.ImagePagerAdapter;
import com.drarivik.zhuhai.k8.detector.ShakeDetector;
import com.drarivik.zhuhai.k8.manager.ImageCutManager;
import com.drarivik.zhuhai.k8.utils.ImageDownloader;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class TakeSnapshotAct extends BaseActivity
{
	private static final String 	TAG = "TakeSnapshot";
	/**
	 * Each pop of a task increments its retry count, and the pop that reaches this value marks it
	 * failed without a request, so a task gets at most four server requests.
	 */
	private static final int 		MAX_RETRY_COUNT = 5;
	/**
	 * Upper bound on the number of snapshots when the count comes from the left and right ranges
	 * rather than from infinite_snapshot_range.
	 */
	private static final int 		MAX_CALIBRATE_COUNT = 50000;
	/**
	 * Limit enforced in onChoosed; it is also shown in the info bar.
	 */
	private static final int		MAX_CHOOSABLE_PICTURE_COUNT = 4;
	
	/**
	 * Server-corrected base time in epoch milliseconds: the current time plus the server and area
	 * offsets. Each task time is added to it.
	 */
	private long 					mStandTime = 0;      //1970-01-01 00:00:00:000
	private int						 mLeftCnt = 0;		//参考点左侧的截图数量
	private int						 mRightCnt = 0; 	//参考点右侧的截图数量
	private int						 mTotalPicCount = 0;
	
	/**
	 * Task index (0-based) of the snapshot taken exactly at mStandTime; pager page mReferencePos +
	 * 1 shows it because page 0 is padding.
	 */
	private int 					 mReferencePos = 0;
	
	//任务执行
	private TaskDownloader 			mDownloader;
	private TaskCreator 			mTaskCreator;
	/**
	 * Task indices (pager position minus one) waiting for download, shared with the background
	 * thread and changed under mLock.
	 */
	private List<Integer> 			mTaskQueue;
	/**
	 * Per-index download state, kept across requeues so retry counts and Finish status survive; it
	 * is cleared only when a new TaskCreator is built.
	 */
	private HashMap<Integer, TaskItem> mDownloadTasks;
	/**
	 * Pager position of the reference snapshot; the time indicator measures offsets from it.
	 */
	private int						mInitializeIndex = 0;
	/**
	 * Last page handled by onPageSelected, which compares against it to decide the scroll
	 * direction and which neighbours to prefetch.
	 */
	private int						mLastChoosedPicIndex = 0;
    /**
     * Set to false only in onCreate, so server offsets are read once per activity and a retake
     * recomputes mStandTime itself.
     */
    private boolean					mDataReady;

	//交互控件相关
	private ViewPager				mImageViewPager;
	/**
	 * Holds mTotalPicCount + 2 pages: the first and last are padding that onPageSelected bounces
	 * away from.
	 */
	private ImagePagerAdapter		mAdapter;
	
	private LinearLayout			mChoosedThumbContainer;
	private LinearLayout			mChooseInfoContainer;
	private LayoutInflater			mInflate;
	private Button					mCombineBtn;
	private Button					mCancelBtn;
	private Button					mReTakePictureBtn;
	
	private TextView				mCurrentProgramCtrl;		//当前节目
	private TextView				mPageIndicatorTime;			//时间指示器（几秒前|后）
	private TextView				mMaxChooseCount; 			//最多可选择图片数量
	private TextView				mChoosedCount;   			//已经选择图片数量
	
	//辅助数据
	private long						mBeginRequestSnapshot;
	/**
	 * Zero means no snapshot has been reported yet for the current round; reportIfNeed fills it on
	 * the first success.
	 */
	private long					mEndRequestSnapshot;
	private Toast						mToast;
	
	//缓存相关
	private WeiKanBitmapCache 	mImageCache;

	//具体业务逻辑相关
	private List<Integer>			mChoosedPicture;
	/**
	 * Lets the title "next" button and the combine/retake buttons appear on the first successful
	 * download only.
	 */
	private boolean					mIsFirstPictureDownload;
	private boolean					mIsMultiChooseMode;
	/**
	 * Server clock offset read from preferences; it is added to mCurrentTime and also passed to
	 * the snapshot request.
	 */
	private long					mServerOffsetTime;
	private long					mAreaOffsetTime;
	private long					mCurrentTime;        //本地时间
	private int						mCId;		//频道ID
	private int						mAction;	//0 -正常进入,1 -当前直播节目未播出,2 -当前节目已播完
	/**
	 * Milliseconds between neighbouring snapshots, read from preferences by TaskCreator and used
	 * to turn indices into times and server delays into page offsets.
	 */
	private int						mInterval;
	private ShakeDetector			mShakeDetector;
	private String mChannel;	//传输过来的频道名称，UI显示用
	private String mProgram;	//传输过来的节目表名称，UI显示用
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the screen awake while snapshots load and the user browses them.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.act_take_snapshot);
        setTitle("电视截图");
        
        Intent _intent = getIntent();
        if (_intent != null)
        {
        	// The snapshot moment defaults to now when the caller supplies no time.
        	mCurrentTime = _intent.getLongExtra("current_time", System.currentTimeMillis());
        	mAction = _intent.getIntExtra("action", 0);
        	
        	String data = _intent.getStringExtra("obj");
        	JSONObject json = JSONParser.parseFromString(data);
        	if (json != null)
        	{
        		mCId = json.optInt("cid");
        		mChannel = json.optString("channel");
        		mProgram = json.optString("program");
        	}
        }

    	// Forces the first TaskDownloader to read the server offset before it computes any
    	// snapshot time.
    	mDataReady = false;
    	mShakeDetector = new ShakeDetector(this);
		
    	// Controls must exist before initData, because TaskCreator.onPreExecute hides buttons and
    	// onPostExecute sets the pager adapter.
    	initCtrls();    	
		initData();
	}

	@Override
	protected void onPause()
	{
		// 记得注销掉
		if (mShakeDetector != null)
		{
			// Stops shake detection while the activity is not visible; onResume registers the
			// listener again.
			mShakeDetector.unregisterOnShakeListener(mShakeListener);
			mShakeDetector.stop();
		}
		
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		//摇手机实现重截图操作
        if (mShakeDetector != null && mShakeListener != null)
        {
        	mShakeDetector.registerOnShakeListener(mShakeListener);
        	mShakeDetector.start();
        }
	}

	@Override
	public void onBackPressed() {
		// Cancels both background tasks so no more downloads or UI updates run after leaving;
		// cancel(true) also interrupts the worker thread.
		if (mDownloader != null && mDownloader.getStatus() == AsyncTask.Status.RUNNING)
		{
			mDownloader.cancel(true);
		}
		
		if (mTaskCreator != null && mTaskCreator.getStatus() == AsyncTask.Status.RUNNING)
		{
			mTaskCreator.cancel(true);
		}
		
		super.onBackPressed();
	}



	private void initCtrls()
	{
		setLeftBtnOfTitle(this.getString(R.string.btnBack), R.drawable.xbg_btn_back, mOnClickListener);
		setRightBtnOfTitle(this.getString(R.string.btn_next_step), R.drawable.xbg_reply_btn, mOnClickListener);
		// The "next" button stays hidden until the first snapshot downloads.
		hideRightBtnOfTitle();
		
		mInflate = LayoutInflater.from(this);
		mImageViewPager = (ViewPager) this.findViewById(R.id.image_viewpager);
		mImageViewPager.setOnPageChangeListener(mOnPageChangeListener);
		
		mPageIndicatorTime = (TextView) this.findViewById(R.id.page_indicator_time);
		
		mCurrentProgramCtrl = (TextView) this.findViewById(R.id.program);
		mCurrentProgramCtrl.setText(mChannel + " - " + mProgram);
		
		mChoosedThumbContainer = (LinearLayout) this.findViewById(R.id.choosed_snapshot_container);
		mChoosedThumbContainer.setVisibility(View.INVISIBLE);
		
		mChooseInfoContainer = (LinearLayout) this.findViewById(R.id.choose_info_container);
		mChooseInfoContainer.setVisibility(View.INVISIBLE);
		
		mCombineBtn = (Button) this.findViewById(R.id.btn_combine_picture);
		mCombineBtn.setOnClickListener(mOnClickListener);
		
		mCancelBtn = (Button) this.findViewById(R.id.btn_cancel);
		mCancelBtn.setOnClickListener(mOnClickListener);
		
		mReTakePictureBtn = (Button) this.findViewById(R.id.btn_retake_picture);
		mReTakePictureBtn.setOnClickListener(mOnClickListener);
		
		mChoosedCount =(TextView) this.findViewById(R.id.choosed_count);
		
		mMaxChooseCount = (TextView) this.findViewById(R.id.max_choose_count);
		mMaxChooseCount.setText(String.valueOf(MAX_CHOOSABLE_PICTURE_COUNT));
		
		// A non-zero action means the requested programme was replaced; the notice is posted one
		// second later, and the flag is reset so it shows only once.
		if (mAction != 0)
		{
			mMaxChooseCount.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					String msg = "";
					if (mAction == 1)
					{
						msg = "该节目尚未播出，正截取该频道当前节目...";
					}
					else if (mAction == 2)
					{
						msg = "该节目已播完，正截取下一个节目...";
					}

					if (msg != null && msg.length() > 0)
					{
						Toast.makeText(mMaxChooseCount.getContext(), msg, Toast.LENGTH_LONG).show();
					}
					
					mAction = 0;
				}
			}, 1000);
		}
	}
	
	private void initData()
	{
		if (mChoosedPicture == null)
		{
			mChoosedPicture = new ArrayList<Integer>();
		}
		
		if (mImageCache == null)
		{
			mImageCache = WeiKanBitmapCache.getInstance();
		}
		
		// Cancels any running round before starting a new one; the download loop checks
		// isCancelled at the top of each pass.
		if (mDownloader != null && mDownloader.getStatus() == AsyncTask.Status.RUNNING)
		{
			mDownloader.cancel(true);
		}
		
		if (mTaskCreator != null && mTaskCreator.getStatus() == AsyncTask.Status.RUNNING)
		{
			mTaskCreator.cancel(true);
		}
		
		// A fresh TaskCreator is needed each time because an AsyncTask can execute only once.
		mTaskCreator = new TaskCreator(this);
		mTaskCreator.execute();
	}

	/**
	 * Queues one task index for download, rejecting indices outside [0, mTotalPicCount), indices
	 * already queued, and tasks that are running or finished. The whole check-and-add runs under
	 * mLock because the downloader thread removes from the same queue.
	 */
	private void addTask2Queue(Integer index, boolean autoStartup)
	{
		synchronized (mLock) 
		{
			KLog.d(TAG, "try add to queue: " + index);
			
			if (index < 0 || index >= mTotalPicCount)
			{
				KLog.d(TAG, String.format("add fail, not in range[0, %d): %d", mTotalPicCount, index));
				return ;
			}
			
			if (mTaskQueue.contains(index))
			{
				KLog.d(TAG, "add fail, has in task queue: " + index);
				return ;
			}
			
			TaskItem item = mDownloadTasks.get(index);
			if (item != null && (item.status == TaskStatus.Running || item.status == TaskStatus.Finish))
			{
				KLog.d(TAG, "add fail: " + index + ", status: " + item.status);
				return ;
			}
			else if (item != null && item.status == TaskStatus.Error)
			{
				// A task that used up its retries is given a fresh start when it is asked for
				// again, for example when the user scrolls back to it.
				item.status = TaskStatus.Unknown;
				item.retry_count = 0;
			}
			
			/*
			 * 当后台下载线程不存在，同时需要保证下载线程可以继续工作的情况下，
			 * 可以重新创建并启动下载线程
			 */
			if (autoStartup && (mDownloader == null || mDownloader.isCancelled() || mDownloader.getStatus() != AsyncTask.Status.RUNNING))
			{
				KLog.i(TAG, "mDownloader == null ? " + (mDownloader == null ? "True" : "False, Status: " 
						+ mDownloader.getStatus() + ", Cancelled: " + mDownloader.isCancelled()));
				
				// Starts a new downloader only if none is running, since the old one exits after
				// about a second with an empty queue.
				mDownloader = new TaskDownloader(this);
				mDownloader.execute();
			}
			
			mTaskQueue.add(index);
			KLog.d(TAG, "add to queue: " + index);
		}
	}
	
	/**
	 * Default form, used by page navigation: queues the task and restarts the downloader if it has
	 * stopped.
	 */
	private void addTask2Queue(Integer index)
	{
		addTask2Queue(index, true);
	}
	
	/**
	 * Restarts the snapshot round from the present moment; mStandTime is recomputed here because
	 * readyDataIfNeed runs only once per activity.
	 */
	private void reTakePicture()
	{
		KLog.i(TAG, "reTakePicture");
		
		mCurrentTime = System.currentTimeMillis();
		mStandTime = mCurrentTime + (mServerOffsetTime + mAreaOffsetTime);
		
		clearAllChoosed();
		initData();
		
		showToast("正在重新截图");
		hideRightBtnOfTitle();
	}

	/**
	 * Leaves multi-choose: restores the single-mode buttons, removes the thumbnails and clears
	 * each chosen page's select_state in the adapter.
	 */
	private void clearAllChoosed()
	{
		mCombineBtn.setVisibility(View.VISIBLE);
		mReTakePictureBtn.setVisibility(View.VISIBLE);
		mCancelBtn.setVisibility(View.INVISIBLE);
		mChooseInfoContainer.setVisibility(View.INVISIBLE);
		mChoosedThumbContainer.setVisibility(View.INVISIBLE);
		mChoosedThumbContainer.removeAllViews();
		
		if (mAdapter != null)
		{
			mAdapter.setMultiChoosable(false);
		}
		// Each chosen entry is a pager position, so it is passed straight to the adapter.
		for (int index : mChoosedPicture)
		{
			HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItemByPosition(index);
			item.put("select_state", false);
			mAdapter.updateItem(index, item, false);
		}
		
		mChoosedPicture.clear();
		mChoosedCount.setText("0");
	}
	
	/**
	 * Restores the "next" button that enableMultiChoose hid, then resets the selection.
	 */
	private void cancelMultiChoose()
	{
		setRightBtnOfTitle("下一步", R.drawable.xbg_reply_btn, mOnClickListener);
		
		clearAllChoosed();
		
		mIsMultiChooseMode = false;
	}
	
	/**
	 * The "next" button stays hidden until onChoosed adds the first picture.
	 */
	private void enableMultiChoose()
	{
		hideRightBtnOfTitle();
		mCombineBtn.setVisibility(View.INVISIBLE);
		mReTakePictureBtn.setVisibility(View.INVISIBLE);
		mCancelBtn.setVisibility(View.VISIBLE);
		mChooseInfoContainer.setVisibility(View.VISIBLE);
		mChoosedThumbContainer.setVisibility(View.VISIBLE);
		
		mAdapter.setMultiChoosable(true);
		mIsMultiChooseMode = true;
	}
	
	/**
	 * 发表新话题前，先停止后台下载任务
	 */
	private void ready2updateThread()
	{
		// Stops downloading before leaving for the post screen so the background thread does not
		// keep updating this pager.
		if (mDownloader != null && mDownloader.getStatus() == AsyncTask.Status.RUNNING)
		{
			mDownloader.cancel(true);
		}
		
		if (mTaskCreator != null && mTaskCreator.getStatus() == AsyncTask.Status.RUNNING)
		{
			mTaskCreator.cancel(true);
		}
		
		// In multi-choose mode an empty selection only warns; in single mode the current page is
		// used.
		if (mIsMultiChooseMode && mChoosedPicture.size() == 0)
		{
			Toast.makeText(this, "请先选择图片，再发表", Toast.LENGTH_SHORT).show();
		}
		else
		{
			String data = this.getIntent().getStringExtra("obj");
			
			ArrayList<String> pics = new ArrayList<String>();
			
			// Picture ids are gathered in the order they were chosen; positions without an item
			// are skipped.
			if (mIsMultiChooseMode)
			{
				for (int index : mChoosedPicture)
				{
					HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItemByPosition(index);
					if (item != null)
					{
						String pic_id = (String) item.get("pic_id");
						pics.add(pic_id);
					}
				}
			}
			else
			{
				// Single mode posts whatever page is visible; a page with no download yet has no
				// pic_id, so a null can be added.
				int pos = mImageViewPager.getCurrentItem();
				HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItemByPosition(pos);
				if (item != null)
				{
					String pic_id = (String) item.get("pic_id");
					pics.add(pic_id);
				}
			}
	
			// The post screen receives the original "obj" extra, the mode flag and the picture
			// ids.
			if (pics.size() > 0)
			{
				Intent intent = new Intent(this, UpdateThreadAct.class);
				intent.putExtra("obj", data);
				intent.putExtra("title", "发表新话题");
				intent.putExtra("is_combine_mode", mIsMultiChooseMode);
				intent.putStringArrayListExtra("combine_picIds", pics);
				intent.putExtra("jump_to_activity", HouseAct.class.getName());
				startActivity(intent);
			}
			else
			{
				Toast.makeText(this, "请至少选择一张截图", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Reports timing and screen data once per round, on the first successful download; it runs on
	 * the downloader thread.
	 */
	private void reportIfNeed()
	{
		if (mEndRequestSnapshot == 0)
		{
			mEndRequestSnapshot = System.currentTimeMillis();
			
			DisplayMetrics mMetrics = new DisplayMetrics();
			mMetrics = getResources().getDisplayMetrics(); 
			int _width = mMetrics.widthPixels;
			int _height = mMetrics.heightPixels;
			// Packs height in the high 16 bits and width in the low 16, e.g. 1280 by 720 gives
			// 1280 × 65536 + 720 = 83886800.
			int screen = (_height << 16)|_width;
			
			InfocUtil.report_snapshot_result(
					(int)mAreaOffsetTime, 
					(int)(mEndRequestSnapshot - mBeginRequestSnapshot), 
					-1,
					-1,
					mCId, //频道ID 
					screen,  //屏幕高宽
					mLeftCnt + mRightCnt + 1);
		}
	}
	
	/**
	 * Cancels the previous toast so rapid messages replace each other rather than queueing.
	 */
	private void showToast(String content)
	{
		if (mToast != null)
		{
			mToast.cancel();
		}
		
		mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	
	/**
	 * Unknown means the task may be queued again, Running and Finish block requeueing, and Error
	 * marks retries used up.
	 */
	private enum TaskStatus
	{
		Unknown,
		Running,
		Finish,
		Error
	}
	
	/**
	 * Download state for one task index, kept in mDownloadTasks.
	 */
	private class TaskItem
	{
		/**
		 * Offset in milliseconds from mStandTime, negative left of the reference snapshot.
		 */
		long time;
		TaskStatus status;
		int retry_count;
		
		public TaskItem(long startTime, int retryCount)
		{
			time = startTime;
			// The retry count always starts at zero, whatever the second argument is.
			retry_count = 0;
			status = TaskStatus.Unknown;
		}
	}
	
	/**
	 * Resets the task state, then reads the range settings on a worker thread and sets up the
	 * pager on the UI thread.
	 */
	private class TaskCreator extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Fallbacks when the server preferences lack a value: one second apart, nine snapshots
		 * before the reference and five after.
		 */
		private static final int 		DEFAULT_INTERVAL = 1000;
		private static final int 		DEFAULT_LEFT_RANGE = 9;
		private static final int		DEFAULT_RIGHT_RANGE = 5;
		
		private Context 				mContext;
		
		/**
		 * Runs on the caller's thread, before execute, so the old queue and task map are empty
		 * before any new download is queued.
		 */
		public TaskCreator(Context context) 
		{
			KLog.i(TAG, "new TaskCreator(): " + this.toString());
			
			mContext = context;
			
			synchronized (mLock) 
			{
				if (mTaskQueue == null)
				{
					mTaskQueue = new ArrayList<Integer>();
				}
				else
				{
					mTaskQueue.clear();
				}
			}
			
			if (mDownloadTasks == null)
			{
				mDownloadTasks = new HashMap<Integer, TaskItem>();
			}
			else
			{
				mDownloadTasks.clear();
			}
			
			mIsFirstPictureDownload = true;
			mIsMultiChooseMode = false;
			mReferencePos = 0;
		}

		@Override
		protected void onPreExecute() 
		{
			// Hides actions that need a downloaded picture until the first success shows them
			// again.
			hideRightBtnOfTitle();
			mCombineBtn.setVisibility(View.INVISIBLE);
			mReTakePictureBtn.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Computes mTotalPicCount and mReferencePos from preferences. With the defaults, 9 + 5 + 1
		 * = 15 snapshots and the reference sits at index 9.
		 */
		@Override
		protected Void doInBackground(Void... params) 
		{
			KLog.d(TAG, "TaskCreator.doInBackground()");
			
			SharedPreferences pref = MyApplication.Instance().getServerStatePref();
			mInterval = pref.getInt("imgsvr_interval", DEFAULT_INTERVAL);
			mLeftCnt = pref.getInt("imgsvr_max_left_range", DEFAULT_LEFT_RANGE);
			mRightCnt = pref.getInt("imgsvr_max_right_range", DEFAULT_RIGHT_RANGE);
			
			// A positive infinite_snapshot_range replaces the left/right settings: the total is
			// that value and each side gets half, rounded down.
			int infinite_snapshot_range = pref.getInt("infinite_snapshot_range", 0);
			if (infinite_snapshot_range > 0)
			{
				mTotalPicCount = infinite_snapshot_range;
				mLeftCnt = mRightCnt = infinite_snapshot_range / 2;
			}
			else
			{
				// The cap only matters for large ranges, e.g. 40000 left and 20000 right give
				// 60001, clamped to 50000.
				mTotalPicCount = Math.min(mLeftCnt + mRightCnt + 1, MAX_CALIBRATE_COUNT);
			}
			
			// Only reached when the ranges do not fit the total: an even infinite range (10 gives
			// 5 + 5 + 1 = 11), or a capped total.
			int tmp_mid = (mTotalPicCount + 1) / 2;
			// When everything fits, the reference sits right after the left snapshots. Otherwise
			// it centres, or keeps the short side whole: 40000/20000 capped at 50000 gives tmp_mid
			// 25000 and reference 50000 − 20000 − 1 = 29999.
			if (mLeftCnt + mRightCnt + 1 <= mTotalPicCount)
			{
				mReferencePos = mLeftCnt;
			}
			else
			{
				if (mLeftCnt >= tmp_mid && mRightCnt >= tmp_mid)
				{
					mReferencePos = tmp_mid;
				}
				else if (mLeftCnt < tmp_mid)
				{
					mReferencePos = mLeftCnt;
				}
				else
				{
					mReferencePos = mTotalPicCount - mRightCnt - 1;
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			KLog.d(TAG, "TaskCreator.onPostExecute()");
			
			super.onPostExecute(result);
			
			// Pager position of the reference: task index plus one for the leading padding page.
			mInitializeIndex = 1 + mReferencePos;
			
			if (mAdapter == null)
			{
				// Two extra pages are the padding entries at both ends.
				mAdapter = new ImagePagerAdapter(mContext, mTotalPicCount + 2, mOnPageEventListener);
				mImageViewPager.setAdapter(mAdapter);
			}
			else
			{
				mAdapter.updateData(mTotalPicCount + 2);
			}
			
			// Set before setCurrentItem so onPageSelected sees no scroll and queues the current
			// page and both neighbours.
			mLastChoosedPicIndex = mInitializeIndex;
			mImageViewPager.setCurrentItem(mInitializeIndex);
			// Queues the reference task first, then the page to its left, then the page to its
			// right (task indices are page minus one).
			addTask2Queue(mInitializeIndex - 1);
			addTask2Queue(mInitializeIndex - 2);
			addTask2Queue(mInitializeIndex);
			
			mEndRequestSnapshot = 0;
			mBeginRequestSnapshot = System.currentTimeMillis();
		}
	}
	
	/*
	 * Task Downloader background
	 */
	private class TaskDownloader extends AsyncTask<Void, HashMap<String, Object>, Void> {
		
		/**
		 * Codes passed from download to onProgressUpdate in the "flag" entry.
		 */
		private static final int RS_CODE_SUCCESS = 0;
		private static final int RS_CODE_DELAY_ERROR = 1;
		private static final int RS_CODE_UNKNOW_ERROR = 2;
		private static final int RS_CODE_DOWNLOAD_FAILED = 3;
		private static final int RS_CODE_READY_ERROR = -1;
		
		/**
		 * Number of 100 ms waits on an empty queue (about one second) before the downloader ends.
		 */
		private static final int MAX_RETYR_COUNT_WHEN_NO_TASK = 10;
		
		private Context mContext;
		private int mRetryCountWhenNoTask;
		
		public TaskDownloader(Context context){
			KLog.i(TAG, "new TaskDownloader(): " + this.toString());
			
			this.mContext = context;
		}

		/**
		 * Reads the time offsets once, then downloads until the queue stays empty or the task is
		 * cancelled.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			readyDataIfNeed();
			download();
			return null;
		}
		
		@Override
		protected void onCancelled() {
			KLog.i(TAG, "onCancelled(): " + this.toString());
			super.onCancelled();
		}

		/**
		 * Runs on the UI thread. The "index" entry is a pager position for every code except the
		 * delay code, which carries the task index.
		 */
		@Override
		protected void onProgressUpdate(HashMap<String, Object>... values) 
		{
			HashMap<String, Object> p = values[0];
			
			int flag = (Integer)p.get("flag");
			switch (flag) 
			{
			case RS_CODE_READY_ERROR:
			{
				KLog.w(TAG, "initialize environment failed");
				showToast("部分信息获取失败，可能造成截图不精准");
				break;
			}
			case RS_CODE_DELAY_ERROR:
			{
				int delay = (Integer)p.get("delay");
				// The server's delay in milliseconds becomes whole pages, e.g. 3500 ms at 1000 ms
				// interval moves three pages left, from position 10 to 7.
				int offset = delay / mInterval;
				// Set before setCurrentItem so onPageSelected treats the new page as unchanged and
				// queues it with both neighbours.
				mLastChoosedPicIndex = mImageViewPager.getCurrentItem() - offset;
				mImageViewPager.setCurrentItem(mLastChoosedPicIndex);
				if (offset == 0)
				{
					// The page does not change, so onPageSelected will not re-queue it.
					addTask2Queue(mLastChoosedPicIndex - 1);
					addTask2Queue(mLastChoosedPicIndex - 2);
					addTask2Queue(mLastChoosedPicIndex);
				}

				int index = (Integer)p.get("index");
				KLog.w(TAG, "download fail: RS_CODE_DELAY_ERROR, delay: " + delay + "; index: " + index);
				break;
			}
			case RS_CODE_UNKNOW_ERROR:
			{
				int index = (Integer)p.get("index");
				// Converts the page back to a task index and requeues it without starting a new
				// downloader, since this one is still in its loop.
				addTask2Queue(index - 1, false);
				KLog.w(TAG, "download fail: RS_CODE_UNKNOW_ERROR, index: " + index);
				break;
			}
			case RS_CODE_SUCCESS:
			{
				int index = (Integer)p.get("index");
				String pic_id = (String)p.get("pic_id");
				
				KLog.d(TAG, "success, add new item to pager, index: " + index + "; pic_id: " + pic_id);
				
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("error", false);
				item.put("pic_id", pic_id);
				mAdapter.updateItem(index, item);

				// The first success enables posting; the combine and retake buttons stay hidden if
				// the user is already choosing several.
				if (mIsFirstPictureDownload)
				{
					setRightBtnOfTitle("下一步", R.drawable.xbg_reply_btn, mOnClickListener);
					
					if (!mIsMultiChooseMode)
					{
						mReTakePictureBtn.setVisibility(View.VISIBLE);
						mCombineBtn.setVisibility(View.VISIBLE);
					}
					
					mIsFirstPictureDownload = false;
				}
				break;
			}
			case RS_CODE_DOWNLOAD_FAILED:
			{
				int index = (Integer)p.get("index");
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("error", true);
				mAdapter.updateItem(index, item);
				
				KLog.w(TAG, "download fail: RS_CODE_DOWNLOAD_FAILED, index: " + index);
				break;
			}
			default:
				break;
			}
		}
		
		/**
		 * Interruption from cancel(true) is only logged.
		 */
		private void sleep(long sleepTime)
		{
			try 
			{
				Thread.sleep(sleepTime);
			} 
			catch (InterruptedException e) {
				KLog.e(TAG, e.getMessage(),e);
			}
		}
		
		private void readyDataIfNeed()
		{
			// Runs once per activity; later rounds keep the stored offsets and reTakePicture sets
			// mStandTime directly.
			if (!mDataReady)
			{
				SharedPreferences pref = MyApplication.Instance().getServerStatePref();
				mServerOffsetTime = pref.getLong("server_offset_time", 0);
				mAreaOffsetTime = 0;
                
        		// The area offset is zero here, so only the server offset shifts the time.
        		mStandTime = mCurrentTime + (mServerOffsetTime + mAreaOffsetTime);
                mDataReady = true;
			}
		}
		
		/**
		 * Each pass pops one task under mLock, requests its snapshot and publishes the result;
		 * failures set the status back to Unknown so the task can be queued again.
		 */
		private void download()
		{
			while (!isCancelled())
			{
				// Waits up to about one second for new work; the counter resets only when work is
				// found.
				while ((mTaskQueue == null || mTaskQueue.size() == 0) && mRetryCountWhenNoTask < MAX_RETYR_COUNT_WHEN_NO_TASK)
				{
					try 
					{
						Thread.sleep(100);
						++mRetryCountWhenNoTask;
					} 
					catch (InterruptedException e) 
					{
					}
				}
				
				if (mTaskQueue != null && mTaskQueue.size() > 0)
				{
					mRetryCountWhenNoTask = 0;
				}
				else
				{
					break;
				}

				Integer index;
				TaskItem task;
				synchronized (mLock) 
				{
					// The queue is non-empty here, but removal runs under mLock because the UI
					// thread may clear or add entries.
					index = mTaskQueue.remove(0);
					if (mDownloadTasks.containsKey(index))
					{
						task = mDownloadTasks.get(index);
					}
					else
					{
						// Time offset for the task, e.g. index 7 with reference 9 and interval
						// 1000 gives −2000 ms.
						task = new TaskItem(mInterval * (index - mReferencePos), 0);
						mDownloadTasks.put(index, task);
					}
					
					task.status = TaskStatus.Running;
					// Counts every attempt, including requeues after server or network errors.
					task.retry_count++;
					
					// After four attempts the task is marked failed, and the page is told to show
					// an error instead of waiting.
					if (task.retry_count >= MAX_RETRY_COUNT)
					{
						task.status = TaskStatus.Error;
						HashMap<String, Object> p = new HashMap<String, Object>();
						p.put("flag", RS_CODE_DOWNLOAD_FAILED);
						p.put("index", index + 1);
						publishProgress(p);
						continue;
					}
				}
				
				try 
				{
					// Absolute snapshot time sent to the server.
					long _time = mStandTime + task.time;
					KLog.d(TAG, "imageCut: " + task.time + "; index: " + index + "; ThreadId: " + this.hashCode()); 
					
					/*
					 * 下载服务器处理任务
					 */
					String json = ImageCutManager.restoreSnapshotInfo(
									mContext, mCId, mServerOffsetTime, mAreaOffsetTime, _time);
					JSONObject ret = JSONParser.parseFromString(json);
					if (ret != null)
					{
						int error_code = ret.optInt("ret");
						JSONObject data = ret.optJSONObject("data");
						if (error_code == 0)
						{
							String pic_id = data.optString("pic_id");
							
							boolean isSuccess = true;
							
							File cacheFilePath = MyApplication.Instance().getPicCacheFolder(CONST.PIC_SIZE.normal); 
							File pic_file = new File(cacheFilePath, pic_id + ".jpg");
							// An image already in the cache folder is reused without downloading
							// again.
							if (!pic_file.exists())
							{
								String url = ImageDownloader.getImageUrl(pic_id, CONST.PIC_CATEGORY.pic, CONST.PIC_SIZE.normal);
								isSuccess = ImageDownloader.download(url, pic_file);
							}
	
							HashMap<String, Object> p = new HashMap<String, Object>();
							// Results carry the pager position, one more than the task index.
							p.put("index", index + 1);
							if (isSuccess)
							{
								//下载完成
								task.status = TaskStatus.Finish;
								p.put("flag", RS_CODE_SUCCESS);
								p.put("pic_id", pic_id);
								reportIfNeed();
							}
							else
							{
								//下载失败
								task.status = TaskStatus.Unknown;
								p.put("flag", RS_CODE_UNKNOW_ERROR);
								p.put("errcode", -1);
								p.put("retry_count", task.retry_count);
							}
							publishProgress(p);
						}
						else if (error_code == 1004)
						{
							// Error 1004 carries a "delay" value: the queue is emptied, and the UI
							// moves back and queues new tasks for the shifted position.
							sleep(200);
							
							// 删除任务队列
							synchronized (mLock) 
							{
								mTaskQueue.clear();
							}
							
							int delay = data.optInt("delay");
							task.status = TaskStatus.Unknown;
							
							//更新视图信息
							HashMap<String, Object> p = new HashMap<String, Object>();
							p.put("flag", RS_CODE_DELAY_ERROR);
							p.put("delay", delay);
							p.put("index", index);
							publishProgress(p);
						}
						else
						{
							task.status = TaskStatus.Unknown;
							
							HashMap<String, Object> p = new HashMap<String, Object>();
							p.put("flag", RS_CODE_UNKNOW_ERROR);
							p.put("errcode", error_code);
							p.put("retry_count", task.retry_count);
							p.put("index", index + 1);
							publishProgress(p);
						}
					}
					else
					{
						task.status = TaskStatus.Unknown;
						
						HashMap<String, Object> p = new HashMap<String, Object>();
						p.put("flag", RS_CODE_UNKNOW_ERROR);
						p.put("errcode", -1);
						p.put("retry_count", task.retry_count);
						p.put("index", index + 1);
						publishProgress(p);
					}
				} 
				catch (ClientProtocolException e) 
				{
					KLog.w(TAG, e.getMessage(),e);
					
					task.status = TaskStatus.Unknown;
					
					HashMap<String, Object> p = new HashMap<String, Object>();
					p.put("flag", RS_CODE_UNKNOW_ERROR);
					p.put("errcode", -2);
					p.put("retry_count", task.retry_count);
					p.put("index", index + 1);
					publishProgress(p);
				} 
				catch (IOException e)
				{
					KLog.w(TAG, e.getMessage(),e);
					
					task.status = TaskStatus.Unknown;
					
					HashMap<String, Object> p = new HashMap<String, Object>();
					p.put("flag", RS_CODE_UNKNOW_ERROR);
					p.put("errcode", -3);
					p.put("retry_count", task.retry_count);
					p.put("index", index + 1);
					publishProgress(p);
				}
			}
		}
	}

	/**
	 * Routes title and action button clicks; the title's left button behaves like the back key.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch (id)
			{
			case R.id.title_bar_left_button:
				onBackPressed();
				break;

			case R.id.title_bar_right_button:
				ready2updateThread();
				break;

			case R.id.btn_combine_picture:
				enableMultiChoose();
				break;
				
			case R.id.btn_cancel:
				cancelMultiChoose();
				break;
				
			case R.id.btn_retake_picture:
				reTakePicture();
				break;
			}
		}
	};
	
	/**
	 * Handles taps on pager images: a plain tap opens the full image, a choose adds a thumbnail in
	 * multi-choose mode.
	 */
	private ImagePagerAdapter.OnPageEventListener mOnPageEventListener = new ImagePagerAdapter.OnPageEventListener()
	{
		private UnitConvertor mConvert = null;

		@Override
		public void onItemClick(View v, int position)
		{
			HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItemByPosition(position);
			String pic_id = (String) item.get("pic_id");
			if (pic_id != null)
			{
				Intent _intent = new Intent(v.getContext(), BrowseRawImageAct.class);
				_intent.putExtra("cid", mCId);
				_intent.putExtra("pic", pic_id);
				_intent.putExtra("obj", TakeSnapshotAct.this.getIntent().getStringExtra("obj"));
				TakeSnapshotAct.this.startActivity(_intent);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onChoosed(View v, int position)
		{
			// Ignores a picture that is already chosen and any pick beyond the limit.
			if (mChoosedPicture.contains(position) || mChoosedPicture.size() >= MAX_CHOOSABLE_PICTURE_COUNT)
			{
				return ;
			}
			
			HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItemByPosition(position);
			
			String pic_id = (String) item.get("pic_id");
			// Only downloaded pages have a pic_id, so pages still loading or failed cannot be
			// chosen.
			if (pic_id != null)
			{
				MyApplication app = MyApplication.Instance();
				File target = new File(app.getPicCacheFolder(CONST.PIC_SIZE.normal), pic_id + ".jpg");
				// The thumbnail bitmap is looked up by the MD5 of the cached file path.
				String key = MD5.GenFromString(target.getAbsolutePath());
				Bitmap cacheBitmap = mImageCache.get(key);
				
				RelativeLayout _c = (RelativeLayout) mInflate.inflate(
						R.layout.widget_choosed_snapshot_thumb, null, false);
		    	// The tag stores the pager position so mDeleteChoosedListener can find the chosen
		    	// entry.
		    	_c.setTag(position);
		    	_c.setOnClickListener(mDeleteChoosedListener);
		        
				ImageView thumb = (ImageView) _c.findViewById(R.id.thumb);
				thumb.setImageBitmap(cacheBitmap);
				
				if (mConvert == null)
				{
					mConvert = new UnitConvertor(v.getContext());
				}
				
				// Each thumbnail is 78 by 68 dp.
				mChoosedThumbContainer.addView(_c, mConvert.dip2px(78), 
						mConvert.dip2px(68));
				
				mChoosedPicture.add(position);
				
				item.put("select_state", true);
				mAdapter.updateItem(position, item, true);
				
				int count = Integer.valueOf(mChoosedCount.getText().toString());
				mChoosedCount.setText(String.valueOf(count + 1));
				
				setRightBtnOfTitle("下一步", R.drawable.xbg_reply_btn, mOnClickListener);
			}
		}
	};
	
	/**
	 * Removes a chosen picture when its thumbnail is tapped, keeping the count text and the
	 * adapter's select_state in step.
	 */
	private View.OnClickListener mDeleteChoosedListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Kept as Integer so remove below removes this value from the list rather than the
			// entry at that index.
			Integer position = (Integer)v.getTag();
			if (mChoosedPicture.contains(position))
			{
				if (mChoosedPicture.size() == 1)
				{
					hideRightBtnOfTitle();
				}
				
				// When the last picture is removed, the "next" button hidden above stays hidden
				// until a new choice.
				mChoosedPicture.remove(position);
				mChoosedThumbContainer.removeView(v);
				
				int count = Integer.valueOf(mChoosedCount.getText().toString());
				mChoosedCount.setText(String.valueOf(count - 1));
				
				HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItemByPosition(position);
				item.put("select_state", false);
				mAdapter.updateItem(position, item);
			}
		}
	};
	
	/**
	 * Keeps the pager off the padding pages, prefetches in the scroll direction and updates the
	 * time indicator.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
			KLog.d(TAG, "onPageSelected: " + position);
			
			// Page 0 and the last page are padding, so selection bounces to the nearest real page.
			if (position <= 0)
			{
				mImageViewPager.setCurrentItem(1);
				return ;
			}
			else if (position >= mAdapter.getCount() - 1)
			{
				int lastIndex = mAdapter.getCount() - 1;
				mImageViewPager.setCurrentItem(lastIndex - 1);
				return ;
			}
			
			// No movement, which happens after a reset or delay jump: queue this page and both
			// neighbours.
			if (position == mLastChoosedPicIndex)
			{
				addTask2Queue(position - 1);
				addTask2Queue(position - 2);
				addTask2Queue(position);
			}
			else if (mLastChoosedPicIndex > position && position > 1)
			{
				// Moving left: queue the two pages to the left, at task indices position − 2 and
				// position − 3.
				addTask2Queue(position - 2);
				addTask2Queue(position - 3);
			}
			else if (mLastChoosedPicIndex < position && position < mAdapter.getCount() - 2)
			{
				// Moving right: queue the two pages to the right, at task indices position and
				// position + 1.
				addTask2Queue(position);
				addTask2Queue(position + 1);
			}
			
			mLastChoosedPicIndex = position;
			
			StringBuilder sb = new StringBuilder();
			if (position == mInitializeIndex)
			{
				sb.append("截图时间");
			}
			else
			{
				// Seconds from the reference page, e.g. position 7 with reference 10 and interval
				// 1000 shows −3.0.
				float offset = (float) (position - mInitializeIndex) * mInterval / 1000f;
				if (offset > 0)
				{
					sb.append(String.format("+%.1f 秒", Math.abs(offset)));
				}
				else
				{
					sb.append(String.format("-%.1f 秒", Math.abs(offset)));
				}
			}
			
			mPageIndicatorTime.setText(sb.toString());
		}
	};
	
	/**
	 * Guards mTaskQueue and the queue checks in addTask2Queue, shared between the UI thread and
	 * the downloader thread.
	 */
	private final Object mLock = new Object();
	private ShakeDetector.OnShakeListener mShakeListener =new ShakeDetector.OnShakeListener() 
	{
		@Override
		public void onShake() 
		{
			Vibrator vibrator = (Vibrator) TakeSnapshotAct.this.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator == null)
			{
				vibrator = (Vibrator) TakeSnapshotAct.this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			}
			
			if ( vibrator != null)
			{
				vibrator.vibrate(250);
			}
			// A shake vibrates for 250 ms when a vibrator is available, then retakes the snapshots
			// the same way as the retake button.
			reTakePicture();
		}
	};
}
