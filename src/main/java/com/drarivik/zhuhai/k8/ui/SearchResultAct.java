/*
 * Shows search results for the word passed in the starting Intent and loads them page by page.
 * onCreate builds the views and starts a QueryDataTask for the first page. The task fetches JSON
 * off the UI thread and hands a ProgressItem to onProgressUpdate, which appends rows to
 * mVideoListData, the list shared with SearchAdapter and the item click handler. Further pages
 * come from footer taps, using the current row count as the offset, and failures show a reload
 * view that repeats the request. Tapping a row opens a series screen for the leading tvs rows, or
 * fetches a play source on a separate thread for video rows.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.SearchAdapter;
import com.drarivik.zhuhai.k8.media.WKVideoPlayerJump;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultAct extends BaseActivity{
	
	/**
	 * Page size asked for on each query; a page that returns fewer video entries than this is
	 * taken as the last one, and the footer is removed.
	 */
	public static final int SEARCH_PAGE_NUM = 20;
	private String mWord;
	private ListView mListView;
	private View mLoadingView;
	private LinearLayout mEmptyView;
	private Button mReloadBtn;
	private TextView mSearchResultEmptyText;
	private RelativeLayout mFooterView;
	private ProgressBar mProgressBar;
	/**
	 * Rows in display order: tvs entries first, then the video entries from every page.
	 * SearchAdapter is built on this same list, and item clicks index into it by position.
	 */
	private List<Object> mVideoListData;
	private SearchAdapter mSearchAdapter;
	/**
	 * Number of tvs rows at the head of mVideoListData; clicks at positions below it are series
	 * rows. Stays 0 when the first page has no tvs_list entries.
	 */
	private int mTvsSize;
	
	/**
	 * The one query task kept at a time; initData replaces it and onDestroy cancels it.
	 */
	private QueryDataTask mTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search);
		mWord = getIntent().getStringExtra("word");
		this.setTitle(mWord);
		initCtrls();
		// Offset 0 with ALL makes onProgressUpdate treat the result as the first page (type 1),
		// the only path that sets the adapter.
		initData(mWord, 0, SEARCH_PAGE_NUM,TASKTYPE.ALL);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling here drops results that would otherwise reach onProgressUpdate after the
		// screen is gone; a paused screen still gets them.
		removeTask();
		super.onDestroy();
	}
	
	private void removeTask(){
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
	}

	private void initCtrls() {
		this.setLeftBtnOfTitle(getString(R.string.btnBack), R.drawable.xbg_btn_back, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Created only once, so the adapter and the click handler share the same list.
		if (mVideoListData == null) {
			mVideoListData = new ArrayList<Object>();
		}
		mLoadingView = findViewById(R.id.loading_view);
		mEmptyView = (LinearLayout) findViewById(R.id.category_empty_linearlayout);
		mReloadBtn = (Button) findViewById(R.id.category_empty_image_reload);
		mReloadBtn.setOnClickListener(mOnClickListener);
		mSearchResultEmptyText = (TextView) findViewById(R.id.search_empty_text);
		
		mFooterView = (RelativeLayout) LayoutInflater.from(SearchResultAct.this).inflate(R.layout.widget_pull_to_refresh_footer, null);
		mProgressBar = (ProgressBar) mFooterView.findViewById(R.id.footer_progressBar);
		mFooterView.setOnClickListener(mOnClickListener);
		
		mListView = (ListView) findViewById(R.id.category_list);
		// The footer is added before any adapter is set; onProgressUpdate removes it once the last
		// page arrives, so no further loads can be started from it.
		mListView.addFooterView(mFooterView);
		mListView.setOnItemClickListener(mItemClickListener);
		
		// The adapter is attached to the ListView only when the first page arrives, in
		// onProgressUpdate.
		if (mSearchAdapter == null) {
			mSearchAdapter = new SearchAdapter(this, mVideoListData);
		}

	}
	
	private void initData(String word,int offest,int num,TASKTYPE taskType){
		
		// Any unfinished query is cancelled before the new one starts; cancel(true) also
		// interrupts its worker thread.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = new QueryDataTask(word, offest, num);
		mTask.execute(taskType);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.category_empty_image_reload:
				// Retries what failed: the first page, or the next page after those shown.
				initData(mWord,mVideoListData.size(),SEARCH_PAGE_NUM,mVideoListData.isEmpty() ? TASKTYPE.ALL : TASKTYPE.MORE);
				// The loading view stays up until onProgressUpdate hides it on the next result.
				mLoadingView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				
				break;
			case R.id.footer_view:
				// The offset is the number of rows shown so far, tvs rows included: with 3 tvs
				// rows and 20 videos, the next request starts at 23.
				initData(mWord,mVideoListData.size(),SEARCH_PAGE_NUM,TASKTYPE.MORE);
				mProgressBar.setVisibility(View.VISIBLE);
				
				break;

			default:
				break;
			}
			
		}
	};
	
	private enum TASKTYPE{
		MORE,
		ALL,
	}
	
	/**
	 * Fetches one page in doInBackground and delivers it through publishProgress rather than a
	 * return value, so all UI work happens in onProgressUpdate on the main thread. Its mWord
	 * shadows the activity's field and holds the same word.
	 */
	private class QueryDataTask extends AsyncTask<TASKTYPE, Object, Void>{
		
		private int mOffest;
		private int mNum;
		private String mWord;
		
		public QueryDataTask(String word,int offest,int num){
			mWord = word;
			mOffest = offest;
			mNum = num;
		}

		@Override
		protected Void doInBackground(TASKTYPE... params) {
			JSONObject object;
			TASKTYPE task_type = params[0];
			ProgressItem progressItem = new ProgressItem();
			// Network and parse failures come back as null and are folded into retCode 1 below.
			object = getSearchResult(mWord, mOffest, mNum);
				// retCode becomes 0 only when the response is non-empty and its ret is 0. A null
				// response or {"ret":3} both give 1, which shows the reload view.
				if (!JSONUtils.isEmpty(object)) {
					progressItem.retCode = object.optInt("ret");
					if (progressItem.retCode == 0) { //解析数据成功
						progressItem.basicData = object.optJSONObject("data");
					}else{
						progressItem.retCode = 1;
					}
				}else{
					progressItem.retCode = 1;
				}

			// ALL maps to type 1 (first page) and MORE to type 2 (next page).
			switch (task_type) {
			case ALL:
				progressItem.type = 1;
				publishProgress(progressItem);
				break;
			case MORE:
				progressItem.type = 2;
				publishProgress(progressItem);
				break;
			default:
				break;
			}
				
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			ProgressItem item = (ProgressItem) values[0];
			int type = item.type;
			KLog.i("BaseActivity", "onProgressUpdate: "+type);
			// Hidden on every result, success or failure, so the spinner from onCreate or from a
			// reload ends here.
			if (mLoadingView.getVisibility() == View.VISIBLE) {
				mLoadingView.setVisibility(View.GONE);
			}
			// Any nonzero retCode goes to the else branch and shows the reload view. A retCode of
			// 0 with empty data changes nothing else.
			int retCode = item.retCode;
			if (retCode == 0) {
			
				if (!JSONUtils.isEmpty(item.basicData)) {// data为空,不进行处理
					switch (type) {
					case 1:
						//数据上报
						InfocUtil.report_svr_search(mWord, item.basicData.optInt("tvs_total"), item.basicData.optInt("vidoecount"), 0);
						JSONArray TvsData = item.basicData.optJSONArray("tvs_list");
						JSONArray FirstVideoData = item.basicData.optJSONArray("video_list");
						
						// With neither series nor videos, the method shows the no-results text and
						// returns before the adapter is set, so the list stays empty.
						if (JSONUtils.isEmpty(TvsData) && JSONUtils.isEmpty(FirstVideoData)) {//当前搜索没有结果
							if (mSearchResultEmptyText.getVisibility() != View.VISIBLE) {
								mSearchResultEmptyText.setVisibility(View.VISIBLE);
							}
							mSearchResultEmptyText.setText("没有找到与"+"\""+mWord+"\""+"相关视频"+"\r\n\r\n\r\n"+"请检查输入是否正确，或者尝试换一个相关的词语再次搜索");
							return;
						} 
						
						// tvs rows are appended before video rows; this order lets item clicks
						// tell the two apart by position < mTvsSize.
						item.combinedData = combineData(TvsData);
						if (item.combinedData != null) {
							mVideoListData.addAll(item.combinedData);
							mSearchAdapter.setTvssize(TvsData.length());
							mTvsSize = TvsData.length();
						}

						item.combinedData = combineData(FirstVideoData);
						if (item.combinedData != null) {
							mVideoListData.addAll(item.combinedData);
						}
						mListView.setAdapter(mSearchAdapter);
						
						// Only the video count decides paging. With 20 videos the footer stays;
						// with 7 or none it is removed, whatever the tvs count.
						if (item.combinedData != null) {
							int size = item.combinedData.size();
							if (mListView.getAdapter() != null && size < SEARCH_PAGE_NUM) {
								mListView.removeFooterView(mFooterView);
							}
						}else{
							if (mListView.getAdapter() != null) {
								mListView.removeFooterView(mFooterView);
							}
						}
						
						break;
					case 2:
						// Clears the footer spinner and any reload view left from a failed earlier
						// page.
						if (mProgressBar.getVisibility() == View.VISIBLE) {
							mProgressBar.setVisibility(View.GONE);
						}
						if (mEmptyView.getVisibility() == View.VISIBLE) {
							mEmptyView.setVisibility(View.GONE);
						}
						if (!JSONUtils.isEmpty(item.basicData)) {
							JSONArray VideoData = item.basicData.optJSONArray("video_list");
							// combinedData stays null when the page has no videos, which falls to
							// the else branch and removes the footer.
							if (!JSONUtils.isEmpty(VideoData)) {
								item.combinedData = combineData(VideoData);
								mVideoListData.addAll(item.combinedData);
							}
							mSearchAdapter.notifyDataSetChanged();
							
							if (item.combinedData != null && item.combinedData.size() > 0) {
								int size = item.combinedData.size();
								if ( size < SEARCH_PAGE_NUM) {
									mListView.removeFooterView(mFooterView);
								}
							}else{
								mListView.removeFooterView(mFooterView);
							}
						}
						
						break;
					}
				}
			}else{
				// On failure the rows already shown remain, and the reload button retries from
				// mVideoListData.size().
				if (mEmptyView.getVisibility() != View.VISIBLE) {
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Carries one query's outcome from the worker thread to onProgressUpdate; combinedData is
		 * filled only on the main thread.
		 */
		class ProgressItem {
			public int type; // 1=首次加载，2=加载更多
			public int retCode = -1; // 返回代码,0=请求数据成功
			public JSONObject basicData; // Basic数据
			public List<Object> combinedData; // 组装而成的数据
		}
		
		/**
		 * 网络GET请求到搜索页数据
		 * 
		 * @param word
		 * @param offset
		 * @param num
		 * @return
		 */
		private JSONObject getSearchResult(String word,int offset, int num){
			String url = URLUtils.getSearchResult(SearchResultAct.this, word, offset, num);
			JSONObject object = null;
			// Every exception is caught and printed, so any failed request or parse returns null.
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
		
		/**
		 * Copies each array element as a JSONObject. optJSONObject gives null for non-object
		 * elements, and those nulls are kept. Returns null, not an empty list, when
		 * JSONUtils.isEmpty reports the array empty.
		 */
		private List<Object> combineData(JSONArray array) {
			if (JSONUtils.isEmpty(array)) {
				return null;
			}
			List<Object> data = new ArrayList<Object>();
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject obj = array.optJSONObject(i);
				data.add(obj);
			}

			return data;
		}
	}
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position maps straight into mVideoListData, with tvs rows first.
			final JSONObject object = (JSONObject) mVideoListData.get(position);
			if (position < mTvsSize) {
				// Series rows with room_type 4 open a category list by tsid. Other series rows
				// open HouseAct with a reduced JSON built by getJSONObject and are reported with
				// click type 2.
				if (object.optInt("room_type") == 4) {
					Intent intent = new Intent(view.getContext(), CategoryListAct.class);
					intent.putExtra("title", object.optString("title"));
					intent.putExtra("tsid", object.optInt("tsid"));
					startActivity(intent);
				}else{
					Intent intent = new Intent(view.getContext(), HouseAct.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("stat_type", 2);
					intent.putExtra("obj", getJSONObject(object));
					startActivity(intent);
					InfocUtil.report_search_click(mWord, position, object.optString("title"), 2);
				}
				
			}else{
				// For video rows the source lookup runs on a plain thread and its result is
				// handled through runOnUiThread. The loading view covers the screen meanwhile, and
				// the click is reported with type 1 at once, before the lookup ends.
				mLoadingView.setVisibility(View.VISIBLE);
				new Thread(){
					@Override
					public void run() {
						try {
							final JSONObject src_str = getVideoSrc(object.opt("tsid").toString(), object.opt("chapter_num").toString(), object.opt("src_title").toString());
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (mLoadingView.getVisibility() == View.VISIBLE) {
										mLoadingView.setVisibility(View.GONE);
									}
									// A null response asks the user to tap again; a response
									// without a data object shows a fetch error; only a data
									// object starts playback.
									if (!JSONUtils.isEmpty(src_str)) {
										if (!JSONUtils.isEmpty(src_str.optJSONObject("data"))) {
											WKVideoPlayerJump.startOrderPlay(SearchResultAct.this, src_str, object.opt("src_title").toString(), (Integer)object.opt("tsid"));
										}else{
											Toast.makeText(SearchResultAct.this, "视频获取出错啦", 0).show();;
										}
									}else{
										Toast.makeText(SearchResultAct.this, "获取失败再次点击重试", 0).show();;
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				}.start();
				InfocUtil.report_search_click(mWord, position, object.optString("title"), 1);
			}
		}
	};
	
	/**
	 * Builds the string extra for HouseAct: tsid as a string, plus title (as program) and descr,
	 * each with the text found by getWildCardText removed wherever it occurs.
	 */
	private String getJSONObject(JSONObject targetJSON) {
		JSONObject obj = new JSONObject();
		try {
			String title = targetJSON.optString("title");
			String titleStr = com.drarivik.zhuhai.k8.utils.TextUtils
					.getWildCardText(title);
			if (titleStr != null && titleStr.length() > 0) {
				title = title.replace(titleStr, "");
			}

			String descr = targetJSON.optString("descr");
			String descrStr = com.drarivik.zhuhai.k8.utils.TextUtils
					.getWildCardText(descr);
			if (descrStr != null && descrStr.length() > 0) {
				descr = descr.replace(descrStr, "");
			}

			obj.put("tsid", targetJSON.optString("tsid"));
			obj.put("program", title);
			obj.put("descr", descr);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	/**
	 * Same fetch-and-parse pattern as getSearchResult, returning null on any exception. It is
	 * called off the main thread from the item click handler.
	 */
	private JSONObject getVideoSrc(String tsid,String chapter_num,String srctitle){
		String url = URLUtils.getVideoSrc(SearchResultAct.this, tsid, chapter_num, srctitle);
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
