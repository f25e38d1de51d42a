/*
 * Shows a list of live TV programs that a background AsyncTask fills first from the local database
 * and then from the network. onCreate starts a load; the pull/push refresh, the reload and title
 * buttons, a tap on an empty list, and a resume more than ten minutes after pausing start further
 * loads. The loader publishes each result to onProgressUpdate on the UI thread, which stores it in
 * mData and posts a message so the Handler creates or refreshes the list adapter. A
 * GestureDetector on the list turns taps into opening a program's detail screen, long presses into
 * a popup menu, and horizontal flings into an animation followed by reloading one channel's
 * snapshot.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.CurrentProgramAdapter;
import com.drarivik.zhuhai.k8.db.ProgramAdapter;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.ui.ctrls.PopupMenu;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentProgramAct extends TabChildActivity{
	
	/**
	 * Actions passed to DataLoader.execute: LOADDATA reads cached rows from the database and then
	 * fetches from the network, while UPDATEDATA fetches from the network only.
	 */
	private static final int PARAMS_LOADDATA = 1;
	private static final int PARAMS_UPDATEDATA = 2;
	private static final String TAG = "CurrentProgramAct";
	/**
	 * The only message the Handler acts on; it tells it that mData has been replaced.
	 */
	private static final int MSG_ID_DATA_LOADED = 0;
	
	private MyApplication app;
	/**
	 * Holds the most recent loader, whose status is checked before another is started, so
	 * overlapping loads are avoided in most paths.
	 */
	private AsyncTask<?, ?, ?> mDataLoader;
	//从db或网络读出的JSON数据
	private JSONObject mData;
	
	private BaseAdapter mAdapter;
	
	
	/**
	 * Folders obtained from the application in initData and handed to the list adapter when it is
	 * created.
	 */
	private File mPlayingCache;
	private File mChannelFlagCache;
	
	private LinearLayout mLinearlayout;
	private CustomProgressBar loadingBar;
	private Button reloadBtn;

	private ProgramAdapter mProgramAdapter;
	private PullToRefreshListView mListView;
	/**
	 * The last reported scroll state; a tap opens a program only while it is SCROLL_STATE_IDLE.
	 */
	private int mCurrentScrollState;
	/**
	 * Time of the last network fetch; it is written on the worker thread and read there to
	 * throttle UPDATEDATA requests.
	 */
	private long mLastUpdateTime;
	private PopupMenu popupMenu;
	private Bitmap mSnapshotBitmap;
	/**
	 * Stays 0 until the first onPause, so the first onResume after onCreate passes the ten-minute
	 * check but starts no loader while initData's loader is still running.
	 */
	private long mOnPauseTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_current_program);
		setTitle("电视频道");
		showMessageBtnOfTitle();
	
		initCtrls();
		initData();		
	}

	@Override
	protected void onDestroy() {
		// Cancelling with interruption stops the worker, and AsyncTask drops any later
		// publishProgress, so no result reaches views of a destroyed activity.
		if(mDataLoader != null && mDataLoader.getStatus() == AsyncTask.Status.RUNNING) {
			mDataLoader.cancel(true);
		}
		
		if (mSnapshotBitmap != null && ! mSnapshotBitmap.isRecycled()) {
			mSnapshotBitmap.recycle();
			System.gc();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mOnPauseTime = System.currentTimeMillis();
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		super.onPause();
	}



	@Override
	protected void onResume() {
		super.onResume();
		long curTime = System.currentTimeMillis();
		// 600000 ms is ten minutes; only a pause longer than that triggers a new load, and only if
		// no loader exists or the last one has finished.
		if (curTime - mOnPauseTime > 600000) {
			if(mDataLoader == null ||
					(mDataLoader != null && mDataLoader.getStatus() == AsyncTask.Status.FINISHED)){
				mDataLoader = new DataLoader(this).execute(PARAMS_LOADDATA);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean pressed = false;
		// Back is consumed only to close an open popup; otherwise false is returned and the key is
		// left unhandled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popupMenu != null && popupMenu.isShowing()) {
				popupMenu.dismiss();
				pressed = true;
			}
		} else {
			pressed = super.onKeyDown(keyCode, event);;
		}
		return pressed;
	}

	private void initCtrls() {
		setRightBtnOfTitle("", R.drawable.xbg_btn_refresh, mBtnClickListener);
		DefaultGestureListener defaultGestureListener = new DefaultGestureListener(this);
		// Every touch on the list goes through this detector, and its return value decides whether
		// the list also sees the event.
		final GestureDetector guestureDetector = new GestureDetector(defaultGestureListener);
		View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return guestureDetector.onTouchEvent(event);
			}
		};
		popupMenu = new PopupMenu(this);
		mLinearlayout = (LinearLayout) findViewById(R.id.empty_item_linearlayout);
		loadingBar = (CustomProgressBar) findViewById(R.id.loadingBar);
		reloadBtn = (Button) findViewById(R.id.empty_image_reload);
		
		mListView = (PullToRefreshListView) findViewById(R.id.program_list);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnTouchListener(mOnTouchListener);
		mListView.setOnScrollListener(mOnScrollListener);
		reloadBtn.setOnClickListener(mBtnClickListener);
	}
	
	private void initData() {
		app        = (MyApplication)getApplication();
		mPlayingCache     = app.getPlayingSnapshotFolder();
		mChannelFlagCache = app.getChannelFlagFolder();
		if(mDataLoader != null && mDataLoader.getStatus() == AsyncTask.Status.RUNNING) {
			mDataLoader.cancel(true);
		}
		mDataLoader = new DataLoader(this).execute(PARAMS_LOADDATA);
	}

	/**
	 * 获取数据，loadingView显示并动作
	 */
	private class DataLoader extends AsyncTask<Integer, Object, Void> {
		
		private Context mContext;
		
		public DataLoader(Context context){
			mContext = context;
		}

		@Override
		protected Void doInBackground(Integer... arg0) {
			
			int action = arg0[0];
			long curTime = System.currentTimeMillis();
			// 与上一次更新间隔小于5秒时不请求网络数据
			if (curTime - mLastUpdateTime < 5000 && action == PARAMS_UPDATEDATA) {
				sleep(500);
				ProgressItem p = new ProgressItem();
				p.action = PARAMS_UPDATEDATA;
				this.publishProgress(p);
				return null;
			}
			
			switch(action) {			
				case PARAMS_LOADDATA:
					ProgressItem item = new ProgressItem();
					item.action = action;
					try {
						// Created lazily on the worker thread and reused by loadRemoteData.
						if (mProgramAdapter == null) {
							mProgramAdapter = new ProgramAdapter(mContext);
						}
						
						// Cached rows are published at once so the list shows before the network
						// answers; if reading fails, the exception is ignored, nothing is
						// published, and the network fetch still runs.
						item.data = mProgramAdapter.fetchAllLiveProgram();
						item.error_code = 0;
						// 加载数据库的剧目信息后，直接显示
						this.publishProgress(item);
					} catch (Exception e) {
					}
					break;
					
				// UPDATEDATA goes straight to the network step; an unknown action returns without
				// publishing anything.
				case PARAMS_UPDATEDATA:
					break;
				default:
					return null;
			}
			
			// 随后从网络加载数据
			mLastUpdateTime = curTime;
			ProgressItem p = new ProgressItem();
			p.action = action;
			loadRemoteData(p);
			this.publishProgress(p);
			
			return null;
		}
		
		private void loadRemoteData(ProgressItem p) {
			String session_id = LoginManager.getSessionId(mContext);
			String client_ver = PhoneUtil.Client.getClientVersion(mContext);
			int network = PhoneUtil.Client.getNetwork();
			String url = URLUtils.getLiveProgramURL(session_id, PhoneUtil.Device.getDeviceId(), client_ver, network);
			try {
				String json = HttpUtility.httpGetString(url);
				JSONObject obj = JSONParser.parseFromString(json);
				// A "ret" of 0 marks success, and only then is "data" kept; any other value is
				// published as an error.
				p.error_code = obj.optInt("ret");
				if (p.error_code == 0) {
					p.data = obj.optJSONObject("data");
				}
				if(p.data != null &&
						p.data.length() > 0) {
					JSONArray data = p.data.optJSONArray("list");
					Long svrtime   = p.data.optLong("svrtime");
					// The cache is replaced only when the server list is non-empty, so an empty
					// reply leaves the earlier database rows in place.
					if (data != null && data.length() != 0 && svrtime != null) {
						if (mProgramAdapter== null) {
							mProgramAdapter = new ProgramAdapter(mContext);
						}
						mProgramAdapter.deleteAllLiveProgram();
						mProgramAdapter.insertLivePrograms(data, svrtime);
					}
				}
			} catch (ClientProtocolException e) {
				// Protocol, I/O and null-pointer failures all become error code -1, which
				// onProgressUpdate reports as a failed fetch.
				p.error_code = -1;
				KLog.e(TAG, e.getMessage(), e);
			} catch (IOException e) {
				p.error_code = -1;
				KLog.e(TAG, e.getMessage(), e);
			}catch(NullPointerException npe){
				p.error_code = -1;
				KLog.e(TAG, npe.getMessage(), npe);
			}
		}
		
		private class ProgressItem {
			private int action;
			private JSONObject data;	
			private int error_code;
		}
		
		private void sleep(long time) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			ProgressItem p = (ProgressItem)values[0];
			int error_code = p.error_code;
			// On error, mData is left unchanged, and the empty view reflects whatever data was
			// shown before.
			if (error_code != 0) {
				loadEmptyView();
				Toast.makeText(mContext,
						"获取网络数据失败！", Toast.LENGTH_SHORT).show();
			} else {
				switch(p.action) {
				case PARAMS_LOADDATA:
					if (p.data != null) {
						mData = p.data;
						mHandler.sendEmptyMessage(MSG_ID_DATA_LOADED);
					}else{
						Toast.makeText(mContext,
								"当前没有数据更新！", Toast.LENGTH_SHORT).show();
					}
					break;
				case PARAMS_UPDATEDATA:
					if (p.data != null) {
						mData = p.data;
						mHandler.sendEmptyMessage(MSG_ID_DATA_LOADED);
					} else {
						Toast.makeText(mContext, "当前没有数据更新！", Toast.LENGTH_SHORT).show();
					}
					// This runs before the Handler message is processed, but it reads mData
					// directly, so it already sees the new data.
					loadEmptyView();
					break;
				}
			}
			// Reached for every published item, success or error, so the spinner and the
			// pull-to-refresh state are always reset.
			loadingBar.setVisibility(View.GONE);
			mListView.onRefreshComplete();
		}
		
		//没有数据时显示EmptyView
		private void loadEmptyView() {
			mLinearlayout.setOnClickListener(null);
			// The empty view shows when there is no data, an empty object or an empty "list"
			// array.
			if (mData == null || mData.length() == 0 || mData.optJSONArray("list").length() == 0) {
				mLinearlayout.setVisibility(View.VISIBLE);
			} else {
				mLinearlayout.setVisibility(View.GONE);
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_ID_DATA_LOADED:
				// The first data creates the adapter and attaches it to the list; later data is
				// swapped into the same adapter and redrawn.
				if (mAdapter == null) {
					mAdapter = new CurrentProgramAdapter(CurrentProgramAct.this, mPlayingCache, mChannelFlagCache, mData);
					mListView.setAdapter(mAdapter);
				} else {
					((CurrentProgramAdapter)mAdapter).updateData(mData);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onPullRefresh() {
			if (mDataLoader == null
					|| (mDataLoader != null && mDataLoader.getStatus() == AsyncTask.Status.FINISHED)){
						mDataLoader = new DataLoader(CurrentProgramAct.this).execute(PARAMS_UPDATEDATA);
			}
		}

		@Override
		public void onPushRefresh() {
			if (mDataLoader == null
					|| (mDataLoader != null && mDataLoader.getStatus() == AsyncTask.Status.FINISHED)){
						mDataLoader = new DataLoader(CurrentProgramAct.this).execute(PARAMS_UPDATEDATA);;
			}
		}};
		
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
	
		@Override
		public void onScrollStateChanged(AbsListView arg0, int scrollState) {
			mCurrentScrollState = scrollState;
		}
	
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Any scroll callback sets the state back to idle, overriding the value set by
			// onScrollStateChanged.
			mCurrentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		}
	};
	
	/**
	 * 
	 * @description 默认事件监听
	 */
	private class DefaultGestureListener extends GestureDetector.SimpleOnGestureListener {
			
			private Context mContext;
			private CustomProgressBar loadingBar;
			private ImageView imageView;
			
			// 手势的拖动距离
			private int FLING_MIN_DISTANCE = 30;
			// 手势甩动的速度
			private int FLING_MIN_VELOCITY = 100;
		
			private ParamItem paramItem;
		
			// reload the snapshot when the animation ends
			private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {						
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {						
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					imageView.setImageResource(R.drawable.normal_preview);
					loadingBar.setVisibility(View.VISIBLE);
					reloadOneSnapshot(paramItem.paramInt);
				}
			};
			
			
			public DefaultGestureListener(Context context) {
				mContext = context;
				paramItem = new ParamItem();
			}
	
			@Override
			public boolean onDown(MotionEvent e) {
				return super.onDown(e);
			}
	
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				KLog.d("", "e1.getX() - e2.getX()" + (e1.getX() - e2.getX())
						+ "e1.getY() - e2.getY()" + (e1.getY() - e2.getY())
						+ "   velocityY : " + velocityY);
				// Left fling: the finger moves left by more than 30 px, rises by less than 30 px,
				// |velocityX| is above 100 and |velocityY| is below 200. For example, moving from
				// x=300 to x=200 with y rising by 10 qualifies.
				if ((e1.getX() - e2.getX() > FLING_MIN_DISTANCE) 
						&& (e1.getY() - e2.getY() < FLING_MIN_DISTANCE)
						&& (Math.abs(velocityX) > FLING_MIN_VELOCITY)
						&& (Math.abs(velocityY) < 200)) {
					getCurrentItemPosition(e2, paramItem);
					int paramInt = paramItem.paramInt;
	
					// Positions of 0 or less, including the -1 left when no row lies under the
					// finger, start no animation.
					if (paramInt > 0 && paramItem.view != null) {
						loadingBar = (CustomProgressBar) paramItem.view.findViewById(R.id.loading_bar);
						imageView = (ImageView) paramItem.view.findViewById(R.id.program_snapshot);
	
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
						anim.setAnimationListener(mAnimationListener);
						imageView.startAnimation(anim);
					}
				} else if ((e2.getX() - e1.getX() > FLING_MIN_DISTANCE) 
						&& (e1.getY() - e2.getY() < FLING_MIN_DISTANCE)
						&& (Math.abs(velocityX) > FLING_MIN_VELOCITY)
						&& (Math.abs(velocityY) < 200)) {
					getCurrentItemPosition(e2, paramItem);
					int paramInt = paramItem.paramInt;
					if ((paramInt) > 0 && paramItem.view != null) {
						loadingBar = (CustomProgressBar) paramItem.view.findViewById(R.id.loading_bar);
						imageView = (ImageView) paramItem.view.findViewById(R.id.program_snapshot);
						
						Animation anim = AnimationUtils.loadAnimation(mContext,R.anim.push_right_out);
						anim.setAnimationListener(mAnimationListener);
						imageView.startAnimation(anim);
					}
				}
				KLog.d("", "paramInt : " + paramItem.paramInt);
				return super.onFling(e1, e2, velocityX, velocityY);
			}
				
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A fresh ParamItem per tap, so the position starts at -1 and a previous gesture
				// cannot leak into it.
				ParamItem paramItem = new ParamItem();
				getCurrentItemPosition(e, paramItem);
				KLog.d("", "onSingleTapUp paramInt : " + paramItem.paramInt);
				if ((paramItem.paramInt) > 0 && mData != null && 
						mData.optJSONArray("list").length() > 0) {
					if (mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						long svrtime = mData.optLong("svrtime");
						JSONArray items = mData.optJSONArray("list");
						// List positions are offset by one from the JSON array, so position 3
						// opens array entry 2.
						JSONObject item = items.optJSONObject((paramItem.paramInt) - 1);
						Intent intent = new Intent(mContext, HouseAct.class);
						// The detail screen gets the program start time minus the server time,
						// plus the whole item as a JSON string.
						intent.putExtra("diff_time", item.optLong("btime") - svrtime);
						intent.putExtra("obj", item.toString());
						startActivity(intent);
					}
				} else if ((paramItem.paramInt) == 1
						&& (mData == null || mData.length() == 0)) {
					if (mDataLoader != null && mDataLoader.getStatus() == AsyncTask.Status.RUNNING) {
						mDataLoader.cancel(true);
					}
					mDataLoader = new DataLoader(CurrentProgramAct.this).execute(PARAMS_UPDATEDATA);
				}
				return super.onSingleTapUp(e);
			}
		
			@Override
			public void onLongPress(MotionEvent e) {
				ParamItem paramItem = new ParamItem();
				getCurrentItemPosition(e, paramItem);
				if ((paramItem.paramInt) >0 && mData != null && 
						mData.optJSONArray("list").length() > 0) {
					JSONArray items = mData.optJSONArray("list");
					JSONObject item = items.optJSONObject((paramItem.paramInt) - 1);
					int channel_id = item.optInt("cid");
					// The adapter maps the channel id to a picture id, which the popup needs
					// together with the item before it is shown.
					String picId = ((CurrentProgramAdapter)mAdapter).getPicId(channel_id);
					if (popupMenu != null) {
						popupMenu.setPicId(picId, channel_id);
						popupMenu.setData(item, app);
						popupMenu.show();
					}
				}
				super.onLongPress(e);
			}
	
			private void reloadOneSnapshot(int position) {
				ListAdapter adapter = mListView.getAdapter();
				// The list's adapter may be the CurrentProgramAdapter itself or a
				// HeaderViewListAdapter wrapping it, so both cases unwrap to reach reloadSnapshot.
				JSONObject item = (JSONObject) adapter.getItem(position);
				
				if (item != null && item.length() > 0) {
					int channel_id = item.optInt("cid");
					if (adapter instanceof CurrentProgramAdapter) {
						((CurrentProgramAdapter)adapter).reloadSnapshot(channel_id);
					} else if (adapter instanceof HeaderViewListAdapter) {
						CurrentProgramAdapter myAdatper = (CurrentProgramAdapter)((HeaderViewListAdapter) adapter).getWrappedAdapter();
						myAdatper.reloadSnapshot(channel_id);
					}
				}
			}
			
			private void getCurrentItemPosition(MotionEvent e, ParamItem item) {
				int x = (int) e.getX();
				int y = (int) e.getY();
				// pointToPosition gives an adapter position, and subtracting the first visible
				// position gives the child index: position 7 with first visible 5 gives child 2.
				// When no row is hit, getChildAt returns null and paramInt keeps its earlier
				// value.
				int position = mListView.pointToPosition(x, y);
				int firstVisiblePosition = mListView.getFirstVisiblePosition();
				item.view = mListView.getChildAt(position -firstVisiblePosition);
				if (item.view != null) {
					item.paramInt = mListView.getPositionForView(item.view);
				}
			}
			
			/**
			 * Carries the row view and its position out of getCurrentItemPosition; a paramInt of
			 * -1 means no row.
			 */
			private class ParamItem {
				View view;
				int paramInt;
				public ParamItem() {
					paramInt = -1;
					view = null;
				}
			}
			
		}

	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.empty_image_reload:
				// The reload button always restarts, cancelling a running loader, and shows the
				// spinner that onProgressUpdate later hides.
				if (mDataLoader != null && mDataLoader.getStatus() == AsyncTask.Status.RUNNING) {
					mDataLoader.cancel(true);
				}
				mDataLoader = new DataLoader(CurrentProgramAct.this).execute(PARAMS_UPDATEDATA);
				loadingBar.setVisibility(View.VISIBLE);
				break;
			case R.id.title_bar_right_button:
				// The title refresh button starts a load only when none exists or the previous one
				// has finished.
				if (mDataLoader == null || ( mDataLoader != null &&
						mDataLoader.getStatus() == AsyncTask.Status.FINISHED)) {
					mDataLoader = new DataLoader(CurrentProgramAct.this).execute(PARAMS_UPDATEDATA);
				}
				break;
			}
		}
	};
}
