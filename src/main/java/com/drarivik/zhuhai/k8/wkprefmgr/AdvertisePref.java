/*
 * Static accessors for advertising settings kept in the private SharedPreferences file
 * "_advertise_pref". Ad data, interval, hide time, keep time and close count are single global
 * values. Close time, ad id and close action are stored per tsid, under a key built by putting the
 * tsid in front of a suffix. Getters fall back to null or 0 when a key was never written. Every
 * setter commits its one value synchronously before it returns.
 */
package com.drarivik.zhuhai.k8.wkprefmgr;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.zhuhai.k8.MyApplication;

public class AdvertisePref {

	private static String PREF_NAME = "_advertise_pref";
	private static String KEY_AD_DATA = "latest_ad_data";
	private static String KEY_AD_INTERVAL_TIME = "interval_time";
	private static String KEY_AD_HIDE_TIME = "hide_time";
	private static String KEY_AD_KEEP_TIME = "keep_time";
	/**
	 * This key takes no tsid, so the close count is one value shared by all tsids, even though it
	 * is shaped like the per-tsid suffixes.
	 */
	private static String KEY_AD_CLOSE_COUNT = "_close_count";
	private static String KEY_LATEST_CLOSE = "_latest_close_time";
	private static String KEY_AD_ADID = "_ad_id";
	private static String KEY_AD_ACTION = "_action";
	
	public static String getAdData(){
		SharedPreferences pref = getAdvertisePref();
        String adData = pref.getString(KEY_AD_DATA, null);
        return adData;
	}
	
	public static int getIntervalTime(){
		SharedPreferences pref = getAdvertisePref();
		int intervalTime = pref.getInt(KEY_AD_INTERVAL_TIME, 0);
		return intervalTime;
	}
	
	public static int getHideTime(){
		SharedPreferences pref = getAdvertisePref();
		int hideTime = pref.getInt(KEY_AD_HIDE_TIME, 0);
		return hideTime;
	}
	
	public static int getKeepTime(){
		SharedPreferences pref = getAdvertisePref();
		int keepTime = pref.getInt(KEY_AD_KEEP_TIME, 0);
		return keepTime;
	}
	
	/**
     * 获得广告关闭次数
     * @return
     */
	public static int getCloseCount(){
		SharedPreferences pref = getAdvertisePref();
		int closeCount = pref.getInt(KEY_AD_CLOSE_COUNT, 0);
		return closeCount;
	}
	
	/**
     * 获得广告关闭动作
     * @param tsid
     * @return
     */
	public static int closeAction(int tsid){
		SharedPreferences pref = getAdvertisePref();
		// The key is the decimal tsid followed by the suffix, so tsid 7 reads "7_action". The
		// result is whatever storeCloseAction last wrote for that tsid, or 0.
		int action = pref.getInt(tsid + KEY_AD_ACTION, 0);
		return action;
	}
	
	/**
     * 获得广告最后一次关闭时间
     * @param tsid
     * @return
     */
	public static long getLatestCloseAdTime(int tsid){
		SharedPreferences pref = getAdvertisePref();
		// A result of 0 means no close time was stored for this tsid. The unit is whatever
		// storeLatestCloseAdTime was given.
		long latestCloseTime = pref.getLong(tsid + KEY_LATEST_CLOSE, 0);
		return latestCloseTime;
	}
	
	/**
     * 获得广告id
     * @param tsid
     * @return
     */
	public static int getAdId(int tsid){
		SharedPreferences pref = getAdvertisePref();
		int adId = pref.getInt(tsid + KEY_AD_ADID, 0);
		return adId;
	}
	
	public static void storeLatestAdData(String adData){
		SharedPreferences pref = getAdvertisePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_AD_DATA, adData);
		// commit writes on the calling thread, and its boolean result is not checked, so a failed
		// write is not noticed here.
		editor.commit();
	}
	
	public static void storeIntervalTime(int intervalTime){
		SharedPreferences pref = getAdvertisePref();
		SharedPreferences.Editor editor = pref.edit();
	    editor.putInt(KEY_AD_INTERVAL_TIME, intervalTime);
		editor.commit();
	}
	
	public static void storeHideTime(int hideTime){
		SharedPreferences pref = getAdvertisePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_AD_HIDE_TIME, hideTime);
		editor.commit();
	}
	
	public static void storeKeepTime(int keepTime){
		SharedPreferences pref = getAdvertisePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_AD_KEEP_TIME, keepTime);
		editor.commit();
	}
	
	/**
     * 设置广告关闭次数
     * @param closeCount
     */
	public static void storeCloseCount(int closeCount){
		SharedPreferences pref = getAdvertisePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_AD_CLOSE_COUNT, closeCount);
		editor.commit();
	}
	
	/**
	 * 记录广告关闭时间
	 * @param tsid
	 * @param latestCloseTime
	 */
	public static void storeLatestCloseAdTime(int tsid, long latestCloseTime){
		SharedPreferences pref = getAdvertisePref();
		SharedPreferences.Editor editor = pref.edit();
		// This pairs with getLatestCloseAdTime: tsid 7 writes "7_latest_close_time", which that
		// getter reads back.
		editor.putLong(tsid + KEY_LATEST_CLOSE, latestCloseTime);
		editor.commit();
	}
	
	/**
	 * 记录广告id
	 * @param adId
	 */
	public static void storeAdId( int tsid, int adId){
		SharedPreferences pref = getAdvertisePref();
		SharedPreferences.Editor editor = pref.edit();
		// The tsid prefix gives each tsid its own ad id, so storing for tsid 7 leaves tsid 8's
		// value untouched.
		editor.putInt(tsid + KEY_AD_ADID, adId);
		editor.commit();
	}
	
	public static void storeCloseAction( int tsid, int action ){
		SharedPreferences pref = getAdvertisePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt( tsid + KEY_AD_ACTION, action);
		editor.commit();
	}
	
	private static SharedPreferences getAdvertisePref(){
		// The application-wide instance from MyApplication.Instance() supplies the context, so
		// these static methods need no Context argument but depend on the application object
		// existing.
		MyApplication app = MyApplication.Instance();
	    SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref;
	}
}
