/*
 * Shows the recommendation tab: a pull-to-refresh list whose headers hold an auto-rotating image
 * carousel and an optional row of up to eight channel shortcuts, plus a floating bar that names
 * the category at the top of the list. GetDataTask fetches one JSON payload in the background,
 * then on the UI thread splits it into carousel data, normal list data and special entries, and
 * builds or updates both adapters. Taps on rows, carousel pages and channel shortcuts open other
 * screens and report the click. A row's live button starts GetLiveSrcTask, which plays a single
 * source directly or opens a source-choice dialog. The carousel advances when a Timer posts to
 * mHandler, each page's stay_time setting the next delay, and the timer is cancelled on pause and
 * destroy.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

/**
 * desc: 推荐页
 */
public class RecommendProgramAct extends TabChildActivity {
    private static final String TAG = "RecommendProgramAct";

    /**
     * Passed to showDialog and removeDialog, and matched in onCreateDialog to build the video
     * source chooser.
     */
    private static final int DLG_ID_CHOOSE_VIDEO_SOURCE = 5; // 选择视频源对话框

    /**
     * Load type given to GetDataTask.execute and handed back in onProgressUpdate: a failed initial
     * load shows the empty page with its reload button.
     */
    private static final int PARAMS_INITDATA = 1; // 加载数据

    /**
     * Load type for refreshes: a failed update keeps the current list, and a successful response
     * with no data object shows a "no update" toast.
     */
    private static final int PARAMS_UPDATEDATA = 2; // 更新数据
    
    /**
     * Message posted by MTimerTask; the handler treats it as the cue to move the carousel by one
     * page.
     */
    private static final int MSG_ID_HIDE_BTN = 17; // 轮播切换消息

    private ViewPager mViewPager; // 顶部图片轮播
    
    private RecommendViewPagerAdapter mRecommendViewPagerAdapter; // 顶部轮播图适配器

    private PullToRefreshListView mListView; // 推荐list

    private RecommendProgramAdapter mRecommendAdapter; // 推荐adapter

    private ProgramAdapter mProgramAdapter;

    private View headerView; // 头部视图
    private View headerChannelView; // 频道头部
    
    private CustomProgressBar loadingBar;  // 加载进度条
    
    private LinearLayout mLinearlayout; // 空页面容器
    private Button reloadBtn;// 重新加载按钮

    private int mHeadViewIndex = 0;

    /**
     * Set when the activity is constructed, so onResume's 30-second rule first counts from
     * creation; afterwards only onResume moves it forward.
     */
    private long mLastRefreshTime = System.currentTimeMillis();

    /**
     * Holds the latest GetDataTask; every path that starts a load first cancels this one if it is
     * still running, so only one load is tracked at a time.
     */
    private AsyncTask<?, ?, ?> asyncTask; // 加载轮播图和推荐列表信息

    /**
     * Device time taken at the start of each load; mSvrtime minus this value gives the
     * server-to-device clock offset passed to the live room screen.
     */
    private long localTime;  // 本地时间

    /**
     * Taken from the payload's normal_list and handed to the list adapter.
     */
    private JSONArray mData;//推荐列表中内容，非headview
    /**
     * Taken from top_list, with special entries of list_type 1 inserted at their relative_pos
     * before the carousel adapter sees it.
     */
    private JSONArray mTopData;//头部的ViewPager
    /**
     * Server time read from the payload's svrtime; it stays 0 until a load succeeds and keeps its
     * old value when a response has no data object.
     */
    private long mSvrtime = 0;
    
    /**
     * A fresh Timer and task are created for every scheduled carousel step, because cancelTimer
     * discards both.
     */
    private Timer mTimer;//自动滚动定时器
    private MTimerTask mTimerTask;
    /**
     * Index of the carousel page being shown; the handler moves it and each completed load resets
     * it to 0.
     */
    private int mTopCurrentIndex;
    
    private int mSeperaterItemIndex;//分割条目的索引
    private TextView mCategoryTitle;//浮动条分类名称
    private TextView mNewsRemind;//浮动条消息数量
    private View mHideView;//浮动条容器

    /**
     * Eight channel slots; server channel entries fill them in this order.
     */
    private int[] mChannelRid = { R.id.cid_tv_1, R.id.cid_tv_2,
            R.id.cid_tv_3, R.id.cid_tv_4, R.id.cid_tv_5, R.id.cid_tv_6,
            R.id.cid_tv_7, R.id.cid_tv_8 };
    
    /**
     * Filled in initCtrl in the same order as mChannelRid, so index i here matches channel entry
     * i.
     */
    private ArrayList<TextView> mChannelTvList = new ArrayList<TextView>();
    
