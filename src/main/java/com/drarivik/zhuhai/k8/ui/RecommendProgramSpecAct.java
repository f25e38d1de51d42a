/*
 * Shows a recommendation page: a pull-to-refresh list of programs, a header ViewPager of top items
 * that rotates on its own, an optional header of channel shortcuts, and a floating category title
 * that follows the scrolled section. GetDataTask fetches one JSON payload for the area given in
 * the intent and hands it to the UI thread, which stores it in fields shared by the adapters and
 * listeners. Taps on list rows or pager pages go through gotoHouse. A row's live button starts
 * GetLiveSrcTask, which plays a single source at once or opens a source-choice dialog. Rotation
 * uses a one-shot Timer per page whose task posts to mHandler; the handler advances the pager and
 * rearms the timer through setCurrentIndicator.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.RecommendProgramAdapter;
import com.drarivik.zhuhai.k8.adapter.RecommendViewPagerAdapter;
import com.drarivik.zhuhai.k8.db.ProgramAdapter;
import com.drarivik.zhuhai.k8.media.WKVideoPlayerJump;
import com.drarivik.zhuhai.k8.ui.ctrls.ChooseVideoSourceDlg;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendProgramSpecAct extends BaseActivity {
	private static final String TAG = "RecommendProgramActSh";
	
	/**
	 * Intent extra key whose value becomes the page title; a missing or empty value falls back to
	 * the app title.
	 */
	public static String BUNDLE_TYPT = "type";
	/**
	 * Intent extra key whose value is passed to URLUtils.getIndexRecommend to build the request
	 * URL.
	 */
	public static String BUNDLE_AREA = "area";
	/**
	 * Load types passed to GetDataTask. A failed INITDATA load shows the empty layout with its
	 * reload button. An UPDATEDATA load that succeeds without a data object shows a toast instead.
	 */
	private static final int PARAMS_INITDATA = 1;
	private static final int PARAMS_UPDATEDATA = 2;
	
	private PullToRefreshListView mListView;
	private View headerView;
	private View headerChannelView;
	private LinearLayout mLinearlayout;
	private CustomProgressBar loadingBar;
	private Button reloadBtn;
	private View mHideView;
	private TextView mCategoryTitle;
	private TextView mNewsRemind;
	
	private int mHeadViewIndex = 0;
	private AsyncTask<?, ?, ?> asyncTask;
	/**
	 * Server time from the last successful load. Together with localTime it yields offset_time for
	 * the player pages.
	 */
	private long mSvrtime = 0l;
	private long mLastRefreshTime;//上次刷新数据的时间
	
	private JSONArray mData;
	private JSONArray mTopData;
	
	private ViewPager mViewPager;
	private RecommendProgramAdapter mRecommendAdapter;
	private RecommendViewPagerAdapter mRecommendViewPagerAdapter;
	
	private Timer mTimer;
	private MTimerTask mTimerTask;
	/**
	 * Pager page the rotation is on. It is reset to 0 after every load and moved by mStep in
	 * mHandler.
	 */
	private int mTopCurrentIndex;
	
	private ProgramAdapter mProgramAdapter;
	
	private JSONObject mItemJsonObject;
	private AsyncTask<?, ?, ?> mLiveSrcTask;
	/**
	 * Device clock read at the start of each background fetch, so svrtime minus localTime
	 * approximates the server-to-device clock offset.
	 */
	private long localTime;
	private int mSeperaterItemIndex;

	/**
	 * Eight channel slots in the channel header, filled in order from the channel list of each
	 * load.
	 */
	private int[] mChannelRid = {
			R.id.cid_tv_1,
			R.id.cid_tv_2,
			R.id.cid_tv_3,
			R.id.cid_tv_4,
			R.id.cid_tv_5,
			R.id.cid_tv_6,
			R.id.cid_tv_7,
			R.id.cid_tv_8,
		};
	/**
	 * Filled in initCtrl in the same order as mChannelRid, so index i here matches channel entry
	 * i.
	 */
	private ArrayList<TextView> mChannelTvList = new ArrayList<TextView>();
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// While the offset is between 0.1 and 0.9, i.e. mid-swipe, the list is told not to
			// intercept touches, so a horizontal swipe of the header pager is not taken as a list
			// scroll or pull.
			if((double)positionOffset > 0.1 && (double)positionOffset < 0.9){
				mListView.requestDisallowInterceptTouchEvent(true);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			if(state != ViewPager.SCROLL_STATE_DRAGGING)
				mListView.requestDisallowInterceptTouchEvent(true);
		}
	};
	private View.OnClickListener mChannelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// This page runs outside the tabs, so MainActivity (brought back to the top) switches to
			// its "Channel" tab.
			if(v.getId() == R.id.channel_more_layout){
				startActivity(new Intent(RecommendProgramSpecAct.this, MainActivity.class).setData(Uri.parse("app://www.app.example/channel"))
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}else{
				// The tag is the channel's JSON entry, set in onProgressUpdate. Slots with no
				// channel have a null tag, so tapping them does nothing.
				JSONObject obj = (JSONObject) v.getTag();
				if (obj != null && !JSONUtils.isEmpty(obj)) {
					String channelName = obj.optString("name");
					int channelId = obj.optInt("cid");
					Intent intent = new Intent(getApplicationContext(), ChannelAct.class);
					intent.putExtra("cid", channelId);
					intent.putExtra("name", channelName);
					startActivity(intent);
				}
			}
		}
	};

	private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onPushRefresh() {

		}

		@Override
		public void onPullRefresh() {
			// The running fetch is cancelled first, so asyncTask always refers to the newest load.
			if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
				asyncTask.cancel(true);
			asyncTask = new GetDataTask(RecommendProgramSpecAct.this).execute(RecommendProgramSpecAct.PARAMS_UPDATEDATA);
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// separatorsSet holds data indexes of section header rows. Subtracting the header
			// count turns a list position into a data index; for example, two header views and
			// position 5 give index 3.
			ArrayList<Integer> separatorsSet = mRecommendAdapter.getSeparatorsSet();
			if(separatorsSet.contains(position - mListView.getHeaderViewsCount())){
				JSONObject object = (JSONObject) mRecommendAdapter.getData().get(position - mListView.getHeaderViewsCount());
				// Only separators with show_more equal to 1 open the category page. A tap on any
				// other separator is consumed and does nothing.
				int show_more = object.optInt("show_more");
				if (show_more == 1) {
					int category_id = object.optInt("link_category_id");
					String category = object.optString("link_category");
					Intent intent = new Intent(RecommendProgramSpecAct.this, CategoryRecommendAct.class);
					intent.putExtra("category_id", category_id);
					intent.putExtra("category", category);
					startActivity(intent);
					InfocUtil.report_shanghai_tvs(65535, category_id, 0);
				}
				return;
			}
			
			// play video
			long svrtime = mSvrtime;
			ArrayList<Object> items = mRecommendAdapter.getData();
			int index = position - mListView.getHeaderViewsCount();
			// Taps on header rows give a negative index or position 0 and are ignored, as are taps
			// while the adapter has no data.
			if (index < 0 || position <= 0 || items == null || items.size() <= 0) {
				return;
			}
			
			JSONObject item = (JSONObject) items.get(index);
			
			// diff_time is the item's btime minus the adapter's server time; offset_time is the
			// server-to-device clock offset from the last fetch.
			long diff_time = item.optLong("btime") - mRecommendAdapter.getSvrtime();
			long offset_time = svrtime - localTime;
			int stat_type = item.optInt("stat_type");
			
			//要跳转的逻辑
			gotoHouse(diff_time, offset_time, stat_type, item);
			
			JSONObject obj;
			// At position 1 the report uses the first top_list entry rather than the row. Of the
			// values read, only tsid goes into the report.
			if(position == 1){
				obj = mTopData.optJSONObject(0);
			}else{
				obj = (JSONObject) items.get(index);
			}
			int cid = obj.optInt("cid");
			int tsid = obj.optInt("tsid");
			int pid = obj.optInt("pid");
			int stay_time = obj.optInt("stay_time");
			int pos = position - mListView.getHeaderViewsCount() ;
			//首页直播跳转数据上报
			if (pos >= 0) {
				InfocUtil.report_shanghai_tvs(tsid, 0, 0);
			}
		}
	};
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Both buttons restart a full INITDATA load, hiding the empty layout and showing the
			// spinner until onProgressUpdate hides it again.
			case R.id.empty_image_reload:
			case R.id.title_bar_right_button:
				if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
					asyncTask.cancel(true);
				asyncTask = new GetDataTask(RecommendProgramSpecAct.this).execute(RecommendProgramSpecAct.PARAMS_INITDATA);
				mLinearlayout.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch(view.getId()){
			// The left title button goes back. Every other view using this listener, such as the
			// pager pages that receive it through the adapter, plays the pager's current top item.
			case R.id.title_bar_left_button:
				onBackPressed();
				break;
			default:
				// play video
				long svrtime = mSvrtime;
				JSONArray items = mTopData;
				// The pager adapter was built from mTopData, so the current pager item indexes the
				// same array. The report uses position 1.
				JSONObject item = items.optJSONObject(mViewPager.getCurrentItem());
				long diff_time = item.optLong("btime") - mRecommendAdapter.getSvrtime();
				long offset_time = svrtime - localTime;
				int stat_type = item.optInt("stat_type");
				
				//要跳转的逻辑
				gotoHouse(diff_time, offset_time, stat_type, item);
				
				int cid = item.optInt("cid");
				int tsid = item.optInt("tsid");
				int pid = item.optInt("pid");
				int pos = 1;
				
				//首页直播跳转数据上报
				InfocUtil.report_shanghai_tvs(tsid, 0, pos);
				break;
			}
		}
	};
	
	/**
	 * Direction of rotation, +1 or -1. The rotation bounces instead of wrapping; with three pages
	 * it goes 0, 1, 2, 1, 0, 1.
	 */
	private int mStep = 1;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs on the main thread, since the handler is created while the activity is being
			// built, so the pager can be changed here.
			case MSG_ID_HIDE_BTN:
				if(mRecommendViewPagerAdapter == null || mViewPager == null || mRecommendViewPagerAdapter.getData() == null || mRecommendViewPagerAdapter.getData().length() == 0)
					return;
				JSONArray array = mRecommendViewPagerAdapter.getData();
				// At the last page the direction reverses; at the first page it turns forward
				// again.
				if(mTopCurrentIndex >= array.length() - 1){
					mStep = -1;
				}else if(mTopCurrentIndex == 0){
					mStep = 1;
				}
				mTopCurrentIndex += mStep;
				mViewPager.setCurrentItem(mTopCurrentIndex);
				// setCurrentIndicator rearms the one-shot timer with the new page's stay_time, so
				// each page keeps its own delay.
				setCurrentIndicator(mTopCurrentIndex);
				break;
			}
		}
	};
	
	/**
	 * Posted by MTimerTask when a page's stay time ends.
	 */
	private static final int MSG_ID_HIDE_BTN = 0x11;

	private JSONArray mLiveSource;
	private JSONObject mLiveobj;

	private static final int DLG_ID_CHOOSE_VIDEO_SOURCE = 5;

	private RecommendProgramAdapter.OnClickListener mLiveBtnClickListener = new RecommendProgramAdapter.OnClickListener() {
		
		@Override
		public void onClick(View v, int id) {
			// Drops the cached dialog, so a later showDialog rebuilds it from the new live_list
			// instead of reusing the previous row's sources.
			removeDialog(DLG_ID_CHOOSE_VIDEO_SOURCE);
			// The live button's tag holds the data index of its row.
			int position = ((Integer)v.getTag()).intValue();
			mItemJsonObject = (JSONObject) mRecommendAdapter.getData().get(position);
			if(mLiveSrcTask != null && mLiveSrcTask.getStatus() == AsyncTask.Status.RUNNING)
				mLiveSrcTask.cancel(true);
			if (mItemJsonObject != null && !JSONUtils.isEmpty(mItemJsonObject)) {
				mLiveSrcTask = new GetLiveSrcTask().execute(mItemJsonObject.optInt("cid"), mItemJsonObject.optInt("tsid"));
			}
			// Until GetLiveSrcTask succeeds, mLiveobj holds the row's own live object; the fetched
			// data then replaces it.
			mLiveobj = mItemJsonObject.optJSONObject("live");
		}
	};
	
	
	
	private AbsListView.OnScrollListener mOnScrollLisntener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			//隐藏mViewPager后，第三行才是栏目第一条
			if(firstVisibleItem > 2 || (headerChannelView.getVisibility() != View.VISIBLE && firstVisibleItem == 2)){
				// Finds the section that holds the first visible row, i.e. the last separator at
				// or before it. With separators [0, 4, 9], position 6 stops at i = 2 and gives
				// index 1 (separator 4). Position 9 matches the last separator and gives 2.
				// Position 12 never breaks, so it keeps the default of 2.
				ArrayList<Integer> separatorsSet = mRecommendAdapter.getSeparatorsSet();
				int position = firstVisibleItem - mListView.getHeaderViewsCount();
				int index = separatorsSet.size() - 1;
				for (int i = 0; i < separatorsSet.size(); i++) {
					if(position == separatorsSet.get(separatorsSet.size() - 1)){
						index = separatorsSet.size() - 1;
						break;
					}
					if(position < separatorsSet.get(i)){
						index = i - 1;
						break;
					}
				}
				JSONObject item = (JSONObject)mRecommendAdapter.getData().get(separatorsSet.get(index));
				String title = item.optString("category");
				String remind = item.optString("category_prompt");
				if(remind.equals("")){
					mNewsRemind.setVisibility(View.INVISIBLE);
				}else{
					mNewsRemind.setVisibility(View.VISIBLE);
					mNewsRemind.setText(remind);
				}
				
				mCategoryTitle.setText(title);
				
				// Shows the floating section header over the list with the section's title and
				// prompt.
				mHideView.setVisibility(View.VISIBLE);
			}else if(headerChannelView.getVisibility() == View.VISIBLE && firstVisibleItem == 2){
				mCategoryTitle.setText(((TextView)headerChannelView.findViewById(R.id.category_title_channel)).getText());
				mNewsRemind.setVisibility(View.INVISIBLE);
				mHideView.setVisibility(View.VISIBLE);
			}else{
				// Near the top the real headers are visible, so the floating one is hidden.
				mHideView.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * initCtrl must run before initData, because the task's results write to the views and
	 * listeners that initCtrl sets up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_recommend_program);
		String title = getIntent().getStringExtra(BUNDLE_TYPT);
		if (title == null || title.equalsIgnoreCase("")) {
			title = getString(R.string.app_title);
		}
		setTitle(title);
		
		showMessageBtnOfTitle();
		setLeftBtnOfTitle(getString(R.string.btnBack), R.drawable.xbg_btn_back, mOnClickListener);
		
		initCtrl();
		initData();
	}
	
	/**
	 * Stops the fetch, the timer and any queued rotation message, so none of them reaches views
	 * after destruction.
	 */
	protected void onDestroy() {
		if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
			asyncTask.cancel(true);
		cancelTimer();
		mHandler.removeMessages(MSG_ID_HIDE_BTN);
		super.onDestroy();
	}
	
	protected void onPause() {
		// Rotation stops here and starts again in onResume.
		cancelTimer();
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
		// Restarts rotation at the page it was on when onPause cancelled the timer.
		setCurrentIndicator(mTopCurrentIndex);
		long curTime = System.currentTimeMillis();
		// Re-fetches when more than 30 seconds passed since the last refresh started here and no
		// fetch is running. mLastRefreshTime starts at 0, so the first resume fetches unless the
		// initial load is still running.
		if (curTime - mLastRefreshTime > 30 * 1000 && (asyncTask == null || asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.RUNNING)) {
			asyncTask = new GetDataTask(this).execute(PARAMS_UPDATEDATA);
			mLastRefreshTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Only the pager header is added here. The channel header is added later in onProgressUpdate,
	 * and only while the list has no adapter, since header views go in before setAdapter.
	 */
	private void initCtrl() {
		headerView = LayoutInflater.from(this).inflate(R.layout.widget_recommend_program_header, null);
		mViewPager = (ViewPager) headerView.findViewById(R.id.recommend_viewpager);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		
		headerChannelView = LayoutInflater.from(this).inflate(R.layout.widget_recommend_program_header_channel, null);
		for (int i = 0; i < mChannelRid.length; i++) {
			TextView channelTv = (TextView) headerChannelView.findViewById(mChannelRid[i]);
			mChannelTvList.add(channelTv);
			channelTv.setOnClickListener(mChannelListener);
		}
		headerChannelView.findViewById(R.id.channel_more_layout).setOnClickListener(mChannelListener);
		
		mListView = (PullToRefreshListView) findViewById(R.id.recommend_program_container);
		mLinearlayout = (LinearLayout) findViewById(R.id.empty_item_linearlayout);
		loadingBar = (CustomProgressBar) findViewById(R.id.loadingBar);
		reloadBtn = (Button) findViewById(R.id.empty_image_reload);
		
		mListView.addHeaderView(headerView);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnScrollListener(mOnScrollLisntener);
		reloadBtn.setOnClickListener(mBtnClickListener);
		
		mHideView = findViewById(R.id.category_seprate_view);
		mCategoryTitle = (TextView) findViewById(R.id.category_title);
		mNewsRemind = (TextView) findViewById(R.id.category_news_remind);
	}
	
	private void initData() {
		if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
			asyncTask.cancel(true);
		asyncTask = new GetDataTask(this).execute(PARAMS_INITDATA);
	}
	
	private class GetDataTask extends AsyncTask<Integer, Object, Void> {
		private static final int LOAD_REMOTE_NORMALDATA = 4;
		
		private Context mContext;
		
		public GetDataTask(Context context) {
			mContext = context;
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
		protected Void doInBackground(Integer... params) {
			// Written on the background thread and read on the UI thread when computing
			// offset_time.
			localTime = System.currentTimeMillis();
			ProgressItem progress_normaldata = new ProgressItem();
			progress_normaldata.action = LOAD_REMOTE_NORMALDATA;
			loadRemoteData(progress_normaldata);
			// Results go out through publishProgress, not onPostExecute, so all view updates
			// happen in onProgressUpdate. The load type is passed along as the second value.
			publishProgress(progress_normaldata, params[0]);
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// The pull-to-refresh header is reset whatever the outcome.
			mListView.onRefreshComplete();
			int loadType = (Integer)values[1];
			ProgressItem p = (ProgressItem)values[0];
			int error_code = p.ret_flag;
			// ret_flag is the server's ret or -1 after an exception. Only a failed initial load
			// shows the empty layout; a failed update keeps the content already shown.
			if (error_code != 0) {
				loadingBar.setVisibility(View.GONE);
				StringBuffer errorText = new StringBuffer();
				
				if (RecommendProgramSpecAct.PARAMS_INITDATA == loadType) {
					
					if (p.action == LOAD_REMOTE_NORMALDATA) {
						if (mLinearlayout.getVisibility() != View.VISIBLE)
							mLinearlayout.setVisibility(View.VISIBLE);
					}
					
				}
			} else {
				switch (p.action) {
				case LOAD_REMOTE_NORMALDATA:
					loadingBar.setVisibility(View.GONE);
					// ret_data is null when ret is 0 but the response has no data object. The
					// fields then keep their previous values, and the adapters below are refreshed
					// with them.
					if (p.ret_data != null) {
						mSvrtime = p.ret_data.optLong("svrtime");
						mData = p.ret_data.optJSONArray("normal_list");
						//top_list里不一样的东西是，多了stay_time 现在提供给viewPager轮播
						mTopData = p.ret_data.optJSONArray("top_list");
						
						JSONObject mChannelData = p.ret_data.optJSONObject("channel");
						// The channel header is shown only when a non-empty channel object
						// arrives. When the object is absent, its visibility stays as it was.
						if(mChannelData != null && !JSONUtils.isEmpty(mChannelData)){
							((TextView)headerChannelView.findViewById(R.id.category_title_channel)).setText(mChannelData.optString("title"));
							JSONArray channelArray = mChannelData.optJSONArray("list");
							if(channelArray != null && channelArray.length() != 0){
								// True only before the first successful load reaches setAdapter
								// below. Later loads only toggle the header's visibility.
								if(mListView.getAdapter() == null){
									mListView.addHeaderView(headerChannelView);
								}
								headerChannelView.setVisibility(View.VISIBLE);
								try {
									int i = 0;
									// Slots are filled in order and the rest are cleared, so a
									// load with five channels fills slots 0 to 4 and blanks 5 to
									// 7, removing names from earlier loads.
									for (; i < channelArray.length(); i++) {
										JSONObject jo = (JSONObject) channelArray.get(i);
										mChannelTvList.get(i).setTag(jo);
										mChannelTvList.get(i).setText(jo.optString("name"));
									}
									for(;i < mChannelTvList.size(); i++){
										mChannelTvList.get(i).setTag(null);
										mChannelTvList.get(i).setText("");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								headerChannelView.setVisibility(View.GONE);
							}
						}
					} else {
						if (loadType == RecommendProgramSpecAct.PARAMS_UPDATEDATA && LOAD_REMOTE_NORMALDATA == p.action) {
							Toast.makeText(mContext, "当前没有数据更新！", Toast.LENGTH_SHORT).show();
						}
					}
					// Both adapters are created on the first successful pass and refreshed in
					// place on later loads.
					if(mRecommendViewPagerAdapter == null){
						mRecommendViewPagerAdapter = new RecommendViewPagerAdapter(mContext, mTopData, mOnClickListener, mSvrtime);
						mViewPager.setAdapter(mRecommendViewPagerAdapter);
					}else{
						mRecommendViewPagerAdapter.updateData(mTopData, mSvrtime);
						mRecommendViewPagerAdapter.notifyDataSetChanged();
					}
					if (mRecommendAdapter == null) {
						mRecommendAdapter = new RecommendProgramAdapter(mContext, mData, null, mSvrtime, mLiveBtnClickListener);
						mListView.setAdapter(mRecommendAdapter);
					} else {
						mRecommendAdapter.updateData(mData, mSvrtime);
						mRecommendAdapter.notifyDataSetChanged();
					}
					
					// The floating title starts from the first data row. With no data, an empty
					// object yields empty strings, so the title is blank and the prompt hidden.
					ArrayList<Object> listData = mRecommendAdapter.getData();
					JSONObject item = (listData == null || listData.isEmpty()) ? new JSONObject() : (JSONObject)listData.get(0);
					String title = item.optString("category");
					String remind = item.optString("category_prompt");
					if(remind.equals("")){
						mNewsRemind.setVisibility(View.INVISIBLE);
					}else{
						mNewsRemind.setVisibility(View.VISIBLE);
						mNewsRemind.setText(remind);
					}
					
					mCategoryTitle.setText(title);
					// Rotation restarts its count at page 0 after every load, with that page's
					// stay_time.
					mTopCurrentIndex = 0;
					setCurrentIndicator(mTopCurrentIndex);
					break;
				}
			}
			
			
		}
		
		/**
		 * Carries one load's result: action names the load, ret_flag is the server ret or -1, and
		 * ret_data is the data object on success.
		 */
		private class ProgressItem {
			int action = 0;
			int ret_flag = 0;
			JSONObject ret_data;
		}
		
		/**
		 * Runs on the background thread and fills p instead of returning a value. Any exception
		 * while fetching or parsing sets ret_flag to -1 and leaves ret_data null.
		 */
		private void loadRemoteData(ProgressItem p) {
			String url = null;
				if (p.action == LOAD_REMOTE_NORMALDATA) {
					url = URLUtils.getIndexRecommend(RecommendProgramSpecAct.this, getIntent().getStringExtra(BUNDLE_AREA));
					KLog.i(TAG, "---loadRemoteData, with PARAMS_LOADNORMALDATA, url:" + url);
				}
			
			try {
				String json = HttpUtility.httpGetString(url);
				JSONObject obj = JSONParser.parseFromString(json);
				p.ret_flag = obj.optInt("ret");
				if (p.ret_flag == 0) {
					p.ret_data = obj.optJSONObject("data");
				}
			} catch (ClientProtocolException e) {
				p.ret_flag = -1;
				KLog.e(TAG, "loadRemoteData ClientProtocolException with " + (p.action == LOAD_REMOTE_NORMALDATA ? "LOAD_REMOTE_TOPDATA" : "LOAD_REMOTE_NORMALDATA"), e);
			} catch (IOException e) {
				p.ret_flag = -1;
				KLog.e(TAG, "loadRemoteData IOException with " + (p.action == LOAD_REMOTE_NORMALDATA ? "LOAD_REMOTE_TOPDATA" : "LOAD_REMOTE_NORMALDATA"), e);
			} catch (NullPointerException npe) {
				p.ret_flag = -1;
				KLog.e(TAG, "loadRemoteData NullPointerException with " + (p.action == LOAD_REMOTE_NORMALDATA ? "LOAD_REMOTE_TOPDATA" : "LOAD_REMOTE_NORMALDATA"), npe);
			} catch (Exception e) {
				p.ret_flag = -1;
				KLog.e(TAG, "loadRemoteData Exception with " + (p.action == LOAD_REMOTE_NORMALDATA ? "LOAD_REMOTE_TOPDATA" : "LOAD_REMOTE_NORMALDATA"), e);
			}
		}
	}
	
	/**
	 * A room_type of 4 opens the category list with the item's title and tsid. Any other item
	 * opens the house page with the timing values and the whole item serialized as a string.
	 */
	private void gotoHouse(long diff_time, long offset_time, int stat_type,
			JSONObject item) {
		
			// 这里表示集合点
			if (item.optInt("room_type") == 4) {
				Intent intent = new Intent(this, CategoryListAct.class);
				intent.putExtra("title", item.optString("title"));
				intent.putExtra("tsid", item.optInt("tsid"));
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, HouseAct.class);
				intent.putExtra("diff_time", diff_time);
				intent.putExtra("offset_time", offset_time);
				intent.putExtra("stat_type", stat_type);
				intent.putExtra("obj", item.toString());
				startActivity(intent);
			}
	}
	
	/**
	 * Each guard returns without arming a timer. Because the timer is one-shot, a page with no
	 * stay_time, a stay_time of 0, or an index outside the array stops rotation until the next
	 * call.
	 */
	private void setCurrentIndicator(int currentIndex) {
		if(mRecommendViewPagerAdapter == null)
			return;
		JSONArray array = mRecommendViewPagerAdapter.getData();
		if(array == null || array.length() == 0)
			return;
		JSONObject obj = array.optJSONObject(currentIndex);
		if(obj == null || obj.length() == 0)
			return;
		int stay_time = obj.optInt("stay_time");
		if(stay_time == 0){
			return;
		}
		switchIndicator(stay_time);
	}
	
	/**
	 * Cancelling first keeps at most one pending timer, so a rearm never leaves an older timer
	 * that would fire twice.
	 */
	private void switchIndicator(int stay_time) { 
		cancelTimer();
		startTimer(stay_time);
	}
	
	/**
	 * Both references are cleared, so repeated calls are harmless; cancelling the Timer also ends
	 * its background thread.
	 */
	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel(); 
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel(); 
			mTimerTask = null;
		}
	}
	
	private void startTimer(int delay) {
		mTimer = new Timer();
		mTimerTask = new MTimerTask();
		// stay_time is in seconds, so 5 schedules one run after 5000 ms.
		mTimer.schedule(mTimerTask, delay*1000);
	}
	
	private class MTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread, so it posts to mHandler instead of touching views.
			mHandler.sendEmptyMessage(MSG_ID_HIDE_BTN);
		}
	}
	
	/**
	 * GetLiveSrcTask: 获取播放源的接口
	 *
	 */
	private class GetLiveSrcTask extends AsyncTask<Integer, Object, Void> {

		/**
		 * params[0] is the cid and params[1] is the tsid of the tapped row. The map gets ret_code
		 * and data on success, or ret_code -1 on any exception.
		 */
		@Override
		protected Void doInBackground(Integer... params) {
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			String json;
			JSONObject obj;
			KLog.i(TAG, "---getLiveSrc:" + "cid:" + params[0] + " tsid:" + params[1]);
			String url = URLUtils.getLiveSrcURL(RecommendProgramSpecAct.this, params[0], params[1]);
			try {
				json = HttpUtility.httpGetString(url);
				obj = JSONParser.parseFromString(json);
				// An empty response leaves the map without entries.
				if (!JSONUtils.isEmpty(obj)) {
					map.put("ret_code", obj.optInt("ret"));
					map.put("data", obj.optJSONObject("data"));
				}
			} catch (ClientProtocolException e) {
				map.put("ret_code", -1);
				e.printStackTrace();
			} catch (IOException e) {
				map.put("ret_code", -1);
				e.printStackTrace();
			} catch (Exception e) {
				map.put("ret_code", -1);
				e.printStackTrace();
			}
			// Delivered through publishProgress, so the toast, dialog or playback runs on the UI
			// thread.
			publishProgress(map);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			int error_code = -1;
			HashMap<String, Object> jsonMap = (HashMap<String, Object>) values[0];
			// an empty response leaves no ret_code and is treated as a network error
			if (jsonMap != null && jsonMap.get("ret_code") != null) {
				error_code = (Integer) jsonMap.get("ret_code");
			}
			// -1 means no usable response, other nonzero values are server error codes, and 0 goes
			// on to the source list.
			if (error_code == -1) {
				Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
			} else if (error_code != 0) {
				Toast.makeText(getApplicationContext(), "获取网络数据失败，错误码：" + error_code,
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject data = (JSONObject) jsonMap.get("data");
				mLiveobj = data;
				if (!JSONUtils.isEmpty(mLiveobj)) {
					JSONArray sourceslist = mLiveobj.optJSONArray("live_list");
					if(!JSONUtils.isEmpty(sourceslist)){
						// One source plays straight away, several open the chooser, and an empty
						// list does nothing.
						if (sourceslist.length() == 1) {
							JSONObject source = sourceslist.optJSONObject(0);
							WKVideoPlayerJump.startLivingPlay(RecommendProgramSpecAct.this, source, sourceslist, 
									mItemJsonObject.optInt("cid"), 
									mItemJsonObject.optInt("tsid"), 
									mItemJsonObject.optString("title"));
						} else {
							// Calls onCreateDialog only when no cached dialog exists; removeDialog
							// in the live button listener clears it before each fetch.
							showDialog(DLG_ID_CHOOSE_VIDEO_SOURCE);
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "啊哟！视频源找不到了...", Toast.LENGTH_SHORT).show();
				}
			}
			
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case DLG_ID_CHOOSE_VIDEO_SOURCE:
				// When mLiveobj is empty, the break inside the if is skipped and control falls
				// through to default, which builds the dialog the superclass way.
				if(!JSONUtils.isEmpty(mLiveobj)){
					JSONArray live_list = mLiveobj.optJSONArray("live_list");
					mLiveSource = live_list;
					ChooseVideoSourceDlg dlg = new ChooseVideoSourceDlg(
							RecommendProgramSpecAct.this, live_list);
					dialog = dlg;
					dlg.setOnItemSelectListener(mOnItemSelectListener);
					break;
				}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * position indexes live_list in mLiveobj. The cid, tsid and title come from the row whose live
	 * button was tapped.
	 */
	private ChooseVideoSourceDlg.OnItemSelectListener mOnItemSelectListener = new ChooseVideoSourceDlg.OnItemSelectListener() {
		
		@Override
		public void onSelected(int position) {
			KLog.i(TAG, "---live obj:" + String.valueOf(mLiveobj));
			if (!JSONUtils.isEmpty(mLiveobj)) {
				JSONArray sourceslist = mLiveobj.optJSONArray("live_list");
				JSONObject source = sourceslist.optJSONObject(position);
				WKVideoPlayerJump.startLivingPlay(RecommendProgramSpecAct.this, source, sourceslist, 
						mItemJsonObject.optInt("cid"), 
						mItemJsonObject.optInt("tsid"), 
						mItemJsonObject.optString("title"));
			}
			
		}
	};
}
