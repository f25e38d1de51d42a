/*
 * Shows a paged list of live TV entries: a fixed "全部" page plus one page per category sent by the
 * server. GetDataTask fetches the whole listing off the UI thread. Its onProgressUpdate rebuilds
 * the category tabs and lists, fills each page by filtering the same items, and stops the spinner
 * on the page that asked. Loads start from onCreate, the reload button, a pull on any list, and
 * onResume after 30 seconds, and every successful load rebuilds all pages, not just the current
 * one.
 */
package com.drarivik.zhuhai.k8.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.TVLiveAdapter;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.ui.ctrls.ToastShowView;
import com.drarivik.zhuhai.k8.utils.URLUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class TVLiveAct extends TabChildActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Load types passed as the first task argument: on failure PARAMS_INIT swaps the pager for the
	 * empty view while PARAMS_REFRESH only shows a toast, and only PARAMS_INIT jumps to the
	 * server's selected tab.
	 */
	private static final int PARAMS_INIT = 1;
	private static final int PARAMS_REFRESH = 2;
    /**
     * Tab titles and their list views are parallel lists: entry p of each is page p of the pager,
     * and entry 0 is the "全部" page.
     */
    private ArrayList<String> mTities;
    private ArrayList<PullToRefreshListView> mViewLists;
    
    private TabPageIndicator mIndicator;
    private ViewPager mPager;
    
    private MpageAdapter mPagerAdapter;
    /**
     * Index of the page on screen, kept by onPageSelected and passed to each refresh task so the
     * right page's spinner is stopped.
     */
    private int mIndex;
	private AsyncTask<?, ?, ?> mAsyncTask;
	private View mLoadingView;
	private Button mReloadBtn;
	private LinearLayout mEmptyView;
	public static final int RETURN_DEF = 0;
	public static final int RETURN_HOUSE = 1;
	/**
	 * Public and static; while it is RETURN_HOUSE the timed refresh in onResume is skipped, and
	 * onPause sets it back to RETURN_DEF.
	 */
	public static int return_type = RETURN_DEF;
	/**
	 * Page index the server marks as selected; it is applied only on PARAMS_INIT loads.
	 */
	private int mSelected = 0;
	/**
	 * Time of the last load started by onCreate or onResume; pull refreshes and the reload button
	 * do not update it.
	 */
	private long mLastRefreshTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tvlive);
		hideTitleBar();
		
		InitViewPager();
		
        mLoadingView = findViewById(R.id.loading_view);

        mEmptyView = (LinearLayout) findViewById(R.id.category_empty_linearlayout);
        mReloadBtn = (Button) findViewById(R.id.category_empty_image_reload);
        mReloadBtn.setOnClickListener(mOnClickListener);
        mLastRefreshTime = System.currentTimeMillis();
        // First load, reported against page 0 because InitViewPager has just reset mIndex.
        mAsyncTask = new GetDataTask().execute(PARAMS_INIT, mIndex);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Reload from the empty view: shows the loading view and the pager again while the
			// fetch runs, and reports page 0.
			mAsyncTask = new GetDataTask().execute(PARAMS_INIT, 0);
			mLoadingView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			mPager.setVisibility(View.VISIBLE);
		}
    };
    
    /**
     * Builds the fixed "全部" page with list id 1000; category pages are added later from server
     * data with ids from 1020.
     */
    private void InitViewPager() {
        mTities = new ArrayList<String>();
        mTities.add("全部");

        mIndex = 0;
        // viewlist动态
        mViewLists = new ArrayList<PullToRefreshListView>();

        for (int i = 0; i < mTities.size(); i++) {
        	PullToRefreshListView listview = new PullToRefreshListView(this);
        	listview.setId(i+1000);
        	listview.setDivider(new ColorDrawable(0xffe0e0e0));
        	listview.setDividerHeight(1);
        	listview.setOnRefreshListener(mOnRefreshListener);
			listview.setFastScrollEnabled(true);
            mViewLists.add(listview);
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to five pages on each side of the current one attached, so findViewById on the
        // pager can reach those lists; lists of pages farther away are not found.
        mPager.setOffscreenPageLimit(5);
        mPagerAdapter = new MpageAdapter();
        mPager.setAdapter(mPagerAdapter);

        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);
    }
    
    /**
     * Each page is the PullToRefreshListView itself, so the list doubles as the page key and
     * isViewFromObject is an identity check.
     */
    private final class MpageAdapter extends PagerAdapter {


    	@Override  
        public boolean isViewFromObject(View arg0, Object arg1) {  
           return arg0 == arg1;
      
        }  
          
        @Override  
        public int getCount() {  
           return mTities.size();  
        }   
          
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) {  
           // The object is the view that instantiateItem added for this page.
           container.removeView((View) object);
        }  
  
        /**
         * The default result is POSITION_UNCHANGED, so notifyDataSetChanged does not replace pages
         * already attached; that is why onProgressUpdate also sets adapters on attached lists it
         * finds by id.
         */
        @Override  
        public int getItemPosition(Object object) {      
           return super.getItemPosition(object);  
        }  
          
        @Override  
        public CharSequence getPageTitle(int position) {  
            return mTities.get(position);
        } 
  
        @Override  
        public Object instantiateItem(ViewGroup container, int position) {  
           container.addView(mViewLists.get(position));
   
           return mViewLists.get(position);  
        }  
	}
    
    private class GetDataTask extends AsyncTask<Integer, Object, Void> {

		@Override
		protected Void doInBackground(Integer... values) {
			// Runs off the UI thread; onProgressUpdate then gets the map as values[0], the load
			// type as values[1] and the page index as values[2] on the UI thread.
			HashMap<String, Object> jsonMap = getTvLiveList();
			publishProgress(jsonMap,values[0], values[1]);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			int index = (Integer)values[2];
			// The attached list of that page: "全部" is 1000, category page i+1 is 1020+i.
			PullToRefreshListView plistview = (PullToRefreshListView)mPager.findViewById(index == 0 ? 1000 : index + 1019);
			if (plistview!=null)
				plistview.onRefreshComplete();
			
			if (mLoadingView.getVisibility() == View.VISIBLE) {
				mLoadingView.setVisibility(View.GONE);
			}
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> jsonMap = (HashMap<String, Object>) values[0];
			int loadType = (Integer) values[1];
			// Always present: getTvLiveList sets it to the server's ret, or to -1 on any
			// exception.
			int ret_code = (Integer) jsonMap.get("ret_code");
			if(ret_code == 0){
				JSONObject jsonObject = (JSONObject)jsonMap.get("data");
				if(!JSONUtils.isEmpty(jsonObject)){
					mSelected = jsonObject.optInt("selected");
					JSONArray jsonarry = jsonObject.optJSONArray("type_dic");
					JSONArray list = jsonObject.optJSONArray("list");
					ArrayList<JSONObject> jsonobjs = new ArrayList<JSONObject>();
					ArrayList<String> allsections = new ArrayList<String>();
					// Every item goes on the "全部" page; allsections holds each item's short_str in
					// the same order.
					for (int i = 0; i<list.length(); i++) {
						jsonobjs.add(list.optJSONObject(i));
						allsections.add(jsonobjs.get(i).optString("short_str"));
					}
					// Drops categories from an earlier load and keeps only "全部", so reloads do not
					// stack duplicate tabs.
					if (mTities.size()>1) {
						String title = mTities.get(0);
						mTities.clear();
						mTities.add(title);
					}
					
					if (mViewLists.size()>1) {
						PullToRefreshListView oldview = mViewLists.get(0);
						mViewLists.clear();
						mViewLists.add(oldview);
					}
					// One tab and one new list per type_dic entry; category i gets view id 1020+i
					// and sits at page i+1.
					for (int i = 0; i<jsonarry.length(); i++) {
						String name = jsonarry.optJSONObject(i).optString("name");
						mTities.add(name);
						 PullToRefreshListView listview = new PullToRefreshListView(TVLiveAct.this);
						 	listview.setId(i+1020);
				        	listview.setDivider(new ColorDrawable(0xffe0e0e0));
				        	listview.setDividerHeight(1);
				        	listview.setOnRefreshListener(mOnRefreshListener);
							listview.setFastScrollEnabled(true);
				            mViewLists.add(listview);
					}
					mIndicator.notifyDataSetChanged();
		    		mPagerAdapter.notifyDataSetChanged();
		    		mViewLists.get(0).setAdapter(new TVLiveAdapter(TVLiveAct.this, jsonobjs, allsections, mViewLists.get(0)));
		    		for(int i= 0; i<jsonarry.length();i++){
		    			ArrayList<JSONObject> mjsonobjs = new ArrayList<JSONObject>();
		    			ArrayList<String> sections = new ArrayList<String>();
		    			// An item belongs to category i when its type has every bit of value set:
		    			// with value 4, type 6 matches (4&6 = 4) and type 3 does not (4&3 = 0). A
		    			// value of 0 matches every item.
		    			int value = jsonarry.optJSONObject(i).optInt("value");
		    			int right_show = jsonarry.optJSONObject(i).optInt("right_show");
		    			for(int j=0;j<jsonobjs.size();j++){
		    				int tempvalue = jsonobjs.get(j).optInt("type");
		    				if((value&tempvalue)==value){
		    					// Section labels are kept only when right_show is nonzero;
		    					// otherwise the page has no sections and is sorted by priority
		    					// instead.
		    					if (right_show!=0) {
		    						sections.add(jsonobjs.get(j).optString("short_str"));
		    					} 
		    					mjsonobjs.add(jsonobjs.get(j));
		    				}
		    			}
		    			if (right_show==0) {
		    				Collections.sort(mjsonobjs, comparator);
		    			}
		    			mViewLists.get(i+1).setAdapter(new TVLiveAdapter(TVLiveAct.this, mjsonobjs, sections, mViewLists.get(i+1)));
		    			// Also updates the attached list of this category (view id 1020+i), if
		    			// there is one.
		    			PullToRefreshListView plistview1 =(PullToRefreshListView)mPager.findViewById(i+1020);
						if (plistview1!=null)
							plistview1.setAdapter(new TVLiveAdapter(TVLiveAct.this, mjsonobjs, sections, plistview1));
		    		}
		    		// Only the first load and the reload button jump to the server's selected
		    		// page; pull and resume refreshes leave the user on the current page.
		    		if (loadType==PARAMS_INIT) {
		    			mIndicator.setCurrentItem(mSelected);
		    		}
				}else{
					// Success code but no data is handled as a failed load; on a refresh the toast
					// gets ret_code 0.
					if(loadType==PARAMS_INIT){
						mPager.setVisibility(View.GONE);
						if(mEmptyView.getVisibility() != View.VISIBLE){
							mEmptyView.setVisibility(View.VISIBLE);
						}
					}else{
						ToastShowView.show(TVLiveAct.this, ret_code);
					}
				}
			}else {
				// Network or server failure: ret_code is -1 or a nonzero ret from the server.
				if(loadType == PARAMS_INIT){
					mPager.setVisibility(View.GONE);
					if(mEmptyView.getVisibility() != View.VISIBLE){
						mEmptyView.setVisibility(View.VISIBLE);
					}
				}else{
					ToastShowView.show(TVLiveAct.this, ret_code);
				}
			}
		
		}
    	
    }
  

	/**
	 * Sorts ascending by priority; items without a priority count as 0.
	 */
	Comparator<JSONObject> comparator = new Comparator<JSONObject>(){
		 @Override
		public int compare(JSONObject s1, JSONObject s2) {
			int p1 = s1.optInt("priority");
			int p2 = s2.optInt("priority");
			return p1 - p2;
		}
	};
	
	private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		
		@Override
		public void onPullRefresh(){
			// A pull on any page refetches every page; mIndex names the page whose spinner is to
			// stop.
			mAsyncTask = new GetDataTask().execute(PARAMS_REFRESH, mIndex);
		}
		
		@Override
		public void onPushRefresh() {
			
		}

	};

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	@Override
	public void onPageSelected(int arg0) {
		// onRefreshComplete is called only when that list is not loading; a refresh still in
		// flight keeps its state until its task finishes.
		mIndex = arg0;
		PullToRefreshListView plistview =(PullToRefreshListView)mPager.findViewById(arg0 == 0 ? 1000 : arg0 + 1019);
		if(plistview!=null){
			if(plistview.getRefreshState()!= PullToRefreshListView.REFRESHING)
				plistview.onRefreshComplete();
		}
	}
	
	private HashMap<String, Object> getTvLiveList() {
		// Never throws: any exception sets ret_code -1 with no "data" entry, and on success "data"
		// is null when the response lacks it.
		HashMap<String, Object> map = new HashMap<String, Object>();
		String url = URLUtils.getTVliveList(TVLiveAct.this);
		try {
			String data = HttpUtility.httpGetString(url);
			JSONObject object = JSONParser.parseFromString(data);
			map.put("ret_code", object.optInt("ret"));
			map.put("data", object.optJSONObject("data"));
		} catch (ClientProtocolException e) {
			map.put("ret_code", -1);
			e.printStackTrace();
		} catch (IOException e) {
			map.put("ret_code", -1);
			e.printStackTrace();
		} catch (Exception e) {
			map.put("ret_code", -1);
			e.printStackTrace();
		}
		return map;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resets the flag, so a RETURN_HOUSE value set after this pause affects only the next
		// resume.
		return_type = RETURN_DEF;
	}

	@Override
	protected void onResume() {
		super.onResume();
		long curTime = System.currentTimeMillis();
		// Refreshes only after more than 30000 ms: a resume 31 s after the last load refreshes,
		// one at exactly 30 s does not. No new task starts while one is still running.
		if((curTime - mLastRefreshTime > 30000) && return_type!=RETURN_HOUSE){
			KLog.i("tvliveact","----onresume mLastRefreshTime:" + mLastRefreshTime);
			if (mAsyncTask == null || (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.RUNNING)) {
				mAsyncTask = new GetDataTask().execute(PARAMS_REFRESH, mIndex);
				mLastRefreshTime = System.currentTimeMillis();
			}
		}
	}
}
