package com.drarivik.zhuhai.k8.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.AtMeAdapter;
import com.drarivik.zhuhai.k8.db.CollectionImgAdapter;
import com.drarivik.zhuhai.k8.db.MSGAdapter;
import com.drarivik.zhuhai.k8.manager.AppManager;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.ui.ctrls.FlowTag;
import com.drarivik.zhuhai.k8.ui.ctrls.FlowView;
import com.drarivik.zhuhai.k8.ui.ctrls.LazyScrollView;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AtMeAct
 * 提到我的
 */
public class AtMeAct extends BaseActivity {

    private static final String TAG = "AtMe";

    private static final int PARAMS_LOADDATA = 1;
    private static final int PARAMS_UPDATEDATA = 16;
    private static final int PARAMS_UPDATEDATA_FOOT = 17;
    private static final int MSG_ID_NEW_THREAD = 1; // 新的一行

    private Context context;
    private GetDataTask asyncTask;

    private AtMeAdapter mAdapter;
    private MyApplication mApp;
    private List<JSONObject> mDatas;
    private List<JSONObject> mPicDatas;
    private boolean isAtMe;

    private LinearLayout mLinearlayout;
    private RelativeLayout mRelativelayout;
    private RelativeLayout mLoadingRelativeLayout;
    private Button reloadBtn;
    private CustomProgressBar loadingBar;

    private PullToRefreshListView mListView;
    private LinearLayout mAtMeLinearlayout;
    private ImageView btnSinaAuthor;
    private ImageView btnQAuthor;
    private TextView mEmptyImageCollection;
    private RelativeLayout mTipsRelativelayout;
    private ImageView mTipsClose;
    private TextView mTipsMsg;

    private PopupWindow mPopupWindow;
    private View mTipsView;
    private int mStatusBarHeight;

    private int mMsgTotal;

    private Timer mTimer;
    private GetUnreadMsgNumTask mGetUnreadMsgNumTask;
    private GetPicDataTask mPicTask;

    private static final int MAX_COUNT_PER_REQUEST = 40;
    public static final int RESULT_CODE = 1;

    private AsyncImageLoader mAsyncImageLoader;
    private WeiKanBitmapCache mBitmapCache;
    private DecodeImageUtil mDecodeImgUtil;

    private ArrayList<LinearLayout> waterfall_items;// 容器数组
    private LinearLayout waterfall_container;// 容器
    private LazyScrollView waterfall_scroll; // 滑动列表
    private Display display; // 宽度
    private int item_width; // 栏目的宽度
    private int column_count = 2; // 列数
    private int scroll_height; // 滑动高度
    private int page_count = MAX_COUNT_PER_REQUEST; // 每批加载图片数量
    private int current_page = 0; // 当前页数
    private int loaded_count = 0; // 已经加载的数量
    private int[] column_height; // 每列高度
    private int[] lineIndex; // 每列中图片的序号
    private int[] topIndex; // 出事显示的头图片序号
    private int[] bottomIndex; // 当前显示的底图片序号
    private HashMap<Integer, Integer>[] pin_mark = null;
    private HashMap<Integer, String> pins; // 已经加载到容器的图片ID和图片路径
    private HashMap<Integer, FlowView> iviews; // 为加载的图片集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_at_me);

        setLeftTabOfTitleBar(getResources().getString(R.string.btn_title_my_msg),
                R.drawable.bg_tab_left_program_pressed, mOnClickListener);
        setRightOfTitleBar(getResources().getString(R.string.btn_title_my_pic), R.drawable.bg_tab_right_program,
                mOnClickListener);

        mApp = (MyApplication) getApplication();
        isAtMe = true;

