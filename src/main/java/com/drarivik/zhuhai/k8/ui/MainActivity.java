/*
 * Hosts the app's main tabbed screen, with four tabs, a title bar, a timed splash overlay and
 * badges on the More tab. onCreate forwards push-notification targets and content ids, counts
 * launches for the rating prompt, and shows the terms dialog. onResume registers the upgrade and
 * download receivers, which onPause removes, and starts a favorites sync that can raise a "new
 * favorites" badge. Background threads, the Timer and the receivers hand their results to
 * mHandler, which runs them on the main thread. That includes the exit path, which stops services
 * and kills the process.
 */
package com.drarivik.zhuhai.k8.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.android.common.application.AppInfo;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.kingmob.recommend.RecommendManager;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.CrashHandler;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.db.ProgramAdapter;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.media.util.BuildHelper;
import com.drarivik.zhuhai.k8.service.DownloadService;
import com.drarivik.zhuhai.k8.threadassist.AdClickTask;
import com.drarivik.zhuhai.k8.threadassist.FavoriteTempUidTask;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;
import com.drarivik.zhuhai.k8.ui.ctrls.AnimTabHost;
import com.drarivik.zhuhai.k8.ui.ctrls.CheckUpdate;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.PushUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;
import com.drarivik.zhuhai.k8.wkprefmgr.CommonPref;
import com.drarivik.zhuhai.k8.wkprefmgr.PushPref;
import com.mobclick.android.MobclickAgent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.fb.FeedbackAgent;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TabActivity that builds its tabs from child activities and keeps shared UI such as the title
 * text, the right title button and the splash layout, which the child screens and broadcasts
 * update.
 */
public class MainActivity extends TabActivity {
	public static final String TAG = "MainActivity";
	
	public static final String PARAM_BUNDLE = "Bundle";// Bundle
	public static final String PARAM_FROM = "From";
	public static final String PARAM_TARGET = "Target";
	/** The screens that PARAM_TARGET may open: those that the push notifications open. */
	private static final java.util.List<String> TARGETS = java.util.Arrays.asList(AtMeAct.class.getName(), MiniBrowser.class.getName());
	/**
	 * Extra holding a push content id; when present, its detail is fetched from the server and
	 * handed to AdClickTask.
	 */
	public static final String PARAM_CONTENT_MD5 = "CONTENT_MD5";
	
	/**
	 * Splash display time in milliseconds; hintToScore waits 3100 ms so its dialog appears just
	 * after the splash is hidden.
	 */
	private static final int MILLIONSECONDS_OF_SPLASH_SHOW = 3000;

	/**
	 * What values for mHandler; each case in handleMessage matches one of these.
	 */
	private static final int MSG_ID_SHOW_UPGRADE_DLG = 0;
	private static final int MSG_ID_EXIT = 1;
	private static final int MSG_ID_EXIT_CONFIRM = 2;
	private static final int MSG_ID_FINISH = 16;
	private static final int MSG_ID_EXECUTE_ADORPUSH = 17;
	
	private IWXAPI mApi;
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DLG_ID_EXIT_CONFIRM = 1;
	private static final int DLG_ID_FRIEND_WECHAT_REMIND = 2;
	private static final int DLG_ID_TREATY = 3;

	private static final String TAB_ID_RECOMMEND = "Recommend";
	private static final String TAB_ID_CHANNEL = "Channel";
	private static final String TAB_ID_CATEGORY = "Category";
	private static final String TAB_ID_MORE = "More";
	private static final String TAB_ID_RECENT = "Recent";

	private CheckUpdate mUpdater = null;

	private TextView mTitleView;
	private Button mRightBtnOfTitleBar;

	private boolean mIsUpgrade;
	private RelativeLayout mRelativeLayout;
	private MyTimerTask mTimerTask;
	private Timer mTimer;
	private ImageView weikanIcon;
	
	private Dialog dlg = null;
	
	private String mDefaultFindMeUrlInWeChat = "weixin://qr/EXAMPLE_QR_CODE_ID";
	
	private MyApplication mApp;
	
	/**
	 * Running count of favorites with newer content, shown on the More tab badge and saved through
	 * CommonPref.
	 */
	public int iFavoriteNew = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		KLog.d(TAG,"MainActivity.onCreate()--" + "TARGET: " + getIntent().getStringExtra(PARAM_TARGET));
		
		// API levels 11 to 13 follow the sensor; all other levels use a fixed orientation.
		if ((Build.VERSION.SDK_INT >= 11) && (Build.VERSION.SDK_INT <= 13)) {// 3.0-3.2
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);// 与传感器状态有关。
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		setContentView(R.layout.main);
		
		/* save application object */
		mApp = (MyApplication) getApplication();

