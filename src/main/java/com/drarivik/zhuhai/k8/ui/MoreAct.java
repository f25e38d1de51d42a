/*
 * Builds the "more" tab screen: an account panel, a download-count badge, a favorites badge, a set
 * of navigation rows, and a short list of recommended apps fetched from a server. onCreate binds
 * the views in initCtrls, starts a background HttpRequestTask in initData whose listener fills
 * area4 with at most two entries, and creates the app download manager on API levels above FROYO.
 * Clicking a recommended entry rebuilds the installed-package map and then opens, installs,
 * downloads or browses to that app; download-complete broadcasts map the download id back to a
 * list position to install it. Logout runs on a worker thread that posts messages to mHandler,
 * which shows or dismisses progress dialogs and refreshes the account panel on the UI thread.
 * Receivers registered in onResume are unregistered in onPause.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.android.common.application.AppInfo;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.kingmob.recommend.RecommendManager;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.adapter.RecommendAppAdapter;
import com.drarivik.zhuhai.k8.db.FavoriteAdapter;
import com.drarivik.zhuhai.k8.db.MSGAdapter;
import com.drarivik.zhuhai.k8.executor.HttpRequestEntity;
import com.drarivik.zhuhai.k8.executor.HttpRequestExecutor;
import com.drarivik.zhuhai.k8.executor.HttpRequestTask;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;
import com.drarivik.zhuhai.k8.threadassist.LoginListener;
import com.drarivik.zhuhai.k8.ui.ctrls.CheckUpdate;
import com.drarivik.zhuhai.k8.ui.ctrls.VerticalLinearLayout;
import com.drarivik.zhuhai.k8.utils.AppDownloadManger;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;
import com.drarivik.zhuhai.k8.weibo.api.AccountAPI;
import com.drarivik.zhuhai.k8.wkprefmgr.CommonPref;
import com.drarivik.zhuhai.k8.wkprefmgr.PushPref;
import com.drarivik.zhuhai.k8.wkprefmgr.VideoCachePref;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every row and button wired in initCtrls and
 * updateAccountLayout, and as the update-check callback passed to CheckUpdate.
 */
public class MoreAct extends TabChildActivity implements CheckUpdate.IUpliveCallback, View.OnClickListener {

