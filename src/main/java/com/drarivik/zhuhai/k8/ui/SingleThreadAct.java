/*
 * Shows one post, passed in as a JSON string extra, as a list header above a list of comments.
 * onCreate parses the post, and initCtrls inflates a header whose layout depends on whether the
 * post is an original or a reply, then starts the comment requests; bindData then fills that
 * header. Images go through the shared memory cache, then a file on disk, then an asynchronous
 * download. GetDataTask loads comments of this post into mDatas, and for replies GetCommentTask
 * loads the original post's comments into mCommentDatas; isOriginalCommentTab decides which list
 * the ListView adapter shows. Tasks are cancelled in onPause and restarted in onResume, and a
 * Timer hides the back-to-top button through mHandler.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.android.common.time.TimeUtil;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.SingleThreadAdapter;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.ThreadTool;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class SingleThreadAct extends BaseActivity {
	
	/**
	 * Sent by MyTimerTask from the Timer thread; mHandler handles it on the main thread, where the
	 * button may be touched.
	 */
	private final static int MSG_ID_HIDE_BTN = 17;//隐藏回到顶部按钮的消息
	
	/**
	 * Page size passed to the comment URL by both tasks, so each list holds at most what one
	 * request returns.
	 */
	private final static int MAX_COUNT_PER_REQUEST = 40; //自定义每次获取记录数
	/**
	 * Posted by initCtrls so the adapter is attached only after the header view has been added.
	 */
	private final static int MSG_LOADDATA_FINISH = 1;//加载数据完成

	private TextView theadChannel;//频道信息
	private TextView threadForwardingNumber;//转发数
	private TextView updateTime;//更新时间
	private TextView threadContent;//内容
	private ImageView threadImage;
	private ImageView userHeadImage;//用户头像
	private TextView userNickName;//用户昵称
	/**
	 * Looked up only from the reply header, so it stays null for original posts and bindData skips
	 * the original-content block.
	 */
	private TextView originalContent;//原帖内容，如果内容是：抱歉，此帖已被原作者或管理员删除时，显示
	private ImageView uptoTopBtn;
	private ListView replyListview;
	/**
	 * Shared bitmap cache; keys are MD5 strings of cache file paths or loader targets, and
	 * width-fitted copies use the same key with a "__" prefix.
	 */
	private WeiKanBitmapCache mImageCache;
	private RelativeLayout mRelativeLayout;
	private LinearLayout headerLinearLayout;
	private AsyncImageLoader mAsyncImageLoader = null;
	private CustomProgressBar mLoadingBar;
	
	private SingleThreadAdapter mAdapter;
	/**
	 * Comments of the shown post, created by the GetDataTask constructor and refilled on each
	 * successful fetch.
	 */
	private ArrayList<JSONObject> mDatas;
	/**
	 * Comments of the original post (the "host" object), created by the GetCommentTask
	 * constructor.
	 */
	private ArrayList<JSONObject> mCommentDatas;
	private int mScreenWidth;
	/**
	 * True while the original-comment tab is selected; each task only swaps the adapter when its
	 * own list is the visible one.
	 */
	private boolean isOriginalCommentTab;
	private JSONObject mTheThread;
	private Timer mCheckHideTimer;
	private MyTimerTask mTimerTask;
	/**
	 * 0 when the extra is missing; forwarded unchanged to the reply and image-browser screens.
	 */
	private int mCId = 0;//频道id
	/**
	 * The raw JSON string is kept so the image browser receives the same text this screen was
	 * started with.
	 */
	private String threadObj;
	private GetDataTask mGetDataTask;
	private GetCommentTask mGetCommentTask;
	
	private View headView;
	private TextView originalComment;
	private TextView replyComment;
	/**
	 * Set by bindData; for a reply it ends up holding the host's picture id, which the preview
	 * click passes on.
	 */
	private String mPic = null;//图片id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_singlethread);
		
		mCId = getIntent().getIntExtra("cid", 0);
		threadObj = getIntent().getStringExtra("obj");
		// mTheThread is the parsed post that every later step reads.
		mTheThread = JSONParser.parseFromString(threadObj);
		mImageCache = WeiKanBitmapCache.getInstance();
		isOriginalCommentTab = false;
		setTitle("查看评论");		
		
		//初始化UI控件
		initCtrls(mTheThread);
		// Must run after initCtrls, because it writes into the header views that initCtrls looks
		// up.
		bindData(mTheThread);
	}



	@Override
	protected void onDestroy() {
		clearEnv();

		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		boolean isOriginal = ThreadTool.isOriginal(mTheThread);
		// "host" is the original post of a reply. New requests start only when neither task is
		// running: execute marks a task RUNNING at once, so the pair started by initCtrls during
		// onCreate is not doubled, while tasks cancelled in onPause are started again here.
		JSONObject obj = mTheThread.optJSONObject("host");
		
		//开启异步任务,请求评论信息
		if((mGetCommentTask == null || mGetCommentTask.isCancelled() || mGetCommentTask.getStatus() != AsyncTask.Status.RUNNING) && (mGetDataTask == null || mGetDataTask.isCancelled() || mGetDataTask.getStatus() != AsyncTask.Status.RUNNING)){
			
			//如果是回复帖子，则先请求原帖评论；再请求当前帖子的评论
			if(!isOriginal){
				if(obj != null && obj.length() > 0){
					mGetCommentTask = new GetCommentTask(SingleThreadAct.this, obj);
					mGetCommentTask.execute();
				}
			}
			
			// Comments of the shown post are requested whether or not it is a reply.
			mGetDataTask = new GetDataTask(SingleThreadAct.this, mTheThread);
			mGetDataTask.execute();
		}
	}



	@Override
	protected void onPause() {
		//释放资源
		clearEnv();
		
		//释放执行定时隐藏回到顶部的按钮功能Timer
		cancleLaunchTimer();
		super.onPause();
	}
	
	
	//取消正在运行的异步任务
	private void clearEnv(){
		// Tasks cancelled here have their later publishProgress calls dropped by AsyncTask, so no
		// list or toast update arrives after the screen pauses.
		if(mGetCommentTask != null && mGetCommentTask.getStatus() == AsyncTask.Status.RUNNING){
			mGetCommentTask.cancel(true);
		}
		if(mGetDataTask != null && mGetDataTask.getStatus() == AsyncTask.Status.RUNNING){
			mGetDataTask.cancel(true);
		}
	}
	
	
	//初始化控件
	private void initCtrls(JSONObject object){
		
		//获取屏幕宽度
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		
		//定义原贴的信息
		JSONObject obj = object.optJSONObject("host");

		//获取图片异步请求器
		mAsyncImageLoader = AsyncImageLoader.getInstance();
		
		// Both title buttons share mOnClickListener, which tells them apart by view id.
		setLeftBtnOfTitle(getString(R.string.btnBack), R.drawable.xbg_btn_back, mOnClickListener);
		setRightBtnOfTitle(getString(R.string.btn_remark), R.drawable.xbg_reply_btn, mOnClickListener);
		uptoTopBtn = (ImageView)findViewById(R.id.up_to_top);
		// Starts hidden; the scroll listener shows it once the list rests far enough down.
		uptoTopBtn.setVisibility(View.INVISIBLE);
		uptoTopBtn.setOnClickListener(mOnClickListener);
	
		boolean isOriginal = ThreadTool.isOriginal(object);
		
		if(headView != null){
			headView = null;
		}
		
		//如果是原帖子，装载原帖头部；如果是回复帖子，装载回复头部
		if(isOriginal){
			// The original layout has no tab labels or original-content views, so those fields are
			// only assigned in the reply branch.
			headView = LayoutInflater.from(this).inflate(R.layout.widget_single_thread_header_original, null);
		}else{
			headView = LayoutInflater.from(this).inflate(R.layout.widget_single_thread_header_reply, null);
			originalContent = (TextView)headView.findViewById(R.id.single_thread_original_content);	
			mRelativeLayout = (RelativeLayout)headView.findViewById(R.id.single_thread_original_relativelayout);
			headerLinearLayout = (LinearLayout)headView.findViewById(R.id.single_thread_header_linearlayout);
			
			originalComment = (TextView)headView.findViewById(R.id.single_thread_header_original_comment);
			replyComment = (TextView)headView.findViewById(R.id.single_thread_header_reply_comment);
			
			int originalCommentRcount = 0;

			// Tab labels start from the rcount fields, e.g. a host rcount of 12 gives "原贴评论(12)";
			// both labels are later replaced by the sizes of the fetched lists.
			int replyCommentRcount = object.optInt("rcount");
			if(obj != null && obj.length() > 0){
				originalCommentRcount = obj.optInt("rcount");
			}

			originalComment.setText("原贴评论(" + originalCommentRcount +")");
			replyComment.setText("评论(" + replyCommentRcount +")");
		}
		
		mLoadingBar = (CustomProgressBar)headView.findViewById(R.id.single_thread_loadingbar);
		userHeadImage = (ImageView)headView.findViewById(R.id.single_thread_user_head_image);
		userNickName = (TextView)headView.findViewById(R.id.single_thread_user_nick_name);

		threadContent = (TextView)headView.findViewById(R.id.single_thread_content);

		//预览图Imageview
		threadImage = (ImageView)headView.findViewById(R.id.single_thread_image);
		updateTime = (TextView)headView.findViewById(R.id.single_thread_update_time);
		theadChannel = (TextView)headView.findViewById(R.id.single_thead_channel);

		threadForwardingNumber = (TextView)headView.findViewById(R.id.single_thread_forwarding_number);
		replyListview = (ListView)findViewById(R.id.single_thead_listview);
		replyListview.setOnScrollListener(mOnScrollListener);
		
		//如果是回复贴，撤销头部分隔线
		if(!isOriginal){
			// A reply header ends in its own tab row, so the divider under it is turned off here
			// and set again once the comments arrive.
			replyListview.setHeaderDividersEnabled(false);
		}
		
		threadImage.setOnClickListener(mOnClickListener);
		
		// The header is added before any adapter is set; the adapter is attached by the
		// MSG_LOADDATA_FINISH handler.
		replyListview.addHeaderView(headView);
		
		if(!isOriginal){
			if(headerLinearLayout != null){
				headerLinearLayout.setVisibility(View.VISIBLE);
				originalComment.setOnClickListener(mOnClickListener);
				replyComment.setOnClickListener(mOnClickListener);
			}	
		}
		// Handled only after initCtrls returns to the main looper, by which point the GetDataTask
		// constructor below has created mDatas, so the adapter never gets a null list.
		mHandler.sendEmptyMessage(MSG_LOADDATA_FINISH);
		
		//初始化评论信息，请求评论数据
		if(!isOriginal){
			// For a reply with a non-empty host, the original post's comments are fetched
			// alongside the reply's own.
			if(obj != null && obj.length() > 0){
				//开启异步任务,请求评论信息
				mGetCommentTask = new GetCommentTask(SingleThreadAct.this, obj);
				mGetCommentTask.execute();
			}
		}
		
		mGetDataTask = new GetDataTask(SingleThreadAct.this, object);
		mGetDataTask.execute();
	}
	
	
	//绑定数据
	private void bindData(JSONObject object){

		//定义当前帖子信息
		boolean isOriginal = ThreadTool.isOriginal(object);
		// These stay null when the post object is empty.
		String mUserNickName = null;
		String mThreadContent = null;
		Long mUpdateTime = null;
		String mThreadChannel = null;
		String mThreadForwardingNumber = null;
		String mOriginal = null;
		String mOriginalUserNickName = null;
		String mUid = null;

		
		if(object != null && object.length() > 0){
			mUserNickName = object.optString("name");
			mThreadContent = object.optString("msg");
			mUpdateTime = object.optLong("ctime");
			mThreadChannel = object.optString("channel");
			mThreadForwardingNumber = object.optString("rcount");
			mUid = object.optString("uid");
			mPic = object.optString("pic");
		}
		
		
		// The cast relies on the app's Application class being MyApplication, which supplies the
		// cache folders.
		MyApplication app = (MyApplication)getApplicationContext();		
		
		//加载头像：内存缓存、SD卡缓存，否则异步加载
		File head_file = new File(app.getHeadImgFolder(CONST.PIC_SIZE.small), mUid + ".jpg");
		String key = MD5.GenFromString(head_file.getAbsolutePath());
		Bitmap bitmap = mImageCache.get(key);
		if(bitmap != null){
			userHeadImage.setImageBitmap(bitmap);
		}else if(head_file.exists() && head_file.length() > 0){
			bitmap = DecodeImageUtil.decodeFile(head_file.getAbsolutePath());
			if(bitmap != null){
				mImageCache.put(key, bitmap);
				userHeadImage.setImageBitmap(bitmap);
			}else{
				userHeadImage.setImageResource(R.drawable.user_head_image);
			}
			
		}else{
			String pic = mUid;
			// The download is keyed by the uid, the same name the avatar file is saved under.
			loadImage(pic, CONST.PIC_CATEGORY.headimg, CONST.PIC_SIZE.small, headView, R.id.single_thread_user_head_image);
		}
		
		//如果是回复贴，取原帖的昵称、内容和图片
		if(!isOriginal){
			JSONObject obj = object.optJSONObject("host");

			//如果原贴为空
			if(obj == null){
				// With no host object the method returns here, before any header text or preview
				// is bound.
				return;
			}

			mOriginalUserNickName = obj.optString("name");
			mOriginal = obj.optString("msg");
			// This overwrites the post's own picture id, so a reply shows and opens the original
			// post's image.
			mPic = obj.optString("pic");
		}

		//没有图片则隐藏预览图
		if(mPic == null || mPic.length() == 0){
			threadImage.setVisibility(View.GONE);
		}
		
		if(threadImage.getVisibility() != View.GONE){
			//优先从内存缓存获取，其次SD卡缓存，否则异步加载
				File pic_file = new File(app.getPicCacheFolder(CONST.PIC_SIZE.normal), mPic + ".jpg");
				key = MD5.GenFromString(pic_file.getAbsolutePath());
				bitmap = mImageCache.get(key);
				
				if(bitmap != null){
					setImageBitmap(key, bitmap, false);
					
				}else if(pic_file.exists() && pic_file.length() > 0){
					bitmap = DecodeImageUtil.decodeFile(pic_file.getAbsolutePath());
					if(bitmap != null){
						mImageCache.put(key, bitmap);
						setImageBitmap(key, bitmap, false);
					}else{
						threadImage.setImageResource(R.drawable.normal_preview);
					}
				}else{
					// With no normal-size copy at hand, a cached small copy is shown meanwhile
					// (flagged small, so narrow ones are doubled), and the normal size is
					// downloaded in every case.
					File smal_pic_file = new File(app.getPicCacheFolder(CONST.PIC_SIZE.small), mPic + ".jpg");
					String small_key = MD5.GenFromString(smal_pic_file.getAbsolutePath());
					Bitmap small_bitmap = mImageCache.get(small_key);
					
					if(small_bitmap != null){
						setImageBitmap(small_key, small_bitmap, true);
					}else if(smal_pic_file.exists() && smal_pic_file.length() > 0){
						small_bitmap = DecodeImageUtil.decodeFile(smal_pic_file.getAbsolutePath());
						if(small_bitmap != null){
							mImageCache.put(small_key, small_bitmap);
							setImageBitmap(small_key, small_bitmap, true);
						}else{
							threadImage.setImageResource(R.drawable.normal_preview);
						}
					}
					String pic = mPic;
					loadImage(pic, CONST.PIC_CATEGORY.pic, CONST.PIC_SIZE.normal, headView, R.id.single_thread_image);
				}
		}

		//绑定数据
		userNickName.setText(mUserNickName);
		threadContent.setText(mThreadContent);
		// optLong gives 0 for a missing ctime, which is formatted as month-day hour:minute.
		updateTime.setText(TimeUtil.format2String((long)mUpdateTime, "MM-dd HH:mm"));
		theadChannel.setText(mThreadChannel);
		
		threadForwardingNumber.setText("评论(" + mThreadForwardingNumber + ")");

		if(originalContent != null){

			// Both fields empty hides the line; only one empty shows the deleted-post notice; e.g.
			// name "A" with an empty msg gives the notice, while both set gives "A:msg".
			if(mOriginalUserNickName.equals("") && mOriginal.equals("")){
				originalContent.setText("");
				originalContent.setVisibility(View.GONE);
			}else if(mOriginalUserNickName == null || mOriginalUserNickName.length() == 0 || mOriginal == null || mOriginal.length() == 0) {
				originalContent.setText("抱歉，此帖已被原作者或管理员删除!");
				
			}else{
				originalContent.setText(mOriginalUserNickName + ":" + mOriginal);
			}
		}
	}
	
	/**
	 * Loads an image asynchronously. The progress bar is shown on start and hidden on finish or
	 * error. The result is cached under the MD5 of the target it reports and then shown in the
	 * view given by id.
	 */
	private void loadImage(String pic_id, CONST.PIC_CATEGORY category, CONST.PIC_SIZE size, View v, final int id){
		// Listener callbacks toggle the shared loading bar and place the finished bitmap; the View
		// argument is not used.
		mAsyncImageLoader.loadImageBitmap(pic_id, category, size, new DownloadManager.DownloadListener(){

			@Override
			public void onError(String identify, int error_code) {
				mLoadingBar.setVisibility(View.GONE);
			}

			@Override
			public void onProgress(String identify, int progress) {
			}

			@Override
			public void onStart(String identify) {
				mLoadingBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish(Bitmap imageBitmap, String target, String identify) {
				mLoadingBar.setVisibility(View.GONE);
				// The bitmap is cached under the MD5 of the target string the loader reports.
				String key = MD5.GenFromString(target);
				mImageCache.put(key, imageBitmap);
				// The id passed in selects the avatar view; any other id goes to the preview,
				// which is sized first.
				if(id == R.id.single_thread_user_head_image){
					userHeadImage.setImageBitmap(imageBitmap);
				}else{
					setImageBitmap(key, imageBitmap, false);
				}
			}
			
			
		});
	}
	
	/**
	 * Sizes the preview to the screen width: wider bitmaps are scaled down with their aspect ratio
	 * kept (and the scaled copy cached), narrower ones are shown at natural size, doubled when a
	 * small copy is under half the screen width.
	 */
	private void setImageBitmap(String key, Bitmap imageBitmap, boolean isSmall){
		//根据宽度自适应
		if(imageBitmap != null) {
			
			// The preview's layout params are cast to RelativeLayout params, so the view must sit
			// in a RelativeLayout.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)threadImage.getLayoutParams();	
			int b_w = imageBitmap.getWidth();
			int b_h = imageBitmap.getHeight();

			if(b_w > mScreenWidth){
					
				boolean isOriginal = ThreadTool.isOriginal(mTheThread);
				if(isOriginal){
					param.width = mScreenWidth;
					// Multiplying before dividing keeps precision: screen 720 and bitmap 1440x960
					// give 720x480.
					param.height = (mScreenWidth * b_h / b_w);
				}else{
					
					RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams)mRelativeLayout.getLayoutParams();

					// In the reply header the image sits inside a padded box, so both the box's
					// and the image's horizontal margins come off the screen width before the
					// height is scaled to match.
					param.width = mScreenWidth - parentParams.leftMargin - parentParams.rightMargin - param.leftMargin - param.rightMargin;
					param.height = (param.width * b_h/b_w) ;
					
				}
				
				
				// The fitted copy is cached apart from the source bitmap, so a later bind reuses
				// it.
				String scaledKey = "__" + key;
				Bitmap bitmap = mImageCache.get(scaledKey);
				if(bitmap != null){
					threadImage.setImageBitmap(bitmap);
				}else{
					// Scales aim at the inner area: with 10px padding on each side and 720x480
					// params, a 1440x960 bitmap is scaled by 700/1440 ≈ 0.486 and 460/960 ≈ 0.479.
					float scale_w = (float)(param.width - threadImage.getPaddingLeft() - threadImage.getPaddingRight()) / b_w ;
					float scale_h = (float)(param.height - threadImage.getPaddingTop() - threadImage.getPaddingBottom()) / b_h ;
					Matrix matrix = new Matrix();
					matrix.postScale(scale_w, scale_h);
					try {
						bitmap = Bitmap.createBitmap(imageBitmap, 0, 0, b_w, b_h, matrix, true);
						mImageCache.put(scaledKey, bitmap);
						threadImage.setImageBitmap(bitmap);
					} catch (OutOfMemoryError e) {
						// On OutOfMemoryError the view keeps whatever it showed before.
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				}
			}else{
				//对于宽度不到屏幕一半的小图，放大一倍显示
				int inner_w = b_w;
				int inner_h = b_h;
				if(isSmall){
					// With a 720 screen, a 300x200 small copy is shown at 600x400; a 400px-wide
					// one stays at its own size.
					if(b_w < mScreenWidth / 2){
						inner_w = inner_w * 2;
						inner_h = inner_h * 2;
					}
				}
				
				// Padding is added because the layout params size the whole view, not just its
				// image.
				param.width = threadImage.getPaddingLeft() + inner_w + threadImage.getPaddingRight();
				param.height = threadImage.getPaddingTop() + inner_h + threadImage.getPaddingBottom();	
				threadImage.setImageBitmap(imageBitmap);
			}	
			
			threadImage.setLayoutParams(param);
		}
	}
	

	//处理子线程消息的Handler
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// mHandler is created along with the activity on the main thread, so these cases run
			// there even when posted from the Timer thread.
			switch(msg.what){
			
			case MSG_ID_HIDE_BTN://向下滚动一段时间后，隐藏BtnUpToTop
				if(uptoTopBtn != null && uptoTopBtn.getVisibility() == View.VISIBLE){
					uptoTopBtn.setVisibility(View.INVISIBLE);
				}
				break;
			case MSG_LOADDATA_FINISH:
				// An adapter over mDatas is attached for the first time; the tab clicks and tasks
				// later replace or update it.
				mAdapter = new SingleThreadAdapter(SingleThreadAct.this, mDatas);
				replyListview.setAdapter(mAdapter);
				break;
			default:
				break;
			}
		
		}

	};
	
	
	//初始化计时Timer，并执行Task
	private void initLaunchTimer(){
		// Any earlier countdown is stopped first, so only the latest one can hide the button.
		cancleLaunchTimer();
			
		// A cancelled Timer cannot schedule again, so every countdown gets a new Timer and task,
		// set to fire after 5000 ms.
		mCheckHideTimer = new Timer();
		mTimerTask = new MyTimerTask();
		
		//开启计时器，设定时间后隐藏当前回到顶部的ImageView
		mCheckHideTimer.schedule(mTimerTask , 5000);	
	}
		
	//取消计时Timer
	private void cancleLaunchTimer(){
		// The fields are left set; calling cancel again on an already cancelled Timer or task has
		// no effect.
		if(mCheckHideTimer != null){
			mCheckHideTimer.cancel();
		}
		
		if(mTimerTask != null){
			mTimerTask.cancel();
		}
	}
	
	
	/*
	 * 定时隐藏回到顶部的按钮
	 */
	private class MyTimerTask extends TimerTask{

		@Override
		public void run() {	
			// Runs on the Timer thread, so it only posts a message instead of touching the view.
			mHandler.sendEmptyMessage(MSG_ID_HIDE_BTN);
		}
		
	}
	
	
	
	
	/*
	 * Listview回到顶部的滚动监听器
	 */
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState){
			switch (scrollState){
			// A fling hides the button straight away.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				if (uptoTopBtn != null && uptoTopBtn.getVisibility() == View.VISIBLE) {
					uptoTopBtn.setVisibility(View.INVISIBLE);
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// The header counts as position 0; e.g. with a header and 10 comments, resting
				// with position 5 as the last visible one shows the button.
				if (replyListview.getLastVisiblePosition() > 3 && replyListview.getLastVisiblePosition() < replyListview.getCount()) {
					if (uptoTopBtn != null && uptoTopBtn.getVisibility() == View.INVISIBLE) {
						// The button is shown only if it was hidden, so the 5-second countdown is
						// not restarted while it is already visible.
						uptoTopBtn.setVisibility(View.VISIBLE);
						
						//隐藏“回到顶部”的ImageView
						initLaunchTimer();
					}
				}
				break;
			}
		}
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
			
		}
	};

	
	/*
	 * 单击事件监听器
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			Intent intent = null;
			
			switch (v.getId()) {
			case R.id.title_bar_left_button:
				onBackPressed();
				break;
			case R.id.title_bar_right_button:

				// With an empty post no intent is built, so the click does nothing.
				if(mTheThread != null && mTheThread.length() > 0){
					String thread = mTheThread.toString();
					intent = new Intent(v.getContext(), UpdateThreadAct.class);
					// The reply screen gets the whole post as JSON plus a flag marking this as a
					// reply.
					intent.putExtra("is_reply", true);
					intent.putExtra("obj", thread);
					intent.putExtra("title", "发表评论");
					intent.putExtra("cid", mCId);
				}
				
				break;
			case R.id.up_to_top:
				if (replyListview != null) {
					// Position 0 is the header, so this jumps back to the post itself.
					replyListview.setSelection(0);
				}
				
				if (uptoTopBtn != null && uptoTopBtn.getVisibility() == View.VISIBLE) {
					uptoTopBtn.setVisibility(View.INVISIBLE);
				}
				break;
				
				
				
				
			case R.id.single_thread_header_reply_comment://单击回贴评论所在的TextView
				// Selecting the reply tab makes the data task's later results go to the list, and
				// the styles mark it as active.
				isOriginalCommentTab = false;
				
				originalComment.setBackgroundResource(0);
				originalComment.setTextColor(getResources().getColor(R.color.text_normal_color));
				TextPaint commentPaint = originalComment.getPaint();
				commentPaint.setFakeBoldText(false);
				
				replyComment.setBackgroundResource(R.drawable.bg_tab_pressed);
				replyComment.setTextColor(getResources().getColor(R.color.wine));
				TextPaint playOnlinePaint = replyComment.getPaint();
				playOnlinePaint.setFakeBoldText(true);

				// An existing adapter is given the other list through updateData instead of being
				// recreated.
				if(mAdapter == null){
					mAdapter = new SingleThreadAdapter(SingleThreadAct.this, mDatas);
					replyListview.setAdapter(mAdapter);
				}else{
					mAdapter.updateData(mDatas);
				}
				break;
				
			case R.id.single_thread_header_original_comment://点击原贴评论所在的TextView
				
				// From now on the comment task's results go to the visible list and the data task
				// leaves the adapter alone.
				isOriginalCommentTab = true;
				
				//切换到原贴评论Tab并显示原贴评论数据
				originalComment.setBackgroundResource(R.drawable.bg_tab_pressed);
				originalComment.setTextColor(getResources().getColor(R.color.wine));
				TextPaint commentPaint1 = originalComment.getPaint();
				commentPaint1.setFakeBoldText(true);
				
				replyComment.setBackgroundResource(0);
				replyComment.setTextColor(getResources().getColor(R.color.text_normal_color));
				TextPaint playOnlinePaint1 = replyComment.getPaint();
				playOnlinePaint1.setFakeBoldText(false);
				
				if(mAdapter == null){
					
					mAdapter = new SingleThreadAdapter(SingleThreadAct.this, mCommentDatas);
					replyListview.setAdapter(mAdapter);
				}else{
					mAdapter.updateData(mCommentDatas);
				}
				break;
				
			case R.id.single_thread_image://预览图点击事件
				// The image browser receives the picture id and the original JSON string of the
				// post.
				intent = new Intent(SingleThreadAct.this, BrowseRawImageAct.class);
				intent.putExtra("pic", mPic);
				intent.putExtra("obj", threadObj);//向浏览图片界面传递帖子信息
				intent.putExtra("cid", mCId);
				break;
			default:
				break;
			}
			//如果要跳转到另一个Activity，则执行以下代码
			if(intent != null){
				// Only the right title button and the preview set an intent, and only then is an
				// activity started.
				startActivity(intent);
			}
		}

	};
	
	/**
	 * Fetches the original post's comments for a reply; the result reaches the main thread through
	 * publishProgress and goes into mCommentDatas.
	 */
	private class GetCommentTask extends AsyncTask<Void, Object, Void>{
		
		private Context mContext;
		
		private JSONObject hostObject;
		
		public GetCommentTask(Context context, JSONObject object) {
			mContext = context;
			hostObject = object;
			// The constructor runs on the main thread, so the list exists before any progress
			// update can use it.
			if(mCommentDatas == null){
				mCommentDatas = new ArrayList<JSONObject>();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			ProgressItem progress = new ProgressItem();;
			List<JSONObject> msgs = null;
			
			String mid = hostObject.optString("mid");
			// Without a host mid nothing is published, so no toast appears and the
			// original-comment list keeps its contents.
			if(mid == null || mid.length() == 0){
				return null;
			}
			
			String session_id = LoginManager.getSessionId(SingleThreadAct.this);
			String client_ver = PhoneUtil.Client.getClientVersion(mContext);
			int network = PhoneUtil._Client.Instance().getNetwork();
			// Both tasks build the same kind of comment URL; the null argument is passed the same
			// way in each.
			String url = URLUtils.getCommentURL(session_id, mid, null, MAX_COUNT_PER_REQUEST, PhoneUtil.Device.getDeviceId(), client_ver, network);
			
			try
			{
				String json = HttpUtility.httpGetString(url);
				
				JSONObject obj = JSONParser.parseFromString(json);
				// A "ret" of 0 marks success; any other server value is shown in a toast as an
				// error code.
				progress.ret_flag = obj.optInt("ret");
				
				if(progress.ret_flag == 0){
					msgs = extract(obj, progress);
				}
			}
			catch (ClientProtocolException e)
			{
				// -1 marks a local failure (HTTP, I/O or a null value), kept apart from server
				// codes so the toast can say the network failed.
				progress.ret_flag = -1;
				KLog.e(this.getClass().getName(), e.getMessage(), e);
			}
			catch (IOException e)
			{
				progress.ret_flag = -1;
				KLog.e(this.getClass().getName(), e.getMessage(), e);
			}
			catch(NullPointerException e){
				progress.ret_flag = -1;
				KLog.e("BaseActivity", e.getMessage(), e);
			}
		
			if(msgs != null){
				progress.ret_data.addAll(msgs);
			}
			// Results go out through publishProgress instead of the return value; onProgressUpdate
			// runs on the main thread and is skipped for cancelled tasks.
			publishProgress(progress);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			ProgressItem progress = (ProgressItem)values[0];
			
			int error_code = progress.ret_flag;
			if(error_code == -1){
				Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
			}else if(error_code != 0){
				Toast.makeText(getApplicationContext(), "获取网络数据失败，错误码：" + error_code, Toast.LENGTH_SHORT).show();
			}else{
				
				if(progress.ret_data != null){
					// On success the list is replaced, not appended, so a restart in onResume does
					// not duplicate comments.
					mCommentDatas.clear();
					mCommentDatas.addAll(progress.ret_data);
				}
				
				if(originalComment != null){
					// The label now shows the number of comments fetched in place of the rcount
					// set in initCtrls.
					originalComment.setText("原贴评论(" + mCommentDatas.size() +")");
				}
				
				//原贴评论，如果是其Tab被选中，则及时更新数据
				if(isOriginalCommentTab){
					// A fresh adapter is set only when the original tab is the one on screen.
					mAdapter = new SingleThreadAdapter(SingleThreadAct.this, mCommentDatas);
					replyListview.setAdapter(mAdapter);
				}
			}
			
		}
		
		private class ProgressItem{
			/**
			 * 0 on success, -1 on a local failure, or the server's own "ret" value otherwise.
			 */
			int ret_flag;
			List<JSONObject> ret_data;
			
			public ProgressItem(){
				ret_flag = 0;
				ret_data = new ArrayList<JSONObject>();
			}
		}
		
		/**
		 * Collects each entry of data.comments in order; entries that are not JSON objects come
		 * back as null elements from optJSONObject.
		 */
		private List<JSONObject> extract(JSONObject json, ProgressItem progress){
			List<JSONObject> msgs = new ArrayList<JSONObject>();
			JSONObject data = json.optJSONObject("data");
			if(data != null){
				JSONArray array = data.optJSONArray("comments");
				for(int i = 0; array != null && i < array.length(); i++){
					JSONObject msg = array.optJSONObject(i);
					msgs.add(msg);
				}
			}
			
			return msgs;
		}
		
	}
	
	/*
	 * 请求评论数据的异步回调
	 */
	private class GetDataTask extends AsyncTask<Void, Object, Void>{

		/**
		 * The post whose comments are fetched, its mid taken from this object.
		 */
		private JSONObject obj;
		private Context mContext;
		
		public GetDataTask(Context context, JSONObject object) {
			mContext = context;
			obj = object;
			// Created on the main thread before the handler in initCtrls attaches an adapter over
			// it.
			if(mDatas == null){
				mDatas = new ArrayList<JSONObject>();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			ProgressItem progress = new ProgressItem();;
			List<JSONObject> msgs = null;
			// Unlike GetCommentTask, an empty mid is still sent in the request.
			String mid = obj.optString("mid");
			String session_id = LoginManager.getSessionId(getApplicationContext());
			String client_ver = PhoneUtil.Client.getClientVersion(mContext);
			int network = PhoneUtil.Client.getNetwork();
			String url = URLUtils.getCommentURL(session_id, mid, null, MAX_COUNT_PER_REQUEST, PhoneUtil.Device.getDeviceId(), client_ver, network);
			
			try
			{
				String json = HttpUtility.httpGetString(url);
				
				JSONObject obj = JSONParser.parseFromString(json);
				progress.ret_flag = obj.optInt("ret");
				
				if(progress.ret_flag == 0){
					msgs = extract(obj, progress);
				}
			}
			catch (ClientProtocolException e)
			{
				progress.ret_flag = -1;
				KLog.e(this.getClass().getName(), e.getMessage(), e);
			}
			catch (IOException e)
			{
				progress.ret_flag = -1;
				KLog.e(this.getClass().getName(), e.getMessage(), e);
			}
			catch(NullPointerException e){
				progress.ret_flag = -1;
				KLog.e("BaseActivity", e.getMessage(), e);
			}
			
			if(msgs != null){
				progress.ret_data.addAll(msgs);
			}
			// Skipped for cancelled tasks, so onProgressUpdate never sees a task cancelled in
			// onPause.
			publishProgress(progress);
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			
			ProgressItem progress = (ProgressItem)values[0];

			int error_code = progress.ret_flag;
			if(error_code == -1){
				Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
			}
			else if(error_code != 0){
				Toast.makeText(getApplicationContext(), "获取网络数据失败，错误码：" + error_code, Toast.LENGTH_SHORT).show();
			}else{
				if(progress.ret_data != null){
					// Replacing the contents keeps an adapter already holding this list in step
					// with it.
					mDatas.clear();
					mDatas.addAll(progress.ret_data);
				}
				
				if(replyComment != null){
					// The tab label changes to the fetched count; in the original layout
					// replyComment is null and nothing changes.
					replyComment.setText("评论(" + mDatas.size() +")");
				}
			}
			
			//根据是否有评论设置头部分隔线
			if(mDatas == null || mDatas.size() == 0){
				// The header divider shows only when comments exist and ThreadTool.isOriginal
				// reports false for the host object; this runs after errors too.
				replyListview.setHeaderDividersEnabled(false);
			}else{
				JSONObject obj = mTheThread.optJSONObject("host");
				boolean isOriginal = ThreadTool.isOriginal(obj);
				if(isOriginal){
					replyListview.setHeaderDividersEnabled(false);
				}else{
					replyListview.setHeaderDividersEnabled(true);
				}
				
			}
			
			//如果当前不为原贴评论Tab被选中的状态，则及时更新数据
			if(!isOriginalCommentTab){
				// Runs after errors as well, putting an adapter over the current mDatas whenever
				// the reply tab is the selected one.
				mAdapter = new SingleThreadAdapter(SingleThreadAct.this, mDatas);
				replyListview.setAdapter(mAdapter);
			}
			
		}

		/**
		 * Same parsing as GetCommentTask.extract: each comments entry in order, with non-object
		 * entries as nulls.
		 */
		private List<JSONObject> extract(JSONObject json, ProgressItem progress){
			List<JSONObject> msgs = new ArrayList<JSONObject>();
			JSONObject data = json.optJSONObject("data");
			if(data != null){
				JSONArray array = data.optJSONArray("comments");
				for(int i = 0; array != null && i < array.length(); i++){
					JSONObject msg = array.optJSONObject(i);
					msgs.add(msg);
				}
			}
			
			return msgs;
		}
		
		/**
		 * Same layout as GetCommentTask's ProgressItem, defined apart for this task.
		 */
		private class ProgressItem{
			int ret_flag;
			List<JSONObject> ret_data;
			
			public ProgressItem(){
				ret_flag = 0;
				ret_data = new ArrayList<JSONObject>();
			}
		}
		
	}

	
}
