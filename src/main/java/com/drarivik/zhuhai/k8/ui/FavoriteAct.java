/*
 * Shows the user's favorite programs in a pull-to-refresh list and lets them open or delete
 * entries. GetDataTask first publishes favorites cached in the ProgramAdapter store, then fetches
 * the server list and publishes that result. When the user is not logged in and has no temporary
 * uid, it gets one through FavoriteTempUidTask before fetching. Each publish rebuilds the list
 * through setAdapter. isCancel switches the title bar between browse mode and edit mode, and
 * deletes run through CleanFavoriteTask, whose finish callback reloads the data. A tap combines
 * the last server time with the device time of that load and opens HouseAct.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.FavoriteProgramAdapter;
import com.drarivik.zhuhai.k8.db.FavoriteAdapter;
import com.drarivik.zhuhai.k8.db.ProgramAdapter;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.CleanFavoriteTask;
import com.drarivik.zhuhai.k8.threadassist.FavoriteTempUidTask;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAct extends BaseActivity {

    /**
     * Managed dialog id shared by showDialog, onCreateDialog and onPrepareDialog for the
     * single-row delete menu.
     */
    private static final int DLG_ID = 1;
    /**
     * Action codes for GetDataTask: PARAMS_LOADDATA reads the local cache before the network step,
     * PARAMS_UPDADATA skips straight to the network step, and initData only ever passes
     * PARAMS_LOADDATA.
     */
    private static final int PARAMS_LOADDATA = 1;
    private static final int PARAMS_UPDADATA = 2;

    private PullToRefreshListView mListView;
    private CustomProgressBar mLoadingBar;
    private Button mReloadBtn;
    /**
     * True in edit mode (cancel and delete buttons), false in browse mode (back and edit). Only
     * initTitleBarLeft and changeTitleBarLeft set it.
     */
    private boolean isCancel = false;
    private FavoriteProgramAdapter mAdapter;
    /**
     * Last non-empty "data" object returned by the server; its "svrtime" drives the timing values
     * computed on a tap.
     */
    private JSONObject mRecentProgramData;
    /**
     * Row picked by a long press, held until the dialog item is clicked. Both fields are written
     * before the tsid check, so they can hold a tsid-0 row for which no dialog was shown.
     */
    private JSONObject mPrepareDelObject;
    private int mPrepareDelTsid;

    private AsyncTask<?, ?, ?> mAsyncTask;
    private AsyncTask<?, ?, ?> mDeleteFavoriteTask;

    /**
     * Handed to every CleanFavoriteTask; when a delete finishes it reloads the list and drops the
     * adapter's selection.
     */
    private OnDeleteWatchHistoryListener mOnDeleteFavoriteListener = new OnDeleteWatchHistoryListener() {

        @Override
        public void onDeleteFinish() {
            initData();
            mAdapter.clearSelectData();
        }
    };
    private ProgramAdapter mProgramAdapter;

    /**
     * Device clock in milliseconds, taken at the start of each background load, paired with
     * svrtime to get offset_time.
     */
    private long mLocalTime;
    private JSONObject mPausedProgramData;

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
            JSONArray array = mAdapter.getData();
            if(!JSONUtils.isEmpty(array)) {
                // List positions run one ahead of the adapter's array, so position 1 reads index
                // 0; position 0 gives index -1, for which optJSONObject returns null.
                JSONObject obj = array.optJSONObject(arg2 - 1);
                if(!JSONUtils.isEmpty(obj)) {

                    mPrepareDelObject = obj;
                    mPrepareDelTsid = obj.optInt("tsid");

                    String title = obj.optString("title");
                    // Only rows with a non-zero tsid get the menu; returning true consumes the
                    // press, and false lets normal click handling continue.
                    if(mPrepareDelTsid != 0) {
                        KLog.i("BaseActivity", "----onItemLongClick tsid:" + mPrepareDelTsid + title);

                        Bundle bundle = new Bundle();
                        bundle.putString("title", title);
                        showDialog(DLG_ID, bundle);
                        return true;
                    }
                }
            }
            return false;
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
            // the server time of the last load
            long svrtime = mRecentProgramData == null ? 0 : mRecentProgramData.optLong("svrtime");
            JSONArray array = mAdapter.getData();
            if(!JSONUtils.isEmpty(array)) {
                JSONObject obj = array.optJSONObject(arg2 - 1);
                if(!JSONUtils.isEmpty(obj) && arg2 > 0 && obj.optInt("tsid") != 0) {
                    JSONObject item = obj;
                    // Start time relative to the server time of the last load; for example btime
                    // 1000 and server time 400 give 600.
                    long diff_time = item.optLong("btime") - svrtime;
                    // Offset between server and device clocks at load time; for example svrtime
                    // 5000 and mLocalTime 4200 give 800.
                    long offset_time = svrtime - mLocalTime;
                    int stat_type = item.optInt("stat_type");
                    KLog.i("BaseActivity", "----onItemClick tsid:"+ obj.optInt("tsid") + obj.optString("title"));

                    gotoHouse(diff_time, offset_time, stat_type, item);
                    // Reports the click with the row's tsid and the fixed source value 1.
                    InfocUtil.report_play_list_click(item.optInt("tsid"), 1);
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
            //初始化网络请求，重新更新本地数据
            initData();
        }
    };

    /**
     * One handler serves both title-bar buttons and the empty-list reload button, branching on
     * view id and on isCancel.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.title_bar_left_button:
                // In edit mode the left button means cancel: it clears the selection and, when the
                // list has rows, returns to browse mode.
                if(isCancel) {
                    mAdapter.clearSelectData();

                    if(mAdapter != null && mAdapter.getData() != null && mAdapter.getData().length() > 0) {
                        titleBarRightBtnClick();
                    }
                } else {
                    onBackPressed();
                }
                break;
            case R.id.title_bar_right_button:
                // In browse mode the right button means edit, and it switches modes only when
                // there is at least one row.
                if(!isCancel) {
                    if(mAdapter != null && mAdapter.getData() != null && mAdapter.getData().length() > 0) {
                        titleBarRightBtnClick();
                    }
                    return;
                }
                List<JSONObject> preparedDelData = mAdapter.getSelectedData();
                // Leaves edit mode first, then deletes every selected row in one task. An empty
                // selection keeps edit mode and shows a "nothing selected yet" toast.
                if(mAdapter != null && preparedDelData != null && preparedDelData.size() > 0) {
                    titleBarRightBtnClick();
                    deleteTask(preparedDelData);
                } else {
                    Toast.makeText(v.getContext(), "当前还没选中任何项！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.empty_image_reload:
                //初始化网络请求，重新更新本地数据
                initData();
                // The bar is hidden again in GetDataTask.onProgressUpdate once a result is
                // published.
                mLoadingBar.setVisibility(View.VISIBLE);
                break;
            }
        }
    };

    private int mHeadViewIndex;
    private View mHideView;
    private TextView mCategoryTitle;
    private TextView mNewsRemind;
    private AbsListView.OnScrollListener mOnScrollLisntener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        // Drives the floating category header. It shows once the list header scrolls away, and
        // while the first visible index is inside the new-program rows it reads "programs have
        // updates" with the count. Otherwise it reads "other favorites".
        @Override
        public void onScroll(AbsListView view, int currentIndex, final int currentCount, int totalCount) {
            int countNew = 0;
            if(mAdapter != null) {
                countNew = mAdapter.getNewCount();
                mAdapter.getData().length();
            }
            //获取listview中headview的相对位置
            mHeadViewIndex = mListView.getHeaderViewsCount();

            // With one header view, index 0 meets both tests, so the separator is made visible and
            // then hidden again; from index 1 on, only this test holds and it stays visible.
            if(mHeadViewIndex <= currentIndex + 1) {
                mHideView.setVisibility(View.VISIBLE);
                mNewsRemind.setVisibility(View.VISIBLE);
            }
            if(mHeadViewIndex > currentIndex) {
                mHideView.setVisibility(View.GONE);
            }
            // The +2 leaves room for the header and the section row. With 3 new rows, indexes 0 to
            // 4 show the updates title with "3", and index 5 onward shows "other favorites".
            if (currentIndex < countNew + 2) {
                mCategoryTitle.setText("节目有更新");
                mNewsRemind.setText("" + countNew);
                mNewsRemind.setVisibility(View.VISIBLE);
            } else {
                mCategoryTitle.setText("其他收藏");
                mNewsRemind.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_recently_watched);
        setTitle("节目收藏");
        // initCtrl must run before initData, because the task's progress callback uses mListView
        // and mLoadingBar.
        initCtrl();
        initData();
        initTitleBarLeft();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared on pause and restored on resume; otherwise set only by a load that returns
        // non-empty server data.
        mPausedProgramData = mRecentProgramData;
        mRecentProgramData = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load that finishes while paused may already have set newer data; in that case the
        // stashed copy is not restored.
        if(mRecentProgramData == null) {
            mRecentProgramData = mPausedProgramData;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case DLG_ID:
            String title = args.getString("title");
            dialog.setTitle(title);
            break;
        default:
            super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch(id) {
        case DLG_ID:
            String[] itemArray = new String[] {"删除该节目收藏"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(itemArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // There is only one menu item, so the clicked index is ignored and the stored
                    // row is deleted.
                    deleteTask(mPrepareDelObject, mPrepareDelTsid);
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    private void initCtrl() {
        mLoadingBar = (CustomProgressBar) findViewById(R.id.loadingBar);
        mReloadBtn = (Button) findViewById(R.id.empty_image_reload);
        mListView = (PullToRefreshListView) findViewById(R.id.recently_watched_program_container);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mListView.setOnRefreshListener(mOnRefreshListener);
        mReloadBtn.setOnClickListener(mOnClickListener);
        mListView.setOnScrollListener(mOnScrollLisntener);

        mHideView = findViewById(R.id.category_seprate_view);
        mCategoryTitle = (TextView) findViewById(R.id.category_title);
        mNewsRemind = (TextView) findViewById(R.id.category_news_remind);
    }

    /**
     * Only a RUNNING load is cancelled before the new one starts; a task still PENDING is left to
     * run.
     */
    private void initData() {
        //取消之前线程
        if(mAsyncTask != null && mAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
            mAsyncTask.cancel(true);
        //加载本地收藏存根
        mAsyncTask = new GetDataTask(this);
        ((GetDataTask)mAsyncTask).execute(PARAMS_LOADDATA);
    }

    /**
     * A previous delete that has not FINISHED, whether pending or running, is cancelled before the
     * new one is queued. Both overloads work this way.
     */
    private void deleteTask(JSONObject obj, int tsid) {
        if(mDeleteFavoriteTask != null && mDeleteFavoriteTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDeleteFavoriteTask.cancel(true);
        }
        mDeleteFavoriteTask = new CleanFavoriteTask(this, mOnDeleteFavoriteListener, obj, tsid);
        ((CleanFavoriteTask)mDeleteFavoriteTask).execute();
    }

    private void deleteTask(List<JSONObject> data) {
        if(mDeleteFavoriteTask != null && mDeleteFavoriteTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDeleteFavoriteTask.cancel(true);
        }
        mDeleteFavoriteTask = new CleanFavoriteTask(this, mOnDeleteFavoriteListener, data);
        ((CleanFavoriteTask)mDeleteFavoriteTask).execute();
    }

    /**
     * Browse mode: back and edit buttons. Every published load result also calls this, so a reload
     * leaves edit mode.
     */
    private void initTitleBarLeft() {
        isCancel = false;
        setLeftBtnOfTitle(getString(R.string.btnBack), R.drawable.xbg_btn_back, mOnClickListener);
        setRightBtnOfTitle(getString(R.string.btnEdit), R.drawable.xbg_reply_btn, mOnClickListener);
    }

    private void changeTitleBarLeft() {
        isCancel = true;
        setLeftBtnOfTitle(getString(R.string.btn_cancel), R.drawable.xbg_reply_btn, mOnClickListener);
        setRightBtnOfTitle(getString(R.string.btn_delete), R.drawable.xbg_reply_btn, mOnClickListener);
    }

    /**
     * Flips between the two modes, then has the adapter redraw its rows for the new mode.
     */
    private void titleBarRightBtnClick() {
        if(isCancel) {
            initTitleBarLeft();
        } else {
            changeTitleBarLeft();
        }
        mAdapter.update();
    }

    /**
     * Runs the load off the UI thread and hands each stage to onProgressUpdate as a ProgressItem:
     * first the local cache, then the server result.
     */
    private class GetDataTask extends AsyncTask<Integer, Object, Void> {

        /**
         * One published result. ret_flag is 0 on success, -1 on a network failure, and otherwise
         * the server's error code; ret_data_new and ret_data_old are what the list shows.
         */
        private class ProgressItem{
            public int new_count = 0;
            public int action = 0;
            public int ret_flag = 0;
            public JSONObject ret_data;
            public JSONArray ret_data_new, ret_data_old;
            public boolean isShowing = false;
        }

        private Context mContext;

        public GetDataTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(Integer... arg0) {
            mLocalTime = System.currentTimeMillis();
            int action = arg0[0];
            ProgressItem p;
            switch(action) {
            case PARAMS_LOADDATA:
                p = new ProgressItem();
                //先加载本地收藏数据
                p.action = PARAMS_LOADDATA;
                try {
                    // Created lazily and shared with loadRemoteData, which makes the same check.
                    if(mProgramAdapter == null) {
                        mProgramAdapter = new ProgramAdapter(mContext);
                    }
                    // The cache stage publishes with ret_flag 0 and ret_data null, so the list
                    // shows cached rows and mRecentProgramData stays unchanged. A JSONException
                    // skips this publish, but the network stage still runs.
                    p.ret_data_old = mProgramAdapter.fetchFavoriteArrayProgram();
                    p.ret_data_new = null;
                    p.ret_flag = 0;
                    publishProgress(p);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case PARAMS_UPDADATA:
                break;
            default:
                return null;
            }

            //网络更新获取的数据
            boolean isLogin = LoginManager.isK8Login(FavoriteAct.this);
            // A guest with no temporary uid must get one first. The remote load then runs in the
            // listener, and only when respondId is 0; otherwise no network result is published.
            if(!isLogin && (LoginManager.getFavTempUid(FavoriteAct.this) == null || LoginManager.getFavTempUid(FavoriteAct.this).length() == 0)) {
                HttpFinishListener mHttpListener = new HttpFinishListener() {

                    @Override
                    public void onFinish(int respondId) {
                        if(respondId == 0) {
                            ProgressItem p = new ProgressItem();
                            p.action = PARAMS_LOADDATA;
                            try {
                                loadRemoteData(p);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            publishProgress(p);
                        }
                    }
                };
                new FavoriteTempUidTask(FavoriteAct.this, mHttpListener).execute();
            } else {
                p = new ProgressItem();
                p.action = PARAMS_LOADDATA;
                try {
                    loadRemoteData(p);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                publishProgress(p);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Every publish stops the pull animation, hides the loading bar and resets browse mode
            // before the error check.
            mListView.onRefreshComplete();
            mLoadingBar.setVisibility(View.GONE);

            initTitleBarLeft();

            ProgressItem p = (ProgressItem)values[0];

            int error_code = p.ret_flag;

            // On any error the toast is shown and the current list is kept, because setAdapter is
            // skipped.
            if(error_code == -1) {
                // 网络异常
                Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
            } else if(error_code != 0) {
                Toast.makeText(getApplicationContext(), "获取网络数据失败，错误码：" + error_code, Toast.LENGTH_SHORT).show();
            } else {
                switch (p.action) {
                case PARAMS_LOADDATA:
                    // Empty server data keeps the previous mRecentProgramData, but setAdapter
                    // still runs, so null arrays produce an empty list.
                    if(p.ret_data != null && p.ret_data.length() > 0) {
                        mRecentProgramData = p.ret_data;
                    }
                    setAdapter(mContext, p.ret_data_new, p.ret_data_old);
                    break;
                }
            }
        }

        private void loadRemoteData(ProgressItem p) throws JSONException {
            // Local store of the server's rows, compared against the new count to decide whether
            // it is rewritten.
            FavoriteAdapter recentAdapter = new FavoriteAdapter(mContext);

            JSONArray localArray = null;
            try {
                localArray = recentAdapter.fetchAll();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            if(localArray == null || localArray.length() == 0) {
                p.ret_flag = 0;
                p.ret_data = null;
            }

            String favoriteProgramURL = URLUtils.getFavoriteProgramURL(FavoriteAct.this);
            try {
                String json = HttpUtility.httpGetString(favoriteProgramURL);

                JSONObject obj = JSONParser.parseFromString(json);
                KLog.i("BaseActivity", "----getFavorite obj.ret_data:" + obj.toString());

                // A missing "ret" reads as 0 and counts as success.
                p.ret_flag = obj.optInt("ret");

                if(p.ret_flag == 0) {
                    p.ret_data = obj.optJSONObject("data");
                } else {
                    p.isShowing = true;
                }

                if(mProgramAdapter == null) {
                    mProgramAdapter = new ProgramAdapter(mContext);
                }
                // Both server lists are saved to ProgramAdapter in one transaction whenever either
                // list has rows.
                if(p.ret_data != null && p.ret_data.length() > 0) {
                    JSONArray dataNew = p.ret_data.optJSONArray("list_new");
                    JSONArray dataOthers = p.ret_data.optJSONArray("list_others");

                    p.new_count = dataNew == null ? 0 : dataNew.length();

                    if((dataNew != null && dataNew.length() != 0) || (dataOthers != null && dataOthers.length() != 0)) {
                        mProgramAdapter.updateFavoriteProgramByTransaction(dataNew, dataOthers);

                        //保持新的数据到收藏夹的推荐位置
                        if(localArray == null || localArray.length() != p.new_count) {
                            recentAdapter.deleteAll();
                            for (int i = 0; i < p.new_count; i++) {
                                JSONObject object = (JSONObject) dataNew.get(i);
                                recentAdapter.insertItem(object, "", System.currentTimeMillis());
                            }

                            for (int i = 0; dataOthers != null && i < dataOthers.length(); i++) {
                                JSONObject object = (JSONObject) dataOthers.get(i);
                                recentAdapter.insertItem(object, "", System.currentTimeMillis());
                            }
                        }

                        p.ret_data_new = dataNew;
                        p.ret_data_old = dataOthers;
                    }
                } else if (p.ret_flag == 0 ){
                    mProgramAdapter.deleteFavoriteProgram();
                }
            } catch (ClientProtocolException e) {
                p.ret_flag = -1;
                p.isShowing = true;
                KLog.e("BaseActivity", e.getMessage(), e);
            } catch (IOException e) {
                p.ret_flag = -1;
                p.isShowing = true;
                KLog.e("BaseActivity", e.getMessage(), e);
            } catch (NullPointerException npe) {
                p.ret_flag = -1;
                p.isShowing = true;
                KLog.e("BaseActivity", npe.getMessage(), npe);
            }
        }
    }

    /**
     * A new adapter replaces the old one on every load, so any selection held by the previous
     * adapter is lost.
     */
    private void setAdapter(Context context, JSONArray objNew, JSONArray objOld) {
        mAdapter = new FavoriteProgramAdapter(context, objNew, objOld);
        mListView.setAdapter(mAdapter);
    }

    /**
     * The row travels to HouseAct as a JSON string, next to the two timing values and stat_type.
     */
    private void gotoHouse(long diff_time, long offset_time, int stat_type, JSONObject item) {
        Intent intent = new Intent(FavoriteAct.this, HouseAct.class);
        intent.putExtra("diff_time", diff_time);
        intent.putExtra("offset_time", offset_time);
        intent.putExtra("stat_type", stat_type);
        intent.putExtra("obj", item.toString());
        startActivity(intent);
    }

    /**
     * Completion callback for deletes; mOnDeleteFavoriteListener implements it and is passed to
     * each CleanFavoriteTask.
     */
    public interface OnDeleteWatchHistoryListener {
        void onDeleteFinish();
    }
}
