/*
 * Shows the user's recently watched programs, lets them open one, delete one by long press, or
 * select several for deletion. Each resume, pull-to-refresh, reload tap or finished deletion calls
 * initData, which starts a GetDataTask. That task publishes the list from the local database
 * first, then the list fetched from the server. onProgressUpdate rebuilds the list adapter from
 * mRecentProgramData after each result. The title-bar buttons switch between a normal mode and an
 * edit mode, tracked by isCancel. Deletions run in CleanWatchHistoryTask, whose finish callback
 * reloads the list.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.RecentlyWatchedAdapter;
import com.drarivik.zhuhai.k8.db.ProgramAdapter;
import com.drarivik.zhuhai.k8.db.RecentAdapter;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.CleanWatchHistoryTask;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentlyWatchedAct extends BaseActivity {
    /**
     * Id of the managed dialog that offers to delete the long-pressed record; showDialog,
     * onCreateDialog and onPrepareDialog all key on it.
     */
    private static final int DLG_ID = 1;
    /**
     * PARAMS_LOADDATA makes GetDataTask read the local table and then fall through to the remote
     * load. PARAMS_UPDADATA starts directly at the remote load.
     */
    private static final int PARAMS_LOADDATA = 1;
    private static final int PARAMS_UPDADATA = 2;
    private RecentlyWatchedAdapter mAdapter;
    /**
     * The current GetDataTask; initData cancels it only while it is RUNNING before replacing it.
     */
    private AsyncTask<?, ?, ?> mAsyncTask;
    /**
     * The current CleanWatchHistoryTask; any earlier one that is not FINISHED, including a PENDING
     * one, is cancelled before a new one starts.
     */
    private AsyncTask<?, ?, ?> mDeleteWatchTask;
    private PullToRefreshListView mListView;
    private CustomProgressBar mLoadingBar;
    /**
     * Device clock in milliseconds, taken when the latest GetDataTask begins its background work;
     * item clicks subtract it from the server's svrtime.
     */
    private long mLocalTime;
    private JSONObject mPrepareDelObject; // 将要被删除的播放记录内容
    private int mPrepareDelTsid; // 将要被删除的视频tsid号
    private ProgramAdapter mProgramAdapter;
    /**
     * The last non-empty result, local or remote, holding "svrtime" and "list". Item clicks read
     * from it, and an empty remote result leaves it unchanged.
     */
    private JSONObject mRecentProgramData;
    private Button mReloadBtn;
    /**
     * True while in edit mode (cancel and delete buttons); initTitleBarLeft clears it and
     * changeTitleBarLeft sets it.
     */
    private boolean isCancel = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_recently_watched);
        setTitle("观看记录");
        initCtrl();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Dropping the data makes item clicks do nothing until the reload started in onResume
        // publishes a result.
        mRecentProgramData = null;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so returning from HouseAct shows a refreshed list.
        initData();
        initTitleBarLeft();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // onCreateDialog builds the dialog only once per id, so the title is set here on every
        // show to the program name passed in args by the long-click handler.
        switch (id) {
        case DLG_ID:
            String title = args.getString("title");
            dialog.setTitle(title);
            break;
        default:
            super.onPrepareDialog(id, dialog, args);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog result = null;
        switch (id) {
        case DLG_ID:
            // The single item's listener reads mPrepareDelObject and mPrepareDelTsid when clicked,
            // so the reused dialog always acts on the latest long-pressed row.
            String[] itemArray = { "删除该播放记录" };
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(itemArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteTask(mPrepareDelObject, mPrepareDelTsid);
                }
            });
            result = builder.create();
            break;
        default:
            result = super.onCreateDialog(id, args);
            break;
        }
        return result;
    }

    private void initCtrl() {
        mLoadingBar = (CustomProgressBar) findViewById(R.id.loadingBar);
        mReloadBtn = (Button) findViewById(R.id.empty_image_reload);
        mListView = (PullToRefreshListView) findViewById(R.id.recently_watched_program_container);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mListView.setOnRefreshListener(mOnRefreshListener);

        mReloadBtn.setOnClickListener(mOnClickListener);
    }

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            JSONArray array = mAdapter.getData();
            if (JSONUtils.isEmpty(array))
                return false;

            // Data index is position - 1, so the row at position 1 is array item 0. Position 0
            // gives index -1, optJSONObject returns null, and the press is not consumed.
            JSONObject obj = array.optJSONObject(position - 1);
            if (JSONUtils.isEmpty(obj)) {
                return false;
            }

            mPrepareDelObject = obj;
            mPrepareDelTsid = obj.optInt("tsid");
            String title = obj.optString("program");
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            showDialog(DLG_ID, bundle);

            // Returns true after showing the dialog, so the long press is reported as consumed.
            return true;
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks before data arrives, or after onPause cleared it, are ignored.
            if (mRecentProgramData == null || mRecentProgramData.length() == 0) {
                return;
            }
            long svrtime = mRecentProgramData.optLong("svrtime");
            JSONArray items = mRecentProgramData.optJSONArray("list");
            if (position > 0 && null != items && items.length() > 0) {
                JSONObject item = items.optJSONObject(position -1);
                // diff_time is the item's btime minus the adapter's svrtime. With btime 5000 and
                // svrtime 4200, diff_time is 800.
                long diff_time = item.optLong("btime") - mAdapter.getSvrtime();
                // offset_time is the server time minus the local time taken when the task started.
                // With svrtime 1000 and mLocalTime 900, it is 100.
                long offset_time = svrtime - mLocalTime;
                int stat_type = item.optInt("stat_type");
                gotoHouse(diff_time, offset_time, stat_type, item);

                /* INFOC REPORT */
                InfocUtil.report_play_list_click(item.optInt("tsid"), 1);
            }
        }
    };

    // 视频跳转逻辑
    private void gotoHouse(long diff_time, long offset_time, int stat_type, JSONObject item) {
        // The clicked item is passed as its JSON text together with both time differences and
        // stat_type.
        Intent intent = new Intent(RecentlyWatchedAct.this, HouseAct.class);
        intent.putExtra("diff_time", diff_time);
        intent.putExtra("offset_time", offset_time);
        intent.putExtra("stat_type", stat_type);
        intent.putExtra("obj", item.toString());
        startActivity(intent);
    }

    private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {

        @Override
        public void onPushRefresh() {
        }

        @Override
        public void onPullRefresh() {
            // Pull-to-refresh runs the full local-then-remote load; onProgressUpdate ends the
            // refresh animation.
            initData();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.empty_image_reload:
                initData();
                // The loading bar stays visible until the next onProgressUpdate hides it.
                mLoadingBar.setVisibility(View.VISIBLE);
                break;

            case R.id.title_bar_left_button:
                // In edit mode the left button is cancel. It clears the selection, and leaves edit
                // mode only when the adapter has data; otherwise it falls back to nothing.
                if (isCancel) {
                    mAdapter.clearSelectData();
                    if (mAdapter != null && mAdapter.getData() != null && mAdapter.getData().length() > 0) {
                        titleBarRightBtnClick(); // 执行右按钮事件
                    }
                } else {
                    onBackPressed();
                }
                break;

            case R.id.title_bar_right_button:
                // In normal mode the right button enters edit mode, but only when there are rows
                // to select.
                if (!isCancel) {
                    if (mAdapter != null && mAdapter.getData() != null && mAdapter.getData().length() > 0) {
                        titleBarRightBtnClick();
                    }
                } else {
                    // In edit mode the right button deletes the selected rows. It first switches
                    // back to normal mode, and shows a toast instead when nothing is selected.
                    List<JSONObject> preparedDelData = mAdapter.getSelectedData();
                    if (mAdapter != null && preparedDelData != null && preparedDelData.size() > 0) {
                        titleBarRightBtnClick();
                        deleteTask(preparedDelData);
                    } else {
                        Toast.makeText(v.getContext(), "当前还没选中任何项！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
            }
        }

    };

    /**
     * Loads the list in the background and hands each result to the UI thread through
     * publishProgress, so one PARAMS_LOADDATA run can update the list twice.
     */
    private class GetDataTask extends AsyncTask<Integer, Object, Void> {
        private Context mContext;

        public GetDataTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mLocalTime = System.currentTimeMillis();
            int action = params[0];
            switch (action) {
            // This case has no break and falls into PARAMS_UPDADATA, so the local data is shown at
            // once and the remote data replaces it afterwards. A JSONException in the local read
            // skips only the first publish.
            case PARAMS_LOADDATA:
                // 1.首先读取本地数据
                ProgressItem item = new ProgressItem();
                item.action = PARAMS_LOADDATA;
                try {
                    if (mProgramAdapter == null) {
                        mProgramAdapter = new ProgramAdapter(mContext);
                    }
                    item.ret_data = mProgramAdapter.fetchRecentWatchProgram();
                    item.ret_flag = 0;
                    publishProgress(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 2.接着加载网络数据
            case PARAMS_UPDADATA: {
                // The remote result is also tagged PARAMS_LOADDATA, so onProgressUpdate handles it
                // the same way as the local one.
                item = new ProgressItem();
                item.action = PARAMS_LOADDATA;
                loadRemoteData(item);
                publishProgress(item);
                break;
            }
            default:
                break;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // Every result, including a failure, ends the refresh, hides the loading bar and
            // resets the title bar to normal mode, which leaves any edit in progress.
            mListView.onRefreshComplete();
            mLoadingBar.setVisibility(View.GONE);
            initTitleBarLeft();
            ProgressItem p = (ProgressItem) values[0];
            int error_code = p.ret_flag;
            // ret_flag -1 means an exception in loadRemoteData; any other non-zero value is the
            // server's "ret" code.
            if (error_code == -1) {
                Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
            } else if (error_code != 0) {
                Toast.makeText(getApplicationContext(), "获取网络数据失败，错误码：" + error_code, Toast.LENGTH_SHORT).show();
            } else {
                switch (p.action) {
                case PARAMS_LOADDATA:
                    // A null or empty result keeps the previous mRecentProgramData, so the adapter
                    // is rebuilt with the local list or with null.
                    if (p.ret_data != null && p.ret_data.length() > 0) {
                        mRecentProgramData = p.ret_data;
                    }
                    setAdapter(mContext, mRecentProgramData);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * One published result: which load produced it, a status (0 success, -1 exception, else
         * the server code), and the data object.
         */
        private class ProgressItem {
            int action = 0;
            int ret_flag = 0;
            JSONObject ret_data;
            /**
             * Set to true on a server error code or an exception.
             */
            boolean isShowing = false;

            public ProgressItem() {
            }
        }

        /**
         * Fills p from the server. The query is built from the local RecentAdapter rows, and the
         * request is skipped when there are none.
         */
        private void loadRemoteData(ProgressItem p) {
            String session_id = LoginManager.getSessionId(mContext);
            String client_ver = PhoneUtil.Client.getClientVersion(mContext);
            int network = PhoneUtil.Client.getNetwork();

            RecentAdapter recentAdapter = new RecentAdapter(mContext);
            JSONArray array = null;
            try {
                array = recentAdapter.fetchAll();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (null != array && array.length() != 0) {
                // The local recent array is sent inside the URL along with session id, device id,
                // client version and network type.
                String recentProgramURL = URLUtils.getRecentProgramURL(session_id, PhoneUtil.Device.getDeviceId(), client_ver, network, array);
                try {
                    String json = HttpUtility.httpGetString(recentProgramURL);
                    JSONObject obj = JSONParser.parseFromString(json);
                    p.ret_flag = obj.optInt("ret");
                    if (p.ret_flag == 0) {
                        p.ret_data = obj.optJSONObject("data");
                    } else {
                        p.isShowing = true;
                    }

                    // 网络数据获取后与本地数据库进行同步
                    if (p.ret_data != null && p.ret_data.length() > 0) {
                        JSONArray data = p.ret_data.optJSONArray("list");
                        // optLong returns 0 when svrtime is absent, so the boxed value is never
                        // null here.
                        Long svrtime = p.ret_data.optLong("svrtime");
                        if (data != null && data.length() != 0 && svrtime != null) {
                            if (mProgramAdapter == null) {
                                mProgramAdapter = new ProgramAdapter(mContext);
                            }
                            mProgramAdapter.deleteRecentWatchProgram();
                            mProgramAdapter.insertRecentWatchPrograms(data, svrtime);
                        }
                    }
                } catch (ClientProtocolException e) {
                    // Each caught failure sets the flag to -1, which makes onProgressUpdate show
                    // the network-error toast.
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
            } else {
                // With no local recent rows, the result is a success with null data, so the list
                // stays as it was.
                p.ret_flag = 0;
                p.ret_data = null;
            }
        }
    }

    private void initData() {
        // Only a RUNNING task is cancelled; a PENDING one is simply replaced.
        if (mAsyncTask != null && mAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mAsyncTask.cancel(true);
        }
        mAsyncTask = new GetDataTask(this);
        ((GetDataTask) mAsyncTask).execute(PARAMS_LOADDATA);
    }

    private void deleteTask(JSONObject obj, int tsid) {
        // Single-record deletion. The listener passed in reloads the list when deletion ends.
        if (mDeleteWatchTask != null && mDeleteWatchTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDeleteWatchTask.cancel(true);
        }
        mDeleteWatchTask = new CleanWatchHistoryTask(this, mOnDeleteWatchHistoryListener, obj, tsid);
        ((CleanWatchHistoryTask) mDeleteWatchTask).execute();
    }

    private void deleteTask(List<JSONObject> data) {
        if (mDeleteWatchTask != null && mDeleteWatchTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDeleteWatchTask.cancel(true);
        }
        mDeleteWatchTask = new CleanWatchHistoryTask(this, mOnDeleteWatchHistoryListener, data);
        ((CleanWatchHistoryTask) mDeleteWatchTask).execute();
    }

    /**
     * Callback passed to CleanWatchHistoryTask so the activity can refresh after a deletion.
     */
    public interface OnDeleteWatchHistoryListener {
        void onDeleteFinish();
    }

    private OnDeleteWatchHistoryListener mOnDeleteWatchHistoryListener = new OnDeleteWatchHistoryListener() {

        @Override
        public void onDeleteFinish() {
            // Reloading builds a new adapter, and clearSelectData then empties the previous
            // adapter's selection.
            initData();
            mAdapter.clearSelectData();
        }

    };

    /**
     * Normal mode: back and edit buttons, both routed to mOnClickListener.
     */
    private void initTitleBarLeft() {
        isCancel = false;
        setLeftBtnOfTitle(getString(R.string.btnBack), R.drawable.xbg_btn_back, mOnClickListener);
        setRightBtnOfTitle(getString(R.string.btnEdit), R.drawable.xbg_reply_btn, mOnClickListener);
    }

    /**
     * Edit mode: cancel and delete buttons, both routed to mOnClickListener.
     */
    private void changeTitleBarLeft() {
        isCancel = true;
        setLeftBtnOfTitle(getString(R.string.btn_cancel), R.drawable.xbg_reply_btn, mOnClickListener);
        setRightBtnOfTitle(getString(R.string.btn_delete), R.drawable.xbg_reply_btn, mOnClickListener);
    }

    /**
     * Toggles between the two modes and calls mAdapter.update() so the rows redraw for the new
     * mode.
     */
    private void titleBarRightBtnClick() {
        if (isCancel) {
            initTitleBarLeft();
        } else {
            changeTitleBarLeft();
        }
        mAdapter.update();
    }

    /**
     * A new adapter is created on each result, so any row selection from before the reload is not
     * carried over.
     */
    private void setAdapter(Context context, JSONObject obj) {
        mAdapter = new RecentlyWatchedAdapter(context, obj);
        mListView.setAdapter(mAdapter);
    }
}
