/*
 * A room for one program: onCreate reads the item JSON and the timing extras, then LoadTask
 * fetches episodes, details and threads in one background pass and rebuilds the adapters. One list
 * view swaps adapters between the three tabs, and mShownTab decides what a row click does. Playing
 * an episode or a live source fetches its sources, starts the player and records the play locally
 * and on the server. A favorite is stored locally only after the server accepts it.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.HouseAdapter;
import com.drarivik.zhuhai.k8.adapter.PlayOnlineAdapter;
import com.drarivik.zhuhai.k8.adapter.TvsDeatilAdapter;
import com.drarivik.zhuhai.k8.db.FavoriteAdapter;
import com.drarivik.zhuhai.k8.db.RecentAdapter;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.media.WKVideoPlayerJump;
import com.drarivik.zhuhai.k8.threadassist.FavoriteAddTask;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;
import com.drarivik.zhuhai.k8.threadassist.SendPlayCountTask;
import com.drarivik.zhuhai.k8.ui.ctrls.ChooseVideoSourceDlg;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.ui.ctrls.ToastShowView;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The program room: episodes, details and the thread hall of one program (obj), with live play,
 * favorite, and the watch history written on every play.
 * Extras: obj (item JSON string, at least tsid), diff_time (btime - server time, ms),
 * offset_time (server time - device time, ms); stat_type (how lists show counts) is not used here.
 */
public class HouseAct extends BaseActivity {
    /**
     * Dialog id of the live-source chooser, used when a reply carries more than one source.
     */
    private static final int DLG_ID_CHOOSE_VIDEO_SOURCE = 1;
    /**
     * Episodes are fetched once as page 1 of up to 100 rows; no later page is requested.
     */
    private static final int VIDEO_PAGE_SIZE = 100;
    private static final int THREAD_NUM = 20;

    /**
     * Falls back to an empty object when the extra is missing or unparsable, so every later opt
     * call gets a default instead of a null object.
     */
    private JSONObject mItem;
    private int mTsid;
    /**
     * 0 when the item has no cid, which hides the live button.
     */
    private int mCid;
    private String mProgram;
    private long mDiffTime;
    private long mOffsetTime;

