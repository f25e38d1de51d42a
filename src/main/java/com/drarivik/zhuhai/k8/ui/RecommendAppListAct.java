/*
 * Shows a pull-to-refresh list of recommended apps, each row with an icon, name, description and
 * one action button. The list JSON comes from the launching intent or saved state, or from a
 * network fetch when that is missing. Each button's label and action depend on three sources:
 * installed non-system packages (rebuilt on resume and on each click), download ids stored per
 * package in RecommendAppPref (queried through AppDownloadManger), and in-memory per-position
 * download state. Clicks read the row position and status from the button's tags and dispatch in
 * btnOnclick. The download-complete receiver is registered in onResume and unregistered in
 * onPause.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.android.common.deivce.PhoneUtil;
import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.executor.HttpRequestTask;
import com.drarivik.zhuhai.k8.executor.MoreRecommedAppListExecutor;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;
import com.drarivik.zhuhai.k8.utils.AppDownloadManger;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;
import com.drarivik.zhuhai.k8.wkprefmgr.RecommendAppPref;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendAppListAct extends BaseActivity {
	private static final String TAG = "RecommendAppListAct";

	public static final String BUNDLE_DATA = "data";

	/**
	 * Button status values. getView stores one under R.id.tag_btn_status, and btnOnclick reads it
	 * back to choose download, open or install.
	 */
	private static final int STATUS_BTN_UPDATE = 0x1;
	private static final int STATUS_BTN_OPEN = 0x2;
	private static final int STATUS_BTN_PARAED_DOWNLOAD = 0x3;
	private static final int STATUS_BTN_INSTALL = 0x4;
	private static final int STATUS_BTN_DOWNLOADING = 0x5;

	private PullToRefreshListView mListView;
	private JSONArray mRecommendApps;
	private MyAdapter mAdapter;
	/**
	 * Side length in pixels for the square round-icon decode. It starts at 80 and is scaled once
	 * in onCreate.
	 */
	private int mItemWidth = 80;

	/**
	 * Installed non-system apps keyed by package name. Created in initCtrls and cleared and
	 * refilled by getInstalledPackages.
	 */
	private Map<String, AppInfo> mInstalledPackages;
	private PackageManager mPackageMgr;

	private MyApplication mApplication;
	private AppDownloadManger mDownloadMgr;

	/**
	 * Maps a download id to its list position, only for downloads started by this activity, so
	 * onComplete can find the row to update.
	 */
	private Map<Long, Integer> mDownloadAppTask;
	/**
	 * Per-position download state. Used only when no positive download id is stored for the row's
	 * package.
	 */
	private Map<Integer, DownloadInfo> mDownloadStatus;

	/**
	 * Internal download states, separate from the STATUS_BTN_* values. updateDowloadBtn turns them
	 * into a button label and status tag.
	 */
	private static final int PREPARED_DOWNLOAD = 0x1;
	private static final int DOWNLOADING = 0x2;
	private static final int PREPARED_INSTALL = 0x3;

	/**
	 * Download state for one row. A new instance starts as PREPARED_DOWNLOAD.
	 */
	private class DownloadInfo {
		public long getDownloadId() {
			return downloadId;
		}

		public void setDownloadId(long downloadId) {
			this.downloadId = downloadId;
		}

		public int getDownloadStatus() {
			return downloadStatus;
		}

		public void setDownloadStatus(int downloadStatus) {
			this.downloadStatus = downloadStatus;
		}

		long downloadId;
		int downloadStatus = PREPARED_DOWNLOAD;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_recommend_app_more);

		String jsonStr = null;
		// A restored instance takes the JSON saved by onSaveInstanceState; a fresh launch reads
		// the intent extra.
		if (savedInstanceState != null) {
			jsonStr = savedInstanceState.getString(BUNDLE_DATA);
		} else {
			jsonStr = getIntent().getStringExtra(BUNDLE_DATA);
		}
		JSONObject jsonData = JSONParser.parseFromString(jsonStr);
		// When there is no usable JSON, the list starts empty and is filled by the network result
		// in mMoreRequestListener.
		if (jsonData != null) {
			mRecommendApps = jsonData.optJSONArray("list");
		} else {
			initDataTask();
		}
		// The compound assignment narrows back to int, so a screen wider than 480 gives 80 * 1.6 =
		// 128; otherwise the width stays 80.
		mItemWidth *= PhoneUtil.getScreenWidth(this) > 480 ? 1.6 : 1;
		initCtrls();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered on every resume and removed in onPause, so completions that
		// arrive while paused are caught only through the stored-id query in getView.
		initDownloadManager();
		if (mDownloadMgr != null) {
			mDownloadMgr.registerReceiver(onComplete);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// Refreshes installed packages before building or refreshing the adapter, so row buttons
		// reflect apps installed or removed while away.
		getInstalledPackages();
		initData();
	}

	@Override
	protected void onPause() {
		if (mDownloadMgr != null) {
			mDownloadMgr.unRegisterReceiver(onComplete);
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the original intent extra, so a recreated activity starts again from that
		// JSON and not from a later refresh.
		outState.putString(BUNDLE_DATA, getIntent().getStringExtra(BUNDLE_DATA));
	}

	private void initDownloadManager() {
		// The maps are created once and survive later resumes, which keeps per-position download
		// state across pause and resume.
		if (mDownloadAppTask == null) {
			mDownloadAppTask = new HashMap<Long, Integer>();
			mDownloadStatus = new HashMap<Integer, RecommendAppListAct.DownloadInfo>();
		}
		// On API 8 and below mDownloadMgr stays null. Downloads then go to the browser, and a
		// stored id's status query is skipped, so status 0 maps to PREPARED_DOWNLOAD.
		if (Build.VERSION.SDK_INT > 8) {
			mDownloadMgr = new AppDownloadManger(this);
		}
	}

	private void initCtrls() {
		setLeftBtnOfTitle(getString(R.string.btnBack), R.drawable.xbg_btn_back,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onBackPressed();
					}
				});
		setTitle(getString(R.string.setting_more_recommend_apps));

		mListView = (PullToRefreshListView) findViewById(R.id.recommend_app_list);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mApplication = (MyApplication) getApplication();
		mInstalledPackages = new HashMap<String, AppInfo>();
	}

	/**
	 * A pull-down refetches the whole list; a push-up does nothing.
	 */
	private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onPullRefresh() {
			initDataTask();
		}

		@Override
		public void onPushRefresh() {
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/* ========== Adapter And ViewHolder ========== */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View btn) {
			// Both tags are set in getView: the plain tag is the row position and
			// R.id.tag_btn_status is the button status.
			int position = (Integer) btn.getTag();
			int btnStatus = (Integer) btn.getTag(R.id.tag_btn_status);
			if (position < 0 || position > mRecommendApps.length()) {
				return;
			}
			// Also assigns mPackageMgr, which the STATUS_BTN_OPEN branch of btnOnclick needs for
			// the launch intent.
			getInstalledPackages();
			JSONObject jsonItem = mRecommendApps.optJSONObject(position);
			btnOnclick(jsonItem, position, btnStatus);
		}

	};

	/**
	 * Creates the adapter on first data. Later lists replace the adapter's array in place.
	 */
	private void initData() {
		if (mRecommendApps != null) {
			if (mAdapter == null) {
				mAdapter = new MyAdapter(this, mRecommendApps, mOnClickListener);
				mListView.setAdapter(mAdapter);
			} else {
				// reloadAllPic runs only in the constructor, so icons for a replaced list are
				// fetched lazily by getView through loadImage.
				mAdapter.mData = mRecommendApps;
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private HttpRequestTask mMoreAppTask;
	private MoreRecommedAppListExecutor mMoreAppExecutor;

	private void initDataTask() {
		// Cancels a fetch that is still running before starting a fresh one with a new executor,
		// so repeated pulls do not stack requests.
		if (mMoreAppTask != null
				&& mMoreAppTask.getStatus() != AsyncTask.Status.FINISHED) {
			mMoreAppTask.cancel(true);
		}
		mMoreAppExecutor = new MoreRecommedAppListExecutor(this);
		mMoreAppTask = new HttpRequestTask(mMoreRequestListener,
				mMoreAppExecutor);
		mMoreAppTask.execute();
	}

	/**
	 * Binds each JSON item to a row and drives icon loading. Icons are downloaded to a file,
	 * decoded round at mItemWidth, cached, and shown when notifyDataSetChanged rebinds the row.
	 */
	private class MyAdapter extends BaseAdapter {
		private Context mContext;
		private JSONArray mData;
		private View.OnClickListener mOnClickListener;
		private AsyncImageLoader mAsyncImageLoader;
		private DecodeImageUtil mDecodeImgUtil;
		private WeiKanBitmapCache mImageCache;
		/**
		 * Cover ids with a download in flight, filled by downloadListener.onStart and emptied on
		 * error or finish, so loadImage does not start a second download for the same id.
		 */
		private List<String> mTasks;
		private MyApplication mApp;

		public MyAdapter(Context context, JSONArray datas,
				View.OnClickListener onClickListener) {
			mContext = context;
			mData = datas;
			mOnClickListener = onClickListener;
			mAsyncImageLoader = AsyncImageLoader.getInstance();
			mDecodeImgUtil = new DecodeImageUtil();
			mImageCache = WeiKanBitmapCache.getInstance();
			mTasks = new ArrayList<String>();
			mApp = (MyApplication) context.getApplicationContext();
			// Starts cover downloads for every item up front instead of waiting for rows to scroll
			// into view.
			reloadAllPic(datas);
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.length();
		}

		@Override
		public Object getItem(int position) {
			return mData == null ? null : mData.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView icon;
			TextView name;
			TextView desc;
			Button btn;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KLog.i(TAG, "RecommendAppListAct.MyAdapter.getView");
			ViewHolder holder;
			// A new row gets a holder and the shared click listener once. A recycled row reuses
			// both and only rebinds data.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.widget_recommend_app_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.btn = (Button) convertView
						.findViewById(R.id.btn_install);
				holder.btn.setOnClickListener(mOnClickListener);
				convertView.setTag(R.id.tag_index, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.tag_index);
			}

			JSONObject jsonItem = (JSONObject) getItem(position);
			String pic = getPicId(jsonItem);
			String appName = getAppName(jsonItem);
			String appDescr = getAppDescr(jsonItem);
			String pkg_name = getAppPackageName(jsonItem);
			int version = jsonItem.optInt("version");

			holder.name.setText(appName);
			holder.desc.setText(appDescr);
			// Overwrites the position tag on every bind, so a recycled button always reports its
			// current row.
			holder.btn.setTag(position);

			File cover = new File(mApp.getRecommendAppPicFolder(), pic + ".jpg");
			// An empty file counts as not yet downloaded and goes to loadImage.
			if (cover.exists() && cover.length() > 0) {
				bindFile2View(cover, holder.icon);
			} else {
				loadImage(pic, cover);
			}

			updateDownloadStatus(holder.btn, pkg_name, version, position);
			return convertView;
		}

		/**
		 * Removes from the raw value whatever non-empty substring TextUtils.getWildCardText
		 * returns. The three getters below apply the same rule to their own keys.
		 */
		private String getPicId(JSONObject jsonObj) {
			String pic = jsonObj.optString("pic");
			String picUrl = TextUtils.getWildCardText(pic);
			if (picUrl != null && picUrl.length() > 0) {
				pic = pic.replace(picUrl, "");
			}
			return pic;
		}

		private String getAppName(JSONObject jsonObj) {
			String appName = jsonObj.optString("app_name");
			String appNameUrl = TextUtils.getWildCardText(appName);
			if (appNameUrl != null && appNameUrl.length() > 0) {
				appName = appName.replace(appNameUrl, "");
			}
			return appName;
		}

		private String getAppDescr(JSONObject jsonObj) {
			String appDescr = jsonObj.optString("descr");
			String descrUrl = TextUtils.getWildCardText(appDescr);
			if (descrUrl != null && descrUrl.length() > 0) {
				appDescr = appDescr.replace(descrUrl, "");
			}
			return appDescr;
		}

		private String getAppPackageName(JSONObject jsonObj) {
			String packagename = jsonObj.optString("pkg_name");
			String nameUrl = TextUtils.getWildCardText(packagename);
			if (nameUrl != null && nameUrl.length() > 0) {
				packagename = packagename.replace(nameUrl, "");
			}
			return packagename;
		}

		/**
		 * True only when the package is in the installed map refreshed by getInstalledPackages.
		 */
		private boolean isAppInstalled(String packagename) {
			boolean result = false;
			if (packagename == null || packagename.length() == 0) {
				return result;
			}
			AppInfo appInfo = mInstalledPackages.get(packagename);
			if (appInfo != null) {
				result = true;
			}
			return result;
		}

		/**
		 * Needs an update only when the installed versionCode is lower than the item's "version"
		 * value. For example, installed 5 and offered 7 gives STATUS_BTN_UPDATE.
		 */
		private boolean isAppNeedUpdate(String packagename, int version) {
			boolean result = false;
			if (packagename == null || packagename.length() == 0) {
				return result;
			}
			AppInfo appInfo = mInstalledPackages.get(packagename);
			if (appInfo.getPackageName().equalsIgnoreCase(packagename)
					&& appInfo.getVersionCode() < version) {
				result = true;
			}
			return result;
		}

		/**
		 * For installed apps the button is either update or open, both enabled with the
		 * open-package background.
		 */
		private void updateDowloadBtn(String packagename, int version, Button v) {
			if (isAppNeedUpdate(packagename, version)) {
				v.setText("\u66f4\u65b0");
				v.setTag(R.id.tag_btn_status, STATUS_BTN_UPDATE);
			} else {
				v.setText("\u6253\u5f00");
				v.setTag(R.id.tag_btn_status, STATUS_BTN_OPEN);
			}
			v.setBackgroundResource(R.drawable.xbg_btn_open_package);
			v.setTextColor(mContext.getResources().getColor(R.color.white));
			v.setSelected(false);
			v.setEnabled(true);
		}

		/**
		 * Maps an internal download state to the button. PREPARED_INSTALL shows install only if
		 * the APK file exists, and otherwise falls back to the download label and status.
		 */
		private void updateDowloadBtn(int position, int downloadStatus, Button v) {
			JSONObject jsonItem = mRecommendApps.optJSONObject(position);
			String packagename = jsonItem.optString("pkg_name");

			File downloadFile = null;
			if (packagename != null && packagename.length()>0) {
				// The APK name is the package name with dots replaced by underscores, so "a.b.c"
				// becomes "a_b_c.apk" in the recommend-app folder. downloadApp and btnOnclick
				// build the same path.
				packagename = packagename.replaceAll("\\.", "_");
				downloadFile = new File(mApplication.getRecommendAppFolder()
						.getPath()
						+ "/"
						+ packagename + ".apk");
			}
			switch (downloadStatus) {
			case PREPARED_DOWNLOAD:
				v.setText("\u4e0b\u8f7d");
				v.setEnabled(true);
				v.setSelected(false);
				v.setBackgroundResource(R.drawable.xbg_btn_downloading);
				v.setTag(R.id.tag_btn_status, STATUS_BTN_PARAED_DOWNLOAD);
				v.setTextColor(mContext.getResources().getColor(R.color.white));
				break;
			case DOWNLOADING:
				v.setText("\u4e0b\u8f7d\u4e2d");
				v.setSelected(true);
				v.setEnabled(false);
				v.setTag(R.id.tag_btn_status, STATUS_BTN_DOWNLOADING);
				v.setBackgroundResource(R.drawable.xbg_btn_downloading);
				v.setTextColor(mContext.getResources().getColor(R.color.black));
				break;
			case PREPARED_INSTALL:
				if (downloadFile != null && downloadFile.exists()) {
					v.setText("\u5b89\u88c5");
					v.setEnabled(true);
					v.setSelected(false);
					v.setTag(R.id.tag_btn_status, STATUS_BTN_INSTALL);
					v.setBackgroundResource(R.drawable.xbg_btn_open_package);
					v.setTextColor(mContext.getResources().getColor(
							R.color.white));
				} else {
					v.setText("\u4e0b\u8f7d");
					v.setEnabled(true);
					v.setSelected(false);
					v.setBackgroundResource(R.drawable.xbg_btn_downloading);
					v.setTag(R.id.tag_btn_status, STATUS_BTN_PARAED_DOWNLOAD);
					v.setTextColor(mContext.getResources().getColor(
							R.color.white));
				}
				break;
			}
		}
		

		private void updateDownloadStatus(Button v, final String packagename,
				final int version,  int position) {
			
			// An installed app never shows download state, even if a download id is stored for its
			// package.
			if (isAppInstalled(packagename)) {
				updateDowloadBtn(packagename, version, v);
			} else {// if not installed, obtain status from the stored download id
				int downloadStatus = updateByDownloadId(packagename,position);
				updateDowloadBtn(position, downloadStatus, v);
			}
		}

		/**
		 * A stored id greater than zero takes precedence and is resolved through the system
		 * download status. Otherwise the in-memory state for this position is used, defaulting to
		 * PREPARED_DOWNLOAD.
		 */
		private int updateByDownloadId(String packagename,  int position) {
			int downloadStatus = PREPARED_DOWNLOAD;
			if (isStoreDownloadId(packagename)) {
				int status = 0;
				long downloadId = getStoreDownloadId(packagename);
				if (mDownloadMgr != null) {
					status = mDownloadMgr.queryStatus(downloadId);
				}
				downloadStatus = downloadStatus(status);
			} else {
				// no stored download id for this app, obtain status
				// from mDownloadStatus
				DownloadInfo downloadInfo = mDownloadStatus.get(position);
				if (downloadInfo != null) {
					downloadStatus = downloadInfo.getDownloadStatus();
				}
			}
			return downloadStatus;
		}

		// maps system download states (pending 1, running 2, paused 4,
		// successful 8, failed 16) to button states
		private int downloadStatus(int status) {
			// Any unlisted status, including 0 when there is no manager, stays PREPARED_DOWNLOAD.
			int downloadStatus = PREPARED_DOWNLOAD;
			switch (status) {
			case 1:
			case 2:
			case 4:
				downloadStatus = DOWNLOADING;
				break;
			case 8:
				downloadStatus = PREPARED_INSTALL;
				break;
			case 16:
				downloadStatus = PREPARED_DOWNLOAD;
				break;
			}
			return downloadStatus;
		}

		private boolean isStoreDownloadId(String packagename) {
			return RecommendAppPref.getDownloadId(mContext, packagename) > 0;
		}

		private long getStoreDownloadId(String packagename) {
			long downloadId = RecommendAppPref.getDownloadId(mContext,
					packagename);
			return downloadId;
		}

		/**
		 * Caches each decoded bitmap under its id and rebinds all rows, so getView picks it up
		 * from mImageCache.
		 */
		private DecodeImageUtil.OnDecodeListener mDecodeListener = new DecodeImageUtil.OnDecodeListener() {
			@Override
			public void onStart(String id) {
			}

			@Override
			public void onFinish(String id, Bitmap bmp) {
				if (bmp != null) {
					mImageCache.put(id, bmp);
					notifyDataSetChanged();
				}
			}
		};

		private void bindFile2View(File cover, ImageView coverView) {
			final String file = cover.getAbsolutePath();
			// The cache key is the MD5 of the file's absolute path, so the same cover file always
			// maps to the same cached bitmap.
			final String id = MD5.GenFromString(file);
			Bitmap bmp = mImageCache.get(id);
			if (bmp != null && !bmp.isRecycled()) {
				coverView.setImageBitmap(bmp);
			} else {
				// Shows a placeholder until the asynchronous decode finishes and mDecodeListener
				// triggers a rebind.
				coverView.setImageResource(R.drawable.thread_hall_programs_cover_image);
				mDecodeImgUtil.decodeRoundImage(id, file, mItemWidth,
						mItemWidth, mDecodeListener);
			}
		}

		/**
		 * Runs loadImage for every item; items whose cover file already has content are skipped
		 * there.
		 */
		private void reloadAllPic(JSONArray datas) {
			if (datas == null || datas.length() == 0) {
				return;
			}
			for (int i = 0; i < datas.length(); i++) {
				JSONObject jsonItem = datas.optJSONObject(i);
				String pic = getPicId(jsonItem);
				File cover = new File(mApp.getRecommendAppPicFolder(), pic
						+ ".jpg");
				loadImage(pic, cover);
			}
		}

		private void loadImage(String pic, File cover) {
			// Downloads when the file is missing, or when it is empty and no download for this id
			// is already tracked in mTasks.
			if (cover.exists() == false
					|| (cover.length() == 0 && mTasks.contains(pic) == false)) {
				mAsyncImageLoader.loadRecommendCover(pic, cover, downloadListener);
			}
		}
		
		private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

			@Override
			public void onStart(String identify) {
				mTasks.add(identify);
			}

			@Override
			public void onProgress(String identify, int progress) {
			}

			@Override
			public void onError(String identify, int error_code) {
				KLog.w("", "Download cover: " + identify + ";  error: "
						+ error_code);
				mTasks.remove(identify);
			}

			@Override
			public void onFinish(Bitmap imageBitmap, String target,
					String identify) {
				// Decodes the downloaded cover round and square at mItemWidth; the decode listener
				// then caches it and refreshes the list.
				mTasks.remove(identify);
				mDecodeImgUtil.decodeRoundImage(identify, target, mItemWidth,
						mItemWidth, mDecodeListener);
			}
		};
	}

	/* ========== Task ========== */
	private HttpRequestTask.HttpResultListener mMoreRequestListener = new HttpRequestTask.HttpResultListener() {

		@Override
		public void onFinish(int ret, JSONObject jsonObj) {
			// Ends the refresh indicator whatever the result.
			mListView.onRefreshComplete();
			// Only ret 0 with a non-empty body replaces the list. On failure the current rows stay
			// shown.
			if (ret == 0 && !JSONUtils.isEmpty(jsonObj)) {
				JSONArray jsonArray = jsonObj.optJSONArray("list");
				mRecommendApps = jsonArray;
				initData();
			} 
		}
	};

	/**
	 * Snapshot of one installed package, kept in mInstalledPackages.
	 */
	private class AppInfo {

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

		String appName;
		String packageName;
		String versionName;
		int versionCode;
	}

	private void getInstalledPackages() {
		if (mInstalledPackages != null) {
			mInstalledPackages.clear();
		}
		mPackageMgr = getPackageManager();
		List<PackageInfo> packages = getPackageManager()
				.getInstalledPackages(0);
		String appName;
		String packageName;
		String versionName;
		int versionCode;
		for (PackageInfo packageInfo : packages) {
			// System apps are left out, so a preinstalled package never shows as installed here.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				AppInfo appInfo = new AppInfo();
				appName = packageInfo.applicationInfo.loadLabel(
						getPackageManager()).toString();
				packageName = packageInfo.packageName;
				versionName = packageInfo.versionName;
				versionCode = packageInfo.versionCode;
				appInfo.setAppName(appName);
				appInfo.setPackageName(packageName);
				appInfo.setVersionName(versionName);
				appInfo.setVersionCode(versionCode);
				mInstalledPackages.put(packageName, appInfo);
			}
		}
	}

	/**
	 * Starts a download through AppDownloadManger and records its id three ways: id to position
	 * for the receiver, position to DOWNLOADING state for the button, and package to id in
	 * preferences for later sessions.
	 */
	private void downloadApp(JSONObject jsonItem, int position) {
		File app_download_folder = mApplication.getRecommendAppFolder();
		String url = jsonItem.optString("url");
		String title = jsonItem.optString("app_name");
		String package_name = jsonItem.optString("pkg_name");
		String mPath = app_download_folder.getPath();
		String fileName = title;
		if (package_name != null && package_name.length() > 0) {
			// Without a package name the file name falls back to the app title.
			fileName = package_name.replaceAll("\\.", "_");
		}
		Bundle bundle = new Bundle();
		bundle.putString("path", mPath);
		bundle.putString("url", url);
		bundle.putString("title", title);
		bundle.putString("package_name", fileName);

		long downloadId = 0;
		if (mDownloadMgr != null) {
			downloadId = mDownloadMgr.startDownload(bundle);
		}
		mDownloadAppTask.put(downloadId, position);
		DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setDownloadId(downloadId);
		downloadInfo.setDownloadStatus(DOWNLOADING);
		mDownloadStatus.put(position, downloadInfo);
		// An id of 0, when no manager is present, is stored too, but isStoreDownloadId ignores it
		// because it requires a value above zero.
		RecommendAppPref.storeDownloadId(this, package_name, downloadId);
		mAdapter.notifyDataSetChanged();
	}

	private BroadcastReceiver onComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// Handles only the download-complete broadcast, and only for ids started in this
			// activity.
			if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE")) {
				long downloadId = intent.getLongExtra(
						"extra_download_id", 0);
				Integer position = mDownloadAppTask.get(downloadId);
				if (position != null) {
					updateDownloadStatus(downloadId, position);
				}
			}
		}

		// Marks the row ready to install; updateDowloadBtn still checks that the APK file exists
		// before showing install.
		private void updateDownloadStatus(long downloadId, int position) {
			DownloadInfo downloadInfo = mDownloadStatus.get(position);
			downloadInfo.setDownloadId(downloadId);
			downloadInfo.setDownloadStatus(PREPARED_INSTALL);
			mDownloadStatus.remove(position);
			mDownloadStatus.put(position, downloadInfo);
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Opens the item URL in any activity that can view it, and falls back to the in-app
	 * MiniBrowser when none exists.
	 */
	private void openUrl4Browser(JSONObject jsonObj) {
		String url = jsonObj.optString("url");
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(this, MiniBrowser.class);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	}

	private void btnOnclick(JSONObject jsonItem, int position, int btnStatus) {
		switch (btnStatus) {
		case STATUS_BTN_PARAED_DOWNLOAD:
		case STATUS_BTN_UPDATE: {
			int sysBrowser = jsonItem.optInt("sys_browser");
			// A nonzero "sys_browser" value, or a missing download manager, sends both update and
			// download through the browser instead.
			if (sysBrowser == 0 && mDownloadMgr != null) {
				downloadApp(jsonItem, position);
			} else {
				openUrl4Browser(jsonItem);
			}
			String app_name = jsonItem.optString("app_name");
			InfocUtil.report_app_recommend(0, app_name, position, 0);
		}
			break;
		// Launches the installed app using the package manager set by getInstalledPackages just
		// before this call.
		case STATUS_BTN_OPEN: {
			String packagename = jsonItem.optString("pkg_name");
			String appName = jsonItem.optString("app_name");
			if (packagename != null && packagename.length() > 0) {
				Intent intent = mPackageMgr
						.getLaunchIntentForPackage(packagename);
				startActivity(intent);
			}
			InfocUtil.report_app_recommend(0, appName, position, 1);
		}
			break;
		// Opens the downloaded APK with the package-archive MIME type so the system installer
		// handles it; nothing happens if the file is gone.
		case STATUS_BTN_INSTALL:
			String packagename = jsonItem.optString("pkg_name");
			if (packagename != null && packagename.length() > 0) {
				String appName = jsonItem.optString("app_name");
				File downloadFile = null;
				if(packagename != null && packagename.length()>0){
					packagename = packagename.replaceAll("\\.", "_");
	                downloadFile = new File(mApplication.getRecommendAppFolder().getPath() +  "/"
	                        + packagename + ".apk");
				}else{
					downloadFile = new File(mApplication
	                        .getRecommendAppFolder().getPath()
	                        + "/"
	                        + appName
	                        + ".apk");
				}
				if (downloadFile.exists()) {
					Intent intent = new Intent();
					// NEW_TASK starts the installer in its own task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(downloadFile),
							"application/vnd.android.package-archive");
					startActivity(intent);
				}
			}
			break;
		}
	}
}