    /**
     * Message ids for mHandler: START_OPEN/OPENED show and hide the loading dialog,
     * LOGOUT/LOGOUT_FINISH show and hide the logout dialog, and UPDATE_UI only refreshes the
     * account panel.
     */
    private static final int MSG_ID_START_OPEN = 1;
    private static final int MSG_ID_LOGOUT = 3;
    private static final int MSG_ID_OPENED = 2;
    private static final int MSG_ID_LOGOUT_FINISH = 4;
    private static final int MSG_ID_UPDATE_UI = 5;
    /**
     * Dialog ids shared by showDialog/dismissDialog in mHandler and by
     * onCreateDialog/onPrepareDialog.
     */
    private static final int DLG_ID_LOADING_BBS = 1;
    private static final int DLG_ID_LOGOUT = 2;
    /**
     * Static, so each initData call overwrites it with that instance's listener; reloadHeadImg's
     * callback forwards to it with 1, which posts MSG_ID_UPDATE_UI.
     */
    public static HttpFinishListener listner=null;
    /**
     * Created on the first check-update click and reused on later clicks.
     */
    private CheckUpdate update = null;
    private static final int DEFAULT_LIST_ITEM_HEIGHT = 46;
    private static final int DEFAULT_ICON_ITEM_WIDTH = 60;
    /**
     * Invoked with false only after a successful logout in switchLoginStatus, and then deletes
     * every locally stored favorite.
     */
    private LoginListener loginListener = new LoginListener() {

        @Override
        public void callBack(boolean isLogin) {
            if (!isLogin) {
            	FavoriteAdapter favAdapter=new FavoriteAdapter(MoreAct.this);
            	favAdapter.deleteAll();
            }
        }
    };
	private RecommendAppAdapter mAdapter;
    private TextView favNewIV;
    private RequestRecommendAppsExecutor mAppExecutor;
    private TextView extra;
    private PackageManager mPackageMgr;
    /**
     * Keyed by package name and holding only non-system apps; rebuilt by initInstalledPackages on
     * each recommend click, so it is empty until the first click.
     */
    private Map<String, AppPackageInfo> mInstalledPackages;
    /**
     * Maps a download id returned by the download manager to the clicked item's position in the
     * recommend list; filled by downloadApk and read by onComplete.
     */
    private Map<Long, Integer> mDownloadTask;
    private AppDownloadManger mDownloadMgr;
    /**
     * Payload of the last successful recommend request, holding the "list" array; it stays null
     * until a request returns ret code 0.
     */
    private JSONObject mRecommendApps;
    private MyApplication mApplication;
    private HttpRequestTask mHttpTask;
    private VerticalLinearLayout mArea4;
    /**
     * Installs a finished APK when the completed download is one this activity started and its
     * status is successful.
     */
    private BroadcastReceiver onComplete = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Falls back to 0 when the broadcast carries no download id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                int status = mDownloadMgr.queryStatus(downloadId);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Downloads not started from this screen have no entry here and are ignored.
                    Integer position = mDownloadTask.get(downloadId);
                    if (position != null) {
                        installDownloadApk(position);
                    }
                }
            }
        }

        private void installDownloadApk(int position) {
            // position indexes the full "list" array; area4 shows that array's first entries in
            // order, so the indices match.
            JSONArray array = mRecommendApps.optJSONArray("list");
            if (!JSONUtils.isEmpty(array)) {
                JSONObject item = array.optJSONObject(position);
                installApp(item, position);
            }
        }
    };

    /**
     * The id from the adapter is used as an index into the full "list" array, exactly as
     * onComplete does.
     */
    private RecommendAppAdapter.OnClickListener mRecommendMoreListener = new RecommendAppAdapter.OnClickListener() {

        @Override
        public void onClick(View v, int id) {
            JSONArray array = mRecommendApps.optJSONArray("list");
            if( !JSONUtils.isEmpty(array) ) {
                // Refreshed on every click so that an app installed or removed since the previous
                // click is detected correctly.
                initInstalledPackages();
                JSONObject item = array.optJSONObject(id);
                updateOnClick(item, id);
            }
        }
    };



    /**
     * Refreshes the download-count badge whenever the download service reports task state;
     * registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            KLog.d("BaseActivity", "onReceive: " + action);

            if ("com.drarivik.zhuhai.k8.action.ACTION_RESPONSE_TASK_CONDITION".equals(action)
                    || "com.drarivik.zhuhai.k8.action.ACTION_A_TASK_START".equals(action)
                    || "com.drarivik.zhuhai.k8.action.ACTION_A_TASK_FINISH".equals(action)
                    || "com.drarivik.zhuhai.k8.action.ALL_TASK_COMPLETE".equals(action) ) {


                // 当前只处理 有无下载任务的状态显示
                updateDownloadTaskStatus();
            }

        }

    };
    private TextView accountNameTv;
    private ImageView accountHeadIv;
    private TextView accountBindTv;
    private ImageView accountSexIv;
    private ImageView accountBindSinaIv;
    private ImageView accountBindTXIv;
    private RelativeLayout accountLayout;
    private LinearLayout mPartners;
    private Button mBtnLogout;
    private Bitmap bitmapHead;


    /**
     * Runs with the result produced by RequestRecommendAppsExecutor; on ret code 0 it keeps the
     * payload, and it refills area4 only when "list" is non-empty, so a failure leaves area4
     * unchanged.
     */
    private HttpRequestTask.HttpResultListener mRequestListener = new HttpRequestTask.HttpResultListener() {

        @Override
        public void onFinish(int retCode, JSONObject obj) {
            if(retCode == 0) {

                mRecommendApps = obj;

                JSONArray items = mRecommendApps.optJSONArray("list");
                if ((items != null) && (items.length() > 0)) {
                    initArea4(items);
                }
            }
        }

    };
    /**
     * Created on the UI thread during field initialization, so handleMessage runs there; the
     * logout worker thread and the static listner post to it to update the UI.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Defaults: for any id not listed below, the dialog step attempts to dismiss dialog id
            // 0.
            Boolean isShowDialog = false;
            Integer dialog_id = 0;
            switch (msg.what)
            {
                case MSG_ID_START_OPEN:
                    isShowDialog = true;
                    dialog_id = DLG_ID_LOADING_BBS;
                    break;

                case MSG_ID_OPENED:
                    isShowDialog = false;
                    dialog_id = DLG_ID_LOADING_BBS;
                    break;
                case MSG_ID_LOGOUT:
                    isShowDialog = true;
                    dialog_id = DLG_ID_LOGOUT;
                    break;

                case MSG_ID_LOGOUT_FINISH:
                    isShowDialog = false;
                    dialog_id = DLG_ID_LOGOUT;
                    updateAccountLayout();
                    break;
                // Falls through into the empty default; the check below skips dialog handling for
                // this message.
                case MSG_ID_UPDATE_UI:
                	updateAccountLayout();
                default:
                    ;
            }
            
            // Only the dialog messages reach showDialog/dismissDialog; UPDATE_UI never touches a
            // dialog.
            if(msg.what !=MSG_ID_UPDATE_UI){
	            if( isShowDialog )
	            {
	                showDialog(dialog_id);
	            }
	            else if( isShowDialog == false )
	            {
	                // dismissDialog throws IllegalArgumentException when no dialog with that id
	                // was ever shown, so the exception is logged instead of crashing.
	                try
	                {
	                    dismissDialog(dialog_id);
	                }
	                catch(Exception ex)
	                {
	                    KLog.w("", ex.getMessage(), ex);
	                }
	            }
            }
        }
    };

    /**
     * initCtrls runs before initData so that mArea4 exists when the recommend request's listener
     * calls initArea4; the download manager is created last and is used from onResume onward.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_more);
        setTitle("更多");
        
        this.showMessageBtnOfTitle();
    	// Paired with the reading at the end of onCreate to log the setup time in milliseconds.
    	long currentTime = System.currentTimeMillis(); 

        initCtrls();

        initData();

        initDownloadManager();

		long currentTime2 = System.currentTimeMillis(); 

		Log.i("time", ""+(currentTime2-currentTime));	
    }



    @Override
    protected void onResume() {
        super.onResume();

        KLog.d("setting", "onResume");

        // The badge shows only when the new-favorites count is positive and reminders are enabled;
        // for example, a count of 3 shows "3", and a count of 0 hides it.
        int iFavoriteNew = CommonPref.getFavoriteNew();
        if( iFavoriteNew > 0 && PushPref.isNeedRemindWhenCommend() ) {
            favNewIV.setVisibility(View.VISIBLE);
            favNewIV.setText( "" + iFavoriteNew);
        } else {
            favNewIV.setVisibility(View.GONE);
        }


        // Listens for the same four task actions that mBroadcastReceiver handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.drarivik.zhuhai.k8.action.ALL_TASK_COMPLETE");
        filter.addAction("com.drarivik.zhuhai.k8.action.ACTION_A_TASK_START");
        filter.addAction("com.drarivik.zhuhai.k8.action.ACTION_A_TASK_FINISH");
        filter.addAction("com.drarivik.zhuhai.k8.action.ACTION_RESPONSE_TASK_CONDITION");
        // Registered before the request broadcast goes out so that the response action is not
        // missed.
        registerReceiver(mBroadcastReceiver, filter);
        sendBroadcast(new Intent("com.drarivik.zhuhai.k8.action.ACTION_REQUEST_TASK_CONDITION"));

        // 更新 有无 任务的状态
        updateDownloadTaskStatus();
        updateAccountLayout();
        // updateAccountLayout has just decoded bitmapHead from the saved head file, so a fetch
        // starts only when that decode failed and the user is logged in.
        reloadHeadImg(bitmapHead);
        
        // Stays null on API levels up to FROYO, where no completion receiver is registered.
        if (mDownloadMgr != null ) {
            mDownloadMgr.registerReceiver(onComplete);
        }
    }

    @Override
    protected void onPause() {

        // Mirrors the registrations in onResume; both receivers must be unregistered here because
        // onResume registers them again on each resume.
        if (mDownloadMgr != null ) {
            mDownloadMgr.unRegisterReceiver(onComplete);
        }

        unregisterReceiver(mBroadcastReceiver);

        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        KLog.d("setting", "onRestart");
    }

    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        // Releases the head image pixels, which are held across resumes.
        if(bitmapHead != null) {
        	bitmapHead.recycle();
        	bitmapHead = null;
        }
    }

    private void initCtrls()
    {
    	accountLayout = (RelativeLayout) findViewById(R.id.more_account_layout);
    	accountHeadIv = (ImageView) accountLayout.findViewById(R.id.account_image);
    	accountNameTv = (TextView) accountLayout.findViewById(R.id.account_name);
    	accountSexIv = (ImageView) accountLayout.findViewById(R.id.account_sex);
    	accountBindSinaIv = (ImageView) accountLayout.findViewById(R.id.account_bind_sina);
    	accountBindTXIv = (ImageView) accountLayout.findViewById(R.id.account_bind_tx);
    	accountBindTv = (TextView) accountLayout.findViewById(R.id.account_bound_tv);
    	
        RelativeLayout offlne_layout = (RelativeLayout)findViewById(R.id.more_offline_manager);
        offlne_layout.setOnClickListener(this);

        extra = (TextView)offlne_layout.findViewById(R.id.download_num);

        RelativeLayout favorite_layout = (RelativeLayout)findViewById(R.id.more_favorite);

        favNewIV = (TextView)favorite_layout.findViewById(R.id.favorite_new_status);

        // Running downloads take precedence over the total count: running 2 and total 5 shows "2"
        // in the selected state, running 0 and total 5 shows "5" unselected, and both 0 hides the
        // badge.
        int num = 0;
        int num_type = 0;// 0 store; 1 download;

        int running_task_count = VideoCachePref.getRunningTaskCount(this);
        int task_count = VideoCachePref.getTaskCount(this);

        if( running_task_count > 0 )
        {
            num = running_task_count;
            num_type = 1;
        }
        else if(task_count > 0)
        {
            num = task_count;
            num_type = 0;
        }

        if( num != 0 )
        {
            extra.setVisibility(View.VISIBLE);
            extra.setText(String.valueOf(num));
            if( num_type == 1 )
            {
                extra.setSelected(true);
            }
            else
            {
                extra.setSelected(false);
            }
        }
        else
        {
            extra.setVisibility(View.GONE);
        }

        // Every row layout reuses the same child id for its label, so each row is looked up first
        // and its own description view is found inside it.
        TextView description = null;

        description = (TextView) findViewById(R.id.more_watch_history).findViewById(R.id.description);
        description.setText(R.string.setting_watch_history);
        findViewById(R.id.more_watch_history).setOnClickListener(this);

        description = (TextView) findViewById(R.id.more_favorite).findViewById(R.id.description);
        description.setText(R.string.setting_favorite);
        findViewById(R.id.more_favorite).setOnClickListener(this);


        RelativeLayout recommendApp = (RelativeLayout)findViewById(R.id.more_recommend_app);
        description = (TextView) recommendApp.findViewById(R.id.description);
        description.setText(R.string.setting_more_recommend_apps);
        findViewById(R.id.more_recommend_app).setOnClickListener(this);

        description = (TextView) findViewById(R.id.more_user_feedback).findViewById(R.id.description);
        description.setText(R.string.setting_user_feedback);
        findViewById(R.id.more_user_feedback).setOnClickListener(this);

        description = (TextView) findViewById(R.id.more_user_score).findViewById(R.id.description);
        description.setText(R.string.setting_user_score);
        findViewById(R.id.more_user_score).setOnClickListener(this);

        description = (TextView) findViewById(R.id.more_user_check_update).findViewById(R.id.description);
        description.setText(R.string.setting_check_update);
        findViewById(R.id.more_user_check_update).setOnClickListener(this);


        description = (TextView) findViewById(R.id.more_user_setting).findViewById(R.id.description);
        description.setText(R.string.setting_setting);
        findViewById(R.id.more_user_setting).setOnClickListener(this);

        description = (TextView) findViewById(R.id.more_version).findViewById(R.id.description);
        // The version row is not navigable, so its forward arrow is hidden but still keeps its
        // space.
        findViewById(R.id.more_version).findViewById(R.id.icon_forward).setVisibility(View.INVISIBLE);
        description.setText(R.string.setting_version);
        description = (TextView) findViewById(R.id.more_version).findViewById(R.id.description);
        String versionName = AppInfo.getInstance(this).versionName();
        int versionCode = AppInfo.getInstance(this).versionCode();
        StringBuilder versionstr = new StringBuilder();
        // The split is on a literal dot: version name "1.2" with versionCode 15 gives "1.2(15)",
        // while "1.2.3" has three parts and is shown unchanged.
        String _v[] = versionName.split("\\.");
        if (_v.length == 2) {
            versionstr.append(String.format("%s(%s)", versionName,
                    versionCode));
        } else {
            versionstr.append(versionName);
        }
        description.setText(versionstr.toString());

        mArea4 = (VerticalLinearLayout)findViewById(R.id.area4);

        mBtnLogout = (Button) findViewById(R.id.logout);

        mPartners = (LinearLayout)findViewById(R.id.partners);
        mPartners.setOnClickListener(this);

        Button account_set = (Button) findViewById(R.id.account_set);
        account_set.setOnClickListener(this);
        
        // Reads the channel from the manifest meta-data; a missing package leaves channel null,
        // and nothing is hidden in that case.
        String channel = null;
        try{
			ApplicationInfo appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
	    }

        // Matching is case-insensitive and hides both the recommend row and the area4 list.
        if(channel != null && channel.equalsIgnoreCase("huawei") ) {
            recommendApp.setVisibility(View.GONE);
            mArea4.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same precedence as initCtrls; the null check covers a broadcast arriving before the
     * views are bound.
     */
    private void updateDownloadTaskStatus() {

        if ( extra != null ) {
            int running_task_count = VideoCachePref.getRunningTaskCount(this);
            int task_count = VideoCachePref.getTaskCount(this);

            if( running_task_count > 0 ) {
                extra.setText(String.valueOf(running_task_count));
                extra.setSelected(true);
                // Visibility is changed only when it actually differs from the current value.
                if (extra.getVisibility() != View.VISIBLE) {
                    extra.setVisibility(View.VISIBLE);
                }
            }else if(task_count > 0) {
                extra.setText(String.valueOf(task_count));
                extra.setSelected(false);
                if (extra.getVisibility() != View.VISIBLE) {
                    extra.setVisibility(View.VISIBLE);
                }
            } else {
                extra.setVisibility(View.GONE);
            }
        }
    }


    private void updateAccountLayout(){

    	boolean isK8Login = LoginManager.isK8Login(this);
    	// When logged in, the button shows the logout label followed by the user name in
    	// parentheses; otherwise it shows the login label.
    	if(isK8Login) {
    		String info = getResources().getString(R.string.logout)+"("+LoginManager.getUserNameEveryTime(this)+")";
    		mBtnLogout.setText(info);
    		mBtnLogout.setOnClickListener(this);
    	}else{
    		mBtnLogout.setText(R.string.login);
    		mBtnLogout.setOnClickListener(this);
    		// Without a K8 login, any stored Sina or TX login flags are cleared, so the bind icons
    		// below are off on the next refresh.
    		if(LoginManager.isSinaLogin(this)||LoginManager.isTXLogin(this)) {
    			LoginManager.setSinaLogin(this, false);
    			LoginManager.setTXLogin(this, false);
    		}
    	}

    	// The previous head bitmap is recycled before a new decode; this method runs on each
    	// resume and on each UPDATE_UI message.
    	if(bitmapHead != null) {
        	bitmapHead.recycle();
        	bitmapHead = null;
        }
    	BitmapFactory.Options options = new BitmapFactory.Options();
		AccountAPI accountAPI = new AccountAPI(this, null);
		String path = accountAPI.getAccountHeadPath();
		// decodeFile returns null when the file is missing or cannot be decoded, and that case
		// falls back to a default drawable.
		bitmapHead = BitmapFactory.decodeFile(path, options);
		if (bitmapHead != null) {
			accountHeadIv.setImageBitmap(bitmapHead);
		}else {
			accountHeadIv.setImageResource(R.drawable.thread_hall_programs_cover_image);
		}

    	if(isK8Login) {
    		accountLayout.setVisibility(View.VISIBLE);
    	
    	MyApplication app = (MyApplication) getApplicationContext();
    	SharedPreferences pref = app.getStatePref();
		String name = pref.getString("name", "");
		// Gender defaults to 1 when absent; 1 shows the boy icon and any other value shows the
		// girl icon.
		int sex = pref.getInt("gender", 1);

		boolean isSinaLogin = LoginManager.isSinaLogin(this);
		boolean isTxLogin = LoginManager.isTXLogin(this);	
		accountNameTv.setText(name);
		accountSexIv.setImageResource(sex==1?R.drawable.boy_icon:R.drawable.girl_icon);
		accountBindSinaIv.setVisibility(isSinaLogin?View.VISIBLE:View.GONE);
		accountBindTXIv.setVisibility(isTxLogin?View.VISIBLE:View.GONE);
		if(isSinaLogin || isTxLogin) {
			accountBindTv.setText(R.string.binded_tv);
		}else{
			accountBindTv.setText(R.string.bind_no_tv);
		}
    	} else {
    		accountLayout.setVisibility(View.GONE);
    	}
    }

    //更新可恶的云端头像
    private void reloadHeadImg(Bitmap bitmap){
    	
    	// Fetches the head image only when no local bitmap decoded and the user is logged in; on
    	// finish it calls the static listner, which posts UPDATE_UI so updateAccountLayout decodes
    	// the downloaded file.
    	if(bitmap == null && LoginManager.isK8Login(this)){
    		AccountAPI accountAPI = new AccountAPI(this, null);
    		HttpFinishListener getBmListner = new HttpFinishListener() {
    			
    			@Override
    			public void onFinish(int ret_code) {
    				if (listner != null) {
    					listner.onFinish(1);
    				}
    			}
    		}; 
    		accountAPI.getK8HeadBitmap(this, getBmListner);
    	}
    }
    /**
     * Prepares the lookup maps and starts the recommend request; it also sets the static listner
     * that turns head-image callbacks into UI refreshes.
     */
    private void initData() {
        mApplication = (MyApplication)getApplication();

        mInstalledPackages = new HashMap<String, AppPackageInfo>();
        mDownloadTask = new HashMap<Long, Integer>();

        // A previous task that has not finished is cancelled so that only one request can deliver
        // results; on the first call mHttpTask is null.
        if (mHttpTask != null && mHttpTask.getStatus() != AsyncTask.Status.FINISHED) {
            mHttpTask.cancel(true);
        }
        mAppExecutor = new RequestRecommendAppsExecutor(this);
        mHttpTask = new HttpRequestTask(mRequestListener, mAppExecutor);
        mHttpTask.execute();
        listner = new HttpFinishListener() {
			
			@Override
			public void onFinish(int isUpdate) {

				mHandler.sendEmptyMessage(MSG_ID_UPDATE_UI);
			}
		};
    }


    /**
     * Shows at most the first two recommended apps: a list of 5 yields entries 0 and 1, and a list
     * of 2 or fewer is used as is. The adapter is created once and updated on later responses.
     */
    private void initArea4(JSONArray array) {

        if( !JSONUtils.isEmpty(array) ) {

            JSONArray area4_array;
            if( array.length() > 2 ) {
                area4_array = new JSONArray();
                JSONObject item;

                for( int i = 0; i < 2; i++ ) {
                    item = array.optJSONObject(i);
                    area4_array.put(item);
                }
            } else {
                area4_array = array;
            }

            if( mAdapter == null ) {
                mAdapter = new RecommendAppAdapter(this, area4_array, mArea4, mRecommendMoreListener);
                mArea4.setAdapter(mAdapter);
            } else {
                mAdapter.update(area4_array);
            }

        }
    }

    /**
     * Collects label, package name and version for apps without FLAG_SYSTEM set; mPackageMgr is
     * also set here, and openApp uses it to build launch intents.
     */
    private void initInstalledPackages() {
        if( mInstalledPackages != null ) {
            mInstalledPackages.clear();
        }

        mPackageMgr = getPackageManager();

        // Flags 0 requests basic package info, which already includes versionName and versionCode.
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for(PackageInfo packageInfo: packages) {
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
            {
                AppPackageInfo appInfo = new AppPackageInfo();
                String appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                String packageName = packageInfo.packageName;
                String versionName = packageInfo.versionName;
                int versionCode = packageInfo.versionCode;
                appInfo.setAppName(appName);
                appInfo.setPackageName(packageName);
                appInfo.setVersionName(versionName);
                appInfo.setVersionCode(versionCode);

                mInstalledPackages.put(packageName, appInfo);
            }
        }
    }


    private void initDownloadManager() {
        // AppDownloadManger is only created above FROYO; everywhere else downloadFile takes the
        // browser path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            mDownloadMgr =  new AppDownloadManger(this);
        }
    }

    @Override
    public void onUpliveFinish(boolean bSuccess) {
    }
    /**
     * Runs before each display of a dialog, so the message is reset to match the id every time the
     * same dialog object is reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch(id)
        {
            case DLG_ID_LOADING_BBS:
                ((ProgressDialog)dialog).setMessage("正在打开微看论坛...");
                break;
            case DLG_ID_LOGOUT:
                ((ProgressDialog)dialog).setMessage("正在注销...");
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Both ids build the same cancelable spinner with an empty message, which onPrepareDialog
     * fills in before the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch(id)
        {
            case DLG_ID_LOADING_BBS:
            case DLG_ID_LOGOUT:

                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ((ProgressDialog) dialog).setMessage("");
                ((ProgressDialog) dialog).setIndeterminate(false);
                ((ProgressDialog) dialog).setCancelable(true);

                break;

            default:
                dialog =  super.onCreateDialog(id);
        }
        return dialog;
    }
    
    /**
     * A logged-in user is logged out on a worker thread bracketed by the LOGOUT and LOGOUT_FINISH
     * messages; otherwise the account bind screen opens.
     */
    private void switchLoginStatus(final Context context) {

    	final boolean isLogin = LoginManager.isK8Login(this);
        if (isLogin) {
            Thread t = new Thread() {

                @Override
                public void run() {
                    // Posted first so the spinner is up before logoutK8 runs on this thread.
                    mHandler.sendEmptyMessage(MSG_ID_LOGOUT);
                    MyApplication myApp = (MyApplication) getApplicationContext();
                    SharedPreferences state_pref = myApp.getStatePref();
                    
                    boolean isSuccess = LoginManager.logoutK8(context);

                    // State is cleared only on success; putting null for a SharedPreferences
                    // string removes that key, and commit writes synchronously, which is
                    // acceptable on this worker thread.
                    if (isSuccess) {
                        LoginManager.setK8Login(MoreAct.this, false);
                        AccountAPI accountAPI = new AccountAPI(MoreAct.this, null);
                        if(LoginManager.isSinaLogin(MoreAct.this)) 
                        		accountAPI.LogoutSina();
                        if(LoginManager.isTXLogin(MoreAct.this))
                        		accountAPI.logoutTX();
                        SharedPreferences.Editor _editor = state_pref.edit();
                        _editor.putLong("last_login", 0);
                        _editor.putString("session_id", null);
                        _editor.putString("uid", null);
                        _editor.commit();
                        // Message caches are cleared first, then loginListener deletes all
                        // favorites.
                        MSGAdapter MSGAdapter = new MSGAdapter(context);
                        MSGAdapter.deleteCaches();
                        if (loginListener != null) {
                            loginListener.callBack(false);
                        }
                    }
                    // Sent whether or not logout succeeded, so the spinner is always dismissed and
                    // the account panel refreshed.
                    mHandler.sendEmptyMessage(MSG_ID_LOGOUT_FINISH);
                }

            };
            t.start();
        }else{
    		Intent intent = new Intent(context, AccountBindAct.class);
    		startActivity(intent);
        }
    }

    /**
     * The report's last argument is 1 when an installed app is opened and 0 when installation or
     * download starts.
     */
    private void updateOnClick(JSONObject item, int position) {

        if( !JSONUtils.isEmpty(item) ) {
            String appName = item.optString("app_name");
            if( isAppInstalled(item) ) {
                openApp(item, position);
                InfocUtil.report_app_recommend(0,appName,position,1);
            }
            else {
                installApp(item, position);
                InfocUtil.report_app_recommend(0,appName,position,0);
            }
        }
    }

    /**
     * An installed app whose version is older than the item's version is downloaded again;
     * otherwise it is launched. optString returns an empty string for a missing key, which also
     * leads to a download.
     */
    private void openApp(JSONObject item, int position) {
        String packageName = item.optString("pkg_name");
        int version = item.optInt("version");

        if( packageName != null && packageName.length() > 0 ) {
            if( isAppNeedUpdate(packageName, version) ) {
                downloadFile(item, position);
            } else {
                Intent intent = mPackageMgr.getLaunchIntentForPackage(packageName);
                startActivity(intent);
            }
        } else {
            downloadFile(item, position);
        }
    }

    /**
     * Compares version codes: installed 10 against item 12 returns true, while an equal or higher
     * installed version returns false.
     */
    private boolean isAppNeedUpdate(String packageName, int versionCode) {
        if(packageName == null || packageName.length() == 0) {
            return false;
        }

        AppPackageInfo appInfo = mInstalledPackages.get(packageName);
        if (appInfo.getPackageName().equalsIgnoreCase(packageName) && appInfo.getVersionCode() < versionCode) {
            return true;
        }
        return false;
    }

    /**
     * The APK file name comes from the package name with dots replaced by underscores, e.g.
     * "com.example.app" becomes "com_example_app.apk", or from the app name's last path segment.
     * downloadApk builds the same name, so a finished download is found here.
     */
    private void installApp(JSONObject item, int position) {
        String packageName = item.optString("pkg_name");
        String appName = item.optString("app_name");

        File appDownloadFile;
        if( packageName != null && packageName.length() > 0 ) {
            packageName = packageName.replaceAll("\\.", "_");
            appDownloadFile = new File(mApplication.getRecommendAppFolder().getPath() +
                    "/" + packageName + ".apk");
        } else {
            appDownloadFile = new File(mApplication.getRecommendAppFolder().getPath() +
                    "/" + fileNameOf(appName) + ".apk");
        }

        // An existing file opens the system package installer; otherwise the app is downloaded.
        if( appDownloadFile.exists() ) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.intent.action.VIEW");
            intent.setDataAndType(Uri.fromFile(appDownloadFile), "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            downloadFile(item, position);
        }
    }

    private void downloadFile(JSONObject item, int position) {
        // sys_browser is 0 when missing; the download manager is used only for 0 and when it
        // exists, and every other case opens the URL in a browser.
        int sysBrowser = item.optInt("sys_browser");

        if( sysBrowser == 0 && (mDownloadMgr != null) ) {
            downloadApk(item, position);
        } else {
            openUrl4Browser(item);
        }
    }

    /**
     * Records the returned id with the list position so onComplete can find the item once the
     * download finishes.
     */
    private void downloadApk(JSONObject item, int position) {
        File app_download_folder = mApplication.getRecommendAppFolder();
        Bundle bundle = new Bundle();
        String url = item.optString("url");
        String title = item.optString("app_name");
        String pkgName = item.optString("pkg_name");
        String path = app_download_folder.getPath();
        String packageName;

        if( pkgName != null && pkgName.length() > 0 ) {
            packageName = pkgName.replaceAll("\\.", "_");
        } else {
            packageName = fileNameOf(title);
        }

        bundle.putString("path", path);
        bundle.putString("url", url);
        bundle.putString("title", title);
        bundle.putString("package_name", packageName);
        long downloadId = mDownloadMgr.startDownload(bundle);
        mDownloadTask.put(Long.valueOf(downloadId), Integer.valueOf(position));
    }

    /**
     * Keeps only the last path segment, e.g. "a/b" gives "b", so a name containing slashes cannot
     * place the file in a subfolder.
     */
    private static String fileNameOf(String name) {
        return new File(name).getName();
    }

    private void openUrl4Browser(JSONObject item) {
        String url = item.optString("url");
        try{
            // If no external activity handles the VIEW intent, the URL opens in the in-app
            // MiniBrowser instead.
            Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            Intent it = new Intent(this, MiniBrowser.class);
            it.setData(Uri.parse(url));
            startActivity(it);
        }
    }

    /**
     * Checks only whether the package is present in mInstalledPackages; a missing pkg_name looks
     * up an empty key, which no installed package uses.
     */
    private boolean isAppInstalled(JSONObject item) {
        String packageName = item.optString("pkg_name");
        AppPackageInfo info = mInstalledPackages.get(packageName);
        if (info != null) {
        	return true;
        }
        return false;
    }

    /**
     * Value holder filled by initInstalledPackages and read by isAppNeedUpdate.
     */
    private class AppPackageInfo {

        String appName;
        String packageName;
        String versionName;
        int versionCode;

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }
    }

    /**
     * Supplies the request body for HttpRequestTask: it fetches the recommend URL, parses the JSON
     * and fills the inherited mItem.
     */
    private class RequestRecommendAppsExecutor extends HttpRequestExecutor {

        private Context mContext;

        public RequestRecommendAppsExecutor(Context context) {
            this.mContext = context;
        }

        @Override
        public HttpRequestEntity execute() {

            try {
                String url = URLUtils.getRecommendAppList(mContext);
                String data = HttpUtility.httpGetString(url);

                JSONObject json = JSONParser.parseFromString(data);
                // A missing "ret" reads as 0; the data object is copied only when the code is 0.
                mItem.ret_code = json.optInt("ret");
                if(mItem.ret_code == 0) {
                	mItem.ret_data = json.optJSONObject("data");
                }
            }
            catch (ClientProtocolException e) {
                // Every failure, from protocol and I/O errors to parse errors, reports -1, which
                // the listener treats as not successful.
                mItem.ret_code = -1;
                e.printStackTrace();
            }
            catch (IOException e) {
                mItem.ret_code = -1;
                e.printStackTrace();
            }
            catch (Exception e) {
                mItem.ret_code = -1;
                e.printStackTrace();
            }
            
            return mItem;
        }
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for all rows; the ids match the listeners set in initCtrls and
        // updateAccountLayout.
        switch(v.getId()) {
            case R.id.more_offline_manager:
                Intent intento = new Intent(this, OfflineCacheManagerAct.class);
                startActivity(intento);
                break;
            case R.id.more_watch_history:
                Intent intentw = new Intent(this, RecentlyWatchedAct.class);
                startActivity(intentw);
                break;
            case R.id.more_favorite:

                // 将服务器通知清除。
                CommonPref.setFavoriteNew(0);
            	// Runs after the new-favorites count is reset, so onResume hides the badge on
            	// return.
            	Intent intentf = new Intent(this, FavoriteAct.class);
            	startActivity(intentf);

                break;
            case R.id.more_recommend_app:
                // The click is reported before the recommend screen opens; failures from the
                // recommend manager are printed and ignored.
                InfocUtil.report_kmob(1);
                try {
                    RecommendManager.getInstance(getApplicationContext()).showRecommendApps(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.more_user_check_update:

                if ( update == null ) {
                    update = new CheckUpdate(this,this);
                }
                // The same CheckUpdate instance is reused across clicks.
                update.DoUplive(true);
                break;
            case R.id.more_user_setting:
                Intent _intent = new Intent(this, SettingAct.class);
                startActivity(_intent);
                break;
            case R.id.more_user_feedback:
                final FeedbackAgent agent = new FeedbackAgent(this);
                agent.startFeedbackActivity();
                break;
            case R.id.more_user_score:
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // Opens this app's store page through a market URI; if no store app is
                    // installed, the exception is printed and nothing opens.
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.logout:
            	// v.getContext() is passed because the logout thread uses it to log out and to
            	// clear message caches.
            	switchLoginStatus(v.getContext());
            	
                break;
            case R.id.partners:
            	// This row only sends a report; it does not navigate anywhere.
            	InfocUtil.report_friend_list("看看新闻网");
                break;
            case R.id.account_set:
            	
            	Intent intent = new Intent(this, AccountSetAct.class);
            	startActivity(intent);
            	break;
            default:
        }
    }
}