        initCtrl();
        init();
    }

    @Override
    protected void onDestroy() {
        clearEnv();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KLog.d(TAG, "onResume");
        initData();
        if (mPicDatas == null || mPicDatas.size() == 0)
            initPicData();
    }

    @Override
    protected void onPause() {

        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

        clearEnv();
        cancleUnreadMsgTimer();
        super.onPause();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        KLog.d(TAG, "onActivityResult");
        switch (resultCode) {
        case RESULT_CODE:
            clearLayout();
            init();
            initPicData();
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初使化数据
     */
    private void initData() {

        if (mDatas == null)
            mDatas = new ArrayList<JSONObject>();
        else
            mDatas.clear();

        if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING)
            asyncTask.cancel(true);

        asyncTask = new GetDataTask(this);
        asyncTask.execute(PARAMS_LOADDATA);

        if (mTimer == null)
            mTimer = new Timer();
        if (mGetUnreadMsgNumTask == null) {
            mGetUnreadMsgNumTask = new GetUnreadMsgNumTask(this);
            mTimer.schedule(mGetUnreadMsgNumTask, 4000, 30 * 1000);
        }

        if (mStatusBarHeight == 0) {
            Rect frame = new Rect();
            View topView = getWindow().getDecorView();
            topView.getWindowVisibleDisplayFrame(frame);
            if (frame.top == 0) {
                mStatusBarHeight = new UnitConvertor(topView.getContext()).dip2px(25.0F);
            } else {
                mStatusBarHeight = frame.top;
            }
        }
    }

    /**
     * 初使化数据
     */
    private void initPicData() {

        if (mPicDatas == null)
            mPicDatas = new ArrayList<JSONObject>();
        else
            mPicDatas.clear();
        if (mPicTask != null && mPicTask.getStatus() == AsyncTask.Status.RUNNING)
            mPicTask.cancel(true);
        mPicTask = new GetPicDataTask(this);
        mPicTask.execute(PARAMS_LOADDATA);
    }

    /**
     * 初使化控件
     */
    private void initCtrl() {

        setLeftBtnOfTitle("返回", R.drawable.xbg_btn_back, mOnClickListener);

        if (isAtMe) {
            setLeftTabBackgroundOfTitle(R.drawable.bg_tab_left_program_pressed);
            setRightTabBackgroundOfTitle(R.drawable.bg_tab_right_program);
        } else {
            setLeftTabBackgroundOfTitle(R.drawable.bg_tab_left_program);
            setRightTabBackgroundOfTitle(R.drawable.bg_tab_right_program_pressed);
        }

        // 获取瀑布流图片分布的容器
        waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
        waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);
        waterfall_scroll.setOnScrollListener(mLazyScrollViewOnScrollListener);
        waterfall_scroll.getView();

        if (mListView == null) {
            mListView = (PullToRefreshListView) findViewById(R.id.at_me_container);
            mListView.setOnRefreshListener(mOnRefreshListener);
            mListView.setOnItemClickListener(mOnItemClickListener);
            mListView.setOnScrollListener(mOnScrollListener);
        }

        if (mPopupWindow == null) {
            mTipsView = getLayoutInflater().inflate(R.layout.widget_atme_msg_tips, null, false);
            mTipsRelativelayout = (RelativeLayout) mTipsView.findViewById(R.id.atme_msg_tips_relativelayout);
            mTipsClose = (ImageView) mTipsView.findViewById(R.id.atme_msg_tips_close);
            mTipsMsg = (TextView) mTipsView.findViewById(R.id.atme_msg_tips);
            mTipsClose.setOnClickListener(mOnClickListener);
            mTipsRelativelayout.setOnClickListener(mOnClickListener);
            mPopupWindow = new PopupWindow(mTipsView, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setAnimationStyle(R.style.topbar_inout_style);
        }

        mAtMeLinearlayout = (LinearLayout) findViewById(R.id.at_me_linearlayout);
        mLinearlayout = (LinearLayout) findViewById(R.id.empty_item_linearlayout);
        mRelativelayout = (RelativeLayout) findViewById(R.id.choose_account_relativelayout);
        mRelativelayout.setVisibility(View.GONE);

        mLoadingRelativeLayout = (RelativeLayout) findViewById(R.id.lazyscroll_loading_relativelayout);
        mLoadingRelativeLayout.setVisibility(View.GONE);

        loadingBar = (CustomProgressBar) findViewById(R.id.loadingBar);
        loadingBar.setVisibility(View.VISIBLE);

        reloadBtn = (Button) findViewById(R.id.empty_image_reload);

        btnSinaAuthor = (ImageView) findViewById(R.id.btnSinaAuthor);
        btnQAuthor = (ImageView) findViewById(R.id.btnTXAuthor);

        mEmptyImageCollection = (TextView) findViewById(R.id.collection_img_empty_text);

        if (isAtMe) {
            mAtMeLinearlayout.setVisibility(View.VISIBLE);
            waterfall_scroll.setVisibility(View.GONE);
        } else {
            mAtMeLinearlayout.setVisibility(View.GONE);
            waterfall_scroll.setVisibility(View.VISIBLE);
        }

        reloadBtn.setOnClickListener(mOnClickListener);
        btnSinaAuthor.setOnClickListener(mOnClickListener);
        btnQAuthor.setOnClickListener(mOnClickListener);
    }

    @SuppressLint("UseSparseArrays")
    private void init() {
        context = this;
        display = getWindowManager().getDefaultDisplay();
        if (mAsyncImageLoader == null)
            mAsyncImageLoader = AsyncImageLoader.getInstance();
        if (mDecodeImgUtil == null)
            mDecodeImgUtil = new DecodeImageUtil();
        if (mBitmapCache == null)
            mBitmapCache = WeiKanBitmapCache.getInstance();

        item_width = (display.getWidth() - 30) / column_count;// 计算每个Item(一个图片控件+文字控件)的宽度
        column_height = new int[column_count]; // 生成用于记录每一列高度的数组
        lineIndex = new int[column_count]; // 生成用于记录每一列下一张图片的标记的数组
        bottomIndex = new int[column_count];
        topIndex = new int[column_count];
        iviews = new HashMap<Integer, FlowView>();
        pins = new HashMap<Integer, String>();
        pin_mark = new HashMap[column_count];

        // 设置每一列图片标记的默认值为-1
        for (int i = 0; i < column_count; i++) {
            lineIndex[i] = -1;
            bottomIndex[i] = -1;
            pin_mark[i] = new HashMap<Integer, Integer>();
        }

        // 生成容纳Item(一个图片控件+文字控件)的容器LinearLayout
        waterfall_items = new ArrayList<LinearLayout>();

        for (int i = 0; i < column_count; i++) {
            // 生成LinearLayout控件
            LinearLayout itemLayout = new LinearLayout(this);
            LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(item_width,
                    LinearLayout.LayoutParams.FILL_PARENT);
            if (i == 0) {
                itemParam.leftMargin = 10;
                itemParam.rightMargin = 5;
            } else if (i == column_count - 1) {
                itemParam.leftMargin = 5;
                itemParam.rightMargin = 10;
            } else {
                itemParam.leftMargin = 5;
                itemParam.rightMargin = 5;
            }

            itemParam.topMargin = 5;
            itemParam.bottomMargin = 5;
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setLayoutParams(itemParam); // 将itemLayout加入容器waterfall_items中

            waterfall_items.add(itemLayout);
            waterfall_container.addView(itemLayout);
        }
    }

    private void AddItemToContainer(int pageindex, int pagecount) {
        // 计算从哪一张图片开始加载 第一页是从0开始
        int currentIndex = pageindex * pagecount;
        // 获取图片数据的总数
        int imagecount = mPicDatas.size();
        if (loaded_count >= imagecount)
            return;
        // 生成指定数量的FlowView对象
        for (int i = currentIndex; i < ((pageindex + 1) * pagecount); i++) {
            // 对大于图片总数的额外处理 防止溢出
            if (i < imagecount) {
                loaded_count++;
                String logo = mPicDatas.get(i).optString("pic");
                File pic_file = new File(mApp.getPicCacheFolder(CONST.PIC_SIZE.normal), logo + ".jpg");
                String fileName = pic_file.getAbsolutePath();
                // 添加图片到容器
                AddImage(fileName, logo, (int) Math.ceil((double) loaded_count / (double) column_count), loaded_count);
            } else {
                break;
            }
        }
    }

    /**
     * 生成一个FlowView元素并开始加载图片
     * 
     * @param filename
     *            图片文件名
     * @param logo
     *            图片标识
     * @param rowIndex
     *            行坐标
     * @param id
     *            唯一标识
     */
    private void AddImage(String filename, String logo, int rowIndex, int id) {
        FlowView item = new FlowView(context);
        item.setRowIndex(rowIndex);
        item.setTag(id);
        item.setViewHandler(handler);
        item.setBackgroundResource(R.drawable.big_pic_border);
        item.setOnClickListener(mFlowViewOnClickListener);
        FlowTag param = new FlowTag();
        param.setFlowId(id);
        param.setLogo(logo);
        param.setFileName(filename);
        param.setItemWidth(item_width);
        item.setAsyncImageLoader(mAsyncImageLoader);
        item.setBitmapCache(mBitmapCache);
        item.setDecodeImgUtil(mDecodeImgUtil);
        item.setFlowTag(param);
        item.loadImage();
        LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(item_width,
                LinearLayout.LayoutParams.FILL_PARENT);
        itemParam.topMargin = 5;
        itemParam.bottomMargin = 5;
        item.setLayoutParams(itemParam);
    }

    // 获取数组中值最小的元素(的索引)
    private int GetMinValue(int[] array) {
        int m = 0;
        int length = array.length;
        for (int i = 0; i < length; ++i) {
            if (array[i] < array[m])
                m = i;
        }
        return m;
    }

    private LazyScrollView.OnScrollListener mLazyScrollViewOnScrollListener = new LazyScrollView.OnScrollListener() {

        @Override
        public void onTop() {
        }

        @Override
        public void onScroll() {
        }

        @Override
        public void onBottom() {
            if (mPicTask == null || mPicTask.getStatus() != AsyncTask.Status.RUNNING) {
                mPicTask = new GetPicDataTask(AtMeAct.this);
                mPicTask.execute(PARAMS_UPDATEDATA_FOOT);
            }
        }

        @Override
        public void onAutoScroll(int l, int t, int oldl, int oldt) {
            scroll_height = waterfall_scroll.getMeasuredHeight();
            // 向下滚定义
            if (t > oldt) {
                // 当滚动到超过两页
                if (t > scroll_height * 2) {
                    for (int i = 0; i < column_count; i++) {
                        LinearLayout waterfall_col = (LinearLayout) waterfall_items.get(i);
                        if (pin_mark[i].get(Math.min(bottomIndex[i] + 1, lineIndex[i])) <= (scroll_height * 3 + t)) {
                            ((FlowView) ((LinearLayout) waterfall_items.get(i)).getChildAt(Math.min(bottomIndex[i] + 1,
                                    lineIndex[i]))).reloadImage();
                            bottomIndex[i] = Math.min(bottomIndex[i] + 1, lineIndex[i]);
                        }
                        Log.d("MainActivity", "headIndex:" + topIndex[i] + "  footIndex:" + bottomIndex[i]
                                + "  headHeight:" + pin_mark[i].get(topIndex[i]));
                        if (pin_mark[i].get(topIndex[i]) < t - scroll_height * 2) {
                            ((FlowView) waterfall_col.getChildAt(topIndex[i]++)).recycle();
                            Log.d("MainActivity", "recycle,k:" + i + " headindex:" + topIndex[i]);
                        }
                    }
                }
            } else {
                if (t > scroll_height * 2) {
                    for (int i = 0; i < column_count; i++) {
                        LinearLayout waterfall_col = (LinearLayout) waterfall_items.get(i);
                        if (pin_mark[i].get(bottomIndex[i]) > (scroll_height * 3 + t)) {
                            ((FlowView) waterfall_col.getChildAt(bottomIndex[i])).recycle();
                            bottomIndex[i]--;
                        }
                        if (pin_mark[i].get(Math.max(topIndex[i] - 1, 0)) >= t - scroll_height * 2) {
                            ((FlowView) waterfall_col.getChildAt(Math.max(topIndex[i] - 1, 0))).reloadImage();
                            topIndex[i] = Math.max(topIndex[i] - 1, 0);
                        }
                    }
                }
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ID_NEW_THREAD:
                FlowView v = (FlowView) msg.obj;
                if (v.getParent() != null) // already placed; a reload after recycle() sends this again
                    break;
                int arg1 = msg.arg1;
                int h = msg.arg2;
                String f = v.getFlowTag().getFileName();
                int columnIndex = GetMinValue(column_height);
                v.setColumnIndex(columnIndex);
                column_height[columnIndex] = column_height[columnIndex] + h;
                int _id = (Integer) v.getTag();
                pins.put(_id, f); // 添加到已经加载的图片集合中
                iviews.put(_id, v);
                ((LinearLayout) waterfall_items.get(columnIndex)).addView(v);
                lineIndex[columnIndex]++;
                pin_mark[columnIndex].put(lineIndex[columnIndex], column_height[columnIndex]);
                bottomIndex[columnIndex] = lineIndex[columnIndex];
                break;
            }
        }
    };

    private FlowView.FlowViewOnClickListener mFlowViewOnClickListener = new FlowView.FlowViewOnClickListener() {

        @Override
        public void OnLongClick(View v) {

        }

        @Override
        public void OnClick(View v) {
            int index = (Integer) v.getTag();
            JSONObject obj = mPicDatas.get(index - 1);
            if (obj != null && obj.length() != 0) {
                Intent intent = new Intent();
                intent = new Intent(v.getContext(), BrowseRawImageAct.class);
                intent.putExtra("cid", obj.optInt("cid"));
                intent.putExtra("pic", obj.optString("pic"));
                intent.putExtra("obj", obj.toString());
                intent.putExtra("isCollected", true);
                startActivityForResult(intent, 1);
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.title_bar_left_button:
                onBackPressed();
                break;
            case R.id.btnSinaAuthor:
                Intent intent = new Intent(context, AccountBindAct.class);
                startActivity(intent);
                break;
            case R.id.btnTXAuthor:
                int account_type = AccountBindAct.ACCOUNT_TYPE_SINA;
                intent = AtMeAct.this.getIntent();
                intent.setClass(v.getContext(), AccountBindAct.class);
                intent.putExtra(AccountBindAct.ACCOUNT_TYPE, account_type);
                startActivity(intent);
                break;
            case R.id.empty_image_reload:
                clearEnv();
                asyncTask = new GetDataTask(v.getContext());
                asyncTask.execute(PARAMS_UPDATEDATA);
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case R.id.program_left_tab:
                if (!isAtMe) {
                    isAtMe = true;
                    setLeftTabBackgroundOfTitle(R.drawable.bg_tab_left_program_pressed);
                    setRightTabBackgroundOfTitle(R.drawable.bg_tab_right_program);

                    if (mAtMeLinearlayout != null)
                        mAtMeLinearlayout.setVisibility(View.VISIBLE);
                    if (waterfall_scroll != null)
                        waterfall_scroll.setVisibility(View.GONE);

                    if (mEmptyImageCollection != null)
                        mEmptyImageCollection.setVisibility(View.GONE);

                    mAdapter = new AtMeAdapter(v.getContext(), mDatas);
                    mListView.setAdapter(mAdapter);
                    mListView.showFootView(false);
                    mListView.removeFootView();
                }
                break;
            case R.id.program_right_tab:
                if (isAtMe) {
                    isAtMe = false;
                    setLeftTabBackgroundOfTitle(R.drawable.bg_tab_left_program);
                    setRightTabBackgroundOfTitle(R.drawable.bg_tab_right_program_pressed);

                    if (mEmptyImageCollection != null) {
                        if (mPicDatas == null || mPicDatas.size() == 0) {
                            mEmptyImageCollection.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyImageCollection.setVisibility(View.GONE);
                        }
                    }

                    if (mAtMeLinearlayout != null)
                        mAtMeLinearlayout.setVisibility(View.GONE);
                    if (waterfall_scroll != null)
                        waterfall_scroll.setVisibility(View.VISIBLE);
                    AddItemToContainer(current_page, page_count);
                }
                break;
            case R.id.atme_msg_tips_relativelayout:
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                clearEnv();
                asyncTask = new GetDataTask(v.getContext());
                asyncTask.execute(PARAMS_UPDATEDATA);

                if (isAtMe == false) {
                    isAtMe = true;
                    setLeftTabBackgroundOfTitle(R.drawable.bg_tab_left_program_pressed);
                    setRightTabBackgroundOfTitle(R.drawable.bg_tab_right_program);

                    if (mAtMeLinearlayout != null)
                        mAtMeLinearlayout.setVisibility(View.VISIBLE);
                    if (waterfall_scroll != null)
                        waterfall_scroll.setVisibility(View.GONE);

                    if (mEmptyImageCollection != null)
                        mEmptyImageCollection.setVisibility(View.GONE);

                    mAdapter = new AtMeAdapter(v.getContext(), mDatas);
                    mListView.setAdapter(mAdapter);
                    mListView.showFootView(false);
                    mListView.removeFootView();
                }

                break;
            case R.id.atme_msg_tips_close:
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                break;
            }

        }
    };

    private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {

        @Override
        public void onPullRefresh() {

            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            clearEnv();

            if (isAtMe) {
                asyncTask = new GetDataTask(AtMeAct.this);
                asyncTask.execute(PARAMS_UPDATEDATA);
            } else {
                mPicTask = new GetPicDataTask(AtMeAct.this);
                mPicTask.execute(PARAMS_UPDATEDATA);
            }
        }

        @Override
        public void onPushRefresh() {

            clearEnv();

            if (isAtMe) {
                asyncTask = new GetDataTask(AtMeAct.this);
                asyncTask.execute(PARAMS_UPDATEDATA_FOOT);
            } else {
                mPicTask = new GetPicDataTask(AtMeAct.this);
                mPicTask.execute(PARAMS_UPDATEDATA_FOOT);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (position <= 0) {
                return;
            }

            if (mDatas.size() > 0) {
                if (isAtMe) {
                    JSONObject obj = mDatas.get(position - 1);
                    Intent intent = new Intent(view.getContext(), SingleThreadAct.class);
                    intent.putExtra("obj", obj.toString());
                    intent.putExtra("isReply", true);
                    startActivity(intent);
                } else {

                    return;
                }
            }
        }
    };

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (isAtMe == false) {
                return;
            }

            if ((mDatas != null) && (mMsgTotal <= mDatas.size())) {
                mListView.showFootView(false);
                mListView.removeFootView();

            } else {
                mListView.showFootView(true);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

    };

    private void clearEnv() {

        if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTask.cancel(true);
        }

        if (mPicTask != null && mPicTask.getStatus() == AsyncTask.Status.RUNNING) {
            mPicTask.cancel(true);
        }
    }

    private void cancleUnreadMsgTimer() {

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if (mGetUnreadMsgNumTask != null) {
            mGetUnreadMsgNumTask.cancel();
            mGetUnreadMsgNumTask = null;
        }
    }

    private void clearLayout() {
        current_page = 0; // 当前页数
        loaded_count = 0; // 已经加载的数量
        topIndex = null; // 出事显示的头图片序号
        bottomIndex = null; // 当前显示的底图片序号
        lineIndex = null; // 每列中图片的序号
        column_height = null; // 每列高度
        pin_mark = null;

        if (pins != null)
            pins.clear();
        if (iviews != null)
            iviews.clear();
        if(waterfall_container != null)
            waterfall_container.removeAllViews();
    }

    private class GetDataTask extends AsyncTask<Integer, Object, Void> {

        private Context mContext;

        public GetDataTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startProgressOfTitle();
        }

        // param[0] : 1 读取本地缓存后再加载服务器数据; 16
        // 全新加载服务器数据 17 上拉加载更多数据
        @Override
        protected Void doInBackground(Integer... params) {

            int action = params[0];
            List<JSONObject> msgs = null;
            String session_id;
            int network;
            String client_ver = PhoneUtil.Client.getClientVersion(mContext);
            network = PhoneUtil.Client.getNetwork();
            session_id = LoginManager.getSessionIdEveryTime(mContext);
            String uid = LoginManager.getUidEveryTime(mContext);
            boolean isLogin = LoginManager.isK8Login(mContext);
            ProgressItem p;
            String mid;
            String atMeURL;

            if (!isLogin) {
                p = new ProgressItem();
                p.ret_flag = 0;
                p.action = action;
                p.hasLogin = isLogin;
                p.total = mPicDatas == null ? 0 : -1;
                publishProgress(p);

            } else {
                switch (action) {
                case PARAMS_LOADDATA:
                    p = new ProgressItem();
                    p.ret_flag = 0;
                    p.action = PARAMS_LOADDATA;
                    p.hasLogin = isLogin;

                    MSGAdapter cacheAdapter = new MSGAdapter(mContext);
                    msgs = cacheAdapter.fetch(uid, 0, MAX_COUNT_PER_REQUEST);

                    p.total = msgs.size();
                    if (msgs != null && msgs.size() > 0) {
                        p.ret_data.addAll(msgs);
                    }
                    publishProgress(p);
                    // 显示缓存后继续从服务器刷新
                case PARAMS_UPDATEDATA:
                    p = new ProgressItem();
                    p.action = PARAMS_UPDATEDATA;
                    p.hasLogin = isLogin;

                    mid = null;
                    if (mDatas != null && mDatas.size() > 0) {
                        JSONObject obj = mDatas.get(0);
                        mid = obj.optString("mid");
                    }

                    atMeURL = URLUtils.getAtMeURL(session_id, 0, null, MAX_COUNT_PER_REQUEST,
                            PhoneUtil.Device.getDeviceId(), client_ver, network);
                    try {
                        JSONObject obj = JSONParser.parseFromString(HttpUtility.httpGetString(atMeURL));
                        p.ret_flag = obj.optInt("ret");
                        if (p.ret_flag == 0) {
                            msgs = extract(obj, p);
                        }

                        MSGAdapter msgAdapter = new MSGAdapter(mContext);
                        int cache_count = msgAdapter.fetchCacheCount(uid);
                        AppManager.UserBox ub = new AppManager.UserBox();
                        if (AppManager.getUnreadAtMeMsgNum(session_id, mid, PhoneUtil.Device.getDeviceId(), ub) == 0
                                && ub.plaza_unread_num - cache_count > 0) {
                            p.refer_num = ub.plaza_unread_num;
                        }
                    } catch (ClientProtocolException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    } catch (IOException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    } catch (NullPointerException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    }

                    if (msgs != null && msgs.size() > 0) {
                        p.ret_data.addAll(msgs);
                    }
                    publishProgress(p);

                    if (p.ret_flag == 0 && uid != null) {
                        MSGAdapter adapter = new MSGAdapter(mContext);
                        long delCount = adapter.deleteAllAtMe();
                        KLog.d(TAG, "delete count : " + delCount);
                        long insertCount = adapter.insert(msgs, uid, false);
                        KLog.d(TAG, "insert count : " + insertCount);
                    }
                    break;
                case PARAMS_UPDATEDATA_FOOT:
                    p = new ProgressItem();
                    p.action = PARAMS_UPDATEDATA_FOOT;
                    p.hasLogin = isLogin;

                    mid = null;
                    if (mDatas != null && mDatas.size() > 0) {
                        JSONObject obj = mDatas.get(mDatas.size() - 1);
                        mid = obj.optString("mid");
                    }

                    atMeURL = URLUtils.getAtMeURL(session_id, 1, mid, MAX_COUNT_PER_REQUEST,
                            PhoneUtil.Device.getDeviceId(), client_ver, network);
                    try {
                        JSONObject obj = JSONParser.parseFromString(HttpUtility.httpGetString(atMeURL));
                        p.ret_flag = obj.optInt("ret");
                        if (p.ret_flag == 0) {
                            msgs = extract(obj, p);
                        }
                    } catch (ClientProtocolException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    } catch (IOException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    } catch (NullPointerException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    }

                    if (msgs != null && msgs.size() > 0) {
                        p.ret_data.addAll(msgs);
                    }
                    publishProgress(p);
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            loadingBar.setVisibility(View.GONE);
            ProgressItem p = (ProgressItem) values[0];
            int ret_flag = p.ret_flag;

            if (p.hasLogin) {
                mRelativelayout.setVisibility(View.GONE);
            } else {
                mRelativelayout.setVisibility(View.VISIBLE);
            }

            if (ret_flag == -1) {
                loadEmptyView();
                Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
            } else if (ret_flag != 0) {
                loadEmptyView();
                Toast.makeText(getApplicationContext(), "获取网络数据失败，错误码：" + ret_flag, Toast.LENGTH_SHORT).show();
            } else {
                switch (p.action) {
                case PARAMS_LOADDATA:
                    if (p.ret_data != null && p.ret_data.size() > 0) {
                        mDatas.addAll(p.ret_data);
                    }
                    break;
                case PARAMS_UPDATEDATA:
                    if (p.action == PARAMS_UPDATEDATA && p.refer_num > 0) {
                        String msg = "新增" + p.refer_num + "条信息";
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                    if (p.ret_data != null && p.ret_data.size() > 0) {
                        mDatas.clear();
                        mDatas.addAll(0, p.ret_data);
                    }
                    break;
                case PARAMS_UPDATEDATA_FOOT:
                    if (p.ret_data != null && p.ret_data.size() > 0) {
                        mDatas.addAll(p.ret_data);
                    }
                    break;
                }
            }

            mMsgTotal = p.total;
            if (isAtMe) {
                if (mAdapter == null) {
                    mAdapter = new AtMeAdapter(mContext, mDatas);
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.update(mDatas);
                    mAdapter.notifyDataSetChanged();
                }

                if (p.total > mDatas.size()) {
                    mListView.showFootView(true);
                } else {
                    mListView.showFootView(false);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            stopProgressOfTitle();
            mListView.onRefreshComplete();
        }

        private void loadEmptyView() {
            mLinearlayout.setOnClickListener(null);
            if (mDatas != null && mDatas.size() != 0) {
                mLinearlayout.setVisibility(View.GONE);
            } else {
                mLinearlayout.setVisibility(View.VISIBLE);
            }
        }

        private class ProgressItem {
            int total = 0;
            int action = 0;
            int ret_flag = 0;
            int refer_num = 0;
            boolean hasLogin = false;
            List<JSONObject> ret_data = new ArrayList<JSONObject>();

            public ProgressItem() {
            }
        }

        private List<JSONObject> extract(JSONObject json, ProgressItem p) {
            List<JSONObject> msgs = new ArrayList<JSONObject>();

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                p.refer_num = (null == json) ? -1 : json.optInt("refer_num");
                p.total = data.optInt("total");

                JSONArray array = data.optJSONArray("msgs");
                JSONObject msg = null;
                for (int i = 0; (array != null) && (i < array.length()); ++i) {
                    msg = array.optJSONObject(i);
                    msgs.add(msg);
                }
            }
            return msgs;
        }
    }

    private class GetPicDataTask extends AsyncTask<Integer, Object, Void> {

        private Context mContext;

        public GetPicDataTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startProgressOfTitle();
            if (isAtMe == false && loaded_count >= 40) {
                mLoadingRelativeLayout.setVisibility(View.VISIBLE);
            }
        }

        // param[0] : 1 读取本地缓存后再加载服务器数据; 16
        // 全新加载服务器数据 17 上拉加载更多数据
        @Override
        protected Void doInBackground(Integer... params) {

            int action = params[0];
            List<JSONObject> msgs = null;
            String session_id;
            String client_ver = PhoneUtil.Client.getClientVersion(mContext);
            int network;
            network = PhoneUtil.Client.getNetwork();
            session_id = LoginManager.getSessionIdEveryTime(mContext);
            String uid = LoginManager.getUidEveryTime(mContext);
            boolean isLogin = LoginManager.isK8Login(mContext);
            ProgressItem p;

            if (!isLogin) {
                p = new ProgressItem();
                p.ret_flag = 0;
                p.action = action;
                p.hasLogin = isLogin;
                p.total = mPicDatas == null ? 0 : -1;
                publishProgress(p);
            } else {
                switch (action) {
                case PARAMS_LOADDATA:
                    p = new ProgressItem();
                    p.action = action;
                    p.hasLogin = isLogin;
                    p.ret_flag = 0;

                    CollectionImgAdapter imgAdapter = new CollectionImgAdapter(mContext);
                    msgs = imgAdapter.fetch(uid, 0, MAX_COUNT_PER_REQUEST);

                    p.total = msgs.size();
                    if (msgs != null && msgs.size() > 0) {
                        p.ret_data.addAll(msgs);
                    }
                    publishProgress(p);
                    // 显示缓存后继续从服务器刷新
                case PARAMS_UPDATEDATA:
                    p = new ProgressItem();
                    p.action = PARAMS_UPDATEDATA;
                    p.hasLogin = isLogin;

                    String relateURL = URLUtils.getPicCollection(session_id, 0, null, MAX_COUNT_PER_REQUEST,
                            PhoneUtil.Device.getDeviceId(), client_ver, network);
                    try {
                        JSONObject obj = JSONParser.parseFromString(HttpUtility.httpGetString(relateURL));
                        p.ret_flag = obj.optInt("ret");
                        if (p.ret_flag == 0) {
                            msgs = extract(obj, p);
                        }
                    } catch (ClientProtocolException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    } catch (IOException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    } catch (NullPointerException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    }

                    if (msgs != null && msgs.size() > 0) {
                        p.ret_data.addAll(msgs);
                    }
                    publishProgress(p);

                    if (p.ret_flag == 0 && uid != null) {
                        CollectionImgAdapter adapter = new CollectionImgAdapter(mContext);
                        long delCount = adapter.deleteAll(uid);
                        KLog.d(TAG, "delete count : " + delCount);
                        long insertCount = adapter.insert(msgs, uid);
                        KLog.d(TAG, "insert count : " + insertCount);
                    }
                    break;
                case PARAMS_UPDATEDATA_FOOT:
                    p = new ProgressItem();
                    p.action = action;
                    p.hasLogin = isLogin;
                    String refer_pic = null;
                    if (mPicDatas != null && mPicDatas.size() > 0) {
                        JSONObject obj = mPicDatas.get(mPicDatas.size() - 1);
                        refer_pic = obj.optString("pic");
                    }
                    String picCollection = URLUtils.getPicCollection(session_id, 1, refer_pic, MAX_COUNT_PER_REQUEST,
                            PhoneUtil.Device.getDeviceId(), client_ver, network);
                    try {
                        JSONObject obj = JSONParser.parseFromString(HttpUtility.httpGetString(picCollection));
                        p.ret_flag = obj.optInt("ret");
                        if (p.ret_flag == 0) {
                            msgs = extract(obj, p);
                        }
                    } catch (ClientProtocolException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    } catch (IOException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    } catch (NullPointerException e) {
                        p.ret_flag = -1;
                        KLog.e(TAG, e.getMessage(), e);
                    }

                    if (msgs != null && msgs.size() > 0) {
                        p.ret_data.addAll(msgs);
                    }
                    publishProgress(p);
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            loadingBar.setVisibility(View.GONE);
            ProgressItem p = (ProgressItem) values[0];
            int ret_flag = p.ret_flag;

            if (ret_flag == -1) {
                Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
            } else if (ret_flag != 0) {
                Toast.makeText(getApplicationContext(), "获取网络数据失败，错误码：" + ret_flag, Toast.LENGTH_SHORT).show();
            } else {
                switch (p.action) {
                case PARAMS_UPDATEDATA:
                    if (p.ret_data != null && p.ret_data.size() > 0) {
                        mPicDatas.clear();
                        mPicDatas.addAll(0, p.ret_data);
                    }
                    if (!isAtMe) {
                        AddItemToContainer(current_page, page_count);
                        mLoadingRelativeLayout.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    if (p.ret_data != null && p.ret_data.size() > 0) {
                        mPicDatas.addAll(p.ret_data);
                    }
                    break;
                case PARAMS_UPDATEDATA_FOOT:
                    if (p.ret_data != null && p.ret_data.size() > 0) {
                        mPicDatas.addAll(p.ret_data);
                    }
                    if (!isAtMe) {
                        AddItemToContainer(++current_page, page_count);
                    }
                    break;
                }
            }

            if (!isAtMe && p.action == PARAMS_UPDATEDATA_FOOT) {
                cancelLoadingBar();
            }
            if (!isAtMe && mPicDatas.size() == 0) {
                mEmptyImageCollection.setVisibility(View.VISIBLE);
            } else {
                mEmptyImageCollection.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            stopProgressOfTitle();
        }

        private void cancelLoadingBar() {
            if (mTimer != null) {
                mTimer.cancel();
            }

            mTimer = new Timer();
            mTimerTask = new MTimerTask();
            mTimer.schedule(mTimerTask, 1000);
        }

        private class MTimerTask extends TimerTask {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(1);
            }
        }

        private Timer mTimer;
        private MTimerTask mTimerTask;

        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    mLoadingRelativeLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
                }
            }
        };

        private class ProgressItem {
            int total = 0;
            int action = 0;
            int ret_flag = 0;
            int refer_num = 0;
            boolean hasLogin = false;
            List<JSONObject> ret_data = new ArrayList<JSONObject>();

            public ProgressItem() {
            }
        }

        private List<JSONObject> extract(JSONObject json, ProgressItem p) {
            List<JSONObject> msgs = new ArrayList<JSONObject>();

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                p.refer_num = (null == json) ? -1 : json.optInt("refer_num");
                p.total = data.optInt("total");

                JSONArray array = data.optJSONArray("pics");
                JSONObject msg = null;
                for (int i = 0; (array != null) && (i < array.length()); ++i) {
                    msg = array.optJSONObject(i);
                    msgs.add(msg);
                }
            }
            return msgs;
        }
    }

    private class GetUnreadMsgNumTask extends TimerTask {

        private Context mContext;

        public GetUnreadMsgNumTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            if (asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                int error_code;
                String session_id = LoginManager.getSessionId(mContext);

                String mid = null;
                if (mDatas != null && mDatas.size() > 0) {
                    JSONObject obj = mDatas.get(0);
                    mid = obj.optString("mid");
                }

                AppManager.UserBox ub = new AppManager.UserBox();
                error_code = AppManager.getUnreadAtMeMsgNum(session_id, mid, PhoneUtil.Device.getDeviceId(), ub);
                if (error_code == 0) {
                    Message msg = Message.obtain(mHandler, MSG_ID_NEW_THREAD, ub.at_unread_num, 0);
                    msg.sendToTarget();
                }
            }
        }

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ID_NEW_THREAD:
                int at_unread_num = msg.arg1;

                if (at_unread_num > 0) {

                    String prompt = "您还有" + at_unread_num + "条新消息未读";
                    mTipsMsg.setText(prompt);

                    if (mPopupWindow != null && mPopupWindow.isShowing() == false && mTipsView != null) {
                        try {
                            mPopupWindow.showAtLocation(mTipsView, Gravity.TOP, 0, mStatusBarHeight
                                    + getTitleBarHeight() + 10);
                        } catch (Exception e) {
                            KLog.w(TAG, "mPopupWindow Exception!", e);
                        }
                    }
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

}
