/*
 * Application subclass that exposes itself through a static instance, hands out named
 * SharedPreferences, keeps a persistent user GUID and resolves the app's writable folders.
 * initialize is not called from onCreate here; it must be called explicitly, and it sets the log
 * level, binds StateService, creates the GUID and installs CrashHandler. Most folder getters hang
 * off a root chosen by getRootDir, which parses the output of the mount command and falls back
 * through fat mounts, fuse mounts, external storage and an app-private dir. The root is cached in
 * mPrivateRootDir, and each mount scan also leaves the last fat and fuse mount points in
 * mPrivateFatDir and mPrivateFuseDir.
 */
package com.drarivik.zhuhai.k8;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;

import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.string.StringUtil;
import com.drarivik.zhuhai.k8.service.StateBinder;
import com.drarivik.zhuhai.k8.service.StateService;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class MyApplication extends Application {
	// Description: the vars below declared for saving files in particular folders;
	private static final String CACHE_FOLDER = ".cache";
	private static final String OFFLINE_VIDEO_FOLDER = "videos";
	private static final String ROOT_FOLDER = "weikan";
	/**
	 * ROOT_FOLDER and SAVE_AS_FOLDER share the same name, so getSaveAsFolder yields a weikan
	 * folder nested inside the weikan root.
	 */
	private static final String SAVE_AS_FOLDER = "weikan";
	private static final String STORAGE_FOLDER = "storage";
	private static final String UPDATE_FOLDER = "update";


	/**
	 * These two strings serve both as substrings searched for in each mount output line and as the
	 * keys of the map that getMountedPaths returns.
	 */
	private String MOUNT_FAT = "fat";
	private String MOUNT_FUSE = "fuse";
	private StateBinder mStateService;
	/**
	 * Becomes true only once the connection delivers a StateBinder and false again on disconnect;
	 * bindStateService and unbindStateService both consult it.
	 */
	private boolean hasBind = false;
	/**
	 * Set in the constructor, so Instance() returns null until the platform has created the
	 * Application object.
	 */
	private static MyApplication mAppInstance;
	private int closeActionCount = 0;
	private int mNotifTipsCount = 0;
	private boolean mAppInitialized = false;

	public MyApplication() {
		mAppInstance = this;
	}

	public static MyApplication Instance() {
		return mAppInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		InfocUtil.report_startup(0);
		MobclickAgent.onResume(this);
		KLog.i("SVRState", "MyApplication.onCreate()");
	}

	/**
	 * 获取当前状态Settings
	 * @return SharedPreferences
	 */
	public SharedPreferences getStatePref() {
		SharedPreferences pref = getSharedPreferences("_cur_state", Context.MODE_PRIVATE);
		return pref;
	}
	public SharedPreferences getCheckUpdatePref() {
		SharedPreferences pref = getSharedPreferences("check_update_pref", Context.MODE_PRIVATE);
		return pref;
	}
	public SharedPreferences getServerStatePref() {
		SharedPreferences pref = getSharedPreferences("_server_state", Context.MODE_PRIVATE);
		return pref;
	}
	
	
	public SharedPreferences getConfigPref() {
		SharedPreferences pref = getSharedPreferences("_config_pref", Context.MODE_PRIVATE);
		return pref;
	}
	public SharedPreferences getFavoritePref() {
		SharedPreferences pref = getSharedPreferences("_favorite_pref", Context.MODE_PRIVATE);
		return pref;
	}

	/**
	 * 获取用户唯一标识
	 * @return String
	 */
	public String getAppGUID() {
		return generateUserGUIDIfNeed();
	}

	/**
	 * 是否首次启动，首次调用后清除标记
	 * @return Boolean
	 */
	public boolean isFirstStartup() {

		// Reading and clearing the flag happen in one call, so only the first call ever made on an
		// install returns true; every later call, even in the same run, returns false.
		SharedPreferences pref = getSharedPreferences("_is_first_startup",
				Context.MODE_PRIVATE);

		boolean isFirstStartup = pref.getBoolean("is_first_startup", true);

		if (isFirstStartup) {
			SharedPreferences.Editor _editor = pref.edit();
			_editor.putBoolean("is_first_startup", false);
			// commit writes synchronously, so the cleared flag is stored before the method
			// returns.
			_editor.commit();
		}

		return isFirstStartup;
	}

	/**
	 * 初始化系统
	 */
	public void initialize() {
		initLogger();
		// bindService connects asynchronously, so getStateService can still return null right
		// after initialize returns; mStateService is filled in later by onServiceConnected.
		bindStateService();
		generateUserGUIDIfNeed();
		registerWeiKanCrashHandler();

		// Set only after all four steps have finished, so an exception from any of them leaves
		// hasInitialized returning false.
		mAppInitialized = true;
	}
	
	/**
	 * 是否已经初始化
	 * @return boolean
	 */
	public boolean hasInitialized() {
		return mAppInitialized;
	}
	
	public boolean canShowGuide() {
			return false;	
	}
	private static final String CRASH_REPORT_FOLDER = "crash";

	/**
	 * 获取存放crash日志的目录
	 * @return File
	 */
	public File getCrashFileDir() {
		// getDir creates the folder in the app's private data area when it is absent; CrashHandler
		// writes its .crh files here.
		File crash_dir = getDir(CRASH_REPORT_FOLDER, Context.MODE_PRIVATE);
		if (!crash_dir.exists()) {
			crash_dir.mkdirs();

		}
		return crash_dir;
	}
	private File mPrivateRootDir;
	private File mPrivateFuseDir;
	private File mPrivateFatDir;
	
	// ---------------------------------------------------------------------------------
	// Description: 获得所有可写的目录
	// ---------------------------------------------------------------------------------
	public File getRootDir() {
		// Each call reruns the mount command and overwrites mPrivateRootDir; the folder getters
		// call this only while mPrivateRootDir is still null.
		mPrivateRootDir = Environment.getExternalStorageDirectory();
		HashMap<String, ArrayList<String>> tmpMountPath = getMountedPaths();
		ArrayList<String> mountFat = tmpMountPath.get(MOUNT_FAT);
		ArrayList<String> mountFuse = tmpMountPath.get(MOUNT_FUSE);
		// Neither list can be null here, because getMountedPaths puts both into the map on every
		// path, including when the command fails to start.
		if( mountFat.size()>0 ){
			String filePath = mountFat.get(0);
			mPrivateRootDir = new File(filePath);
		}
		// Starting from external storage, the candidate is replaced by the first fat mount if
		// there is one; the first fuse mount is tried only when that candidate is not writable.
		if (!mPrivateRootDir.canWrite() && mountFuse.size() > 0) {
			String filePath = mountFuse.get(0);
			mPrivateRootDir = new File(filePath);
		}
		// If still not writable, external storage is checked again, and otherwise the app-private
		// getDir folder is used as is, with no ROOT_FOLDER child appended.
		if (!mPrivateRootDir.canWrite()) {
			mPrivateRootDir = Environment.getExternalStorageDirectory();
			if (!mPrivateRootDir.canWrite()) {
				mPrivateRootDir = getDir(ROOT_FOLDER, Context.MODE_PRIVATE);
			} else {
				mPrivateRootDir = new File(mPrivateRootDir, ROOT_FOLDER);
			}
		} else {
			mPrivateRootDir = new File(mPrivateRootDir, ROOT_FOLDER);
		}
		if (!mPrivateRootDir.exists()) {
			mPrivateRootDir.mkdirs();
		}
		return mPrivateRootDir;
	}


	/**
	 * Description: 获得内卡和外卡
	 *
	 * @return 返回所有可能的挂在地方
	 */
	private HashMap<String, ArrayList<String>> getMountedPaths() {
		HashMap<String, ArrayList<String>> mount = new HashMap<String, ArrayList<String>>();
		ArrayList<String> mountFat = new ArrayList<String>();
		ArrayList<String> mountFuse = new ArrayList<String>();
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;
		try {
			proc = runtime.exec("mount");
		} catch (IOException e1) {
			e1.printStackTrace();
			// When the mount command cannot be started, both lists come back empty and
			// updatePathFromResult is skipped, so getRootDir stays with external storage.
			mount.put(MOUNT_FAT, mountFat);
			mount.put(MOUNT_FUSE, mountFuse);
			return mount;
		}
		InputStream is = proc.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		String line;
		BufferedReader br = new BufferedReader(isr);
		try {
			// Lines mentioning secure or asec are dropped first; a line containing both fat and
			// fuse counts only as fat.
			while ((line = br.readLine()) != null) {
				if (line.contains("secure"))
					continue;
				if (line.contains("asec"))
					continue;
				// The mount point is taken as the second space-separated column; for example,
				// "/dev/block/vold/179:1 /mnt/sdcard vfat rw 0 0" matches fat through "vfat" and
				// adds /mnt/sdcard.
				if (line.contains(MOUNT_FAT)) {
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						mountFat.add(columns[1]);
						// Overwritten on each match, so mPrivateFatDir ends up as the weikan child
						// of the last fat mount seen, and mPrivateFuseDir likewise for fuse; the
						// logged canWrite checks that child path.
						mPrivateFatDir = new File(columns[1]);
						mPrivateFatDir = new File(mPrivateFatDir,
								ROOT_FOLDER);
						KLog.i("MyApplication",
								"SD3 tf card:"+columns[1]+"--"+mPrivateFatDir.canWrite() );
					}
				} else if (line.contains(MOUNT_FUSE)) {
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						mountFuse.add(columns[1]);
						mPrivateFuseDir = new File(columns[1]);
						mPrivateFuseDir = new File(mPrivateFuseDir,
								ROOT_FOLDER);
						KLog.i("MyApplication",
								"SD3 internal:"+columns[1]+"--"+mPrivateFuseDir.canWrite() );
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mount.put(MOUNT_FAT, mountFat);
		mount.put(MOUNT_FUSE, mountFuse);
		// The two lists are edited in place, so the map returned below already holds the adjusted
		// lists.
		updatePathFromResult(mount);
		return mount;
	}

	/**
	 * Acts only when there are at least two fat mounts and one of them equals the external storage
	 * path. A non-matching fat entry is moved to the fuse list while that list is empty, other
	 * non-matching ones reached by the loop are removed, and the external storage path is appended
	 * at the end of the fat list.
	 */
	private void updatePathFromResult(HashMap<String, ArrayList<String>> mount) {
		ArrayList<String> mountFat = mount.get(MOUNT_FAT);
		ArrayList<String> mountFuse = mount.get(MOUNT_FUSE);
		// getExternalStorageDirectory 获得的路径包含在fat的路径中就认为
		// 可以更新外部是可用的
		if (mountFat != null && mountFat.size() > 1
				&& mountFat.contains(Environment.getExternalStorageDirectory()
				.toString())) {
			for (int i = 0; i < mountFat.size(); ++i) {
				if (!mountFat
						.get(i)
						.trim()
						.equalsIgnoreCase(
								Environment.getExternalStorageDirectory()
										.toString())
						&& mountFuse.size() == 0) {
					mountFuse.add(mountFat.get(i));
					mountFat.remove(i);
				} else if (!mountFat
						.get(i)
						.trim()
						.equalsIgnoreCase(
								Environment.getExternalStorageDirectory()
										.toString()) && mountFuse.size() > 0) {
					mountFat.remove(i);
				}
			}
			mountFat.add(Environment.getExternalStorageDirectory().toString());
		}
	}

	/**
	 * 获取已下载的缓存文件的目录
	 * @return File
	 */
	public File getStorageFolder() {
		// Reuses the cached root when present, so the mount command runs only for the first folder
		// lookup in the process; mount changes after that are not picked up.
		File root = mPrivateRootDir;
		if (root == null) {
			root = getRootDir();
		}

		File storage = new File(root, STORAGE_FOLDER);
		if (!storage.exists()) {
			storage.mkdirs();
		}
		return storage;
	}

	/**
	 * 获取正在下载缓存文件的目录
	 * @return File
	 */
	public File getCacheFolder() {
		File root = mPrivateRootDir;
		if (root == null) {
			root = getRootDir();
		}

		File cache = new File(root, CACHE_FOLDER);
		if (!cache.exists()) {
			cache.mkdirs();
		}
		return cache;
	}

	/**
	 * 获取更新目录
	 * @return File
	 */
	public File getUpdateFolder() {
		File root = mPrivateRootDir;
		if (root == null) {
			root = getRootDir();
		}

		File update = new File(root, UPDATE_FOLDER);
		if (!update.exists()) {
			update.mkdirs();
		}
		return update;
	}

	/**
	 * 获取离线video目录-外部
	 * @return
	 */
	public File getOfflineVideoFolder() {
		File root = mPrivateRootDir;
		if (root == null) {
			root = getRootDir();
		}

		File cache = new File(root, OFFLINE_VIDEO_FOLDER);
		if (!cache.exists()) {
			cache.mkdirs();
		}
		return cache;
	}

	/**
	 * 获取离线video目录-内部
	 * @return
	 */
	public File getOfflineVideoInternalFolder() {
		// Takes mPrivateFuseDir as left by the last mount scan, without starting a scan itself and
		// without creating the folder.
		File root = mPrivateFuseDir;
		File cache = new File(root, OFFLINE_VIDEO_FOLDER);
		return cache;
	}

	/**
	 * 获取帐号下载文件存放根目录
	 * @return
	 */
	public File getSaveAsFolder() {
		File root = mPrivateRootDir;
		if (root == null) {
			root = getRootDir();
		}

		File storage = new File(root, SAVE_AS_FOLDER);
		if (!storage.exists()) {
			storage.mkdirs();
		}
		return storage;
	}
	
	public File getRecommendAppPicFolder() {
		return getSpecialCache("pic_recommend_app");
	}

	public File getRecommendAppFolder() {
		return getSpecialCache("download_app");
	}

	public File getAdImageFolder() {
		return getSpecialCache("pic_ad_image");
	}
	public File getProgramDetailsCoverFolder() {
		return getSpecialCache("pic_program_details_cover");
	}
	public File getLiveLogoFolder()
	{
		return getSpecialCache("pic_live_logo");
	}

	public File getRecentlyProgramPicCoverFolder()
	{
		return getSpecialCache("pic_recently_recommend_cover");
	}
	public File getRecommendPicCoverFolder()
	{
		return getSpecialCache("pic_recommend_cover");
	}
	public File getRecommendPicFolder()
	{
		return getSpecialCache("pic_recommend");
	}

	public File getPlayingSnapshotFolder()
	{
		return getSpecialCache("pic_playing_snapshot");
	}


	public File getChannelFlagFolder()
	{
		return getSpecialCache("pic_channel_flag");
	}
	/**
	 * 获得特定的一个缓存目录
	 * @param img_size 指定缓存的图片尺寸
	 * @return 文件夹
	 */
	public File getCollectionImgFolder(CONST.PIC_SIZE img_size) {
		// The folder name carries the enum constant's name; for example, a constant named MID
		// would give pic_collection_MID.
		return getSpecialCache("pic_collection_"+img_size.name());
	}

	public File getPicCacheFolder(CONST.PIC_SIZE img_size) {
		return getSpecialCache("pic_"+img_size.name());
	}

	public File getHeadImgFolder(CONST.PIC_SIZE img_size) {
		return getSpecialCache("headimg_"+img_size.name());
	}

	/**
	 * 获得特定的一个缓存目录
	 * @param folder 缓存目录下的子目录名
	 * @return
	 */
	private File getSpecialCache(String folder) {
		// Every image folder from the getters above lives under getCacheFolder, as
		// root/.cache/folder, and is created on first request.
		File cache = new File(getCacheFolder(), folder);
		if (!cache.exists()) {
			cache.mkdirs();
		}
		return cache;
	}


	
	/**
	 * These counters are plain fields, so they live only in memory and start again from zero when
	 * the process restarts.
	 */
	public void setCloseActionCount(){
			closeActionCount++;
	}
	
	public int getCloseActionCount(){
		return closeActionCount;
	}

	public void setNotifiCount(){
		mNotifTipsCount++;
	}

	public int getNotifiCount(){
		return mNotifTipsCount;
	}

	public void clearNotifiCount(){
		mNotifTipsCount = 0;
	}

	/**
	 * 获得版本更新地址
	 * @return
	 */
	private String mUpdateURL;

	/**
	 * The URL and its three-digit random rnd value are built once and then cached, so every call
	 * within one process returns the same string.
	 */
	public String getUpdateURL() {
		if (mUpdateURL == null) {
			mUpdateURL = String.format("%s?rnd=%s",
					"https://dl.weikan.example/android/update/updateinfo.xml",
					StringUtil.randomNumericString(3));
		}
		return mUpdateURL;
	}

	/**
	 * 是否是高分辨率
	 * @return
	 */
	public boolean isHighResolution() {
		// Uses the shorter screen side, so orientation does not matter; for example, 480x800
		// counts as high resolution and 320x480 does not.
		return Math.min(PhoneUtil.Screen.width, PhoneUtil.Screen.height) >= 480;
	}

	/**
	 * 获得播放状态管理服务
	 * @Return StateBinder对象
	 */
	public StateBinder getStateService() {
		return mStateService;
	}

	public void unbindStateService() {
		if (hasBind) {
			unbindService(mConnection);
		}
	}
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			KLog.i("SVRState", "与 Service 建立连接 : " + className);
			// A binder of any other type is ignored, leaving hasBind false so that a later
			// bindStateService call binds again.
			if (service instanceof StateBinder) {
				mStateService = (StateBinder) service;
				mStateService.run();
				hasBind = true;
			}
		}

		public void onServiceDisconnected(ComponentName className) {

			KLog.i("SVRState", "断开 Service 连接: " + className);
			hasBind = false;
			mStateService = null;
		}
	};

	// ---------------------------------------------------------------------------------
	// Description: private methods for procedure of initialization.0
	// ---------------------------------------------------------------------------------
	private void bindStateService() {
		// hasBind turns true only in onServiceConnected, so this guard stops a new bind only once
		// a connection has actually arrived.
		if (!hasBind) {
			// 启动服务
			bindService(new Intent(this, StateService.class),
					mConnection, Context.BIND_AUTO_CREATE);

		} 
	}

	private void initLogger() {
		// Either every level is logged (VERBOSE) or only assertions are (ASSERT), depending on
		// CONST.canLogable().
		KLog.setLevel(CONST.canLogable()? android.util.Log.VERBOSE : android.util.Log.ASSERT );
	}

	private String generateUserGUIDIfNeed() {
		SharedPreferences pref = getSharedPreferences(
				"_guid", Context.MODE_PRIVATE);
		String guid = pref.getString("guid", null);
		if ((guid == null) || (guid.length() == 0)) {
			// A random UUID with hyphens removed, giving 32 hex characters; once committed, this
			// and getAppGUID return the same value on every later call.
			guid = UUID.randomUUID().toString().replace("-", "");
			SharedPreferences.Editor _editor = pref.edit();
			_editor.putString("guid", guid);
			_editor.commit();
		}
		return guid;
	}

	/**
	 * Description: 注册crash监控
	 */
	private void registerWeiKanCrashHandler() {
		// Reuses the process-wide CrashHandler instance; setup hands it this Application as the
		// context it later needs to schedule the restart alarm.
		CrashHandler crashUEH = CrashHandler.Instance();
		crashUEH.setup(this);
	}

	// ---------------------------------------------------------------------------------
	// Description: end private methods for initialization.0
	// ---------------------------------------------------------------------------------
}
