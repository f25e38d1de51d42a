/*
 * Keeps AppTaskManager in step with package events. On removal it drops the version entry. On
 * install it records the version and notifies listeners; for packages that InstalledAppDb has a
 * record for, it also deletes the downloaded APK and reports the install.
 */
package unnamed;

import android.text.TextUtils;

final class PackageChangeListener implements PackageListener {
	final AppTaskManager owner;

	PackageChangeListener(AppTaskManager taskManager) {
		owner = taskManager;
	}

	@Override
	public final void onPackageRemoved(String packageName) {
		// 卸载
		owner.installedVersions.remove(packageName);
	}

	@Override
	public final void onPackageAdded(String packageName) {
		// Returns without work when the package name is empty or the manager has no context.
		if (TextUtils.isEmpty(packageName) || (owner.context == null)) {
			return;
		}

		AppTaskManager.putInstalledVersion(owner, packageName);
		AppTaskManager.notifyPackageAdded(owner, packageName);

		// 只处理数据库中有记录的包
		if (-1 != InstalledAppDb.getInstance(owner.context).getStatus(packageName)) {
			// The APK file is no longer needed once the package is installed.
			AppTaskManager.deleteApkFile(packageName);

			// The install is reported with its type only when DownloadQueue holds a pending type
			// for this package.
			if (DownloadQueue.pendingTypes.get(packageName) != null){
				InstallReporter.report(owner.context, 	
					((Integer)DownloadQueue.pendingTypes.get(packageName)).intValue());
			}
			if (owner.statsReporter != null) {
				owner.statsReporter.reportInstalled(packageName);
			}
		}
	}
}
