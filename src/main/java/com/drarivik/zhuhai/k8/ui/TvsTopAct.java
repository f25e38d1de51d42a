/*
 * Shows the weekly or daily ranking list, starting with weekly, and switches between them with the
 * title bar's right button. QueryDataTask fetches both rankings in one request. Its
 * onProgressUpdate stores list[0] as "week" and list[1] as "day" in mTopListData, then shows the
 * selected one. The task is cancelled on pause if unfinished and started again on resume if it was
 * cancelled. Tapping a row opens HouseAct with that item and reports the click.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.TvsTopAdapter;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvsTopAct extends BaseActivity{
	private QueryDataTask mTask;
	/**
	 * Keys "week" and "day"; both are filled only after a successful load, so lookups before then
	 * return null.
	 */
	private HashMap<String, JSONArray> mTopListData;
	private TvsTopAdapter mTvsTopAdapter;
	private View mLoadingView;
	private LinearLayout mEmptyView;
	private Button mReloadBtn;
	private ListView mListView;
	/**
	 * Ranking modes; mSelected holds one of them, and it is also passed to
	 * InfocUtil.report_top_click with each click.
	 */
	private  static final int TOPDAY = 1;
	private static final int TOPWEEK = 2;
	private int mSelected = TOPWEEK;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tvstop);
		setTitle("周排行");
		initCtrls();
		initData();
		setRightBtnOfTitle("", R.drawable.btnweek, mOnClickListener);
    }
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.category_empty_image_reload:
				initData();
				break;
			case R.id.title_bar_right_button:
				if (null != mTvsTopAdapter) {
					// Toggles between week and day; each switch swaps the title and button icon
					// and scrolls back to the top.
					if (mSelected == TOPWEEK) {
						mTvsTopAdapter.update(mTopListData.get("day"));
						setTitle("日排行");
						setRightBtnOfTitle("", R.drawable.btnday, mOnClickListener);
						mListView.setSelection(0);
						mSelected = TOPDAY;
					}else if (mSelected == TOPDAY) {
						mTvsTopAdapter.update(mTopListData.get("week"));
						setTitle("周排行");
						setRightBtnOfTitle("", R.drawable.btnweek, mOnClickListener);
						mListView.setSelection(0);
						mSelected = TOPWEEK;
					}
				}
				break;
			}
		}
	};
	
	private void initCtrls() {
		setLeftBtnOfTitle(getString(R.string.btnBack),
				R.drawable.xbg_btn_back, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		
		if (null == mTopListData) {
			mTopListData = new HashMap<String, JSONArray>();
		}
		
		mLoadingView = findViewById(R.id.loading_view);
		mEmptyView = (LinearLayout) findViewById(R.id.category_empty_linearlayout);
		mReloadBtn = (Button) findViewById(R.id.category_empty_image_reload);
		mReloadBtn.setOnClickListener(mOnClickListener);
		mListView = (ListView) findViewById(R.id.category_list);
		mListView.setOnItemClickListener(mOnItemClickListener);

		// Created with the week data, which is still absent here; the adapter gets real data in
		// onProgressUpdate.
		if (null == mTvsTopAdapter) {
			mTvsTopAdapter = new TvsTopAdapter(this, mTopListData.get("week"));
		}
	}
	
	private void initData() {
		// Only one fetch at a time: an unfinished earlier task is cancelled before the new one
		// starts.
		if (null != mTask && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new QueryDataTask();
		mTask.execute(new Void[0]);
	}
	
	@Override
	protected void onPause() {
		removeTask();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts a fetch that onPause cancelled; a task that finished normally is not repeated.
		if (mTask != null && mTask.isCancelled()) {
			initData();
		}
	}
	
	private void removeTask() {
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
	}
	
	private class QueryDataTask extends AsyncTask<Void, Object, Void> {
		
		/**
		 * Result handed from doInBackground to onProgressUpdate; retCode ends as 0 on success and
		 * 1 otherwise.
		 */
		class ProgressItem {
			int retCode = -1;
			JSONObject basicData;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ProgressItem progressItem = new ProgressItem();
			
			JSONObject object = getTopResult();
			
			// Every failure collapses to retCode 1: a missing or empty response, or any nonzero
			// ret.
			if(!JSONUtils.isEmpty(object)){
				progressItem.retCode = object.optInt("ret");
				if (progressItem.retCode == 0) {
					progressItem.basicData = object.optJSONObject("data");
				}else{
					progressItem.retCode = 1;
				}
			}else{
				progressItem.retCode = 1;
			}
			
			publishProgress(progressItem);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			ProgressItem item = (ProgressItem) values[0];

			if (mLoadingView.getVisibility() == View.VISIBLE) {
				mLoadingView.setVisibility(View.GONE);
			}
			
			final int retCode = item.retCode;
			if (retCode == 0) {
				if(mEmptyView.getVisibility() == View.VISIBLE){
					mEmptyView.setVisibility(View.GONE);
				}
				if (!JSONUtils.isEmpty(item.basicData)) {
					JSONArray jsonArray = item.basicData.optJSONArray("list");
					if (!JSONUtils.isEmpty(jsonArray)) {
						// The order in list is fixed: index 0 is the week ranking and index 1 the
						// day ranking; a missing entry leaves that key's earlier data in place.
						JSONObject weekobj = jsonArray.optJSONObject(0);
						if (!JSONUtils.isEmpty(weekobj)) {
							JSONArray array=weekobj.optJSONArray("rank_list");
							mTopListData.put("week", array);
						}
						JSONObject dayobj = jsonArray.optJSONObject(1);
						if (!JSONUtils.isEmpty(dayobj)) {
							JSONArray array=dayobj.optJSONArray("rank_list");
							mTopListData.put("day", array);
						}
						// Shows whichever ranking is selected, so a reload while on the day view
						// stays on the day view.
						mTvsTopAdapter.update(mTopListData.get(mSelected == TOPDAY ? "day" : "week"));
						mListView.setAdapter(mTvsTopAdapter);
					}else{
						if(mEmptyView.getVisibility() != View.VISIBLE){
							mEmptyView.setVisibility(View.VISIBLE);
						}
					}
				}else{
					if(mEmptyView.getVisibility() != View.VISIBLE){
						mEmptyView.setVisibility(View.VISIBLE);
					}
				}
			}else{
				if(mEmptyView.getVisibility() != View.VISIBLE){
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Returns null on any exception, which doInBackground turns into retCode 1.
		 */
		private JSONObject getTopResult() {
			String url = URLUtils.getTvsTop(TvsTopAct.this);
			JSONObject object = null;
			try {
				String data = HttpUtility.httpGetString(url);
				object = JSONParser.parseFromString(data);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}
		
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			JSONArray array;
			// The position is looked up in the ranking now shown, which matches the adapter's
			// current data.
			if (mSelected == TOPDAY) {
				array = mTopListData.get("day");
			}else{
				array = mTopListData.get("week");
			}
			if (!JSONUtils.isEmpty(array)) {
				JSONObject item = array.optJSONObject(position);
				if (!JSONUtils.isEmpty(item)) {
					Intent intent = new Intent(TvsTopAct.this, HouseAct.class);
					intent.putExtra("stat_type", 2);
					intent.putExtra("obj", getJSONObject(item));
					startActivity(intent);
					// Reports the mode (1 for day, 2 for week) and the item's tsid.
					InfocUtil.report_top_click(mSelected, item.optInt("tsid"));
				}
			}
		}
		
		// Builds the JSON string handed to HouseAct under "obj", with the keys tsid, program (the
		// title without its wildcard) and descr.
		private String getJSONObject(JSONObject targetJSON){
			JSONObject object = new JSONObject();
			try {
				String title = targetJSON.optString("title");
				String titleStr = TextUtils.getWildCardText(title);
				if(titleStr!=null&&titleStr.length()>0){
					title = title.replace(titleStr, "");
				}
				object.put("tsid", targetJSON.optString("tsid"));
				object.put("program", title);
				object.put("descr", targetJSON.optString("descr"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object.toString();
		}
	};
	
	
}
