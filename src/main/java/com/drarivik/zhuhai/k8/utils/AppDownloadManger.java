/*
 * Wraps the system download service to fetch an APK into a chosen folder, look up a download's
 * status by the id that enqueue returned, and turn that status into a short message. A receiver
 * can be registered for the platform's download-complete broadcast. Callers learn when a download
 * ends through that broadcast and read its result with queryStatus.
 */
package com.drarivik.zhuhai.k8.utils;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class AppDownloadManger {
	/**
	 * These keys name the Bundle entries; startDownload reads path, url, title and package_name.
	 */
	public static final String BUNDLE_PARAM_PATH = "path";
	public static final String BUNDLE_PARAM_URL  = "url";
	public static final String BUNDLE_PARAM_TITLE = "title";
	public static final String BUNDLE_PARAN_DESCR = "descr";
	public static final String BUNDLE_PARAN_PACKAGE = "package_name";
	
	private Context		   mContext;
	private DownloadManager mMgr;
	
	public AppDownloadManger(Context context) {
		mContext = context;
		// The service is fetched once here, and every enqueue and query goes through this
		// instance.
		mMgr  = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	public void registerReceiver(BroadcastReceiver receiver) {
		try {
			// The filter admits only download-complete broadcasts. Any exception is printed and
			// not rethrown, so the caller goes on.
			mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void unRegisterReceiver(BroadcastReceiver receiver) {
		try {
			// Android throws IllegalArgumentException when unregistering a receiver that is not
			// registered; it is caught and printed here.
			mContext.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the id from enqueue. queryStatus takes that id, and the completion broadcast also
	 * identifies the download by it.
	 */
	public long startDownload(Bundle bundle) {
		String path = bundle.getString(BUNDLE_PARAM_PATH);
		String url	= bundle.getString(BUNDLE_PARAM_URL);
		String title= bundle.getString(BUNDLE_PARAM_TITLE);
		
		String package_name = bundle.getString(BUNDLE_PARAN_PACKAGE);
		// the apk is saved as <path>/<package_name>.apk
		Uri uri= Uri.fromFile(new File(path + "/" + package_name + ".apk"));
		
		Request req = new Request(Uri.parse(url));
		// Both mobile and Wi-Fi are allowed, but roaming is not.
		req.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
		req.setAllowedOverRoaming(false);
		
		req.setShowRunningNotification(true);
		req.setVisibleInDownloadsUi(true);
		req.setMimeType("utf-8");
		req.setTitle(title);
		
		req.setDestinationUri(uri);
		
		return mMgr.enqueue(req);
	}
	
	/**
	 * Reads the status column of the first row. If no row matches the id, it returns 0, which
	 * matches no STATUS_ constant, so statusMessage maps it to "Unknown Information".
	 */
	public int queryStatus(long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		Cursor c = mMgr.query(query.setFilterById(id));
		int status = 0;
		if (c.moveToFirst()) {
			status = (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
		}
		// The cursor is closed whether or not a row was found.
		c.close();
		return status;
	}
	
	public String statusMessage(int status) {
		String message = "";
		switch(status) {
		case DownloadManager.STATUS_FAILED:
			message = "Download failed";
			break;
		case DownloadManager.STATUS_PAUSED:
			message = "Download paused";
			break;
		case DownloadManager.STATUS_PENDING:
			message = "Download pending";
			break;
		case DownloadManager.STATUS_RUNNING:
			message = "Download in progress!";
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			message = "Download finished";
			break;
		default:
			message = "Unknown Information";
			break;
		}
		return message;
	}
	
}
