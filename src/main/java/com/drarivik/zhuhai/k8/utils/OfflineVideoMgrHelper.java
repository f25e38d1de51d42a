/*
 * Thin wrappers around a remote IOfflineVideoManager binder: each method forwards one call, logs
 * any RemoteException or other exception, and turns failures into an int code instead of letting
 * them propagate. The caller supplies the manager on every call and no state is kept here. The
 * int-returning methods pass the service's own code through on success and return -1 when the call
 * throws. Because the generic Exception branch also catches the NullPointerException from a null
 * manager, passing null gives -1 rather than a crash.
 */
package com.drarivik.zhuhai.k8.utils;

import android.os.Environment;
import android.os.RemoteException;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager;
import com.drarivik.zhuhai.k8.aidl.IVideoDownloadListener;

import java.io.File;

public class OfflineVideoMgrHelper {

	private static final String TAG = "OfflineVideoMgrHelper";

	/**
	 * Registration failures are only logged, so the caller cannot tell whether the listener was
	 * attached; a null manager ends up in the Exception branch.
	 */
	public static final void registerDownloadListener(IOfflineVideoManager com_mgr, IVideoDownloadListener listener) {
		try{
			com_mgr.registerDownloadListener(listener);
			KLog.i(TAG, "registerDownloadListener " + listener);
		}
		catch(RemoteException e){
			KLog.w(TAG, "registerDownloadListener RemoteException", e);
		}
		catch(Exception e){
			KLog.w(TAG, "registerDownloadListener Exception", e);
		}
	}

	/**
	 * Takes no listener argument, so the service decides which registration to drop; failures are
	 * only logged.
	 */
	public static final void unregisterDownloadListener(IOfflineVideoManager com_mgr) {
		try{
			com_mgr.unregisterDownloadListener();
			KLog.i(TAG, "unregisterDownloadListener");
		}
		catch(RemoteException e){
			KLog.w(TAG, "unregisterDownloadListener RemoteException", e);
		}
		catch(Exception e){
			KLog.w(TAG, "unregisterDownloadListener Exception", e);
		}
	}

	/**
	 * Returns -2 without contacting the service when the external storage directory is missing or
	 * not writable, -1 if the remote call throws, otherwise whatever code the service returns.
	 */
	public static final int download(IOfflineVideoManager com_mgr, String video_id,
			String club_id, String club_title, String video_title, int video_depth) {
		int error_code = 0;
		
		File sdcard = Environment.getExternalStorageDirectory();
		if(!sdcard.exists() || !sdcard.canWrite()){
			//判断sdcard是否可用
			return -2;
		}
		
		try{
			// The local 0 is always overwritten here or in a catch branch, so a successful call
			// reports exactly the service's value.
			error_code = com_mgr.download(video_id, club_id, club_title, video_title, video_depth);
		}
		catch(RemoteException e){
			KLog.w(TAG, "download RemoteException", e);
			error_code = -1;
		}
		catch(Exception e){
			KLog.w(TAG, "download Exception", e);
			error_code = -1;
		}
		
		return error_code;
	}

	public static final int pause(IOfflineVideoManager com_mgr, String video_id) {
		int error_code = 0;
		
		try{
			error_code = com_mgr.pause(video_id);
		}
		catch(RemoteException e){
			KLog.w(TAG, "pause RemoteException", e);
			error_code = -1;
		}
		catch(Exception e){
			KLog.w(TAG, "pause Exception", e);
			error_code = -1;
		}
		
		return error_code;
	}

	public static final int resume(IOfflineVideoManager com_mgr, String video_id, String tsid) {
		int error_code = 0;
		
		try{
			error_code = com_mgr.resume(video_id, tsid);
		}
		catch(RemoteException e){
			KLog.w(TAG, "resume RemoteException", e);
			error_code = -1;
		}
		catch(Exception e){
			KLog.w(TAG, "resume Exception", e);
			error_code = -1;
		}
		
		return error_code;
	}

	public static final int resume_all(IOfflineVideoManager com_mgr) {
		int error_code = 0;
		
		try{
			error_code = com_mgr.resume_all();
		}
		catch(RemoteException e){
			KLog.w(TAG, "resume_all RemoteException", e);
			error_code = -1;
		}
		catch(Exception e){
			KLog.w(TAG, "resume_all Exception", e);
			error_code = -1;
		}
		
		return error_code;
	}

	public static final int delete(IOfflineVideoManager com_mgr, String video_id) {
		int error_code = 0;
		
		try{
			error_code = com_mgr.delete(video_id);
		}
		catch(RemoteException e){
			KLog.w(TAG, "delete RemoteException", e);
			error_code = -1;
		}
		catch(Exception e){
			KLog.w(TAG, "delete Exception", e);
			error_code = -1;
		}
		
		return error_code;
	}

	/**
	 * Starts at -1 like the failure path, so callers receive either the service's answer or -1
	 * when the call throws.
	 */
	public static final int hasRunningTask(IOfflineVideoManager com_mgr) {
		int err = -1;
		
		try{
			err = com_mgr.hasRunningTask();
		}
		catch(RemoteException e){
			KLog.w(TAG, "hasRunningTask RemoteException", e);
			err = -1;
		}
		catch(Exception e){
			KLog.w(TAG, "hasRunningTask Exception", e);
			err = -1;
		}
		
		return err;
	}

	/**
	 * Same pattern as the other wrappers: service code on success, -1 after logging a thrown
	 * exception.
	 */
	public static final int startForegroundCompatWhenRequired(IOfflineVideoManager com_mgr) {
		int error_code = 0;
		
		try{
			error_code = com_mgr.startForegroundCompatWhenRequired();
		}
		catch(RemoteException e){
			KLog.w(TAG, "startForegroundCompatWhenRequired RemoteException", e);
			error_code = -1;
		}
		catch(Exception e){
			KLog.w(TAG, "startForegroundCompatWhenRequired Exception", e);
			error_code = -1;
		}
		
		return error_code;
	}

	public static final int stopForegroundCompat(IOfflineVideoManager com_mgr) {
		int error_code = 0;
		
		try{
			error_code = com_mgr.stopForegroundCompat();
		}
		catch(RemoteException e){
			KLog.w(TAG, "stopForegroundCompat RemoteException", e);
			error_code = -1;
		}
		catch(Exception e){
			KLog.w(TAG, "stopForegroundCompat Exception", e);
			error_code = -1;
		}
		
		return error_code;
	}

	/**
	 * Forwards to queryAllCacheVideos; the returned int is only the service's status code, not a
	 * list of videos.
	 */
	public static final int fetchAllVideos(IOfflineVideoManager com_mgr) {
		int error_code = 0;
		
		try{
			error_code = com_mgr.queryAllCacheVideos();
		}
		catch(RemoteException e){
			KLog.w(TAG, "fetchAllVideos RemoteException", e);
			error_code = -1;
		}
		catch(Exception e){
			KLog.w(TAG, "fetchAllVideos Exception", e);
			error_code = -1;
		}
		
		return error_code;	
	}

}