		// Heavy application setup runs off the main thread, so code here can run before it
		// completes.
		if(!mApp.hasInitialized()){
			new Thread(){
				public void run() {
					mApp.initialize();
				};
			}.start();
		}
		
		sendBroadcast(new Intent(CONST.ACTION.APP_START));

		boolean hasJumpOut = false;
		String target_class = getIntent().getStringExtra(PARAM_TARGET);
		// Only class names in TARGETS are started, so an extra cannot open an arbitrary activity.
		if (target_class != null && TARGETS.contains(target_class)){
			Intent _intent = new Intent();
			_intent.setClassName(this, target_class);
			_intent.setData(getIntent().getData());
			startActivity(_intent);
			
			// Removing the extra keeps a later read of the same intent from opening the target
			// again.
			getIntent().removeExtra(PARAM_TARGET);
			
			hasJumpOut = true;
		}
		
		startNewActivityIfNeed(getIntent().getStringExtra(PARAM_CONTENT_MD5));
		// Cleared for the same reason as the target extra, so the content is opened once per
		// intent.
		getIntent().removeExtra(PARAM_CONTENT_MD5);

		// Intent extras and the launch source are placed in a shared singleton for the tab
		// activities to read.
		BaseActivity.WKBundle.Instance().setBundle(getIntent().getExtras());
		BaseActivity.WKBundle.Instance().setFromType(getIntent().getIntExtra(PARAM_FROM, 0));
		
		// A fresh start shows the splash for 3 seconds; a recreated activity (saved state present)
		// hides it at once.
		initCtrls(savedInstanceState == null);
		initTabs();
		
		registerAlarmRemind();
		
		PushUtil.post_did_and_uid();
		
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		int start_count = pref.getInt("start_count", 0);
		// Only fresh launches that did not jump to a push target count; e.g. a stored 19 becomes
		// 20 and triggers the rating prompt below.
		if (savedInstanceState == null && !hasJumpOut){
			SharedPreferences.Editor _editor = pref.edit();
			_editor.putInt("start_count", ++start_count);
			_editor.commit();
		}
		
		/* the score dialog is shown on the 20th start */
		KLog.i(TAG, "start_count : " + start_count);
		hintToScore((!hasJumpOut && start_count == 20));

		/* Umeng */
		MobclickAgent.onError(this);

