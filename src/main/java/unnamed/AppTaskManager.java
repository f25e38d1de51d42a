/*
 * Singleton that tracks app downloads and the installed versions of packages, and derives an
 * AppInfo status code from them. The first getInstance call wires the manager to DownloadQueue
 * through a queue callback and to PackageMonitor through a PackageChangeListener. It then starts a
 * thread that fills installedVersions with non-system packages. Tasks are keyed by download URL in
 * tasks, and registered AppTaskListeners hear about added and removed tasks and added packages.
 * The single StateListener is read and replaced only while holding lock.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.drarivik.kingmob.bean.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class AppTaskManager {

	private static AppTaskManager instance = null;

	PackageManager packageManager;

	Context context;

	/**
	 * A zero-length array used only as the monitor that guards stateListener.
	 */
	byte[] lock = new byte[0];

	private DownloadQueue downloadQueue;

	private PackageListener packageObserver;

	private TaskCallback queueCallback;

	ArrayList listeners;

	StateListener stateListener;

	/**
	 * Maps a download URL to its TaskInfo; updateStatus looks tasks up by the same URL.
	 */
	final ConcurrentHashMap tasks = new ConcurrentHashMap();

	/**
	 * Maps a package name to its Integer version code. Filled by the install scan and by
	 * putInstalledVersion, and cleared per package on uninstall.
	 */
	final ConcurrentHashMap installedVersions = new ConcurrentHashMap();

	StatsReporter statsReporter;

	/**
	 * Only the first call does the wiring; later calls return the same instance and ignore their
	 * context.
	 */
	public static synchronized AppTaskManager getInstance(Context context) {
		if (null == instance) {
			instance = new AppTaskManager();
			// The application context is kept so that the singleton does not hold a reference to
			// an Activity.
			instance.context = context.getApplicationContext();
			instance.packageManager = instance.context.getPackageManager();
			instance.listeners = new ArrayList();
			instance.statsReporter = StatsReporter.getInstance();

			instance.downloadQueue = DownloadQueue.getInstance(instance.context);
			instance.queueCallback = new QueueCallbackImpl(instance);
			instance.downloadQueue.setCallback(instance.queueCallback);

			instance.packageObserver = new PackageChangeListener(instance);
			PackageMonitor monitor = PackageMonitor.getInstance(instance.context);
			PackageListener observer = instance.packageObserver;
			// The monitor's listener list is created if absent, and the contains check stops a
			// second registration of the same observer.
			if (monitor.listeners == null) {
				monitor.listeners = new ArrayList();
			}
			if (!monitor.listeners.contains(observer)) {
				monitor.listeners.add(observer);
			}

			// The scan runs on its own thread, so installedVersions can still be empty right after
			// getInstance. Until the scan fills it, checkUpdateStatus and flagIfUpgradable return
			// early.
			new InstalledScanThread(instance).start();
		}
		return instance;
	}

	private AppTaskManager() {

	}

	/**
	 * Null and duplicate listeners are rejected; the result is true only when the listener was
	 * added.
	 */
	public final boolean addListener(AppTaskListener listener) {
		return (listener == null || listeners.contains(listener)) ? false
				: (listeners.add(listener));
	}

	public final boolean removeListener(AppTaskListener listener) {
		return (listener == null) ? false : (listeners.remove(listener));
	}

	public final ConcurrentHashMap getInstalledVersions() {
		return installedVersions;
	}

	// 记录刚安装的包的版本号
	static void putInstalledVersion(AppTaskManager manager, String packageName) {
		// The PackageManager is fetched again if it is missing.
		if (manager.packageManager == null) {
			manager.packageManager = manager.context.getPackageManager();
		}
		if (manager.packageManager != null) {
			// Any lookup failure, such as an unknown package name, is swallowed, and the map is
			// left unchanged.
			try {
				int versionCode = manager.packageManager.getPackageInfo(packageName, 0).versionCode;
				manager.installedVersions.put(packageName, versionCode);
			} catch (Exception ex) {
			}
		}
	}

	final int getListenerCount() {
		// Returns -1 when there is no listener list, so callers that check for more than zero skip
		// notification.
		return (listeners == null) ? -1 : listeners.size();
	}

	// 扫描已安装的非系统应用，并通知状态监听者
	static void scanInstalledPackages(AppTaskManager manager) {
		if (manager.packageManager == null) {
			manager.packageManager = manager.context.getPackageManager();
		}
		if (manager.packageManager != null) {
			List<PackageInfo> installedPackages = manager.packageManager.getInstalledPackages(0);
			if (installedPackages != null) {
				for (PackageInfo packageInfo : installedPackages) {
					// 跳过系统应用
					if ((packageInfo.applicationInfo.flags & 1) <= 0) {
						// Only packages with flag bit 1 (ApplicationInfo.FLAG_SYSTEM) clear are
						// recorded.
						manager.installedVersions.put(packageInfo.packageName, packageInfo.versionCode);
					}
				}
				// The listener is read under lock, so setStateListener or clearStateListener
				// cannot swap it during the call.
				synchronized (manager.lock) {
					if (manager.stateListener != null) {
						manager.stateListener.onStateChanged();
					}
					return;
				}
			}
		}
	}

	/**
	 * Resets status to 140 and then raises it to 144 only when the installed version is lower. For
	 * example, installed 3 and offered 5 gives 144, while installed 5 or not installed stays 140.
	 */
	public final void checkUpdateStatus(AppInfo info) {
		if (info != null) {
			info.status = 140;
			if (installedVersions == null || installedVersions.size() == 0) {
				return;
			}
			Integer installedVersionHolder = (Integer) installedVersions
					.get(info.packageName);
			if (installedVersionHolder != null
					&& installedVersionHolder.intValue() < info.versionCode) {
				info.status = 144;
			}
		}
	}

	/**
	 * Unlike checkUpdateStatus, this never resets status and only raises it to 144.
	 */
	public final void flagIfUpgradable(AppInfo info) {
		if (info == null || installedVersions == null
				|| installedVersions.size() == 0) {
			return;
		}
		Integer installedVersionHolder = (Integer) installedVersions
				.get(info.packageName);
		if (installedVersionHolder != null
				&& installedVersionHolder.intValue() < info.versionCode) {
			info.status = 144;
		}
	}

	/**
	 * The rules apply in order. A live task's status and progress are copied and returned.
	 * Otherwise a stale 141 is recomputed. Then the installed version gives 144 (lower, and only
	 * from 140), 143 (equal or newer) or 140 (absent). Finally an existing APK file overrides
	 * everything with 142. For example, installed 5, offered 5 and an APK present gives 142.
	 */
	public final void updateStatus(AppInfo info) {
		if (TextUtils.isEmpty(info.downloadUrl) || TextUtils.isEmpty(info.packageName)) {
			return;
		}
		TaskInfo task = getTask(info.downloadUrl);
		// 如果有下载任务遍历缓存就能找到
		if (task != null) {
			info.status = task.info.status;
			info.downloading = task.info.downloading;
			info.progress = task.info.progress;
			return;
		}
		if (info.status == 141) {
			checkUpdateStatus(info);
			info.downloading = false;
			info.progress = 0;
		}
		// 已经安装
		Integer versionHolder = (Integer) installedVersions.get(info.packageName);
		if (versionHolder != null) {
			if (versionHolder.intValue() < info.versionCode) {
				if (info.status == 140) {
					info.status = 144;
				}
			} else {
				info.status = 143;
			}
		} else {
		// 并非已经安装
			info.status = 140;
		}
		if (apkExists(info.packageName)) {
		// 已经下载完成
			info.status = 142;
		}
	}

	/**
	 * The task is stored before enqueue, so a DownloadException can remove it again. Listeners are
	 * told only after the enqueue succeeds.
	 */
	public final void startDownloadWithCallback(AppInfo info,
			ReportCallback callback, int reportType) {
		markPending(info);

		TaskInfo task = new TaskInfo();
		task.callback = callback;
		task.info = info;
		tasks.put(info.downloadUrl, task);

		// The APK is saved as packageName + ".apk" under the directory from
		// PathUtil.getPath(null).
		DownloadTask target = new DownloadTask(info.downloadUrl, info.name, "", info.packageName
				+ ".apk", info.packageName, PathUtil.getPath((String) null));
		target.appInfo = info;
		target.reportType = reportType;

		try {
			downloadQueue.enqueue(target);
			if (getListenerCount() > 0) {
				// Iterating backwards lets a listener remove itself during its callback without
				// another listener being skipped.
				for (int i = listeners.size() - 1; i >= 0; i--) {
					AppTaskListener listener = (AppTaskListener) listeners.get(i);
					if (listener != null) {
						listener.onTaskAdded(task);
					}
				}

				statsReporter.reportStart(info, callback);
			}
		} catch (DownloadException e) {
			// On enqueue failure, the task is dropped, the failure is reported and the error is
			// shown; the exception is not rethrown.
			tasks.remove(info.downloadUrl);
			if (statsReporter != null) {
				statsReporter.reportFailure(task.info, false);
			}

			e.showError(context);
		}
	}
	
	/**
	 * Unlike startDownloadWithCallback, this stores the task only after the enqueue succeeds, so a
	 * failure leaves nothing to remove, and no report callback is attached.
	 */
	public final void startDownloadWithStatus(AppInfo info, int reportType) {
		markPending(info);

		TaskInfo task = new TaskInfo();
		task.info = info;

		DownloadTask target = new DownloadTask(info.downloadUrl, info.name, "", info.packageName
				+ ".apk", info.packageName, PathUtil.getPath((String) null));
		target.appInfo = info;
		target.reportType = reportType;

		try {
			downloadQueue.enqueue(target);

			// update the installed app db
			InstalledAppDb db = InstalledAppDb.getInstance(context);
			// Records the package with status 141, set by markPending. PackageChangeListener later
			// treats a recorded package as one installed through these downloads.
			db.put(info.packageName, info.status);

			tasks.put(info.downloadUrl, task);

			if (getListenerCount() > 0) {
				for (int i = listeners.size() - 1; i >= 0; i--) {
					AppTaskListener listener = (AppTaskListener) listeners.get(i);
					if (listener != null) {
						listener.onTaskAdded(task);
					}
				}
			}
		} catch (DownloadException e) {
			if (statsReporter != null) {
				statsReporter.reportFailure(task.info, false);
			}

			e.showError(context);
		}
	}

	/**
	 * Shows a toast when there is no network; otherwise it enqueues a fixed daemon package
	 * download. An enqueue failure is ignored here.
	 */
	public static void installDaemon(Context context) {
		if (!PathUtil.isNetworkAvailable(context)) {
			Toast.makeText(
					context,
					ResourceHelper.getResourceId(
							context, "kmob_connect_net_tips"),
					Toast.LENGTH_SHORT).show();
			return;
		}
		String daemonPackage = "com.drarivik.ShouJiKong.AndroidDaemon";

		DownloadTask target = new DownloadTask(
				"https://dl.vendor.example/release/daemon.apk",
				"\u5e94\u7528\u5b88\u62a4", "", daemonPackage + ".apk",
				daemonPackage, PathUtil.getPath((String) null));
		try {
			DownloadQueue.getInstance(context).enqueue(target);
		} catch (DownloadException e) {

		}
	}

	/**
	 * Maps four internal error codes to report codes; any other code gives -1. For example, 113
	 * gives 5004.
	 */
	public static int mapErrorCode(int errorCode) {
		int result = -1;
		if (110 == errorCode) {
			result = 5000;
		} else if (111 == errorCode) {
			result = 5001;
		} else if (115 == errorCode) {
			result = 5002;
		} else if (113 == errorCode) {
			result = 5004;
		}
		return result;
	}

	/**
	 * Sets status 141, zero progress and the downloading flag before the task is queued.
	 */
	private static void markPending(AppInfo info) {
		info.status = 141;
		info.progress = 0;
		info.downloading = true;
	}

	/**
	 * Cancels in the queue first. Listeners are told only when a task for that URL was being
	 * tracked.
	 */
	public final void cancelDownload(AppInfo task) {
		downloadQueue.cancel(task.downloadUrl);

		TaskInfo taskInfo = (TaskInfo) tasks.remove(task.downloadUrl);
		if (taskInfo != null) {
			if (listeners != null) {
				for (int i = listeners.size() - 1; i >= 0 ; i--) {
					AppTaskListener listener = (AppTaskListener) listeners.get(i);
					if (listener != null) {
						listener.onTaskRemoved(taskInfo);
					}
				}
			}

		}
	}

	/**
	 * Deletes through FileUtil2 with the context, unlike deleteApkFile, which calls File.delete
	 * directly.
	 */
	public final void deleteApk(AppInfo info) {
		String savePath = PathUtil.getPath(info.packageName);
		File file = new File(savePath);
		FileUtil2.deleteFile(file, context);
	}

	/**
	 * Synchronized on the manager, though other methods read tasks directly.
	 */
	private synchronized TaskInfo getTask(String url) {
		return (TaskInfo) tasks.get(url);
	}

	/**
	 * Notifies listeners in reverse order, like the task notifications.
	 */
	static void notifyPackageAdded(AppTaskManager manager, String packageName) {
		int count = manager.getListenerCount();
		if (count > 0) {
			for (int i = count - 1; i >= 0; i--) {
				AppTaskListener listener = (AppTaskListener) manager.listeners.get(i);
				if (listener != null) {
					listener.onPackageAdded(packageName);
				}
			}
			return;
		}
	}

	static void deleteApkFile(String packageName) {
		File file = new File(PathUtil.getPath(packageName));
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * updateStatus uses this to set status 142.
	 */
	public static boolean apkExists(String packageName) {
		return new File(PathUtil.getPath(packageName)).exists();
	}

	public final void setStateListener(StateListener stateListener) {
		synchronized (this.lock) {
			this.stateListener = stateListener;
		}
	}

	public final void clearStateListener() {
		synchronized (this.lock) {
			this.stateListener = null;
		}
	}
}
