/*
 * Shows one category as a pull-to-refresh list, with a pager of focus images as its header and a
 * load-more footer, filled from two server queries. A QueryDataTask fetches the recommend page,
 * the all-category page, or both on a background thread, and publishes each result as a
 * ProgressItem. onProgressUpdate then appends rows on the UI thread to mData and to the adapter in
 * the same order. The flags mIsRefresh and mIsLoadingMore decide whether a batch replaces the old
 * rows, starts a new separator section, or is appended plainly. Item clicks open a category list
 * or a house screen and are reported once per separator position.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.CategoryHeaderAdapter;
import com.drarivik.zhuhai.k8.adapter.CategoryRecommendAdapter;
import com.drarivik.zhuhai.k8.adapter.CategoryViewPagerAdapter;
import com.drarivik.zhuhai.k8.ui.ctrls.HeaderIndicatorView;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.ui.ctrls.ToastShowView;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All list state lives on the activity so the inner task and the listeners share it; apart from
 * the request fields, it is read and written only on the UI thread.
 */
public class CategoryRecommendAct extends BaseActivity {
    protected static final String TAG = "CategoryRecommendAct";

    /**
     * Intent extra keys: a missing CATEGORY_ID gives 0, and the CATEGORY string becomes the
     * title-bar text.
     */
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY = "category";

    /**
     * Sent in both query URLs to pick the category whose rows are shown.
     */
    private int mCategoryId;//服务器标示
    private DecodeImageUtil mDecodeImageUtil;//解码图片
    private UnitConvertor mUnitConvertor;//单位转换
    /**
     * Kept so the header click listener can map a pager position back to its JSON entry; it is
     * replaced only when a non-empty top_list arrives.
     */
    private JSONArray mTopData = null;//头部（焦点）数据
    /**
     * At most one task is live, because initData and removeTask cancel any task that has not
     * finished.
     */
    private QueryDataTask mTask;

    //头部数据
    private View mHeaderView;
    private HeaderIndicatorView mPageIndicator;
    private ViewPager mViewPager;
    private CategoryViewPagerAdapter mHeaderAdapter;//头部焦点图的adapter
    private ProgressBar mProgressBar;//刷新圆球图标
    private RelativeLayout mFooterView;//底部加载更多
    private TextView mHideTvsTop;//隐藏头部标题
    private View mLoadingView;

    private PullToRefreshListView mListView;
    /**
     * Flat rows in adapter order: each separator JSONObject is followed by its items. Index 0 is
     * the first separator, whose "class" value supplies the floating title.
     */
    private List<Object> mData;
    /**
     * Last first-visible list position whose view type was 1; while it is still 0, onScroll leaves
     * the title alone.
     */
    private int mSeperaterItemIndex;
    private CategoryRecommendAdapter mCategoryRecommendAdapter;

    /**占位图片，图片为空时显示图片，此处替换空view**/
    private LinearLayout mEmptyView;
    private Button mReloadBtn;//重试按钮