		// On devices without ARMv7-A support only a non-cancelable notice is shown, and confirming
		// it finishes the activity.
		if(!BuildHelper.supportARMv7a())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("\u95ee\u9898")
			.setMessage("\u5fae\u770b\u6682\u4e0d\u652f\u6301\u5f53\u524d\u8bbe\u5907\u7684\u786c\u4ef6\u914d\u7f6e")
			.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		}
		else
		{
			// The terms dialog is shown on each start until its confirm button stores showtreaty
			// as false.
			boolean isshowtreaty = pref.getBoolean("showtreaty", true);
			if(isshowtreaty)
			{
				showDialog(DLG_ID_TREATY);
			}
			
			/* 手机用户反馈 */
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.sync();
		}
	}
	
	/**
	 * Fetches push detail on a worker thread; if the reply has ret 0 and a non-empty data object,
	 * the raw data string is sent to mHandler, which builds an AdClickTask on the main thread.
	 * Null or empty ids do nothing.
	 */
	private void startNewActivityIfNeed(final String md5) {
		KLog.i(TAG, "startNewActivityIfNeed("+md5+")");
		if (md5==null || md5.length()==0)
			return ;
		new Thread() {
			public void run() {
				String url = CONST.APPSVR.getPushDetail(md5, "2", PhoneUtil.Client.getClientVersion(MainActivity.this));

				String response;
				try {
					response = HttpUtility.httpGetString(url);
					KLog.i(TAG, "startNewActivityIfNeed: " + response);
					
					if (response == null || response.length() == 0) {
						return;
					}
					JSONObject aditem = JSONParser.parseFromString(response);
					
					if (aditem == null || aditem.length() == 0) {
						return;
					}
					// A missing ret key reads as 0, so only an explicit non-zero code stops here.
					int err_code = aditem.optInt("ret");
					if (err_code == 0) {

						JSONObject data = JSONParser.parseFromString(aditem.optString("data"));
						if (data ==null || data.length()==0)
							return;
						// The data string is passed rather than the parsed object; the handler
						// parses it again from the Bundle.
						Bundle bundle = new Bundle();
						bundle.putString("data", aditem.optString("data"));

						Message msg = Message.obtain(mHandler, MSG_ID_EXECUTE_ADORPUSH);
						msg.setData(bundle);
						msg.sendToTarget();
					}
				} catch (ClientProtocolException e) {
					KLog.w(TAG, "ClientProtocolException", e);
				} catch (IOException e) {
					KLog.w(TAG, "IOException", e);
				} // end catch
			}// end run:
		}.start();// end new Thread()
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the IWXAPI only when it was set.
		if(mApi != null){
			mApi.unregisterApp();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Both receivers are registered here and unregistered in onPause, so they listen only
		// while the activity is in the foreground.
		registerReceiver();
		registerDownloadReceiver();

		// After 1.5 s, asks the download side for its task counts; the reply arrives as
		// ACTION_RESPONSE_TASK_CONDITION in mDownloadReceiver and sets the download badge.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(new Intent("com.drarivik.zhuhai.k8.action.ACTION_REQUEST_TASK_CONDITION"));
			}
		}, 1500);

		/* check if crash happend last time */

		Intent intent = getIntent();
		// Shows the notice once; removing the flag keeps it from repeating on the next resume.
		if (intent.getBooleanExtra("crash_flag", false)) {
			Toast.makeText(this, "\u4e0a\u6b21\u6253\u5f00\u65f6\u53d1\u751f\u5f02\u5e38\u9000\u51fa", Toast.LENGTH_SHORT).show();
			getIntent().removeExtra("crash_flag");
		}

		CrashHandler crashUEH = CrashHandler.Instance();
		// Gives the crash handler this activity's intent so that it can relaunch the app with it.
		crashUEH.setRestartIntent(this, intent);

		// Any sync still running from an earlier resume is cancelled before a new one starts.
		if(mAsyncTask != null && mAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
			mAsyncTask.cancel(true);
		
		mAsyncTask = new GetDataTask(this);
		mAsyncTask.execute();
		
	}

	@Override
	protected void onPause() {
		// Pairs with the registrations in onResume.
		unregisterReceiver(mUpgradeReceiver);
		unregisterReceiver(mDownloadReceiver);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		KLog.d(TAG, "onNewIntent: " + intent);
		Uri uri = intent.getData();
		
		String target_class = intent.getStringExtra(PARAM_TARGET);
		if (target_class != null && TARGETS.contains(target_class)){
			KLog.d(TAG, "onNewIntent() start new Activity");
			intent.removeExtra(PARAM_TARGET);
			
			Intent _intent = new Intent();
			_intent.setClassName(this, target_class);
			_intent.setData(intent.getData());
			startActivity(_intent);
		}else if (uri != null && "app".equals(uri.getScheme()) && "www.app.example".equals(uri.getHost())
				&& "/back_setting".equals(uri.getPath())){
			// Clearing the data stops the same URI from being handled again.
			intent.setData(null);
			mRelativeLayout.setVisibility(View.GONE);
			// 切换到 MoreAct 所在的 tab
			((AnimTabHost)getTabHost()).setCurrentTabByTag(TAB_ID_MORE);
		}else if (uri != null && "app".equals(uri.getScheme()) && "www.app.example".equals(uri.getHost())
				&& "/channel".equals(uri.getPath())){
			// "more channels" on the area page, which runs outside the tabs
			intent.setData(null);
			((AnimTabHost)getTabHost()).setCurrentTabByTag(TAB_ID_CHANNEL);
		} else {
			String extra_data = intent.getStringExtra(PARAM_CONTENT_MD5);
			if (extra_data != null && extra_data.length()>0) {
				startNewActivityIfNeed(extra_data);
				intent.removeExtra(PARAM_CONTENT_MD5);
			} else {
				super.onNewIntent(intent);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Tracking the back press lets onKeyUp tell a full press on this activity from a key-up
		// without a matching key-down.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Only a tracked back press asks for the exit confirmation; other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()) {
			mHandler.sendEmptyMessage(MSG_ID_EXIT);
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// showDialog caches each dialog by id, so a case is built once; dlg always holds the
		// dialog most recently created here.
		switch (id) {
		// Confirming posts MSG_ID_EXIT_CONFIRM, which ends the whole process, not just this
		// activity.
		case DLG_ID_EXIT_CONFIRM:
			/* other dialog, auto delete */
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.dialog_icon)
				.setTitle(R.string.dlg_title_exit)
				.setMessage(R.string.dlg_msg_exit)
				.setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mHandler.sendEmptyMessage(MSG_ID_EXIT_CONFIRM);
					}
				});
			builder.setCancelable(false);
			dlg = builder.create();
			return dlg;

		// Rating prompt. "Later" resets start_count to 10, so after ten more counted launches it
		// reaches 20 again and the prompt returns. Rating sets it to 21; counting only goes up, so
		// it never equals 20 again.
		case DLG_ID_FRIEND_WECHAT_REMIND:
			builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.dialog_icon)
					.setTitle(R.string.dlg_title_score)
					.setMessage(R.string.dlg_msg_score)
					.setNegativeButton(R.string.btn_waitting_later,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							restoreRegisterWeiXinStatus(10);
							
						}
					})
					.setPositiveButton(R.string.btn_attention,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A device without a market app throws ActivityNotFoundException, which is
					// caught here so the dialog still closes.
					try {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");    
						Uri content_url = Uri.parse("market://details?id=" + getPackageName());  
						intent.setData(content_url);  
						startActivity(intent); 
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					restoreRegisterWeiXinStatus(21);
				}
			}).setCancelable(false);
			dlg = builder.create();
			return dlg;
		case DLG_ID_TREATY:
			if(dlg == null)
			{
				dlg = new Dialog(this,R.style.dialog);
			}
			
			dlg.setCancelable(false);
			View dlgview = LayoutInflater.from(this).inflate(R.layout.act_main_treaty_dialog, null);
			
			Button cancel_btn = (Button) dlgview.findViewById(R.id.act_mian_treaty_cancel);
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel keeps showtreaty true, so the terms dialog appears again on the next
					// start, and reports choice 0.
					SharedPreferences pref = MainActivity.this.getPreferences(MODE_PRIVATE);
					pref.edit().putBoolean("showtreaty", true).commit();
					InfocUtil.report_treaty_click(0,MainActivity.this);
				}
			});
			Button confirm_btn = (Button)dlgview.findViewById(R.id.act_mian_treaty_confirm);
			confirm_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Confirm stores showtreaty false so later starts skip the dialog, reports
					// choice 1 and closes it.
					SharedPreferences pref = MainActivity.this.getPreferences(MODE_PRIVATE);
					pref.edit().putBoolean("showtreaty", false).commit();
					InfocUtil.report_treaty_click(1,MainActivity.this);
					
					MainActivity.this.dlg.dismiss();
				}
			});
			
			WebView webView = (WebView)dlgview.findViewById(R.id.act_main_treaty_webview);

			// The web view is 70% of the screen height; e.g. an 800-pixel screen gives 560 pixels.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					(int)(PhoneUtil.Screen.height * 0.7));
			layoutParams.weight = 1.0f;
			webView.setLayoutParams(layoutParams);
			webView.setPadding(5, 5, 5, 5);
			webView.loadUrl("file:///android_asset/eula.html");
			dlg.setContentView(dlgview);
			return dlg;
		}// end switch

		// Ids with no case here fall back to the default dialog.
		dlg = super.onCreateDialog(id);
		return dlg;
	}
	
	/**
	 * Sets the splash icon for two device families that PhoneUtil.Device checks and hides it for
	 * all others, then schedules hiding the whole splash.
	 */
	private void initSplash(boolean showSplash) {
		weikanIcon = (ImageView) this.findViewById(R.id.weikan_splash_icon);
		if (PhoneUtil.Device.isXiaoMi()) {
			weikanIcon.setImageResource(R.drawable.splash_icon_xiaomi);
		} else if (PhoneUtil.Device.isMeiZu()) {
			weikanIcon.setImageResource(R.drawable.splash_icon_meizu);
		} else {
			weikanIcon.setVisibility(View.GONE);
		}
		
		// The Timer runs on its own thread, so MyTimerTask only posts MSG_ID_FINISH, and the
		// splash is hidden on the main thread. A delay of 0 hides it at once.
		mTimer = new Timer();
		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, showSplash ? MILLIONSECONDS_OF_SPLASH_SHOW : 0);
	}
	
	/**
	 * Finds the title bar views and splash layout, starts the splash timer and records whether
	 * this launch follows a version change.
	 */
	private void initCtrls(boolean showSplash) {
		/* initialize some controls' reference */
		mTitleView = (TextView) findViewById(R.id.title);
		mRightBtnOfTitleBar = (Button) findViewById(R.id.title_bar_right_button);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.splash);
		
		initSplash(showSplash);
		
		int cur_version = restoreCurrentVersion();
		// The version returned as old decides upgrade status. A value of 0 or a match with the
		// current version is not an upgrade; e.g. stored 5 and current 6 gives true.
		int old_version = CommonPref.updateVersionIfNeed(cur_version);
		mIsUpgrade = (old_version==0 || old_version == cur_version)? false : true;
		if (mIsUpgrade){
		}
	}

	/**
	 * Adds the four tabs, each an indicator view plus the child activity it starts. The change
	 * listener keeps the title text in step with the selected tab.
	 */
	private void initTabs() {
		final AnimTabHost tabHost = (AnimTabHost) getTabHost();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				String title = "";
				if (TAB_ID_RECOMMEND.equals(tabId)) {
					title = "微看";
				} else if (TAB_ID_CHANNEL.equals(tabId)) {
					title = "当前正在播出";
				} else if (TAB_ID_CATEGORY.equals(tabId)) {
					title = "节目分类";
				} else if (TAB_ID_MORE.equals(tabId)) {
					title = "更多";
					// Opening More clears the favorite badge; the count stored in CommonPref is
					// left as it is.
					showFavoriteNewStatus(false,0);
				}
				
				if (mTitleView!=null)
					mTitleView.setText(title);
			}
		});
		tabHost.setAnimationEnable(false);
		
		TabIndicatorCreator creator = new TabIndicatorCreator(this);

		TabHost.TabSpec tabSpec1 = tabHost.newTabSpec(TAB_ID_RECOMMEND);
		tabSpec1.setIndicator(creator.create(R.layout.widget_tab_indicator, R.drawable.xbg_tab_indicator, 
		                                     R.drawable.xbg_recommend_program, R.string.tabhost_recommend_program));
		Intent intent1 = new Intent(this, RecommendProgramAct.class);
		tabSpec1.setContent(intent1);
		tabHost.addTab(tabSpec1);

		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec(TAB_ID_CHANNEL);
		tabSpec2.setIndicator(creator.create(R.layout.widget_tab_indicator, R.drawable.xbg_tab_indicator,
				R.drawable.xbg_pick_channel, R.string.tabhost_pick_channel));
		Intent intent2 = new Intent(this, TVLiveAct.class);
		tabSpec2.setContent(intent2);
		tabHost.addTab(tabSpec2);

		TabHost.TabSpec tabSpec3 = tabHost.newTabSpec(TAB_ID_CATEGORY);
		tabSpec3.setIndicator(creator.create(R.layout.widget_tab_indicator, R.drawable.xbg_tab_indicator,
				R.drawable.xbg_category, R.string.tabhost_category));
		Intent intent3 = new Intent(this, CategoryAct.class);
		tabSpec3.setContent(intent3);
		tabHost.addTab(tabSpec3);

		TabHost.TabSpec tabSpec4 = tabHost.newTabSpec(TAB_ID_MORE);
		tabSpec4.setIndicator(creator.create(R.layout.widget_tab_indicator, R.drawable.xbg_tab_indicator,
				R.drawable.xbg_more, R.string.tabhost_more));
		Intent intent4 = new Intent(this, MoreAct.class);
		tabSpec4.setContent(intent4);
		tabHost.addTab(tabSpec4);
		
		// Recommend is the tab shown first.
		tabHost.setCurrentTabByTag(TAB_ID_RECOMMEND);
	}
	
	/**
	 * Shows or hides the download icon on the More tab indicator and changes visibility only when
	 * it differs.
	 */
	private void showDonloadStatus(boolean isNeedShow){
		View tabview = ((AnimTabHost)getTabHost()).getTabByTag(TAB_ID_MORE);
		if (tabview != null) {
			ImageView download_status = (ImageView) tabview.findViewById(R.id.download_status);
			
			if (download_status != null) {
				final int visiable = isNeedShow ? View.VISIBLE : View.GONE;
				int cur_visiable = download_status.getVisibility();
				
				if (cur_visiable != visiable) {
					download_status.setVisibility(visiable);
				}
			}
		}
	}
	
	/**
	 * Shows or hides the favorite count on the More tab indicator; the text is set even when
	 * hidden.
	 */
	private void showFavoriteNewStatus(boolean isNeedShow,int showNum){
		View tabview = ((AnimTabHost)getTabHost()).getTabByTag(TAB_ID_MORE);
		if (tabview != null) {
			TextView download_status = (TextView) tabview.findViewById(R.id.favorite_new_status);
			
			if (download_status != null) {
				final int visiable = isNeedShow ? View.VISIBLE : View.GONE;
				int cur_visiable = download_status.getVisibility();
				if(cur_visiable != visiable){
					download_status.setVisibility(visiable);
				}
				download_status.setText("" + showNum);
			}
		}
	}
	
	GetDataTask mAsyncTask ;
	/**
	 * Compares local favorites with the server's list and publishes how many gained newer content.
	 * Without a login or temporary uid, FavoriteTempUidTask runs first, and the comparison happens
	 * in its finish callback only when it reports code 0.
	 */
	private class GetDataTask extends AsyncTask<Void, Object, Void> {

		private Context mContext;
		private class ProgressItem
		{
			JSONObject	ret_data;
			int  		new_count	= 0;
			int 		action		= 0;
			int 		ret_flag	= 0;
		}
		
		public GetDataTask(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// item holds the local favorites and p the server result; p is the one published.
			final ProgressItem item = new ProgressItem();
			final ProgressItem p = new ProgressItem();
			int difCount = 0;
			if(!LoginManager.isK8Login(MainActivity.this) && (LoginManager.getFavTempUid(MainActivity.this) == null || LoginManager.getFavTempUid(MainActivity.this).length() == 0) ){
				HttpFinishListener mHttpListener = new HttpFinishListener(){

					@Override
					public void onFinish(int code) {
						if(code == 0){
							int difCount = 0;
							try {
								ProgramAdapter mProgramAdapter = new ProgramAdapter(mContext);
								item.ret_data = mProgramAdapter.fetchFavoriteProgram();
								loadRemoteData(p);
								// compare reads the "list" key of both objects, which is why
								// loadRemoteData reshapes the server data into that key.
								difCount = compare(item.ret_data,p.ret_data);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							p.new_count = difCount;
							publishProgress(p);
						}
					}
				};
				new FavoriteTempUidTask(MainActivity.this, mHttpListener).execute();
			}else{
				try {
					ProgramAdapter mProgramAdapter = new ProgramAdapter(mContext);
					item.ret_data = mProgramAdapter.fetchFavoriteProgram();
					loadRemoteData(p);
					difCount = compare(item.ret_data,p.ret_data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				p.new_count = difCount;
				publishProgress(p);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			ProgressItem p = (ProgressItem)values[0];
			int error_code = p.ret_flag;
			
			KLog.i(TAG, "---dif count:" + p.new_count);
		
			if (error_code == 0) {
				iFavoriteNew = CommonPref.getFavoriteNew();
				iFavoriteNew = iFavoriteNew + p.new_count;
				if(p.new_count > 0 && PushPref.isNeedRemindWhenCommend()){
					showFavoriteNewStatus(true, iFavoriteNew);
					CommonPref.setFavoriteNew(iFavoriteNew);
				}
			}
				
		}
		
		/**
		 * Fetches favorites from the server into p. On ret 0 with non-empty lists, it writes them
		 * to the database and then replaces ret_data with {"list": list_new followed by
		 * list_others}; e.g. [a] and [b, c] become [a, b, c]. On ret 0 with no data, local
		 * favorites are deleted. Any failure sets ret_flag to -1, so onProgressUpdate ignores the
		 * result.
		 */
		private void loadRemoteData(ProgressItem p) throws JSONException {
			final String url = URLUtils.getFavoriteProgramURL(MainActivity.this);
			
			try{
				String json = HttpUtility.httpGetString(url);
				
				JSONObject obj = JSONParser.parseFromString(json);
			
				// A missing ret key reads as 0, the success value.
				p.ret_flag = obj.optInt("ret");
				if (p.ret_flag == 0) {
					p.ret_data = obj.optJSONObject("data");
				}

				ProgramAdapter mProgramAdapter = new ProgramAdapter(mContext);
				if (p.ret_data != null && p.ret_data.length() > 0) {
					JSONArray dataNew = p.ret_data.optJSONArray("list_new");
					JSONArray dataOthers = p.ret_data.optJSONArray("list_others");
					if ((dataNew != null && dataNew.length() != 0) || (dataOthers != null&&dataOthers.length() != 0)) {
						mProgramAdapter.updateFavoriteProgramByTransaction(dataNew, dataOthers);
						JSONObject object = new JSONObject();
						if (dataNew == null) {
							dataNew = new JSONArray();
						}
						// The entries of list_others are appended onto the list_new array itself.
						for(int index=0; dataOthers != null && index<dataOthers.length(); index++) {
							dataNew.put(dataOthers.get(index));
						}
						object.put("list", dataNew);
						p.ret_data = object;
					} 
				} else if (p.ret_flag == 0){
					/* 没数据 */
					mProgramAdapter.deleteFavoriteProgram();
				}

			} catch (ClientProtocolException e) {
				p.ret_flag = -1;
				KLog.e(TAG, e.getMessage(), e);
			} catch (IOException e) {
				p.ret_flag = -1;
				KLog.e(TAG, e.getMessage(), e);
			} catch (NullPointerException npe) {
				p.ret_flag = -1;
				KLog.e(TAG, npe.getMessage(), npe);
			} catch(Exception e){
				p.ret_flag = -1;
				KLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Counts local entries whose tsid matches a server entry with a larger vmtime; e.g. local
	 * {tsid 5, vmtime 100} and server {tsid 5, vmtime 120} give 1. A missing tsid or vmtime reads
	 * as 0, and the inner loop stops at the first tsid match, so each local entry adds at most 1.
	 */
	private int compare(JSONObject localData,JSONObject newData) throws JSONException{
		int result = 0;
		if(localData != null && newData != null && localData.optJSONArray("list") != null
				&& newData.optJSONArray("list") != null){
			JSONArray localArray = localData.optJSONArray("list");
			JSONArray newArray = newData.optJSONArray("list");
			for(int i = 0;i < localArray.length();i++){
				for(int j = 0;j < newArray.length();j++){
					if(localArray.getJSONObject(i).optInt("tsid") == newArray.getJSONObject(j).optInt("tsid")){
						if(localArray.getJSONObject(i).optInt("vmtime") < newArray.getJSONObject(j).optInt("vmtime")){
							result++;
						}
						break;
					}
				}
			}
		}
	
		return result;
	}

	/**
	 * Shows the right title button with the given text. A bg_res_id of 0 or less keeps the current
	 * background, and a null listener keeps the previous one.
	 */
	public final void setRightBtnOfTitle(String text, int bg_res_id, View.OnClickListener listener) {
		if (mRightBtnOfTitleBar != null) {
			mRightBtnOfTitleBar.setText(text);
			if (bg_res_id>0)
				mRightBtnOfTitleBar.setBackgroundResource(bg_res_id);
			if (mRightBtnOfTitleBar.getVisibility() != View.VISIBLE) {
				mRightBtnOfTitleBar.setVisibility(View.VISIBLE);
			}
			if (listener != null) {
				mRightBtnOfTitleBar.setOnClickListener(listener);
			}
		}
	}
	
	/**
	 * INVISIBLE keeps the button's space in the layout; the listener is removed so a hidden button
	 * does nothing.
	 */
	public final void hideRightBtnOfTitle() {
		if (mRightBtnOfTitleBar!=null && (mRightBtnOfTitleBar.getVisibility() == View.VISIBLE)) {
			mRightBtnOfTitleBar.setOnClickListener(null);
			mRightBtnOfTitleBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Download BroadcastReceiver
	 */
	private void registerDownloadReceiver() {
		// 注册监听
		IntentFilter filter = new IntentFilter();
		// These three actions drive the download icon on the More tab.
		filter.addAction("com.drarivik.zhuhai.k8.action.ALL_TASK_COMPLETE");
		filter.addAction("com.drarivik.zhuhai.k8.action.ACTION_A_TASK_START");
		filter.addAction("com.drarivik.zhuhai.k8.action.ACTION_RESPONSE_TASK_CONDITION");
		Intent intent = registerReceiver(mDownloadReceiver, filter);
		KLog.d(TAG, "registerReceiver intent: " + intent);
	}
	
	/**
	 * Start shows the download icon and all-complete hides it. A task-condition reply hides it
	 * only when both counts are 0 or less; missing extras read as 0.
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			KLog.d(TAG, "mDownloadReceiver--------");
			String action = intent.getAction();
			KLog.d(TAG, String.format("mDownloadReceiver %s Received : ", action));
			if ("com.drarivik.zhuhai.k8.action.ALL_TASK_COMPLETE".equals(action)) {
				showDonloadStatus(false);
			} else if ("com.drarivik.zhuhai.k8.action.ACTION_A_TASK_START".equals(action)){
				showDonloadStatus(true);
			} else if ("com.drarivik.zhuhai.k8.action.ACTION_RESPONSE_TASK_CONDITION".equals(action)) {
				int totalTaskCount = intent.getIntExtra("com.drarivik.zhuhai.k8.action.EXTRA_TASK_COUNT", 0);
				int totalRunningTaskCount = intent.getIntExtra("com.drarivik.zhuhai.k8.action.EXTRA_RUNNING_TASK_COUNT", 0);
				if (totalTaskCount <= 0 && totalRunningTaskCount <= 0) {
					showDonloadStatus(false);
				} else {
					showDonloadStatus(true);
				}
			}
		}
	};
		
	/**
	 * Registers with a permission, so only senders holding RECEIVE_UPGRADE_STATE can reach
	 * mUpgradeReceiver.
	 */
	private void registerReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(CONST.ACTION.RADIATE_UPGRADE_STATE);

		registerReceiver(mUpgradeReceiver, filter, CONST.PERMISSION.RECEIVE_UPGRADE_STATE, null);
	}
	
	/**
	 * Passes the force-upgrade flag to mHandler so the update dialog is shown on the main thread.
	 */
	private BroadcastReceiver mUpgradeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CONST.ACTION.RADIATE_UPGRADE_STATE.equals(action)) {
				boolean bNeedForceUpgrade = intent.getBooleanExtra("update_force", false);
				Message msg = Message.obtain(mHandler, MSG_ID_SHOW_UPGRADE_DLG);
				Bundle data = new Bundle();
				data.putBoolean("update_force", bNeedForceUpgrade);
				msg.setData(data);
				msg.sendToTarget();
			}
		}
	};
	
	
	/**
	 * Created while the activity is constructed on the main thread, so messages from worker
	 * threads, the Timer and receivers are handled there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_SHOW_UPGRADE_DLG:
				final boolean bNeedForceUpgrade = msg.getData().getBoolean("update_force", false);
				// The updater is made once and reused by later upgrade messages. A forced upgrade
				// that fails leads to the same exit as a confirmed exit.
				if (mUpdater == null) {
					mUpdater = new CheckUpdate(MainActivity.this, new CheckUpdate.IUpliveCallback() {

						public void onUpliveFinish(boolean bSuccess) {
							if (bNeedForceUpgrade && (false == bSuccess)) {
								sendEmptyMessage(MSG_ID_EXIT_CONFIRM);
							} 
						}
					});
				}				
				if (bNeedForceUpgrade) 
					mUpdater.DoUplive(true);
				else
					mUpdater.DoUplive(false);
				break;
			case MSG_ID_EXIT: {
				showDialog(DLG_ID_EXIT_CONFIRM);
			}
				break;
			// Exit sequence: leave the recommend module (errors are only printed), clear the
			// bitmap cache, stop the download service, then kill the process.
			case MSG_ID_EXIT_CONFIRM: {
				try {
					RecommendManager.getInstance(getApplicationContext()).exitKingMob(getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
				WeiKanBitmapCache cache = WeiKanBitmapCache.getInstance();
				cache.evictAll();
				DownloadService.actionStop(MainActivity.this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
				break;
			case MSG_ID_FINISH:
				mRelativeLayout.setVisibility(View.GONE);
				break;
			// Parses again the data string that startNewActivityIfNeed packed into the Bundle.
			case MSG_ID_EXECUTE_ADORPUSH:
				JSONObject data = JSONParser.parseFromString(msg.getData().getString("data"));
				AdClickTask task = new AdClickTask(MainActivity.this,data);
				task.execute();
				break;
			default:
				super.handleMessage(msg);
			}
		}// end handleMessage()
	};// end Handler

	/**
	 * When asked, posts the rating dialog 3100 ms later, 100 ms after the splash hides.
	 */
	private void hintToScore(final boolean showRemindDlg) {
		new Thread() {
			
			@Override
			public void run() {
				if(showRemindDlg){
					mHandler.postDelayed(new Runnable(){

						@Override
						public void run() {
							showDialog(DLG_ID_FRIEND_WECHAT_REMIND);
						}
						
					}, 3100);
				}
			}// end run:
		}.start();// end new Thread()
	}
	
	/**
	 * Overwrites the launch counter that onCreate compares with 20, which sets when the rating
	 * prompt comes back.
	 */
	private void restoreRegisterWeiXinStatus(int start_count){
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor _editor = pref.edit();
		_editor.putInt("start_count", start_count);
		_editor.commit();
	}

	private int restoreCurrentVersion() {
		return AppInfo.getInstance(this).versionCode();
	}
	
	/**
	 * Builds a tab indicator from a layout; the tab's icon is set as the background of its title
	 * text view.
	 */
	private class TabIndicatorCreator {
		private Context m_context;
		
		public TabIndicatorCreator(Context context) {
			m_context = context;
		}

		public View create(int layoutId, int backgroundId, int iconId, int textId) {
			View v = LayoutInflater.from(m_context).inflate(layoutId, null);
			v.setBackgroundResource(backgroundId);
			TextView tv = (TextView) v.findViewById(R.id.tab_indicator_title);
			tv.setBackgroundResource(iconId);
			tv.setText(textId);
			return v;
		}
	}
	
	/**
	 * Runs on the Timer thread and only posts MSG_ID_FINISH, so the splash is hidden on the main
	 * thread.
	 */
	private class MyTimerTask extends TimerTask {
		public void run() {
			Message msg = Message.obtain(mHandler, MSG_ID_FINISH);
			msg.sendToTarget();
		}// end run()
	}// end class

	/**
	 * Replaces the LEAST_UNUSED alarm. A PendingIntent with the same action and request code 0
	 * matches the earlier one, so cancel clears it before the new one is set. RTC alarms do not
	 * wake the device.
	 */
	private void registerAlarmRemind(){
		new Thread(){
			 
			public void run() { 
				Intent _intent = new Intent(); 
				_intent.setAction(CONST.ACTION.LEAST_UNUSED);
				PendingIntent p = PendingIntent.getBroadcast(MainActivity.this, 0, _intent, 0); 
				AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
				am.cancel(p);
				// delay in seconds, three weeks by default
				long alarm_when = mApp.getServerStatePref().getLong("recent_unused_time", 1814400L);
				// Splits the delay in seconds into calendar fields; e.g. the default 1814400 gives
				// 21 days and no hours, minutes or seconds, and 90061 gives 1 day, 1 hour, 1
				// minute and 1 second.
				int days = (int)(alarm_when / (24 * 3600));
				int hours = (int)(alarm_when % (24 * 3600) / 3600);
				int minutes = (int)(alarm_when % 3600 / 60);
				int seconds = (int)(alarm_when % 60);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, days);
				cal.add(Calendar.HOUR_OF_DAY, hours);
				cal.add(Calendar.MINUTE, minutes);
				cal.add(Calendar.SECOND, seconds);
				am.set(AlarmManager.RTC, cal.getTimeInMillis(), p);
			};
		}.start();
	}

}
