/*
 * Shows one channel: a detail task fills the now/next text while paged review tasks fill the
 * replay list, each reply reaching its own listener as a {ret, data} object. mPage is set before
 * each request so the listener knows whether to reset or append. Page 1 replaces mList and samples
 * the device and server clocks together; later pages append. Row clicks open a category list or
 * the program room, passing time offsets built from those clocks.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.ChannelProgramAdapter;
import com.drarivik.zhuhai.k8.threadassist.ChannelDetailTask;
import com.drarivik.zhuhai.k8.threadassist.ChannelReviewTask;
import com.drarivik.zhuhai.k8.threadassist.HttpResponseListener;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One channel: its detail on top and its replay list below, 40 rows a page (pull reloads,
 * the footer loads the next page). Extras: cid, name.
 */
public class ChannelAct extends BaseActivity {
    /**
     * A reply with at least this many rows keeps the footer for loading the next page.
     */
    private static final int PAGE_SIZE = 40;

    private int mCid;
    private int mPage = 1;
    /**
     * Device time when page 1 arrived; with mSvrtime it gives HouseAct the server-minus-device
     * offset.
     */
    private long mLocalTime;
    private long mSvrtime;
    /**
     * Every row loaded so far, in order; list positions minus the header count index into it.
     */
    private JSONArray mList = new JSONArray();
    private PullToRefreshListView mListView;
    private ChannelProgramAdapter mAdapter;
    private TextView mDetailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_channel);
        // A missing cid gives 0, which is still sent to both tasks.
        mCid = getIntent().getIntExtra("cid", 0);
        setTitle(getIntent().getStringExtra("name"));
        setLeftBtnOfTitle("返回", R.drawable.xbg_btn_back, mOnClickListener);

        mDetailView = (TextView) findViewById(R.id.channel_detail_descr);
        mListView = (PullToRefreshListView) findViewById(R.id.channel_program_list);
        // The adapter starts with no data in loading state until the first review reply clears it.
        mAdapter = new ChannelProgramAdapter(this, null);
        mAdapter.loading(true);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnRefreshListener(mOnRefreshListener);

        // Detail and page 1 load in parallel and may reply in either order, since they touch
        // different views.
        new ChannelDetailTask(this, mDetailListener, mCid).execute();
        loadPage(1);
    }

    private void loadPage(int page) {
        mPage = page;
        new ChannelReviewTask(this, mReviewListener, mCid, page).execute();
    }

    /** The server's code, or the -1 the tasks write on a network failure. */
    private static int retOf(JSONObject reply) {
        // The -1 default makes a reply without "ret" count as a failure too.
        return reply == null ? -1 : reply.optInt("ret", -1);
    }

    /** "title chapter" of a {title, chapter} airing, or "". */
    private static String airing(JSONObject slot) {
        // Example: {title:"News", chapter:""} gives "News" once the trailing space is trimmed.
        return slot == null ? "" : (slot.optString("title") + " " + slot.optString("chapter")).trim();
    }

    private final HttpResponseListener mDetailListener = new HttpResponseListener() {
        @Override
        public void onResponse(Object response) {
            JSONObject reply = (JSONObject) response;
            if (retOf(reply) == 0) {
                // the channel's current and next program
                JSONObject data = reply.optJSONObject("data");
                String now = data == null ? "" : airing(data.optJSONObject("current"));
                String next = data == null ? "" : airing(data.optJSONObject("next"));
                // Next is shown only after a current program, e.g. "正在播出：News\n下一个：Sports"; with
                // no current program the view is hidden.
                String descr = now.length() == 0 ? "" : "正在播出：" + now + (next.length() == 0 ? "" : "\n下一个：" + next);
                mDetailView.setText(descr);
                mDetailView.setVisibility(descr.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    };

    private final HttpResponseListener mReviewListener = new HttpResponseListener() {
        @Override
        public void onResponse(Object response) {
            JSONObject reply = (JSONObject) response;
            // The spinner and loading state are cleared before ret is checked, so a failed reply
            // does not leave them running.
            mListView.onRefreshComplete();
            mAdapter.loading(false);
            int ret = retOf(reply);
            if (ret != 0) {
                // the task has shown the error; the failed page is asked for again next time
                if (mPage > 1) {
                    mPage--;
                }
                mAdapter.notifyDataSetChanged();
                return;
            }
            JSONObject data = reply.optJSONObject("data");
            JSONArray list = data == null ? null : data.optJSONArray("list");
            // Page 1, from creation or a pull, replaces the list and samples both clocks at the
            // same moment.
            if (mPage == 1) {
                mList = new JSONArray();
                mLocalTime = System.currentTimeMillis();
                mSvrtime = data == null ? 0 : data.optLong("svrtime");
            }
            for (int i = 0; list != null && i < list.length(); i++) {
                mList.put(list.optJSONObject(i));
            }
            // The adapter receives the whole accumulated list as {list: [...]}, not just the new
            // page.
            JSONObject all = new JSONObject();
            try {
                all.put("list", mList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mAdapter.updateData(all);
            mAdapter.notifyDataSetChanged();
            // a full page means there may be more
            if (list != null && list.length() >= PAGE_SIZE) {
                mListView.showFootView(true);
            } else {
                mListView.showFootView(false);
                mListView.removeFootView();
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A header tap gives a negative index, and optJSONObject returns null for any index
            // outside the array.
            JSONObject item = mList.optJSONObject(position - mListView.getHeaderViewsCount());
            if (JSONUtils.isEmpty(item)) {
                return;
            }
            // room_type 4 opens the category list by tsid; every other type opens the program
            // room.
            if (item.optInt("room_type") == 4) {
                Intent intent = new Intent(ChannelAct.this, CategoryListAct.class);
                intent.putExtra("title", item.optString("title"));
                intent.putExtra("tsid", item.optInt("tsid"));
                startActivity(intent);
            } else {
                Intent intent = new Intent(ChannelAct.this, HouseAct.class);
                // Example: btime 1000, svrtime 400, local time 300 give diff_time 600 and
                // offset_time 100, both in ms.
                intent.putExtra("diff_time", item.optLong("btime") - mSvrtime);
                intent.putExtra("offset_time", mSvrtime - mLocalTime);
                intent.putExtra("stat_type", item.optInt("stat_type"));
                intent.putExtra("obj", item.toString());
                startActivity(intent);
            }
        }
    };

    private final PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {
        @Override
        public void onPullRefresh() {
            loadPage(1);
        }

        @Override
        public void onPushRefresh() {
            // Pull always restarts at page 1; push asks for the page after the one last requested.
            loadPage(mPage + 1);
        }
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.title_bar_left_button) {
                onBackPressed();
            }
        }
    };
}