    // 特殊列表的数据键名
    private String SPECIAL_LIST = "spec_list";
    
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // While a carousel page is between 10% and 90% of the way across, the list is told not
            // to take the touch, so a horizontal swipe is not turned into a vertical list scroll.
            float xoffset = arg1;
            if(xoffset > 0.1 && xoffset < 0.9) {
                mListView.requestDisallowInterceptTouchEvent(true);
            }

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // Whenever the pager is idle or settling rather than being dragged, the same
            // no-intercept request is sent to the list.
            if(arg0 != ViewPager.SCROLL_STATE_DRAGGING){
                mListView.requestDisallowInterceptTouchEvent(true);    
            }

        }

        @Override
        public void onPageSelected(int arg0) {

        }

    }; // 轮播图的OnPageChangeListener
    
    /**
     * The "more" layout switches the parent tab host to the tab tagged "Channel"; every other view
     * is a channel TextView whose tag holds that channel's JSON.
     */
    private View.OnClickListener mChannelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.channel_more_layout) {
                ((TabActivity)getParent()).getTabHost().setCurrentTabByTag("Channel");
            }
            else {
                JSONObject obj = (JSONObject)(v.getTag());
                // Unused slots have their tag cleared after each load, so tapping an empty slot
                // does nothing.
                if(obj != null && !JSONUtils.isEmpty(obj)) {
                    String channelName = obj.optString("name");
                    int channelId = obj.optInt("cid");
                    Intent intent = new Intent(getApplicationContext(),ChannelAct.class);
                    intent.putExtra("cid", channelId);
                    intent.putExtra("name", channelName);
                    startActivity(intent);
                    InfocUtil.report_channel(channelId);
                }
            }
            
        }
    };
    
    /**
     * 下拉刷新的监听器
     */
    private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {

        // Pull-down cancels any running load and starts an update-mode load; onProgressUpdate
        // stops the refresh indicator whatever the outcome.
        @Override
        public void onPullRefresh() {
            if (asyncTask != null
                && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                asyncTask.cancel(true);
            }

            asyncTask = new GetDataTask(RecommendProgramAct.this).execute(
                PARAMS_UPDATEDATA);
        }

        // Pulling up at the bottom has no action.
        @Override
        public void onPushRefresh() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_recommend_program);
        setTitle(R.string.app_title);// 标题
        showMessageBtnOfTitle();
        String channel = null;
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            // The store button in the title bar is shown unless this manifest meta-data value
            // matches one specific channel value, compared without regard to case. A missing
            // package or missing key leaves channel null, which also shows the button.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(channel == null || !channel.equalsIgnoreCase("huawei")) {
            showMessageBtnOfTitleStore();
        }
        // The views must exist before the load starts, because the task's result handler writes to
        // them.
        initCtrl();
        initData();
    }       

    @Override
    protected void onDestroy() {
        // Stops every pending source of UI work — the load, the carousel timer and any
        // already-queued carousel step — so nothing touches views after destroy.
        if (asyncTask != null
                && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTask.cancel(true);
        }
        cancelTimer();
        // A step the timer posted just before cancellation could still be waiting in the queue, so
        // it is removed here.
        mHandler.removeMessages(MSG_ID_HIDE_BTN);
        //回收资源
        try {
            // Any throwable raised while releasing the adapter is only printed, so super.onDestroy
            // still runs.
            if(mRecommendAdapter != null) {
                mRecommendAdapter.finalize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        //停止自动滚动
        cancelTimer();
        // Auto-scrolling stops while the tab is hidden; onResume starts it again through
        // setCurrentIndicator.
        super.onPause();
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the carousel timer from the current page's stay_time.
        setCurrentIndicator(mTopCurrentIndex);
        long curTime = System.currentTimeMillis();
        //如果大于30秒，则刷新
        if (curTime - mLastRefreshTime > 1000 * 30
                && (asyncTask == null || (asyncTask != null && asyncTask
                        .getStatus() != AsyncTask.Status.RUNNING))) {

            asyncTask = new GetDataTask(RecommendProgramAct.this).execute(PARAMS_UPDATEDATA);
            mLastRefreshTime = System.currentTimeMillis();
        }
        
    }        
    /**
     * @Title: initCtrl
     * @Description: 功能描述 初始化界面控件
     */
    private void initCtrl() {
        // Both header views are inflated without a parent. Only this one is added to the list
        // here; the channel header is added later, once a load returns channels.
        headerView = LayoutInflater.from(this).inflate(R.layout.widget_recommend_program_header, null);
        mViewPager = (ViewPager) headerView.findViewById(R.id.recommend_viewpager);        
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        
        headerChannelView = LayoutInflater.from(this).inflate(R.layout.widget_recommend_program_header_channel, null);        
        
        // Every channel slot shares one click listener, which tells the slots apart by their tag.
        for(int i = 0;i < mChannelRid.length;i++) {
            TextView channelTv = (TextView)headerChannelView.findViewById(mChannelRid[i]);
            mChannelTvList.add(channelTv);
            channelTv.setOnClickListener(mChannelListener);
        }
        headerChannelView.findViewById(R.id.channel_more_layout).setOnClickListener(mChannelListener);

        mListView = (PullToRefreshListView)findViewById(R.id.recommend_program_container);
        mLinearlayout = (LinearLayout) findViewById(R.id.empty_item_linearlayout);
        loadingBar = (CustomProgressBar) findViewById(R.id.loadingBar);
        reloadBtn = (Button) findViewById(R.id.empty_image_reload);
        
        // This header is added before any adapter is set; setAdapter happens only in the first
        // successful load's result handler.
        mListView.addHeaderView(headerView);        
        mListView.setOnRefreshListener(mOnRefreshListener);            
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnScrollListener(mOnScrollLisntener);
        
        reloadBtn.setOnClickListener(mBtnClickListener);
        
        //初始化浮动标题
        mHideView = findViewById(R.id.category_seprate_view);
        mCategoryTitle = (TextView)findViewById(R.id.category_title);
        mNewsRemind = (TextView)findViewById(R.id.category_news_remind);
    }

    /**
     * @Title: initData
     * @Description: 功能描述 从服务端加载初始数据
     */
    private void initData() {
        // Cancels a running load before starting the initial one, so two results never race to
        // build the adapters.
        if (asyncTask != null
                && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTask.cancel(true);
        }
        asyncTask = new GetDataTask(RecommendProgramAct.this).execute(PARAMS_INITDATA);
    }
    
    
    //对从服务端来的数据进行排序，相同link_category_id的显示在一起，按照数据里面的relative_pos确定先后顺序
    private void sortJsonArray(JSONArray src) throws JSONException {
        JSONObject obj1,obj2;
        for (int i = 0; i < src.length(); i++) {    
            for (int j = 1; j < src.length() - i; j++) {
                obj1 = (JSONObject) src.get(j - 1);    
                obj2 = (JSONObject) src.get(j);
                int cid1 = obj1.optInt("link_category_id");
                int cid2 = obj2.optInt("link_category_id");
                // Swapping only on strictly greater ids keeps equal-id items in their relative
                // order, and it leaves each id in one contiguous run for the second pass.
                if (cid1 > cid2) {
                    src.put(j, obj1);
                    src.put(j - 1, obj2);
                }    
            }
        }
        
        //同样link_category_id的按照relative_pos进行排序
        for (int i = 0; i < src.length(); i++) {    
            for (int j = 1; j < src.length() - i; j++) {
                obj1 = (JSONObject) src.get(j - 1);    
                obj2 = (JSONObject) src.get(j);
                int cid1 = obj1.optInt("link_category_id");
                int cid2 = obj2.optInt("link_category_id");
                int relativePos1 = obj1.optInt("relative_pos");
                int relativePos2 = obj2.optInt("relative_pos");
                // The second pass swaps only neighbours with the same id, so it sorts inside each
                // run and never moves items between runs.
                if (cid1 == cid2 && relativePos1 > relativePos2) {
                     src.put(j, obj1);    
                     src.put(j - 1, obj2);
                    }    
            }
        }
        
    }

    /** 列表条目点击 */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        // Row indices are list positions minus the header count. A separator row opens its
        // category only when show_more is 1, while other rows open a special screen, a channel
        // list or a live room. Non-separator rows then report the click.
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            ArrayList<Integer> separatorsSet = mRecommendAdapter.getSeparatorsSet();
            if(separatorsSet.contains(position - mListView.getHeaderViewsCount())) {
                JSONObject object = (JSONObject)mRecommendAdapter.getData().get(position - mListView.getHeaderViewsCount());
                int show_more = object.optInt("show_more");
                if(show_more == 1) {
                    int category_id = object.optInt("link_category_id");
                    String category = object.optString("link_category");
                    Intent intent = new Intent(RecommendProgramAct.this,CategoryRecommendAct.class);
                    intent.putExtra("category_id", category_id);
                    intent.putExtra("category", category);
                    startActivity(intent);
                    InfocUtil.report_category_click(category_id);
                }
            }
            else {
                long svrtime = mSvrtime;
                ArrayList<Object> items = mRecommendAdapter.getData();
                int index = position - mListView.getHeaderViewsCount();
                // Guards against taps on header rows and against clicks arriving before any data
                // exists.
                if (index >= 0 && position > 0 && (items != null && items.size() > 0)) {
                    JSONObject item = (JSONObject)items.get(index);
                    String type = item.optString("type");
                    // Items tagged as special during loading open the special screen with their
                    // descr and area.
                    if(type != null && type.equalsIgnoreCase(SPECIAL_LIST)) {
                        Bundle bundle = new Bundle();
                        bundle.putString(RecommendProgramSpecAct.BUNDLE_TYPT, item.optString("descr"));
                        bundle.putString(RecommendProgramSpecAct.BUNDLE_AREA, item.optString("area"));

                        Intent intent = new Intent(RecommendProgramAct.this, RecommendProgramSpecAct.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    else {
                        // diff_time is the item's btime minus the adapter's server time, for
                        // example 1000 − 900 = 100. offset_time is the server time minus the
                        // device time at load start.
                        long diff_time = item.optLong("btime")
                                - mRecommendAdapter.getSvrtime();
                        long offset_time = svrtime - localTime;
                        int stat_type = item.optInt("stat_type");
                        gotoHouse(diff_time, offset_time, stat_type, item);
                        
                    }
                    
                    JSONObject obj = null;
                    // For list position 1, the first carousel entry supplies the reported fields;
                    // for any other position, the clicked item does.
                    if(position == 1) {
                        obj = mTopData.optJSONObject(0);
                    }
                    else {
                        obj = (JSONObject)items.get(index);
                    }
                    int cid = obj.optInt("cid");
                    int tsid = obj.optInt("tsid");
                    int pid = obj.optInt("pid");
                    // top is 0 for list clicks and 1 for carousel clicks, so both report through
                    // the same call.
                    int top = 0;
                    int stay_time = obj.optInt("stay_time");
                    int pos = position - mListView.getHeaderViewsCount();
                    if(pos >= 0) {
                        InfocUtil.report_recommend_click(cid, tsid, pid, top, stay_time, pos);
                    }
                    
                }
            }

        }
    };

    /** 按钮点击事件的响应 */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The title bar's right button and the empty page's reload button both restart an
            // initial load, hide the empty page and show the loading bar.
            switch (v.getId()) {
                case R.id.title_bar_right_button:
                case R.id.empty_image_reload:
                    if (asyncTask != null
                            && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        asyncTask.cancel(true);
                    }
                    
                    asyncTask = new GetDataTask(RecommendProgramAct.this).execute(PARAMS_INITDATA);
                    mLinearlayout.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取数据，后台AsyncTask的实现，传入的参数为一或二，分别代表初始化和更新。
     */
    private class GetDataTask extends AsyncTask<Integer, Object, Void> {
        /**
         * The only action this task issues; loadRemoteData and onProgressUpdate branch on it.
         */
        private static final int LOAD_REMOTE_NORMALDATA = 4;
        
        /**
         * The activity, used to build adapters and show toasts.
         */
        private Context mContext = null;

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
            // Captured before the request, so offset_time includes the request's duration.
            localTime = System.currentTimeMillis();
            
            ProgressItem progress_normaldata = new ProgressItem();
            progress_normaldata.action = LOAD_REMOTE_NORMALDATA;
            loadRemoteData(progress_normaldata);
            // values[0] carries the result and values[1] the load type; onProgressUpdate casts
            // them back in that order.
            publishProgress(progress_normaldata, params[0]);

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Stops the pull-to-refresh indicator on both success and failure.
            mListView.onRefreshComplete();
            int loadType= 0;
            loadType = (Integer) (values[1]);
            ProgressItem p = (ProgressItem) values[0];
            int error_code = p.ret_flag;
            // A non-zero flag means either a server error code or the -1 set when the request
            // threw.
            if (0 != error_code) {
                loadingBar.setVisibility(View.GONE);
                StringBuffer error = new StringBuffer();

                if (p.action == LOAD_REMOTE_NORMALDATA
                        && loadType == PARAMS_INITDATA) {
                    if (mLinearlayout.getVisibility() != View.VISIBLE)
                        mLinearlayout.setVisibility(View.VISIBLE);
                }

            } else {
                switch (p.action) {
                    case LOAD_REMOTE_NORMALDATA:
                        
                        loadingBar.setVisibility(View.GONE);
                               
                        // Collects special entries of list_type 2, which are handed to
                        // RecommendProgramAdapter's constructor.
                        JSONArray mDataAppend = new JSONArray(); //推荐页以下的special列表数据
                        // ret_data is null when the server returned ret 0 without a data object;
                        // then the previous list, carousel and server time stay as they were.
                        if (p.ret_data != null) {
                            mSvrtime = p.ret_data.optLong("svrtime");
                            mData = p.ret_data.optJSONArray("normal_list");
                            mTopData = p.ret_data.optJSONArray("top_list");
                            JSONObject item;
                            JSONArray mSpecialList = p.ret_data.optJSONArray(SPECIAL_LIST);
                            if(mSpecialList != null && mSpecialList.length() > 0) {
                                try {
                                    // Sorting first makes the carousel inserts happen in category
                                    // and relative_pos order, so each insert sees the ones before
                                    // it.
                                    sortJsonArray(mSpecialList);
                                    for(int i = 0;i < mSpecialList.length();i++) {
                                        item = mSpecialList.getJSONObject(i);
                                        item.putOpt("type", SPECIAL_LIST);
                                        // getInt throws if relative_pos or list_type is missing,
                                        // which ends processing of the remaining specials through
                                        // the catch below. Entries already inserted stay.
                                        int position = item.getInt("relative_pos");
                                        int listType = item.getInt("list_type");
                                        if(listType == 1) { //might check position validation: whether or not the position exceeds the index range
                                            // Shifts carousel entries from relative_pos onward one
                                            // place to the right, then writes the item into the
                                            // gap. For example, with three entries and position 1,
                                            // index 2 moves to 3 and index 1 moves to 2, then the
                                            // item lands at 1, giving four entries.
                                            for(int j = mTopData.length() - 1;j >= position;j--) {
                                                mTopData.put(j + 1, mTopData.get(j));
                                            }
                                            mTopData.put(position, item);
                                        }
                                        else if(listType == 2) {
                                            // list_type 2 entries go to the list's append data;
                                            // any other list_type is skipped.
                                            mDataAppend.put(mSpecialList.get(i));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            //填充频道数据
                            JSONObject mChannelData = p.ret_data.optJSONObject("channel");
                            if(mChannelData != null && !JSONUtils.isEmpty(mChannelData)) {
                                TextView mChannelCategoryTitle = (TextView)headerChannelView.findViewById(R.id.category_title_channel);
                                mChannelCategoryTitle.setText(mChannelData.optString("title"));
                                JSONArray channelArray = mChannelData.optJSONArray("list");
                                if(channelArray != null && channelArray.length() != 0) {
                                    if(mListView.getAdapter() == null) { //add the header view only once
                                        mListView.addHeaderView(headerChannelView);
                                    }
                                    headerChannelView.setVisibility(View.VISIBLE);    
                                    // i carries over from the first loop to the second. For
                                    // example, five channels fill slots 0–4, and slots 5–7 get a
                                    // null tag and empty text, so taps on them are ignored.
                                    int i = 0;
                                    try {
                                        for(;i < channelArray.length();i++) {
                                            JSONObject jo = (JSONObject)channelArray.get(i);
                                            mChannelTvList.get(i).setTag(jo);
                                            mChannelTvList.get(i).setText(jo.optString("name"));
                                        }
                                        for(;i < mChannelTvList.size();i++) { //initialize the rest to ""
                                             mChannelTvList.get(i).setTag(null);
                                             mChannelTvList.get(i).setText("");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    
                                }
                                else {
                                    
                                    // A channel object with an empty list hides the header instead
                                    // of removing it, so it can reappear on a later load.
                                    headerChannelView.setVisibility(View.GONE);
                                }

                            }
                            
                        } 
                        else {
                            if (loadType == PARAMS_UPDATEDATA
                                    && LOAD_REMOTE_NORMALDATA == p.action) {
                                Toast.makeText(mContext, "当前没有数据更新！", Toast.LENGTH_SHORT).show();
                            }
                        }
                        
                        // The carousel adapter is created on the first result and updated in place
                        // afterwards. Its click listener reads mTopData at the current page.
                        if(mRecommendViewPagerAdapter == null) {
                            mRecommendViewPagerAdapter = new RecommendViewPagerAdapter(mContext, mTopData, mOnClickListener, mSvrtime);
                            mViewPager.setAdapter(mRecommendViewPagerAdapter);
                        }
                        else {
                            mRecommendViewPagerAdapter.updateData(mTopData, mSvrtime);
                            mRecommendViewPagerAdapter.notifyDataSetChanged();
                        }
                        
                        // The list adapter follows the same create-once pattern, and it receives
                        // the live-button listener for rows with a live button.
                        if (mRecommendAdapter == null) {
                            mRecommendAdapter = new RecommendProgramAdapter(
                                    mContext, mData,mDataAppend, mSvrtime, mLiveBtnClickListener);
                            mListView.setAdapter(mRecommendAdapter);
                        } else {
                            mRecommendAdapter.updateData(mData, mSvrtime);
                            mRecommendAdapter.notifyDataSetChanged();
                        }
                        
                        //初始化浮动条数据
                        ArrayList<Object> listData = mRecommendAdapter.getData();
                        JSONObject item = (listData == null || listData.isEmpty()) ? new JSONObject() : (JSONObject)listData.get(0);
                        String title = item.optString("category");
                        String remind = item.optString("category_prompt");
                        if(remind.equals("")) {
                            mNewsRemind.setVisibility(View.INVISIBLE);
                        }
                        else {
                            mNewsRemind.setVisibility(View.VISIBLE);
                            mNewsRemind.setText(remind);
                        }
                        mCategoryTitle.setText(title);
                        
                        // The index returns to page 0 and the timer restarts from that page's
                        // stay_time.
                        mTopCurrentIndex = 0;
                        setCurrentIndicator(mTopCurrentIndex);                        
                        
                        break;

                    default:
                        break;
                }

            }
        }
                
        /**
         * Requests the recommendation URL, copies the response's ret into ret_flag, and keeps the
         * data object only when ret is 0. Any exception sets the flag to -1, so the result handler
         * treats it as a failure.
         */
        private void loadRemoteData(ProgressItem p) {
            String url = null;
            if (p.action == LOAD_REMOTE_NORMALDATA) {
                url = URLUtils.getIndexRecommend(RecommendProgramAct.this, "");
                KLog.i(TAG, "---loadRemoteData, with PARAMS_LOADNORMALDATA, url:" + url);
            } 

            try {
                String json = HttpUtility.httpGetString(url);
                JSONObject obj = JSONParser.parseFromString(json);
                // A response without a ret field reads as 0 and is treated as success.
                p.ret_flag = obj.optInt("ret");
                if(p.ret_flag == 0) {
                    p.ret_data = obj.optJSONObject("data");
                }

            } catch (ClientProtocolException e) {
                p.ret_flag = -1;
                KLog.e(TAG, "loadRemoteData ClientProtocolException with "
                        + (p.action == LOAD_REMOTE_NORMALDATA ? "LOAD_REMOTE_TOPDATA" : "LOAD_REMOTE_NORMALDATA"), e);

            } catch (IOException e) {
                p.ret_flag = -1;
                KLog.e(TAG, "loadRemoteData IOException with "
                        + (p.action == LOAD_REMOTE_NORMALDATA ? "LOAD_REMOTE_TOPDATA" : "LOAD_REMOTE_NORMALDATA"), e);

            } catch (NullPointerException npe){
                p.ret_flag = -1;
                KLog.e(TAG, "loadRemoteData NullPointerException with "
                        + (p.action == LOAD_REMOTE_NORMALDATA ? "LOAD_REMOTE_TOPDATA" : "LOAD_REMOTE_NORMALDATA"), npe);
                
            } catch (Exception e) {
                p.ret_flag = -1;
                KLog.e(TAG, "loadRemoteData Exception with "
                        + (p.action == LOAD_REMOTE_NORMALDATA ? "LOAD_REMOTE_TOPDATA" : "LOAD_REMOTE_NORMALDATA"), e);
            }
        }

        /**
         * Carries one request's action, result code and data from the background thread to
         * onProgressUpdate.
         */
        private class ProgressItem {

            public int action = 0; // 响应动作

            /**
             * Stays 0 unless the server returns a non-zero ret or the request throws.
             */
            public int ret_flag = 0; // 服务端返回码，-1表示请求失败

            public JSONObject ret_data; // 动作响应的返回对象
        }
    }
    
    //进入直播间，或者进入频道列表
    private void gotoHouse(long diff_time,long offset_time,int stat_type,JSONObject item) {
        int room_type = item.optInt("room_type"); //房间类型
        KLog.i(TAG, "---gotoHouse, diff_time:" + diff_time + "--offset_time:" + offset_time 
                + "---stat_type:" + stat_type + "--item:" + item.toString());
        if(room_type == 4) { //频道
            Intent intent = new Intent(RecommendProgramAct.this,CategoryListAct.class);
            intent.putExtra("title", item.optString("title"));
            intent.putExtra("tsid", item.optInt("tsid"));
            startActivity(intent);
        }
        else { //直播间
            Intent intent = new Intent(RecommendProgramAct.this,HouseAct.class);
            intent.putExtra("diff_time", diff_time);
            intent.putExtra("offset_time", offset_time);
            intent.putExtra("stat_type", stat_type);
            intent.putExtra("obj", item.toString());
            startActivity(intent);
        }
    }
    
    
    /** 顶部图片轮播点击响应 */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long svrtime = mSvrtime;
            JSONArray items = mTopData;
            JSONObject item = items.optJSONObject(mViewPager.getCurrentItem());
            String type = item.optString("type");
            if(type != null && type.equalsIgnoreCase(SPECIAL_LIST)) {
                InfocUtil.report_enter_shanghai();
                Bundle bundle = new Bundle();
                bundle.putString(RecommendProgramSpecAct.BUNDLE_TYPT, item.optString("descr"));
                bundle.putString(RecommendProgramSpecAct.BUNDLE_AREA, item.optString("area"));

                Intent intent = new Intent(RecommendProgramAct.this, RecommendProgramSpecAct.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else {
                long diff_time = item.optLong("btime")
                        - mRecommendAdapter.getSvrtime();
                long offset_time = svrtime - localTime;
                int stat_type = item.optInt("stat_type");
                gotoHouse(diff_time, offset_time, stat_type, item);
            }

            int cid = item.optInt("cid");
            int tsid = item.optInt("tsid");
            int pid = item.optInt("pid");
            int top = 1;
            int stay_time = item.optInt("stay_time");
            int pos = mViewPager.getCurrentItem();
            InfocUtil.report_recommend_click(cid, tsid, pid, top, stay_time, pos);
        }
    };

    //状态标志：1递增 -1递减
	private int mStep = 1;
    /**
     * Created while the activity is constructed, so messages run on the UI thread, where the
     * ViewPager may be changed.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Moves back and forth across the pages. With three pages the index runs
			// 0,1,2,1,0,1,…, reversing at the last page and at 0. setCurrentIndicator then
			// schedules the next step from the new page's stay_time, so a page with stay_time 0
			// halts rotation.
			case MSG_ID_HIDE_BTN:
				if(mRecommendViewPagerAdapter == null || mViewPager == null) return;
				if(mRecommendViewPagerAdapter.getData() != null && mRecommendViewPagerAdapter.getData().length() != 0) {
					JSONArray array = mRecommendViewPagerAdapter.getData();
					if(mTopCurrentIndex >= array.length() - 1) { //如果到了末尾，则反方向滚动
						mStep = -1;
					}
					else if(mTopCurrentIndex == 0) { //如果到了头部则正方向滚动
						mStep = 1;
					}
					mTopCurrentIndex = mTopCurrentIndex + mStep;
					mViewPager.setCurrentItem(mTopCurrentIndex);
					setCurrentIndicator(mTopCurrentIndex);
				}
				break;
			}
		}
    };
    
    
    /**
     * The row index comes from the button's tag, not from the position argument. The listener
     * stores the tapped item and its "live" object, then fetches fresh sources for the item's cid
     * and tsid after cancelling any fetch still running.
     */
    private RecommendProgramAdapter.OnClickListener mLiveBtnClickListener = new RecommendProgramAdapter.OnClickListener() {
        @Override
        public void onClick(View v, int position) {
            // The activity caches a dialog per id once it is created; removing it here makes
            // onCreateDialog build a new chooser with the next item's sources.
            removeDialog(DLG_ID_CHOOSE_VIDEO_SOURCE);
            position = (Integer)(v.getTag());
            
            //取出即将查看的节目对象
            mItemJsonObject = (JSONObject)mRecommendAdapter.getData().get(position);
            
            if (mLiveSrcTask != null
                    && mLiveSrcTask.getStatus() == AsyncTask.Status.RUNNING) {
                mLiveSrcTask.cancel(true);
            }
            if(mItemJsonObject != null && !JSONUtils.isEmpty(mItemJsonObject)) {
                mLiveSrcTask = new GetLiveSrcTask().execute(mItemJsonObject.optInt("cid"),mItemJsonObject.optInt("tsid"));
            }
            
            //从直播列表对象中取出视频源信息
            mLiveobj = mItemJsonObject.optJSONObject("live");
        }
    };
    
    /**
     * Builds the source chooser from the live_list of mLiveobj. When mLiveobj is empty, the case
     * falls through to the default and lets the superclass handle the id.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DLG_ID_CHOOSE_VIDEO_SOURCE:
                if (!JSONUtils.isEmpty(mLiveobj)) {
                    JSONArray live_list = mLiveobj
                            .optJSONArray("live_list");
                    mLiveSource = live_list;
                    dialog = new ChooseVideoSourceDlg(
                            this, live_list);
                    ((ChooseVideoSourceDlg)dialog).setOnItemSelectListener(mOnItemSelectListener);
                    break;
                }
                // 没有视频源时交给父类处理
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    
    private JSONObject mLiveobj;
    
    /** 选择视频源 */
    private ChooseVideoSourceDlg.OnItemSelectListener mOnItemSelectListener = new ChooseVideoSourceDlg.OnItemSelectListener() {

        @Override
        public void onSelected(int position) {
            KLog.i(TAG, "---live obj:" + mLiveobj);
            if (!JSONUtils.isEmpty(mLiveobj)) {
                JSONArray sourceslist = mLiveobj
                        .optJSONArray("live_list");
                JSONObject source = sourceslist.optJSONObject(position);
                WKVideoPlayerJump.startLivingPlay(RecommendProgramAct.this, source,
                            sourceslist, mItemJsonObject.optInt("cid"),mItemJsonObject.optInt("tsid"),mItemJsonObject.optString("title"));
            }
        }
        
    };
    
    private JSONObject mItemJsonObject;
    
    //视频源如果只有一个，直接跳转到播放页面；如果有多个弹出列表框
    private AsyncTask<?, ?, ?> mLiveSrcTask;
    private JSONArray mLiveSource;
    
    /**
     * Takes cid and tsid as params[0] and params[1]. The response is reduced to a map holding
     * ret_code and data, then published once for handling on the UI thread.
     */
    private class GetLiveSrcTask extends AsyncTask<Integer, Object, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            KLog.i(TAG, "---getLiveSrc:cid:" + params[0] + " tsid:" + params[1]);
            String url = URLUtils.getLiveSrcURL(RecommendProgramAct.this, params[0], params[1]);
            JSONObject object = null;
            try {
                String data = HttpUtility.httpGetString(url);
                object = JSONParser.parseFromString(data);
                
                // An empty parsed response puts no ret_code in the map, so the result handler
                // reports it as a network error.
                if(!JSONUtils.isEmpty(object)) {
                    map.put("ret_code", object.optInt("ret"));
                    map.put("data", object.optJSONObject("data"));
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
            publishProgress(map);
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            HashMap<String, Object> jsonMap = (HashMap<String, Object>)values[0];
            // -1 covers both a missing map and a missing ret_code, and it shares the network-error
            // message with thrown exceptions.
            int error_code = -1;
            if (jsonMap != null && jsonMap.get("ret_code") != null) {
                error_code = (Integer) jsonMap.get("ret_code");
            }

            if (error_code == -1) {
                Toast.makeText(getApplicationContext(), "网络异常！",
                        Toast.LENGTH_SHORT).show();
            }

            else if (error_code != 0) {
                Toast.makeText(getApplicationContext(),
                        "获取网络数据失败，错误码：" + error_code, Toast.LENGTH_SHORT).show();
            } else {
                JSONObject data = (JSONObject)jsonMap.get("data");
                // Replaces the preliminary live object taken from the row, so the dialog and the
                // selection listener use the fetched list.
                mLiveobj = data;
                if(!JSONUtils.isEmpty(mLiveobj)) {
                    JSONArray sourceslist = mLiveobj
                            .optJSONArray("live_list");
                    if (!JSONUtils.isEmpty(sourceslist)) {
                        // A single source starts playback at once; two or more open the chooser.
                        // An empty source list does nothing.
                        if (sourceslist.length() == 1) {
                            JSONObject source = sourceslist.optJSONObject(0);
                            WKVideoPlayerJump.startLivingPlay(RecommendProgramAct.this, source,
                                    sourceslist, mItemJsonObject.optInt("cid"),mItemJsonObject.optInt("tsid"),mItemJsonObject.optString("title"));
                        } else {
                            showDialog(DLG_ID_CHOOSE_VIDEO_SOURCE);
                        }
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "啊哟！视频源找不到了...", Toast.LENGTH_SHORT).show();
                }
            }
        }
        
    }
    
    /**
     * 滚动监听事件
     * */
    private AbsListView.OnScrollListener mOnScrollLisntener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        // Shows the floating bar only once the list has scrolled past its headers. The bar shows
        // the channel header's title while the channel header is at the top, and the current
        // section's category after that.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if((firstVisibleItem > 2)||(headerChannelView.getVisibility() != View.VISIBLE && firstVisibleItem == 2)) {
                ArrayList<Integer> separatorsSet = mRecommendAdapter.getSeparatorsSet();
                // Finds the section holding the top row, using separator indices, by taking the
                // separator just before the first one greater than the row. For example, with
                // separators [0,5,9], row 6 stops at i=2 and picks index 1 (separator 5). Row 12
                // never breaks and keeps the last separator.
                int position = firstVisibleItem - mListView.getHeaderViewsCount();
                int index = separatorsSet.size() - 1;
                for(int i = 0;i < separatorsSet.size();i++) {
                    if(position == separatorsSet.get(separatorsSet.size() - 1)) {
                        index = separatorsSet.size() - 1;
                        break;
                    }   
                    if(position < separatorsSet.get(i)) {
                        index = i - 1;
                        break;
                    }
                }
                
                //取出当前所在分类的分割条目
                JSONObject item = (JSONObject)mRecommendAdapter.getData().get(separatorsSet.get(index));
                String title = item.optString("category");
                String remind = item.optString("category_prompt");
                if(remind.equals("")) {
                    mNewsRemind.setVisibility(View.INVISIBLE);
                }
                else {
                    mNewsRemind.setVisibility(View.VISIBLE);
                    mNewsRemind.setText(remind);
                }
                mCategoryTitle.setText(title);
                mHideView.setVisibility(View.VISIBLE);
            }
            else if((headerChannelView.getVisibility() == View.VISIBLE && firstVisibleItem == 2)) {
                TextView textView = (TextView)headerChannelView.findViewById(R.id.category_title_channel);
                mCategoryTitle.setText(textView.getText());
                mNewsRemind.setVisibility(View.INVISIBLE);
                mHideView.setVisibility(View.VISIBLE);
            }
            else {
                mHideView.setVisibility(View.GONE);
            }
            
        }
    };
  /**
   * Schedules the next automatic step from the stay_time of the page at currentIndex. Pages with a
   * missing or 0 stay_time, or an index outside the data, schedule nothing.
   */
  private void setCurrentIndicator(int currentIndex) {
      if(mRecommendViewPagerAdapter != null) {
          JSONArray array = mRecommendViewPagerAdapter.getData();
          if(array != null && array.length() != 0) {
              JSONObject obj = array.optJSONObject(currentIndex);
              if(obj != null && obj.length() != 0) {
                  int stay_time = obj.optInt("stay_time");
                  if(stay_time != 0) {
                      switchIndicator(stay_time);
                  }
              }
          }
          
      }
    }

    
    //停留指定stay_time时间后，轮播到下一张ViewPager
    private class MTimerTask extends TimerTask { 
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_ID_HIDE_BTN);   
        }
    }
    
    /**
     * Cancelling first ensures at most one step is pending, even when a page changes before its
     * timer fires.
     */
    private void switchIndicator(int stay_time) {
          
          cancelTimer();
          startTimer(stay_time);
    }
    
    /**
     * Cancelling discards any scheduled step. Clearing the fields makes repeated calls harmless,
     * such as onPause followed by onDestroy.
     */
    private void cancelTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        
        if(mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }
    
    /**
     * A cancelled java.util.Timer cannot schedule again, so each step gets a new Timer. The
     * one-shot delay converts stay_time from seconds, so stay_time 5 waits 5000 ms.
     */
    private void startTimer(int delay) {
        mTimer = new Timer();
        mTimerTask = new MTimerTask();
        //stay_time是以秒为单位
        mTimer.schedule(mTimerTask, delay * 1000);
    }

    
}
