/*
 * Shows a category screen: a pull-to-refresh list whose two header views hold category tiles, with
 * a set list below them, plus a title search box that offers hot words and completions. onCreate
 * builds the views, fills the tiles from the category JSON cached by CategoryCacheAdapter, then
 * starts two HttpRequestTask requests whose listeners cache the category reply, rebuild the tiles
 * and fill the set list. Tapping the search box fetches hot words into a grid, and each text
 * change fetches completions into a list that replaces the grid. Picking a word or pressing the
 * keyboard action opens SearchResultAct. onPause cancels the two list requests, and onResume
 * resets the search UI and the one-search-per-resume counter.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.CategoryHeaderAdapter;
import com.drarivik.zhuhai.k8.adapter.CategorySetListAdapter;
import com.drarivik.zhuhai.k8.db.CategoryCacheAdapter;
import com.drarivik.zhuhai.k8.executor.CategoryExecutor;
import com.drarivik.zhuhai.k8.executor.CompletionExecutor;
import com.drarivik.zhuhai.k8.executor.HotWordExecutor;
import com.drarivik.zhuhai.k8.executor.HttpRequestExecutor;
import com.drarivik.zhuhai.k8.executor.HttpRequestTask;
import com.drarivik.zhuhai.k8.executor.SetListExecutor;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.ui.ctrls.ToastShowView;
import com.drarivik.zhuhai.k8.ui.ctrls.VerticalLinearLayout;
import com.drarivik.zhuhai.k8.utils.InfocUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryAct extends TabChildActivity {

	/**
	 * Recomputed on each scroll as getHeaderViewsCount() minus one, so it follows whatever headers
	 * the list holds rather than assuming the two added in initCtrls.
	 */
	private int mHeadViewIndex = 0;

	private PullToRefreshListView mListView;
	private LinearLayout mEmptyView;
	private View mLoadingView;
	private Button mReloadBtn;

	private EditText mSearchEditView;
	private Button mSearchCancelBtn;
	private ImageView mSearchClearImgView;
	private GridView mHotWordGridView;
	private View mHotWordGridViewBg;
	private ListView mCompletionListView;

	/**
	 * The click listeners look up rows in these by position, so they must be the same arrays the
	 * adapters are showing; they are replaced only by a non-empty reply.
	 */
	private JSONArray mHeaderData;
	private JSONArray mSetListData;

	private CategoryHeaderAdapter mHeaderAdapter;
	private CategorySetListAdapter mSetAdapter;
	private VerticalLinearLayout mHeaderView;
	private View mSecondView;
	private View mHideView;
	private ArrayAdapter<String> mHotwordAdapter;
	private ArrayAdapter<String> mCompletionAdapter;
	/**
	 * The ArrayAdapters are built over these list objects, so the result listeners clear and
	 * refill them in place and then call notifyDataSetChanged; replacing the objects would detach
	 * them from the adapters.
	 */
	private ArrayList<String> mHotworditems = new ArrayList<String>();
	private ArrayList<String> mCompletions = new ArrayList<String>();
	private CategoryCacheAdapter mCacheAdapter;

	/**
	 * One handle per request kind, kept so that an unfinished request can be cancelled before a
	 * new one of the same kind starts; removeTask cancels only the category and set-list tasks.
	 */
	private HttpRequestTask mCategoryTask;
	private HttpRequestTask mSetListTask;
	private HttpRequestTask mHotWordTask;
	private HttpRequestTask mCompletionTask;
	// Limits the editor action to a single search until the next onResume
	private int doEditorActioncount;

	/**
	 * Ends the pull-refresh state and hides the loading overlay before looking at the result, so
	 * neither is left showing after a failure; a failed reply shows a toast for the code and keeps
	 * the current tiles.
	 */
	private HttpRequestTask.HttpResultListener mHeaderResultListener = new HttpRequestTask.HttpResultListener() {

		@Override
		public void onFinish(int retCode, JSONObject obj) {
			mListView.onRefreshComplete();
			if (mLoadingView.getVisibility() == View.VISIBLE) {
				mLoadingView.setVisibility(View.GONE);
			}

			if (retCode == 0) {
				if (!JSONUtils.isEmpty(obj)) {
					// The reply is cached before the tiles are rebuilt, so the next onCreate shows
					// it through initCache before any network reply arrives.
					mCacheAdapter.insertCategory(obj);
					JSONArray array = obj.optJSONArray("list");
					initHeader(array);
				}
			} else {
				ToastShowView.show(CategoryAct.this, retCode);
			}
		}

	};

	/**
	 * On success the empty view is hidden even when the reply body is empty. On failure it is
	 * shown only if no set list has been shown yet, so a failed refresh keeps the rows already on
	 * screen.
	 */
	private HttpRequestTask.HttpResultListener mSetListResultListener = new HttpRequestTask.HttpResultListener() {

		@Override
		public void onFinish(int retCode, JSONObject obj) {
			mListView.onRefreshComplete();
			if (mLoadingView.getVisibility() == View.VISIBLE) {
				mLoadingView.setVisibility(View.GONE);
			}

			if (retCode == 0) {
				if (mEmptyView.getVisibility() == View.VISIBLE) {
					mEmptyView.setVisibility(View.GONE);
				}
				if (!JSONUtils.isEmpty(obj)) {
					JSONArray array = obj.optJSONArray("list");
					initTvsTopAdapter(array);
				}
			} else {
				if (JSONUtils.isEmpty(mSetListData)
						&& (mEmptyView.getVisibility() != View.VISIBLE)) {
					mEmptyView.setVisibility(View.VISIBLE);
				}
				ToastShowView.show(CategoryAct.this, retCode);
			}
		}

	};
	private AbsListView.OnScrollListener mOnScrollLisntener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			KLog.d("BaseActivity", "firstVisibleItem : " + firstVisibleItem);

			// Example with three headers: the index is 2; at firstVisibleItem 1 both checks below
			// pass and the second hides the separator, while at 2 only the first passes and the
			// separator shows.
			mHeadViewIndex = mListView.getHeaderViewsCount() - 1;

			// Show the separator once the last header is scrolled near the top
			if (mHeadViewIndex <= (firstVisibleItem + 1)) {
				mHideView.setVisibility(View.VISIBLE);
			}
			// This check runs after the one above and overrides it, so the separator ends up
			// visible only when firstVisibleItem is at least mHeadViewIndex.
			if (mHeadViewIndex > firstVisibleItem) {
				mHideView.setVisibility(View.GONE);
			}
		}

	};

	/**
	 * A pull reruns both list requests; a push does nothing.
	 */
	private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onPullRefresh() {
			initData();
		}

		@Override
		public void onPushRefresh() {

		}
	};
	/**
	 * Shared by the hot-word grid, the completion list and the main list, and told apart by the
	 * parent's view id; the main list's id falls through to default and does nothing. The report
	 * codes are 1 for a hot word and 3 for a completion.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (parent.getId()) {
			case R.id.category_hotword_grid:
				// setText notifies the text watcher, which starts a completion request and shows
				// the completion list before the search screen opens.
				mSearchEditView.setText(mHotworditems.get(position));
				mSearchEditView.setSelection(mHotworditems.get(position)
						.length());

				DoSearchWithWord(mHotworditems.get(position));
				InfocUtil.report_begin_search(1);
				break;
			case R.id.category_completion_list:
				mSearchEditView.setText(mCompletions.get(position));
				mSearchEditView.setSelection(mCompletions.get(position)
						.length());

				DoSearchWithWord(mCompletions.get(position));
				InfocUtil.report_begin_search(3);
				break;
			default:
				break;
			}

		}
	};

	private CategorySetListAdapter.OnClickListener mSetitemListener = new CategorySetListAdapter.OnClickListener() {

		@Override
		public void onClick(View v, int id) {
			// id is used as the index into mSetListData; the row's title and tsid are passed to
			// CategoryListAct.
			final JSONObject object = mSetListData.optJSONObject(id);
			final String title = object.optString("title");
			final int tsid = object.optInt("tsid");
			Intent intent = new Intent(v.getContext(), CategoryListAct.class);
			intent.putExtra("title", title);
			intent.putExtra("tsid", tsid);
			startActivity(intent);
		}

	};

	private com.drarivik.zhuhai.k8.adapter.CategoryHeaderAdapter.OnClickListener mListener = new com.drarivik.zhuhai.k8.adapter.CategoryHeaderAdapter.OnClickListener() {

		@Override
		public void onClick(View v, int id) {
			final JSONObject object = mHeaderData.optJSONObject(id);
			final int category_id = object.optInt("category_id");
			final String category = object.optString("category");
			// A category_id of -1 opens TvsTopAct instead of a category. A tile with no
			// category_id gets 0 from optInt and so takes the recommend branch.
			if (category_id != -1) {
				Intent intent = new Intent(v.getContext(),
						CategoryRecommendAct.class);
				intent.putExtra("category_id", category_id);
				intent.putExtra("category", category);
				startActivity(intent);
				InfocUtil.report_category_click(category_id);
			} else {
				Intent intent = new Intent(v.getContext(), TvsTopAct.class);
				startActivity(intent);
			}
		}

	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int id = v.getId();

			switch (id) {
			// Restarts both requests and swaps the empty view for the loading overlay, which the
			// result listeners hide when either reply arrives.
			case R.id.category_empty_image_reload:
				initData();
				mLoadingView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				break;
			// Each tap on the box enters search mode and requests the hot words again.
			case R.id.widget_title_search_edit:
				mSearchEditView.setCursorVisible(true);
				mHotWordGridView.setVisibility(View.VISIBLE);
				Log.i("mHotWordGridView-VISIBLE",
						"mOnClickListener+widget_title_search_edit");
				mHotWordGridViewBg.setVisibility(View.VISIBLE);
				mSearchCancelBtn.setVisibility(View.VISIBLE);
				RefreshHotWordView();
				break;

			case R.id.widget_title_search_clear:
				// Clearing the text also makes the watcher show the grid and hide the completion
				// list and the clear icon; the lines below set the same state directly.
				mSearchEditView.setText("");
				mCompletionListView.setVisibility(View.GONE);
				mHotWordGridView.setVisibility(View.VISIBLE);
				Log.i("mHotWordGridView-VISIBLE",
						"mOnClickListener+widget_title_search_clear");
				mHotWordGridViewBg.setVisibility(View.VISIBLE);
				break;
			// The grid is hidden after setText because the watcher, reacting to the empty text,
			// makes it visible. v is the cancel button itself, so its window token is used to hide
			// the keyboard.
			case R.id.widget_title_search_cancel_button:
				mSearchCancelBtn.setVisibility(View.GONE);
				mSearchEditView.setText("");
				mSearchEditView.setCursorVisible(false);
				mCompletionListView.setVisibility(View.GONE);
				mHotWordGridView.setVisibility(View.GONE);
				mHotWordGridViewBg.setVisibility(View.GONE);
				v.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							0);
				}
				InfocUtil.report_begin_search(0);
				break;
			default:
				break;
			}
		}
	};
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the first action after onResume searches; later ones are consumed without
			// searching. The counter and the report still advance when the text is empty, even
			// though DoSearchWithWord then does nothing.
			if (doEditorActioncount < 1) {
				doEditorActioncount++;
				DoSearchWithWord(v.getText().toString());
				InfocUtil.report_begin_search(2);
			}

			return true;
		}
	};

	/**
	 * Only onTextChanged acts: empty text brings back the hot-word grid, and any other text starts
	 * a completion request for the whole current string.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String str = s.toString();
			if (str == null || str.length() == 0) {
				mHotWordGridView.setVisibility(View.VISIBLE);
				Log.i("mHotWordGridView-VISIBLE", "mTextWatcher+onTextChanged");
				mHotWordGridViewBg.setVisibility(View.VISIBLE);
				mCompletionListView.setVisibility(View.GONE);
				mSearchClearImgView.setVisibility(View.GONE);
			} else {
				// Each change cancels the previous completion request if it is unfinished, so a
				// reply for older text is usually dropped.
				RefreshCompletion(str);
				mHotWordGridView.setVisibility(View.GONE);
				mHotWordGridViewBg.setVisibility(View.GONE);
				mCompletionListView.setVisibility(View.VISIBLE);
				mSearchClearImgView.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * A failed reply leaves the previous hot words in place and shows no toast.
	 */
	private HttpRequestTask.HttpResultListener mHotWordHttpResultListener = new HttpRequestTask.HttpResultListener() {

		@Override
		public void onFinish(int retCode, JSONObject obj) {
			if (retCode == 0) {
				if (!JSONUtils.isEmpty(obj)) {
					mHotworditems.clear();
					JSONArray wordarray = obj.optJSONArray("list");
					for (int i = 0; i < wordarray.length(); i++) {
						mHotworditems.add(wordarray.optString(i));
					}
					mHotwordAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	private HttpRequestTask.HttpResultListener mCompletionHttpResultListener = new HttpRequestTask.HttpResultListener() {

		@Override
		public void onFinish(int retCode, JSONObject obj) {
			// The list is cleared before the result is checked, so a failed or empty reply shows
			// an empty completion list; the notify call sits outside the checks so the view
			// refreshes in every case.
			mCompletions.clear();
			if (retCode == 0) {
				if (!JSONUtils.isEmpty(obj)) {
					JSONArray wordarray = obj.optJSONArray("list");
					for (int i = 0; i < wordarray.length(); i++) {
						mCompletions.add(wordarray.optString(i));
					}
				}
			}
			mCompletionAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * initCtrls must run before initCache, which uses the list and header views. Reading the cache
	 * before starting the network requests lets cached tiles show until the replies arrive.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_category);
		setTitle("节目分类");
		showMessageBtnOfTitle();
		initCtrls();
		initCache();
		initData();
	}

	@Override
	protected void onPause() {
		// Cancelling here and ending the refresh state keeps a reply from arriving while the
		// screen is paused and leaves no spinner showing on return.
		removeTask();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Resetting the counter allows one keyboard search again.
		doEditorActioncount = 0;
		mSearchCancelBtn.setVisibility(View.GONE);
		mSearchEditView.setText("");
		mSearchEditView.setCursorVisible(false);
		mCompletionListView.setVisibility(View.GONE);
		// These are hidden after setText because the watcher shows the grid when the text becomes
		// empty.
		mHotWordGridView.setVisibility(View.GONE);
		mHotWordGridViewBg.setVisibility(View.GONE);
		super.onResume();
	}

	/**
	 * Each request kind replaces any unfinished task of the same kind. The two replies are handled
	 * independently, in whichever order they arrive.
	 */
	private void initData() {
		if (mCategoryTask != null
				&& mCategoryTask.getStatus() != AsyncTask.Status.FINISHED) {
			mCategoryTask.cancel(true);
		}

		HttpRequestExecutor categoryExcutor = new CategoryExecutor(this);
		mCategoryTask = new HttpRequestTask(mHeaderResultListener,
				categoryExcutor);
		mCategoryTask.execute();

		if (mSetListTask != null && mSetListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSetListTask.cancel(true);
		}

		HttpRequestExecutor setListExcutor = new SetListExecutor(this);
		mSetListTask = new HttpRequestTask(mSetListResultListener,
				setListExcutor);
		mSetListTask.execute();
	}

	/**
	 * When the cache holds tiles, an empty set adapter is attached here, so a later set-list reply
	 * goes through update in initTvsTopAdapter rather than creating a new adapter.
	 */
	private void initCache() {
		mCacheAdapter = new CategoryCacheAdapter(this);
		JSONObject category = mCacheAdapter.fetchCategory();
		if (!JSONUtils.isEmpty(category)) {
			JSONArray array = category.optJSONArray("list");
			initHeader(array);
			// a list shows its headers (the tiles) only once it has an adapter
			mSetAdapter = new CategorySetListAdapter(this, new JSONArray(), mSetitemListener);
			mListView.setAdapter(mSetAdapter);
		}
	}

	/**
	 * The headers are added before any adapter is set, which older Android versions require for
	 * addHeaderView. The hot-word grid starts hidden, and search mode shows it.
	 */
	private void initCtrls() {
		doEditorActioncount = 0;
		mHeaderView = (VerticalLinearLayout) LayoutInflater.from(this).inflate(
				R.layout.widget_category_header_item_container, null);
		mSecondView = LayoutInflater.from(this).inflate(
				R.layout.widget_category_second_header, null);
		mHideView = findViewById(R.id.category_seprate_view);

		mEmptyView = (LinearLayout) findViewById(R.id.category_empty_linearlayout);
		mReloadBtn = (Button) findViewById(R.id.category_empty_image_reload);
		mReloadBtn.setOnClickListener(mOnClickListener);
		mLoadingView = findViewById(R.id.loading_view);
		mListView = (PullToRefreshListView) findViewById(R.id.category_list);
		mListView.addHeaderView(mHeaderView);
		mListView.addHeaderView(mSecondView);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnScrollListener(mOnScrollLisntener);

		mSearchEditView = (EditText) findViewById(R.id.widget_title_search_edit);
		mSearchCancelBtn = (Button) findViewById(R.id.widget_title_search_cancel_button);
		mSearchClearImgView = (ImageView) findViewById(R.id.widget_title_search_clear);
		mHotWordGridView = (GridView) findViewById(R.id.category_hotword_grid);
		mHotWordGridViewBg = findViewById(R.id.category_hotword_grid_bg);
		mCompletionListView = (ListView) findViewById(R.id.category_completion_list);
		// A transparent cache color hint lets the list background show through while it scrolls.
		mCompletionListView.setCacheColorHint(0);
		mSearchEditView.setCursorVisible(false);
		mSearchEditView.setOnClickListener(mOnClickListener);
		mSearchEditView.addTextChangedListener(mTextWatcher);
		mSearchEditView.setOnEditorActionListener(mEditorActionListener);
		mSearchCancelBtn.setOnClickListener(mOnClickListener);
		mSearchClearImgView.setOnClickListener(mOnClickListener);

		mHotwordAdapter = new ArrayAdapter<String>(this,
				R.layout.act_category_grid_item, R.id.popview_item_text,
				mHotworditems);
		mHotWordGridView.setAdapter(mHotwordAdapter);
		mCompletionAdapter = new ArrayAdapter<String>(this,
				R.layout.act_category_list_item, R.id.category_list_item_text,
				mCompletions);
		mCompletionListView.setAdapter(mCompletionAdapter);
		mHotWordGridView.setOnItemClickListener(mOnItemClickListener);
		mCompletionListView.setOnItemClickListener(mOnItemClickListener);
		mHotWordGridView.setVisibility(View.GONE);
		super.setTitleView();
	}

	/**
	 * A null or empty array is ignored and the current tiles stay. The first call builds the
	 * adapter bound to mHeaderView, and later calls pass the new array to update.
	 */
	private void initHeader(JSONArray array) {
		if (array != null && array.length() > 0) {
			mHeaderData = array;
			if (mHeaderAdapter == null) {
				mHeaderAdapter = new CategoryHeaderAdapter(this, mHeaderData,
						mHeaderView, mListener);
				mHeaderView.setAdapter(mHeaderAdapter);
			} else {
				mHeaderAdapter.update(mHeaderData);
			}
		}
	}

	/**
	 * Follows the same rule as initHeader: the adapter is created once, and an empty reply never
	 * clears rows already shown.
	 */
	private void initTvsTopAdapter(JSONArray array) {
		if (array != null && array.length() > 0) {
			mSetListData = array;
			if (mSetAdapter == null) {
				mSetAdapter = new CategorySetListAdapter(this, mSetListData,
						mSetitemListener);
				// Without cached tiles the list gets its adapter only on the first non-empty set
				// list. Later replies go through update.
				mListView.setAdapter(mSetAdapter);
			} else {
				mSetAdapter.update(mSetListData);
			}
		}
	}

	private void removeTask() {
		if (mSetListTask != null && mSetListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mSetListTask.cancel(true);
		}
		if (mCategoryTask != null
				&& mCategoryTask.getStatus() != AsyncTask.Status.FINISHED) {
			mCategoryTask.cancel(true);
		}

		// Ends any pull-refresh state here, since a cancelled request will not reach the listeners
		// that would otherwise end it.
		mListView.onRefreshComplete();
	}

	private void DoSearchWithWord(String word) {
		// A null or empty word opens nothing.
		if (word == null || word.equals("")) {

		} else {
			Intent intent = new Intent(this, SearchResultAct.class);
			intent.putExtra("word", word);
			startActivity(intent);
		}
	}

	private void RefreshHotWordView() {
		if (mHotWordTask != null
				&& mHotWordTask.getStatus() != AsyncTask.Status.FINISHED) {
			mHotWordTask.cancel(true);
		}

		HttpRequestExecutor excutor = new HotWordExecutor(this);
		mHotWordTask = new HttpRequestTask(mHotWordHttpResultListener, excutor);
		mHotWordTask.execute();
	}

	private void RefreshCompletion(String word) {
		if (mCompletionTask != null
				&& mCompletionTask.getStatus() != AsyncTask.Status.FINISHED) {
			mCompletionTask.cancel(true);
		}

		// The executor receives the word, so each request is bound to the text at the moment it
		// changed.
		HttpRequestExecutor excutor = new CompletionExecutor(this, word);
		mCompletionTask = new HttpRequestTask(mCompletionHttpResultListener,
				excutor);
		mCompletionTask.execute();
	}
}
