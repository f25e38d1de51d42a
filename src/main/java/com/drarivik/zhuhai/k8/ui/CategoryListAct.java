/*
 * Shows the set list for one category, chosen by the tsid extra, and opens a house screen when a
 * row is tapped. onCreate reads the extras, initCtrls wires the views and listeners, and initData
 * starts an HttpRequestTask with a CategorySetIndexExecutor. The httpRequestListener ends the
 * refresh and loading states. On ret 0 it replaces the rows through addData and attaches the
 * adapter; otherwise it shows the empty view and a toast. Pull-to-refresh and the reload button
 * both call initData again. mData and the adapter are filled in the same order, because item
 * clicks look up mData by row id.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.CategoryRecommendAdapter;
import com.drarivik.zhuhai.k8.executor.CategorySetIndexExecutor;
import com.drarivik.zhuhai.k8.executor.HttpRequestExecutor;
import com.drarivik.zhuhai.k8.executor.HttpRequestTask;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.ui.ctrls.ToastShowView;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListAct extends BaseActivity {	
	private PullToRefreshListView mListView;
    private CategoryRecommendAdapter mAdapter;
    private Button mReloadBtn;
    private HttpRequestTask mTask;
    private List<Object> mData;
    /**
     * Defaults to 0 when the intent has no tsid extra; every request sends this value.
     */
    private int mTsid = 0;
    private LinearLayout mEmptyView;
    public static final String TITLE = "title";
    public static final String TSID = "tsid";
    private View mLoadingView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_category);
        // Read before initData runs, since the executor is built from mTsid.
        mTsid = getIntent().getIntExtra(TSID, 0);
        String mTitle = getIntent().getStringExtra(TITLE);
        setTitle(mTitle);
        initCtrls();
        initData();
    }
    
    
    private void initData(){
        // Cancels a request that is still running, so a pull-refresh or reload during a load does
        // not leave two requests running at once.
        if(mTask!=null&&mTask.getStatus()!=AsyncTask.Status.FINISHED){
        	mTask.cancel(true);
        }
        HttpRequestExecutor exectuor = new CategorySetIndexExecutor(this, mTsid);
        mTask = new HttpRequestTask(httpRequestListener,exectuor);
        mTask.execute();
    }
    
    private void initCtrls(){
        showMessageBtnOfTitle();
        setLeftBtnOfTitle("返回",R.drawable.xbg_btn_back, mOnClickListener);
        if(mAdapter==null){
            mAdapter = new CategoryRecommendAdapter(this);
        }
        if(mData==null){
        	mData = new ArrayList<Object>();
        }
        mEmptyView = (LinearLayout) findViewById(R.id.category_empty_linearlayout);
        mReloadBtn = (Button) findViewById(R.id.category_empty_image_reload);
        mReloadBtn.setOnClickListener(mOnClickListener);
        mLoadingView = findViewById(R.id.loading_view);
        mListView = (PullToRefreshListView) findViewById(R.id.category_list);
        mListView.setOnRefreshListener(mOnRefreshListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        
    }
    
    private void initList(){
        // Called after every successful load, so the list is bound to the adapter again each time.
        mListView.setAdapter(mAdapter);
    }
    
    
    private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {
        // Pushing up does nothing; only pulling down reloads.
        public void onPushRefresh() {

        }

        public void onPullRefresh() {
            initData();
        }
    };
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The row id, not the position, is used as the index into mData, and an id of -1 is
            // skipped, so ids must match mData indexes.
            int pos = (int) id;
            if(pos != -1){
            	JSONObject obj = (JSONObject) mData.get(pos);
	             // 进入房间
	           Intent intent = new Intent(view.getContext(), HouseAct.class);
	           intent.putExtra("stat_type", 2);
	           // HouseAct receives a JSON string built by getJSONObject, not the row object
	           // itself.
	           intent.putExtra("obj", getJSONObject(obj));
	           startActivity(intent);
	           InfocUtil.report_set_click(obj.optInt("tsid"));
	        }
        }
    };
    
    private void addData(JSONArray array){
        // A null or empty list returns early, so the rows already shown stay in place.
        if(array==null||array.length()==0){
            return;
        }
        
        // Both lists are cleared, so each load replaces the rows instead of appending to them.
        if(mData != null){
        	mData.clear();
        }
        if(mAdapter != null){
        	mAdapter.clear();
        }
        int len = array.length();
        for(int i=0;i<len;i++){
            // optJSONObject gives null for an entry that is not an object; that null is still
            // added to both lists, which keeps their indexes aligned.
            JSONObject obj = array.optJSONObject(i);
            mData.add(obj);
            mAdapter.addItem(obj);
        }

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.category_empty_image_reload:
                    initData();
                    // Shows the loading view and hides the empty view while the retry runs;
                    // onFinish hides the loading view again.
                    mLoadingView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    break;
                case R.id.title_bar_left_button:
                    CategoryListAct.this.onBackPressed();
                    break;
                default:
                    break;
            } 
        }
    };
    
    private HttpRequestTask.HttpResultListener httpRequestListener = new HttpRequestTask.HttpResultListener() {
        public void onFinish(int ret, JSONObject obj) {
        	// The refresh indicator is ended on every result, whether the request succeeded or
        	// failed.
        	mListView.onRefreshComplete();
        	if(mLoadingView.getVisibility() == View.VISIBLE) {
        		mLoadingView.setVisibility(View.GONE);
        	}
            if(ret == 0){
            	if(mEmptyView.getVisibility() == View.VISIBLE){
            		mEmptyView.setVisibility(View.GONE);
            	}
            	// If ret is 0 but the body is empty, the views are updated but the rows are left
            	// unchanged.
            	if(!JSONUtils.isEmpty(obj)){
            		JSONArray array = obj.optJSONArray("list");
            		addData(array);
            		initList();
            	}
            }else{	
            	// On failure the adapter keeps its old rows, but the empty view covers them, and
            	// the toast text is chosen by the ret code.
            	if(mEmptyView.getVisibility() != View.VISIBLE){
            		mEmptyView.setVisibility(View.VISIBLE);
            	}
                ToastShowView.show(CategoryListAct.this,ret);
            }
        }
    };
    /**
     * Builds the JSON string passed to HouseAct, with program, tsid and descr all stored as
     * strings. For example, if getWildCardText returns "X" for the title "ShowX", the program
     * becomes "Show". replace removes every occurrence of that text. If put throws, the exception
     * is printed and the partly filled object is returned.
     */
    private String getJSONObject(JSONObject targetJSON)
    {
    	JSONObject obj = new JSONObject();
    	try
    	{
    		//过滤掉后面的万能字符
    		String programStr = targetJSON.optString("title");
    		String title = TextUtils.getWildCardText(programStr);
    		if(title != null && title.length() > 0){
    			programStr = programStr.replace(title, "");
    		}
    		obj.put("program", programStr);
    		obj.put("tsid", targetJSON.optString("tsid"));
    		obj.put("descr", targetJSON.optString("descr"));
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    	return obj.toString();
	}
}