    /**
     * Recomputed on every scroll from the list's header count.
     */
    private int mHeadViewIndex=0;
    private View mHideView;
    private boolean mIsLoadingMore;//标记是否在加载更多
    private boolean mIsRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_category);

        mCategoryId = getIntent().getIntExtra(CATEGORY_ID, 0);
        String category = getIntent().getStringExtra(CATEGORY);


        setTitle(category);

        initCtrls();
        // First load asks for both queries with no reference row, so it starts from the first
        // page.
        initData(null, 0, TASKTYPE.ALL);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // cancel(true) stops the running request; AsyncTask's publishProgress skips delivery once
        // cancelled. onResume does not restart it, so an interrupted load stays incomplete.
        removeTask();
        super.onPause();
    }

    private void removeTask() {
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
    }

    /**
     * A null id and 0 tsid mean no reference row, i.e. the first page. The previous task is
     * cancelled first so two tasks never append rows at the same time.
     */
    private void initData(String refer_id, int refer_tsid, TASKTYPE taskType) {
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
        }
        mTask = new QueryDataTask(refer_id, refer_tsid);
        mTask.execute(taskType);
    }

    private void initCtrls() {
        showMessageBtnOfTitle();
        setLeftBtnOfTitle("返回", R.drawable.xbg_btn_back, mOnClickListener);
        mIsLoadingMore = false;
        mIsRefresh = false;
        if (mData == null) {
            mData = new ArrayList<Object>();
        }
        if (mUnitConvertor == null) {
            mUnitConvertor = new UnitConvertor(this);
        }
        if (mDecodeImageUtil == null) {
            mDecodeImageUtil = new DecodeImageUtil();
        }
        if (mCategoryRecommendAdapter == null) {
            mCategoryRecommendAdapter = new CategoryRecommendAdapter(this);
        }
        // Must run after mUnitConvertor is created above, since the height calculation uses it.
        int mItemHeight = getViewPagerHeight();
        //头部Indicator初始化
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.widget_category_header, null);
        mViewPager = (ViewPager) mHeaderView.findViewById(R.id.category_header_viewpager);
        mPageIndicator = (HeaderIndicatorView) mHeaderView.findViewById(R.id.category_header_indicator);
        mViewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mItemHeight));
        mViewPager.setOnPageChangeListener(mOnPageChangerListener);
        //上拉刷新
        mFooterView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.widget_pull_to_refresh_footer, null);
        mProgressBar = (ProgressBar) mFooterView.findViewById(R.id.footer_progressBar);
        // The click switch matches this footer by the id footer_view and starts a load-more from
        // it.
        mFooterView.setOnClickListener(mOnClickListener);

        mEmptyView = (LinearLayout) findViewById(R.id.category_empty_linearlayout);
        mReloadBtn = (Button) findViewById(R.id.category_empty_image_reload);
        mReloadBtn.setOnClickListener(mOnClickListener);

        mHideView = findViewById(R.id.category_seprate_view);
        mHideTvsTop = (TextView) findViewById(R.id.tvs_top);
        mHideTvsTop.setVisibility(View.VISIBLE);
        mLoadingView = findViewById(R.id.loading_view);
        mListView = (PullToRefreshListView) findViewById(R.id.category_list);
        // Header and footer are attached here, before initList sets any adapter on the list.
        mListView.addHeaderView(mHeaderView);
        mListView.addFooterView(mFooterView);
        mListView.setOnRefreshListener(mOnRefreshListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnScrollListener(mOnScrollLisntener);
    }

    /**
     * A null or empty array removes the pager header from the list; otherwise it builds the pager
     * adapter on the first call and updates it with the new pages on later calls.
     */
    private void initHeaderView(JSONArray array) {
        if (array != null && array.length() != 0) {
            mTopData = array;
            KLog.i(TAG, "in initHeaderView: mHeaderAdapter = " + mHeaderAdapter);
            if (mHeaderAdapter == null) {
                mHeaderAdapter = new CategoryViewPagerAdapter(this, array, mListener);
                mViewPager.setAdapter(mHeaderAdapter);
            } else {
                mHeaderAdapter.update(array);
            }
            int count = mHeaderAdapter.getCount();
            // The indicator is set up only with two or more pages, so a single focus image shows
            // no dots.
            if (count > 1) {
                mPageIndicator.setTotalItem(count);
                mPageIndicator.setCurrentIndex(0);
            }
            mViewPager.setCurrentItem(0);
        }else if (mCategoryRecommendAdapter != null){
            mListView.removeHeaderView(mHeaderView);
        }
    }

    /**
     * The first call sets the adapter and the floating title from mData.get(0), so mData must
     * already hold a separator. Later calls only notify the adapter. Each call ends the load-more
     * state.
     */
    private void initList() {
        if (mListView.getAdapter() == null) {
            String title=((JSONObject)mData.get(0)).optString("class");
            mHideTvsTop.setText(title);
            mListView.setAdapter(mCategoryRecommendAdapter);
        } else {
            mCategoryRecommendAdapter.notifyDataSetChanged();
        }
        mIsLoadingMore = false;
    }

    /** 添加数据到listview，将中间未推荐的部分添加到adapter中
     * @param basicData  分割线的数据
     * @param combineData 中间未推荐的数据*/
    private void addData(JSONObject basicData, List<Object> combineData) {
        // Load-more batches are plain continuations of the last section. Any other batch opens a
        // new section under its separator. For example, ALL mode gives [sepA, r1..rn] from type 1,
        // then sepB and a1..am from type 2.
        if (mIsLoadingMore) {
            addNormalData(combineData);
        }else {
            // mIsRefresh is cleared once this separator has been added, so the old rows are
            // cleared by the first separator of a refresh, whichever part brings it.
            addSearatorData(basicData, combineData);
            mIsRefresh = false;
        }
    }

    /**
     * A null basicData drops the whole batch, including combineData.
     */
    private void addSearatorData(JSONObject basicData, List<Object> combineData){
        if (basicData != null) {
            // Both lists are cleared together so that mData indexes keep matching adapter ids.
            if (mIsRefresh){
                mData.clear();
                mCategoryRecommendAdapter.clear();
                mIsRefresh = false;
            }
            mData.add(basicData);
            mCategoryRecommendAdapter.addSeparatorItem(basicData);
            addNormalData(combineData);

        }
    }

    private void addNormalData(List<Object> combineData){
        if (combineData != null && combineData.size() != 0) {
            mData.addAll(combineData);
            mCategoryRecommendAdapter.addAllItem(combineData);
        }
    }

    /**
     * Sizes the pager from the header bitmap's aspect ratio, using integer arithmetic. Example: a
     * 1080 px screen with dip2px(30)=90 gives width (1080-90)/2=495. A 300x200 bitmap gives
     * 495*200/300=330, plus dip2px(20)=60, so 390 px.
     */
    private int getViewPagerHeight(){
        int mItemHeight=0;
        Bitmap bitmap = DecodeImageUtil.decodeResource(this, R.drawable.bg_category_header);
        int b_w = bitmap.getWidth();
        int b_h = bitmap.getHeight();

        int width=PhoneUtil.getScreenWidth(this);
        int mItemWidth = (width - mUnitConvertor.dip2px(30.0F))/2;
        mItemHeight = (mItemWidth * b_h / b_w) + mUnitConvertor.dip2px(20.0F);//20为上下20，不正好
        return mItemHeight;
    }

    /**
     * Builds the JSON string passed as the "obj" extra to HouseAct. It holds tsid, plus title and
     * descr with every occurrence of the wildcard text removed.
     */
    private String getJSONObject(JSONObject targetJSON) {

        JSONObject object = new JSONObject();
        try {
            String title = targetJSON.optString("title");
            String titleStr = TextUtils.getWildCardText(title);
            if (titleStr != null && titleStr.length() > 0) {
                title = title.replace(titleStr, "");
            }
            String descr = targetJSON.optString("descr");
            String descrStr = TextUtils.getWildCardText(descr);
            if (descrStr != null && descrStr.length() > 0) {
                descr = descr.replace(descrStr, "");
            }

            object.put("tsid", targetJSON.optString("tsid"));
            object.put("program", title);
            object.put("descr", descr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Takes a single TASKTYPE parameter and holds the reference row used for load-more paging.
     */
    private class QueryDataTask extends AsyncTask<TASKTYPE, Object, Void> {

        //加载更多时使用的参考数据
        private String mReferId;
        private int mReferTsid;

        public QueryDataTask(String refer_id, int refer_tsid) {
            mReferId = refer_id;
            mReferTsid = refer_tsid;
        }

        @Override
        protected Void doInBackground(TASKTYPE... params) {

            // In ALL mode two progress items are published, type 1 (recommendations and focus
            // images) then type 2 (all categories). In MORE mode only type 2 is published. Rows
            // are appended to mData and the adapter in onProgressUpdate, on the UI thread.
            TASKTYPE task_type = params[0];
            //按照分类获取推荐信息和所以分类信息
            switch (task_type) {
            // Each ProgressItem keeps retCode -1 when the response is null or empty. The UI still
            // receives it and shows a toast for that code.
            case ALL: //显示焦点图和list
                //1.推荐信息
                ProgressItem item_recommend = new ProgressItem();
                JSONObject object = getCategoryRecommend();
                // The type is set before the checks so that a failed request still reaches the
                // type 1 branch.
                item_recommend.type = 1;//推荐信息
                if (!JSONUtils.isEmpty(object)) {
                    item_recommend.retCode = object.optInt("ret");
                    if (item_recommend.retCode == 0) {
                        item_recommend.basicData = object.optJSONObject("data");
                        item_recommend.combinedData = combineRecommendData(item_recommend.basicData);
                    }
                }
                publishProgress(item_recommend);
                //2.所有分类
                ProgressItem item_all = new ProgressItem();
                // In ALL mode the reference is always null and 0, so this fetches the first page
                // of all categories.
                JSONObject obj = getCategoryAll(mReferId, mReferTsid);
                item_all.type = 2;
                if (!JSONUtils.isEmpty(obj)) {
                    item_all.retCode = obj.optInt("ret");
                    if (item_all.retCode == 0) {
                        item_all.basicData = obj.optJSONObject("data");
                        item_all.combinedData = combineAllData(item_all.basicData);
                    }
                }
                publishProgress(item_all);
                break;

            // Load-more skips the recommend query and the header, and fetches only the next
            // all-category page after the reference row.
            case MORE://上拉刷新只显示全部分类信息
                ProgressItem item_more = new ProgressItem();
                JSONObject obj2 = getCategoryAll(mReferId, mReferTsid);
                item_more.type = 2;
                if (!JSONUtils.isEmpty(obj2)) {
                    item_more.retCode = obj2.optInt("ret");
                    if (item_more.retCode == 0) {
                        item_more.basicData = obj2.optJSONObject("data");
                        item_more.combinedData = combineAllData(item_more.basicData);
                    }
                }
                publishProgress(item_more);
                break;
            default:
                break;
            }
            return null;
        }

        /**
         * Runs on the UI thread once per published item. In ALL mode it runs twice, recommend
         * first, then all categories.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            ProgressItem item = (ProgressItem) values[0];
            int type = item.type;

            // Ends the pull-to-refresh animation on every item, whether it succeeded or not.
            mListView.onRefreshComplete();
            KLog.i(TAG, "onProgressUpdate: " + type);

            switch (type) {
            case 1:
                //得到推荐的数据
                int retCode = item.retCode;
                // The recommend section's separator is normal_list[0], and its rows are
                // normal_list[0].list, taken by combineRecommendData. Calling addSearatorData
                // directly consumes mIsRefresh here, so a refresh clears old rows before this
                // section.
                if (retCode == 0) {
                    if (!JSONUtils.isEmpty(item.basicData)) {
                        //所有分类：显示分割线和list
                        JSONArray normalArray = item.basicData.optJSONArray("normal_list");
                        if (!JSONUtils.isEmpty(normalArray)) {//有全部分类
                            JSONObject normalData = normalArray.optJSONObject(0);
                            //分隔，等个全部分类的时候用
                            addSearatorData(normalData, item.combinedData);
                        }
                        // A refresh has just emptied and refilled a list already on screen.
                        if (mListView.getAdapter() != null) {
                            mCategoryRecommendAdapter.notifyDataSetChanged();
                        }
                        // The header is updated only when basicData is non-empty; an empty
                        // top_list removes the header.
                        JSONArray topData = item.basicData.optJSONArray("top_list");
                        initHeaderView(topData);
                    }
                }else {
                    // Failure codes, including the -1 default, go to the toast helper and leave
                    // the list untouched.
                    ToastShowView.show(CategoryRecommendAct.this, retCode);
                }
                break;

            case 2: //所有分类
                int retCode2 = item.retCode;
                // The first-load spinner and the footer spinner are hidden whatever the outcome.
                if (mLoadingView.getVisibility() == View.VISIBLE) {
                    mLoadingView.setVisibility(View.GONE);
                }
                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                }

                if (retCode2 == 0) {
                    addData(item.basicData, item.combinedData);
                    //开始是加载失败出现的，加载正确则先隐藏
                    if (mEmptyView.getVisibility() == View.VISIBLE) {
                        mEmptyView.setVisibility(View.GONE);
                    }
                    if (!JSONUtils.isEmpty(item.basicData)) {
                        // The footer stays only for a full page: 15 rows remove it, and 20 keep it
                        // for another load-more. A pull refresh adds it back.
                        if (item.combinedData == null || item.combinedData.size() <= 0) {
                            mListView.removeFooterView(mFooterView);
                        } else if (item.combinedData.size() < 20) {
                            //小于20时，表示后面无数据
                            mListView.removeFooterView(mFooterView);
                        }
                        initList();
                    }
                }else {
                    // The empty view and its reload button show on any failed all-category
                    // request, load-more included.
                    if (mEmptyView.getVisibility() != View.VISIBLE) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                    ToastShowView.show(CategoryRecommendAct.this, retCode2);
                }
                break;
            }
        }

        /**
         * Carries one result from the background thread to the UI thread; retCode -1 marks a
         * request that failed or came back empty.
         */
        class ProgressItem {
            int type;
            int retCode = -1;
            JSONObject basicData;//基本数据
            List<Object> combinedData;//添加到list中的数据
        }

        //获取分类推荐的内容
        private JSONObject getCategoryRecommend() {
            String url = URLUtils.getCategoryRecommend(CategoryRecommendAct.this, mCategoryId);
            JSONObject object = null;
            try {
                String data = HttpUtility.httpGetString(url);
                object = JSONParser.parseFromString(data);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        //获取所有分类（不包括推荐的）
        private JSONObject getCategoryAll(String referId, int referTsid) {
            // The reference id and tsid let the server return the page that follows that row.
            String url = URLUtils.getCategoryAll(CategoryRecommendAct.this, mCategoryId, referId, referTsid);
            JSONObject object = null;
            try {
                String data = HttpUtility.httpGetString(url);
                object = JSONParser.parseFromString(data);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        //得到推荐数据
        private List<Object> combineRecommendData(JSONObject basicData) {
            List<Object> combineArray = null;
            if (!JSONUtils.isEmpty(basicData)) {
                JSONArray array = basicData.optJSONArray("normal_list");
                if (!JSONUtils.isEmpty(array)) {
                    array = array.optJSONObject(0).optJSONArray("list");
                    combineArray = combineData(array);
                }
            }
            return combineArray;
        }
        //获取全部分类数据
        private List<Object> combineAllData(JSONObject basicData) {
            List<Object> combineArray = null;
            if (!JSONUtils.isEmpty(basicData)) {
                JSONArray array = basicData.optJSONArray("list");
                combineArray = combineData(array);
            }
            return combineArray;
        }

        //添加到listview 的中间部分
        private List<Object> combineData(JSONArray array) {
            List<Object> combineArray = null;
            if (!JSONUtils.isEmpty(array)) {
                combineArray = new ArrayList<Object>();
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = array.optJSONObject(i);
                    combineArray.add(obj);
                }
            }
            return combineArray;
        }
    }

    private AbsListView.OnScrollListener mOnScrollLisntener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Positions 0 and 1 are skipped. The type lookup and the mData read use the list
            // position as it comes, without subtracting headers.
            if (firstVisibleItem>1) {
                //设置title
                int type=mCategoryRecommendAdapter.getItemViewType(firstVisibleItem);
                if (type == 1) {
                    //表示分割线处
                    mSeperaterItemIndex=firstVisibleItem;
                }
                if (mSeperaterItemIndex>0) {
                    // With separator index 12 and one header, the separator's "class" shows once
                    // firstVisibleItem passes 12; before that, the first section's title shows.
                    if (firstVisibleItem>mSeperaterItemIndex+mListView.getHeaderViewsCount()-1) {//还有个头部
                        //所有分类
                        String title=((JSONObject)mData.get(mSeperaterItemIndex)).optString("class");
                        mHideTvsTop.setText(title);
                    }else {
                        String title=((JSONObject)mData.get(0)).optString("class");
                        mHideTvsTop.setText(title);
                    }
                    
                }
                
            }
            
            
            // Net effect of the two checks: visible only when firstVisibleItem >= header count.
            // With 2 headers, first=1 sets visible then gone; first=2 leaves it visible.
            mHeadViewIndex=mListView.getHeaderViewsCount();
            if (mHeadViewIndex <= (firstVisibleItem+ 1)) {
                mHideView.setVisibility(View.VISIBLE);
            }
            if (mHeadViewIndex > firstVisibleItem) {
                mHideView.setVisibility(View.GONE);
            }
        }
    };

    /** 头部Indicator*/
    private ViewPager.OnPageChangeListener mOnPageChangerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Outside a drag, and mid-swipe below, the parent list is told not to intercept
            // touches, so horizontal pager swipes are not taken as list scrolls.
            if (state != ViewPager.SCROLL_STATE_DRAGGING) {
                mListView.requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (positionOffset > 0.1 && positionOffset < 0.9) {
                mListView.requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the dots in step with the selected page.
            mPageIndicator.setCurrentIndex(position);
        }
    };

    /** 下拉刷新+点击上啦刷新的按钮*/
    private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {

        @Override
        public void onPushRefresh() {
        }

        @Override
        public void onPullRefresh() {
            // The flags are set after starting the task, which is safe because results arrive on
            // the UI thread only after this method returns. mIsRefresh makes the first separator
            // replace the old rows.
            initData(null, 0, TASKTYPE.ALL);
            mIsRefresh = true;
            mIsLoadingMore = false;
            if (mListView.getFooterViewsCount()<=0) {
                mListView.addFooterView(mFooterView);
            }
        }
    };
    
     /**
      * Looks up the tapped page in mTopData and opens CategoryListAct with the title (wildcard
      * text removed) and the tsid.
      */
     private CategoryHeaderAdapter.OnClickListener mListener = new CategoryHeaderAdapter.OnClickListener() {
     
     @Override
     public void onClick(View view, int position) {
     JSONObject obj = mTopData.optJSONObject(position);
     String title = obj.optString("title");

     String titleStr = TextUtils.getWildCardText(title);
     if (titleStr != null && titleStr.length() > 0) {
     title = title.replace(titleStr, "");
     }
     int tsid = obj.optInt("tsid");

     Intent intent = new Intent(view.getContext(), CategoryListAct.class);
     intent.putExtra("title", title);
     intent.putExtra("tsid", tsid);
     startActivity(intent);

     }
     };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
            // Starts paging from the last row and shows the footer spinner; the type 2 result
            // hides it again.
            case R.id.footer_view:
                loadingMore();
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case R.id.title_bar_left_button:
                onBackPressed();
                break;
            case R.id.category_empty_image_reload:
                // Reload resets the same flags as a pull refresh and swaps the empty view for the
                // loading view until results arrive.
                mIsRefresh = true;
                mIsLoadingMore = false;
                initData(null, 0, TASKTYPE.ALL);
                mLoadingView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                break;
            }
        }
    };

    //上拉加载更多：以最后一条数据为参考继续加载
    private void loadingMore() {
        if (mData != null && mData.size() > 0) {
            mIsLoadingMore = true;
            int size = mData.size();
            JSONObject obj = (JSONObject) mData.get(size - 1);
            String refer_id = obj.optString("id");
            int tsid = obj.optInt("tsid");
            initData(refer_id, tsid, TASKTYPE.MORE);
        }
    }

    /**
     * ALL fetches recommend data and then all categories; MORE fetches only the next page of all
     * categories.
     */
    private enum TASKTYPE {MORE, ALL}
    
    /**
     * The row id is used as an index into mData; rows added by the list (header, footer) report -1
     * and are ignored. Each separator position then triggers its own report.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = (int) id;
            if (index != -1) {
                goHouse(index, view);
                TreeSet<?> treeSet = mCategoryRecommendAdapter.getSeparatorSet();
                Iterator<?> iterator = treeSet.iterator();
                while (iterator.hasNext()) {
                    int sepratePosition = (Integer) iterator.next();
                    report_onclick(index, sepratePosition);

                }

            }
        }

        // Separator position 0 is never reported. With separators at 0 and 8: index 5 gives type 1
        // at position 4; index 10 gives type 2 at position 10-8-1=1. group_pos is index-1 in both
        // cases.
        private void report_onclick(int index, int sepratePosition) {
            if (sepratePosition != 0) {
                int tsid = ((JSONObject) mData.get(index)).optInt("tsid");
                int recommend_pos = 0;
                int recommend_type = 0;
                int category_id = mCategoryId;
                int group_pos = index - 1;
                if (index < sepratePosition) {
                    recommend_type = 1;
                    recommend_pos = index - 1;
                }else {
                    recommend_type = 2;
                    recommend_pos = index - sepratePosition - 1;
                }
                InfocUtil.report_category_recommend(recommend_type, tsid, category_id, group_pos,  recommend_pos);
            }
        }

        // room_type 4 opens CategoryListAct with the cleaned title and tsid. Any other value,
        // including a missing one (0), opens HouseAct with stat_type 2 and the JSON from
        // getJSONObject.
        private void goHouse(int index, View view) {
            JSONObject obj = (JSONObject) mData.get(index);
            int tsid = obj.optInt("tsid");
            int room_type = obj.optInt("room_type", 0);

            String title = obj.optString("title");

            String titleStr = TextUtils.getWildCardText(title);
            if (titleStr != null && titleStr.length() > 0) {
                title = title.replace(titleStr, "");
            }

            if (room_type == 4) {//普通频道直接进入到分类列表
                Intent intent = new Intent(view.getContext(), CategoryListAct.class);
                intent.putExtra("title", title);
                intent.putExtra("tsid", tsid);
                startActivity(intent);
            } else {
                Intent intent = new Intent(view.getContext(), HouseAct.class);
                intent.putExtra("stat_type", 2);
                intent.putExtra("obj", getJSONObject(obj));
                startActivity(intent);
            }
        }
    };

}