    private PullToRefreshListView mListView;
    private PlayOnlineAdapter mVideoAdapter;
    private TvsDeatilAdapter mDetailAdapter;
    private HouseAdapter mHouseAdapter;
    private List<JSONObject> mVideos = new ArrayList<JSONObject>();
    private List<JSONObject> mThreads = new ArrayList<JSONObject>();
    /**
     * Sources from the last live reply; the chooser dialog and its selection both read them.
     */
    private JSONArray mLiveSource;
    /**
     * Kept so load() can skip a second run and onDestroy can cancel the running one.
     */
    private LoadTask mLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_house);
        Intent intent = getIntent();
        mItem = JSONParser.parseFromString(intent.getStringExtra("obj"));
        if (mItem == null) {
            mItem = new JSONObject();
        }
        mDiffTime = intent.getLongExtra("diff_time", 0);
        mOffsetTime = intent.getLongExtra("offset_time", 0);
        mTsid = mItem.optInt("tsid");
        mCid = mItem.optInt("cid");
        // Uses "program", falling back to "title" when that key is absent.
        mProgram = mItem.optString("program", mItem.optString("title"));

        setTitle(mProgram);
        setLeftBtnOfTitle("返回", R.drawable.xbg_btn_back, mOnClickListener);
        ((TextView) findViewById(R.id.house_program)).setText(mProgram);
        ((TextView) findViewById(R.id.house_descr)).setText(mItem.optString("descr"));
        ((TextView) findViewById(R.id.house_state)).setText(getStateText());
        Button live = (Button) findViewById(R.id.house_play_live);
        // Live play needs a channel, so the button shows only for a positive cid.
        live.setVisibility(mCid > 0 ? View.VISIBLE : View.GONE);
        live.setOnClickListener(mOnClickListener);
        findViewById(R.id.house_favorite).setOnClickListener(mOnClickListener);
        findViewById(R.id.house_tab_video).setOnClickListener(mOnClickListener);
        findViewById(R.id.house_tab_detail).setOnClickListener(mOnClickListener);
        findViewById(R.id.house_tab_thread).setOnClickListener(mOnClickListener);

        // Layout -1 with an empty list until the first load builds a new adapter.
        mVideoAdapter = new PlayOnlineAdapter(this, mVideos, mItem, mOnVideoClickListener, -1, false);
        mDetailAdapter = new TvsDeatilAdapter(this, null, mTsid);
        mHouseAdapter = new HouseAdapter(this, null);
        mHouseAdapter.loading(true);
        mListView = (PullToRefreshListView) findViewById(R.id.house_list);
        mListView.setAdapter(mVideoAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnRefreshListener(mOnRefreshListener);
        load();
    }

    @Override
    protected void onPause() {
        // the channel tab keeps its list when coming back from a room (it resumes after this pause)
        TVLiveAct.return_type = TVLiveAct.RETURN_HOUSE;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no views are
        // touched after destruction.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    /** "正在播出" / "即将播出" / "已经播完" from the item's btime/etime and the server clock. */
    private String getStateText() {
        // optLong gives 0 for a missing time, and either one missing shows no state.
        long btime = mItem.optLong("btime");
        long etime = mItem.optLong("etime");
        if (btime == 0 || etime == 0) {
            return "";
        }
        // the server time when the list was fetched, else the device clock moved to server time
        long now = getIntent().hasExtra("diff_time") ? btime - mDiffTime
                : System.currentTimeMillis() + mOffsetTime;
        // Example: btime 1000, diff_time 600 gives now 400, before btime, so 即将播出; diff_time -500
        // gives 1500, and with etime 2000 that is 正在播出.
        if (now < btime) {
            return "即将播出";
        } else if (now < etime) {
            return "正在播出";
        }
        return "已经播完";
    }

    private void load() {
        // A new task starts only if none exists or the last one finished; a pull during a run
        // starts nothing, and the running task clears the spinner.
        if (mLoadTask == null || mLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadTask = new LoadTask();
            mLoadTask.execute();
        }
    }

    private static JSONObject fetchJSON(String url) {
        try {
            // Any exception, network or parse, becomes null, which callers treat as ret -1.
            return JSONParser.parseFromString(HttpUtility.httpGetString(url));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Loads episodes, details and threads; replies are {ret, data}. */
    private class LoadTask extends AsyncTask<Void, Void, JSONObject[]> {
        @Override
        protected JSONObject[] doInBackground(Void... params) {
            // The three requests run one after another on one thread; a failed one leaves its slot
            // null without stopping the rest.
            JSONObject videos = fetchJSON(URLUtils.getTvsVideoListURL(HouseAct.this, mTsid, 1, VIDEO_PAGE_SIZE));
            JSONObject detail = fetchJSON(URLUtils.getTVSDetail(HouseAct.this, mTsid, mItem.optInt("room_type"), mCid));
            JSONObject threads = fetchJSON(URLUtils.getTvsURL(LoginManager.getSessionId(HouseAct.this), mTsid, 0,
                    null, THREAD_NUM, PhoneUtil.Device.getDeviceId(),
                    PhoneUtil.Client.getClientVersion(HouseAct.this), PhoneUtil.Client.getNetwork()));
            return new JSONObject[] { videos, detail, threads };
        }

        @Override
        protected void onPostExecute(JSONObject[] result) {
            mListView.onRefreshComplete();
            // Only the episode reply decides the toast: success gives 0, a reply with a bad ret
            // passes its code, and a null reply keeps -1; detail and thread failures show nothing.
            int ret = -1;
            JSONObject videos = data(result[0]);
            if (videos != null) {
                ret = 0;
                mVideos.clear();
                JSONArray list = videos.optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    mVideos.add(list.optJSONObject(i));
                }
                // The adapter is rebuilt so the reply's layout applies; an empty list forces
                // layout -1.
                mVideoAdapter = new PlayOnlineAdapter(HouseAct.this, mVideos, mItem, mOnVideoClickListener,
                        mVideos.isEmpty() ? -1 : videos.optInt("layout"), false);
            } else if (result[0] != null) {
                ret = result[0].optInt("ret", -1);
            }
            JSONObject detail = data(result[1]);
            if (detail != null) {
                // On failure the previous detail adapter stays, which starts with null data.
                mDetailAdapter = new TvsDeatilAdapter(HouseAct.this, detail, mTsid);
            }
            mHouseAdapter.loading(false);
            JSONObject threads = data(result[2]);
            if (threads != null) {
                mThreads.clear();
                JSONArray msgs = threads.optJSONArray("msgs");
                for (int i = 0; msgs != null && i < msgs.length(); i++) {
                    mThreads.add(msgs.optJSONObject(i));
                }
            }
            // Runs on failure too, showing the threads from the last success or none.
            mHouseAdapter.update(mThreads);
            // Re-attaching the selected tab's adapter is what puts the rebuilt adapters on screen.
            showTab(mShownTab);
            if (ret != 0) {
                ToastShowView.show(HouseAct.this, ret);
            }
        }

        private JSONObject data(JSONObject reply) {
            // A missing ret counts as failure; {ret:0} without data gives an empty object, still a
            // success, which clears mVideos and sets layout -1.
            if (reply == null || reply.optInt("ret", -1) != 0) {
                return null;
            }
            JSONObject data = reply.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        }
    }

    /**
     * Starts on episodes; the row click listener reads it to choose between opening a thread and
     * playing.
     */
    private int mShownTab = R.id.house_tab_video;

    private void showTab(int tab) {
        mShownTab = tab;
        // Any id other than detail or thread selects the video tab.
        if (tab == R.id.house_tab_detail) {
            mListView.setAdapter(mDetailAdapter);
        } else if (tab == R.id.house_tab_thread) {
            mListView.setAdapter(mHouseAdapter);
        } else {
            mListView.setAdapter(mVideoAdapter);
        }
        findViewById(R.id.house_tab_video).setSelected(tab == R.id.house_tab_video);
        findViewById(R.id.house_tab_detail).setSelected(tab == R.id.house_tab_detail);
        findViewById(R.id.house_tab_thread).setSelected(tab == R.id.house_tab_thread);
    }

    /** Fetches an episode's sources, plays it, and records it. */
    private void playVideo(final int index) {
        // An index outside the list, such as a header row, is ignored.
        if (index < 0 || index >= mVideos.size()) {
            return;
        }
        final JSONObject video = mVideos.get(index);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return fetchJSON(URLUtils.getVideoSrcURL(HouseAct.this, mTsid, video.optInt("vid")));
            }

            @Override
            protected void onPostExecute(JSONObject src) {
                // Only a null reply gives the retry toast; a reply's ret is not checked, only that
                // data.list is non-empty.
                if (src == null) {
                    Toast.makeText(HouseAct.this, "获取失败再次点击重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject data = src.optJSONObject("data");
                JSONArray list = data == null ? null : data.optJSONArray("list");
                if (JSONUtils.isEmpty(list)) {
                    Toast.makeText(HouseAct.this, "视频获取出错啦", Toast.LENGTH_SHORT).show();
                    return;
                }
                String chapter = video.optString("chapter");
                // The whole reply goes to the player, while only the first source's website and
                // video_id are recorded.
                WKVideoPlayerJump.startOrderPlay(HouseAct.this, src, mProgram, mTsid);
                JSONObject source = list.optJSONObject(0);
                recordPlay(chapter, video.optInt("vid"), 1, source.optString("website"),
                        source.optString("video_id"));
                mVideoAdapter.initData();
                mVideoAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void recordPlay(String chapter, int vid, int v_type, String src_name, String video_id) {
        // The recent entry stores the chapter ("" when null), the current time and vid; live plays
        // pass vid 0.
        new RecentAdapter(this).insertItem(mItem, chapter == null ? "" : chapter,
                System.currentTimeMillis(), vid);
        // v_type is 1 for an episode and 0 for live.
        new SendPlayCountTask(this, mTsid, chapter, v_type, src_name, mCid, video_id).execute();
    }

    private void playLive(JSONObject source) {
        WKVideoPlayerJump.startLivingPlay(this, source, mLiveSource, mCid, mTsid, mProgram);
        // Live plays record the item's chapter, vid 0, the source's website_name and an empty
        // video id.
        recordPlay(mItem.optString("chapter"), 0, 0, source.optString("website_name"), "");
    }

    private class LiveSrcTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            return fetchJSON(URLUtils.getLiveSrcURL(HouseAct.this, mCid, mTsid));
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            // A null reply or a missing ret shows the error toast with -1.
            int ret = reply == null ? -1 : reply.optInt("ret", -1);
            if (ret != 0) {
                ToastShowView.show(HouseAct.this, ret);
                return;
            }
            JSONObject data = reply.optJSONObject("data");
            mLiveSource = data == null ? null : data.optJSONArray("live_list");
            if (JSONUtils.isEmpty(mLiveSource)) {
                Toast.makeText(HouseAct.this, "啊哟！视频源找不到了...", Toast.LENGTH_SHORT).show();
            } else if (mLiveSource.length() == 1) {
                playLive(mLiveSource.optJSONObject(0));
            } else {
                // Removing first makes onCreateDialog build a new chooser from the current
                // mLiveSource instead of reusing the cached one.
                removeDialog(DLG_ID_CHOOSE_VIDEO_SOURCE);
                showDialog(DLG_ID_CHOOSE_VIDEO_SOURCE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // With no sources it falls to the default, which returns null for an id it does not know.
        if (id == DLG_ID_CHOOSE_VIDEO_SOURCE && !JSONUtils.isEmpty(mLiveSource)) {
            ChooseVideoSourceDlg dlg = new ChooseVideoSourceDlg(this, mLiveSource);
            dlg.setOnItemSelectListener(new ChooseVideoSourceDlg.OnItemSelectListener() {
                @Override
                public void onSelected(int position) {
                    playLive(mLiveSource.optJSONObject(position));
                }
            });
            return dlg;
        }
        return super.onCreateDialog(id);
    }

    private final HttpFinishListener mFavoriteListener = new HttpFinishListener() {
        @Override
        public void onFinish(int errorCode) {
            // Any nonzero code is shown as an error and nothing is stored locally.
            if (errorCode == 0) {
                new FavoriteAdapter(HouseAct.this).insertItem(mItem, mItem.optString("chapter"),
                        System.currentTimeMillis());
                Toast.makeText(HouseAct.this, "收藏成功", Toast.LENGTH_SHORT).show();
            } else {
                ToastShowView.show(HouseAct.this, errorCode);
            }
        }
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_bar_left_button) {
                onBackPressed();
            } else if (id == R.id.house_play_live) {
                new LiveSrcTask().execute();
            } else if (id == R.id.house_favorite) {
                // The server call takes tsid as a string.
                new FavoriteAddTask(HouseAct.this, String.valueOf(mTsid), mFavoriteListener).execute();
            } else {
                // Every other id, normally a tab, goes to showTab, which treats an unknown id as
                // the video tab.
                showTab(id);
            }
        }
    };

    /** Grid cells of PlayOnlineAdapter carry the episode index as their id. */
    private final View.OnClickListener mOnVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view id is used as an index into mVideos; playVideo ignores ids outside the
            // list.
            playVideo(v.getId());
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = position - mListView.getHeaderViewsCount();
            // Thread rows open the thread screen with the channel id; episode rows play only in
            // list layout, and detail rows do nothing.
            if (mShownTab == R.id.house_tab_thread) {
                if (index >= 0 && index < mThreads.size()) {
                    Intent intent = new Intent(HouseAct.this, SingleThreadAct.class);
                    intent.putExtra("cid", mCid);
                    intent.putExtra("obj", mThreads.get(index).toString());
                    startActivity(intent);
                }
            } else if (mShownTab == R.id.house_tab_video
                    && mVideoAdapter.getVideoLayout() == PlayOnlineAdapter.LAYOUT_LIST) {
                playVideo(index);
            }
        }
    };

    private final PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {
        @Override
        public void onPullRefresh() {
            // Pull reloads all three lists; push does nothing, since each list is fetched as a
            // single page.
            load();
        }

        @Override
        public void onPushRefresh() {
        }
    };
}
