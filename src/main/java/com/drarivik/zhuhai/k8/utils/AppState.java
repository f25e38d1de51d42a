/*
 * Keeps one process-wide record of whether the app is in the foreground, applied only after the
 * reported value has held for 500 ms. When a change is confirmed, going to the foreground resumes
 * the state service and calls the video manager helper's stop-foreground method. Going to the
 * background pauses the service and calls the start-foreground method.
 */
package com.drarivik.zhuhai.k8.utils;

import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager;
import com.drarivik.zhuhai.k8.service.DownloadServiceMgr;
import com.drarivik.zhuhai.k8.service.StateBinder;

import java.util.Timer;
import java.util.TimerTask;

public class AppState {
	
	private boolean bAppIsFore;
	private boolean mCurAppIsFore;
	
	private static AppState mInstance;
	
	private Timer mTimer;

	private AppState() {
		
	}
	
	public static synchronized AppState Instance() {
		if (mInstance == null) {
			mInstance = new AppState();
		}
		return mInstance;
	}
	
	public void setAppFore(boolean bFore) {
		mCurAppIsFore = bFore;
		// Each call cancels the pending task, so only the last value within 500 ms counts.
		// Example: true, then false 200 ms later. The first task is cancelled and only the check
		// for false runs.
		if (null != mTimer) {
			mTimer.cancel();
			mTimer.purge();
		}
		mTimer = new Timer();
		// apply the state change only after it has been stable for 500 ms
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the Timer's thread, not the caller's. It acts only when the stored state
				// differs, so repeated equal values do nothing.
				if (bAppIsFore != mCurAppIsFore) {
					if (mCurAppIsFore) {
						restartTimer();
					} else {
						stopTimer();
					}					
					bAppIsFore = mCurAppIsFore;
				}				
			}
		}, 500);		
	}
	
	/**
	 * Returns the confirmed state, which can trail setAppFore by up to 500 ms.
	 */
	public boolean isFore() {
		return bAppIsFore;
	}
	
	private void stopTimer() {
		MyApplication app = MyApplication.Instance();
		StateBinder ss = app.getStateService();
		if (null != ss) {
			ss.pause();
		}
		IOfflineVideoManager mVideoMgr = DownloadServiceMgr.getInstance().getOfflineVideoManager();
		OfflineVideoMgrHelper.startForegroundCompatWhenRequired( mVideoMgr);
	}
	
	private void restartTimer() {
		MyApplication app = MyApplication.Instance();
		StateBinder ss = app.getStateService();
		if (null != ss) {
			ss.resume();
		}
		IOfflineVideoManager mVideoMgr = DownloadServiceMgr.getInstance().getOfflineVideoManager();
		OfflineVideoMgrHelper.stopForegroundCompat(mVideoMgr);
	}
}
