/*
 * Lets the user pick videos of one program and queue them for offline download. The launch intent
 * carries a program id, a name and a JSON block whose video_list seeds mVideoLists. Pulling the
 * list up runs GetTvsList, which fetches the next page of 100 and appends it to that same list, so
 * the selection indices kept by the adapter resolve against it. The cache button checks the bound
 * download service, external storage and Wi-Fi in turn. cacheSelected then passes each chosen
 * video to OfflineVideoMgrHelper and opens the cache manager screen.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.PlayOnlineAdapter;
import com.drarivik.zhuhai.k8.adapter.VideoCacheAdapter;
import com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager;
import com.drarivik.zhuhai.k8.service.DownloadServiceConnection;
import com.drarivik.zhuhai.k8.service.DownloadServiceMgr;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.utils.OfflineVideoMgrHelper;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineCacheAct extends BaseActivity {
    private static final String TAG = "OfflineCacheAct";

    public static final String BUNDLE_TSID = "tsid";
    public static final String BUNDLE_PROGRAM_NAME = "program";
    public static final String BUNDLE_DATA = "data";
    
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DLG_NETWORK_WARNING = 1;
    private static final int DLG_SERVICE_INIT_ERROR = 2;
    private static final int DLG_STORAGE_UNAVAILABLE = 3;
    
    private static final int MSG_BIND_SERVICE_SUCCESS = 1;
    
    /**
     * Values of ProgressItem.event: NORMAL means a page request was made, OVER means none was made
     * because the last page was only partly filled.
     */
    private static final int PAGE_EVENT_NORMAL = 20;
    private static final int PAGE_EVENT_OVER = 21;
    
    private TextView mBtnSelectAll;
    private TextView mBtnCacheSelected;
    private PullToRefreshListView mListView;
    private PlayOnlineAdapter mPlayOnlineAdapter;
    private List<JSONObject> mVideoLists;
    private int mVideo_count;
    /**
     * Starts from the launch JSON's video_layout and is overwritten by the layout field of each
     * fetched page.
     */
    private int mLayouttype = -1;
    /**
     * Kept so that a later pull can cancel a request that is still running.
     */
    private AsyncTask<?, ?, ?> mGetTvsList;
    private Integer mTsId;
    private String mProgramName;
    private JSONObject mTvInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.act_offline_cache);
        setTitle("选择缓存");

        
        // getIntExtra returns -1 when the extra is absent; the boxed value goes both to the page
        // URL and to every download request.
        mTsId = getIntent().getIntExtra(BUNDLE_TSID, -1);
        mProgramName = getIntent().getStringExtra(BUNDLE_PROGRAM_NAME);
        mTvInfo = JSONParser.parseFromString(getIntent().getStringExtra(BUNDLE_DATA));
        // total is the full count on the server; initData compares it with the loaded size to
        // decide whether the load-more footer is shown.
        mVideo_count = mTvInfo.optInt("total");
        mLayouttype = mTvInfo.optInt("video_layout");
        
        initCtrls();
        initDate();
    }
    
    private void initDate(){
    	mVideoLists = new ArrayList<JSONObject>();
    	// optJSONArray returns null when video_list is missing or not an array, so the loop below
    	// needs that key to be present.
    	JSONArray videoarray = mTvInfo.optJSONArray("video_list");
    	for(int i=0;i<videoarray.length();i++){
    		mVideoLists.add(videoarray.optJSONObject(i));
    	}
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Binding happens on each start; getOfflineVideoManager can still return null until it
        // completes, and willcacheSelected handles that with the service error dialog.
        DownloadServiceMgr.getInstance().bindService(this, mConnectionListener);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on every resume, including after returning from the cache manager, so a new adapter
    	// is built over the current mVideoLists each time.
    	initData();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Android builds each dialog once per id and reuses it for later showDialog calls; only the
     * network warning has a button that goes on to cacheSelected.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
        case DLG_NETWORK_WARNING:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(R.string.dlg_msg_download_warning)
            .setNegativeButton(R.string.btn_cancel, null)
            .setPositiveButton(R.string.btn_continue_use, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Storage and service were already checked in willcacheSelected before the
                    // Wi-Fi test, so accepting here only overrides the network check.
                    cacheSelected();
                }
            });
            dialog = builder.create();
            break;
        }
        case DLG_SERVICE_INIT_ERROR:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(R.string.dlg_msg_service_init_error)
            .setPositiveButton(R.string.btn_confirm, null);
            dialog = builder.create();            
            break;
        }
        case DLG_STORAGE_UNAVAILABLE:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(R.string.dlg_msg_external_storage_unavailable)
            .setPositiveButton(R.string.btn_confirm, null);
            dialog = builder.create();            
            break;
        }
        default:
            dialog = super.onCreateDialog(id, args);
            break;
        }
        return dialog;
    }
    
    private void initCtrls() {
    	setLeftBtnOfTitle(getString(R.string.btnBack), R.drawable.xbg_btn_back, mOnClickListener);
    	setRightBtnOfTitle(getString(R.string.btnManager), R.drawable.xbg_reply_btn, mOnClickListener);
    	
        if (mBtnSelectAll == null) {
            mBtnSelectAll = (TextView)this.findViewById(R.id.btn_select_all);
            mBtnSelectAll.setOnClickListener(mOnClickListener);
        }
        
        if (mBtnCacheSelected == null) {
            mBtnCacheSelected = (TextView)this.findViewById(R.id.btn_cache_selected);
            mBtnCacheSelected.setOnClickListener(mOnClickListener);
        }
        
        if (mListView == null) {
        	mListView = (PullToRefreshListView)this.findViewById(R.id.lst_video_list);
        }
        View headview = LayoutInflater.from(this).inflate(R.layout.widget_offline_cache_list_header, null,false);
        // The header is added as not selectable and shifts list positions by one, which is why row
        // clicks use the row id instead of the position.
        mListView.addHeaderView(headview, null, false);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnRefreshListener(mOnRefreshListener);
    }
    
    private void initData(){
    	// The adapter shares mVideoLists, so pages appended by GetTvsList show once update is
    	// called.
    	mPlayOnlineAdapter = new PlayOnlineAdapter(this, mVideoLists, null, mOnClickListener, mLayouttype,true);
    	mPlayOnlineAdapter.setOnGridItemClickListener(mOnGridItemClickListener);
    	mListView.setAdapter(mPlayOnlineAdapter);
    	// For example, a total of 230 with 100 videos in the launch data shows the footer; with
    	// all 230 loaded it stays hidden.
    	if(mVideo_count>mVideoLists.size()){
    		mListView.showFootView(true);
    		mListView.addFootView();
    	}
    	
        // The grid layout draws without dividers. After a page load, other layouts get a 1dp divider.
        if(mPlayOnlineAdapter.getVideoLayout() == PlayOnlineAdapter.LAYOUT_GRID){
        	mListView.setDividerHeight(0);
        }
    }

    private DownloadServiceConnection.ServiceConnectionListener mConnectionListener = new DownloadServiceConnection.ServiceConnectionListener() {
        @Override
        public void onConnected(boolean success) {
            KLog.i(TAG, "ServiceConnectionListener.onConnected(" + success + ")");
            // The message is posted whether or not binding succeeded.
            Message msg = Message.obtain(mHandler, MSG_BIND_SERVICE_SUCCESS);
            msg.sendToTarget();
        }

        @Override
        public void onDisconnected() {
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_BIND_SERVICE_SUCCESS:
            	break;
            }
        }
    };
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(mPlayOnlineAdapter.getVideoLayout() != PlayOnlineAdapter.LAYOUT_GRID){
            	// The row id is used because position counts the header row.
            	int index = (int)id;
            	mPlayOnlineAdapter.toggleSelected(index);
            }
        }
    };
    
    private VideoCacheAdapter.OnGridItemClickListener mOnGridItemClickListener = new VideoCacheAdapter.OnGridItemClickListener() {
		
		@Override
		public void onGridItemClick(View v, int index) {
			// Grid cells keep their state on the view itself and copy it into the adapter, while
			// list rows go through toggleSelected.
			boolean selected = !v.isSelected();
			v.setSelected(selected);
			mPlayOnlineAdapter.setSelected(index, selected);
		}
	};
    private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {
        
        @Override
        public void onPullRefresh() {
        	// A pull-down has nothing to reload, so it only ends the refresh indicator.
        	mListView.onRefreshComplete();
        }
        
        @Override
        public void onPushRefresh() {
            if (mGetTvsList != null && mGetTvsList.getStatus() == AsyncTask.Status.RUNNING) {
                mGetTvsList.cancel(true);
            }
            // The new task works out its page from the current size of mVideoLists, so it
            // continues after whatever has been appended.
            mGetTvsList = new GetTvsList(OfflineCacheAct.this).execute();
        }
    };
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_cache_selected:
                willcacheSelected();
                break;            
            case R.id.btn_select_all:
            {
                // The tag records whether the last press selected all; a null tag on the first
                // press counts as false, so the first press selects everything.
                Object tag = v.getTag();
                if (tag != null && (Boolean)tag) {
                    v.setTag(false);
                    mPlayOnlineAdapter.diselectAll();
                } else {
                    v.setTag(true);
                    int count = mPlayOnlineAdapter.selectAll();
                    Toast.makeText(v.getContext(), 
                            "共选择了 " + count + " 个视频",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.title_bar_right_button:
            {
                Intent intent = new Intent(v.getContext(), OfflineCacheManagerAct.class);
                startActivity(intent);
            	break;
            }
            case R.id.title_bar_left_button:
            	onBackPressed();
            	break;
            }
        }
    };
    
    /**
     * Checks run in a fixed order of service, storage, then network; each failure shows its dialog
     * and stops, and only a Wi-Fi connection reaches cacheSelected directly.
     */
    private void willcacheSelected() {
        IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();
        if (manager == null) {
            KLog.i(TAG, "manager(IOfflineVideoManager) is null");
            showDialog(DLG_SERVICE_INIT_ERROR);
            return;
        }
        
        // The storage root must both exist and be writable.
        File external = Environment.getExternalStorageDirectory();
        if (!external.exists() || !external.canWrite()) {
            KLog.i(TAG, "External storage unavailable");
            showDialog(DLG_STORAGE_UNAVAILABLE);
            return;
        }
        
        PhoneUtil.NETWORK_TYPE network_type = PhoneUtil.getCurrentConnectionType(this);
        // Any type other than WIFI, including no connection, shows the warning instead of
        // downloading.
        if (network_type != PhoneUtil.NETWORK_TYPE.WIFI) {
            KLog.i(TAG, "Current network isn't wifi");
            showDialog(DLG_NETWORK_WARNING);
            return;
        }
        
        cacheSelected();
    }
    
    @SuppressWarnings("deprecation")
    private void cacheSelected() {
        // Selected indices are resolved against mVideoLists, which holds the launch data and the later pages.
        ArrayList<Integer> selects = mPlayOnlineAdapter.getSelected();
        KLog.i(TAG, selects.size() + " Videos has been Selected");
        
        if (selects.size() == 0) {
            Toast.makeText(this, R.string.tips_no_video_selected_to_cache, Toast.LENGTH_SHORT).show();
            return;
        }
        
        int count = 0;
        IOfflineVideoManager manager = DownloadServiceMgr.getInstance().getOfflineVideoManager();
        for (int index = 0; index < selects.size(); index++) {
            int cache_index = selects.get(index);
            KLog.i(TAG, "Select Index: " + cache_index);
            
            // Each index returned by the adapter must be below mVideoLists.size(); the adapter and
            // this list share one order.
            JSONObject jitems = mVideoLists.get(cache_index);
            // Empty entries are skipped and are not counted.
            if(!JSONUtils.isEmpty(jitems)){
            	String program_logo = "";
            	String program_period = jitems.optString("player_title");
            	// The vid field is sent as the download URL and player_title as the period, with
            	// an empty logo and an empty fourth argument.
            	String program_url = jitems.optString("vid");
            
            	int error_code = OfflineVideoMgrHelper.download(
            		manager,
                    program_url,
                    program_logo,
                    "",
                    program_period,
                    mTsId);
            	
            	// Only an error code of 0 counts as queued; for example, three selected with one
            	// failure reports 2.
            	if (error_code == 0) {
            		count++;
            	}
            }
        }
        
        if (count == 0) {
            Toast.makeText(this, R.string.tips_error_for_no_video_to_cache, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "共有 " + count + " 个视频添加到缓存队列", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, OfflineCacheManagerAct.class);
            // back_to names MainActivity for the manager screen, together with the fixed data URI.
            intent.putExtra("back_to", MainActivity.class.getName());
            intent.setData(Uri.parse("app://www.app.example/back_setting"));
            startActivity(intent);
        }
    }
   
    /**
     * Single-use task that loads one page per execute; the Integer parameters are ignored.
     */
    private class GetTvsList extends AsyncTask<Integer, Object, Void> {
    	private Context mContext ;
    	
    	public GetTvsList(Context context){
    		this.mContext = context;
    		// Ensures there is a list to append to even if the task is created before initDate has
    		// run.
    		if(mVideoLists == null)
    		mVideoLists = new ArrayList<JSONObject>();
    	}
    	
    	
    	/**
    	 * Carries the outcome from the background thread to onProgressUpdate: ret_flag is the
    	 * server ret or -1 on a request failure, and ret_data is the page's data object.
    	 */
    	class ProgressItem {
	    	int ret_flag = 0;
	    	JSONObject ret_data = null;
	    	int event = 0;
    	}

        @Override
        protected Void doInBackground(Integer... params) {
        	ProgressItem p = new ProgressItem();
        	JSONObject data = null;
        	// Pages hold 100 videos; a partly filled last page means there is nothing more to load
        	if(mVideoLists.size()%100 != 0){
        		p.event = PAGE_EVENT_OVER;
        		publishProgress(p);
        	}else{
	        	p.event = PAGE_EVENT_NORMAL;
	    		// The page number is size/100+1 with 100 per page; for example, 0 videos asks for
	    		// page 1 and 200 videos asks for page 3.
	    		String url = URLUtils.getTvsVideoListURL(
	        			OfflineCacheAct.this, mTsId,
	        			mVideoLists.size()/100+1, 
	        			100);
	    		try {
					String buffer = HttpUtility.httpGetString(url);
					JSONObject json = JSONParser.parseFromString(buffer);
					// optInt gives 0 when ret is absent, which counts as success.
					int ret = json.optInt("ret");
					p.ret_flag = ret;
					if (ret == 0) {
						data = extract(json);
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
	    		// ret_data stays null when ret is non-zero or the response has no data object.
	    		if(data != null){
	    			p.ret_data = data;
	    		}
	        	
	        	publishProgress(p);
			}
			return null;
        }
        private JSONObject extract(JSONObject json) {

            JSONObject data = json.optJSONObject("data");

            return data;
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            
            // The refresh indicator is ended first, whatever the outcome.
            mListView.onRefreshComplete();
            
            ProgressItem p = (ProgressItem)values[0];
            // Nothing was fetched, so only the footer is removed and the list is unchanged.
            if(p.event == PAGE_EVENT_OVER){
            	mListView.showFootView(false);
            	mListView.removeFootView();
            }else{
            	int error_code = p.ret_flag;
	            // -1 means the request itself failed; any other non-zero value is the server's own
	            // code and is shown in the toast.
	            if(error_code == -1){
	            	Toast.makeText(getApplicationContext(),"网络异常！", Toast.LENGTH_SHORT).show();
	            }else if(error_code != 0){
	            	Toast.makeText(getApplicationContext(),"获取网络数据失败，错误码："+error_code, Toast.LENGTH_SHORT).show();
	            }else{
	            	
	            	// A successful reply with no data or an empty list means no more pages, so the
	            	// footer goes away and the adapter is left untouched.
	            	if(p.ret_data == null){
	            		mListView.showFootView(false);
		            	mListView.removeFootView();
		            	return;
	            	}
	            	// The new layout only reaches an adapter constructed below; an existing
	            	// adapter is just given the grown list.
	            	mLayouttype = p.ret_data.optInt("layout");
	            	JSONArray videos = p.ret_data.optJSONArray("list");
	
	            	if(JSONUtils.isEmpty(videos)){
	            		mListView.showFootView(false);
		            	mListView.removeFootView();
		            	return;
	            	}
	            	
	            	for(int i=0;i<videos.length();i++){
	            		mVideoLists.add(videos.optJSONObject(i));
	            	}
	            }
	            	// This is also reached after the error toasts, in which case the adapter is
	            	// refreshed with an unchanged list.
	            	if(mPlayOnlineAdapter == null){
	            		mPlayOnlineAdapter = new PlayOnlineAdapter(mContext, mVideoLists, null, mOnClickListener, mLayouttype, true);
	            		mListView.setAdapter(mPlayOnlineAdapter);
	            		mListView.showFootView(true);
	            	}else{
	            		mPlayOnlineAdapter.update(mVideoLists);
	            	}
	
	                // Grid layouts get no divider and the others get 1dp, converted to pixels for
	                // this screen's density.
	                if(mPlayOnlineAdapter.getVideoLayout() == PlayOnlineAdapter.LAYOUT_GRID){
	                	mListView.setDividerHeight(0);
	                }else{
	                	UnitConvertor convertor = new UnitConvertor(OfflineCacheAct.this);
	                	mListView.setDividerHeight(convertor.dip2px(1.0F));
	                }
            }
        }
        

    }

}
