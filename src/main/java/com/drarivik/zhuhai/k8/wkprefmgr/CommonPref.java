/*
 * Static getters and setters for app-wide flags and identifiers, kept in the private
 * SharedPreferences file "_common". They cover the Sina and WeChat share toggles, whether a Sina
 * friend was added, the last run version, the device and push ids, and a new-favorite marker.
 * Every method fetches the file through MyApplication.Instance(), and every setter commits
 * synchronously. Defaults differ by key: Sina sharing is on, WeChat sharing and the friend flag
 * are off, numbers are 0 and ids are the empty string.
 */
package com.drarivik.zhuhai.k8.wkprefmgr;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.zhuhai.k8.MyApplication;

public final class CommonPref {
	
	private static String PREF_NAME = "_common";
	private static String KEY_SHARE_2_WEIXIN = "share_to_weixin";
	private static String KEY_SHARE_2_SINA = "share_to_sina";
	private static String KEY_LAST_VERSION = "last_version";
	@Deprecated
	private static String KEY_DEVICE_GUID = "device_guid";	
	private static String KEY_DEVICE_ID = "device_id";
	private static String KEY_APP_PUSH_ID = "app_push_id";
	private static String KEY_HAS_FRIEND_SINA = "has_friend_sina";
	private static String KEY_FAVORITE_NEW = "favorite_new";
	
	/**
	 * 获得是否分享到新浪
	 */
	public static boolean isShare2Sina(){
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The default is true, so Sina sharing stays on until share2Sina(false) is stored. WeChat
        // sharing, by contrast, defaults to false.
        boolean yes = pref.getBoolean(KEY_SHARE_2_SINA, true);
        return yes;		
	}
	
	/**
	 * 在app中设置新浪分享
	 */
	public static void share2Sina(boolean yes){
		MyApplication app = MyApplication.Instance();
	    SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_SHARE_2_SINA, yes);
		editor.commit();
	}
	
	/**
	 * 获得是否加过新浪
	 */
	public static boolean hasFriendSina(){
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean yes = pref.getBoolean(KEY_HAS_FRIEND_SINA, false);
        return yes;		
	}
	
	/**
	 * 在app中设置加过新浪
	 */
	public static void friend2Sina(){
		MyApplication app = MyApplication.Instance();
	    SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// This method only ever writes true, and no method in this class clears the flag.
		editor.putBoolean(KEY_HAS_FRIEND_SINA, true);
		editor.commit();
	}
	
	/**
	 * 获得是否分享到微信
	 */
	public static boolean isShare2Weixin(){
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean yes = pref.getBoolean(KEY_SHARE_2_WEIXIN, false);
        return yes;		
	}
	
	/**
	 * 在app中设置微信分享
	 */
	public static void share2Weixin(boolean yes){
		MyApplication app = MyApplication.Instance();
	    SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_SHARE_2_WEIXIN, yes);
		editor.commit();
	}
	
	/**
	 * 获取我们版本，(0 没运行过)
	 * @return
	 */
	public static int restoreLastVersion(){
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The value 0 doubles as "never run", so a stored version of 0 cannot be told apart from a
        // first launch.
        int version = pref.getInt(KEY_LAST_VERSION, 0);
        return version;
	}
	
	/**
	 * 记录当前版本
	 * @param version
	 */
	public static void storeNowVersion( int version ){
		MyApplication app = MyApplication.Instance();
	    SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    editor.putInt(KEY_LAST_VERSION, version);
		editor.commit();		
	}
	
	/**
	 * 更新版本号
	 * @param version
	 * @return 上一次版本 (0 没运行过)
	 */
	public static int updateVersionIfNeed(int version)
	{
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		int old_version = pref.getInt(KEY_LAST_VERSION, 0);
		
		// The write happens only on a change. With 5 stored, a call with version 6 stores 6 and
		// returns 5. A second call with 6 finds the values equal, writes nothing and returns 6.
		// The first run returns 0.
		if( version != old_version )
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(KEY_LAST_VERSION, version);
			editor.commit();		
		}
		
		return old_version;
	}
	
	/**
	 * 做为设备的唯一标示
	 * @param device_id		设备id
	 * @deprecated 已废弃
	 */
	@Deprecated
	public static void storeDeviceGUID(String device_id){
		MyApplication app = MyApplication.Instance();
	    SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    editor.putString(KEY_DEVICE_GUID, device_id);
		editor.commit();		
	}
	
	/**
	 * 获取设备的唯一标示
	 * @return
	 * @deprecated
	 */
	@Deprecated
	public static String restoreDeviceGUID(){
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An empty string comes back when nothing was stored. restoreDeviceId behaves the same way
        // for its own key.
        String device_id = pref.getString(KEY_DEVICE_GUID, "");
        return device_id;
	}
	
	/**
	 * 记录设备的唯一标示
	 * @param device_id
	 */
	public static void storeDeviceId(String device_id){
		MyApplication app = MyApplication.Instance();
	    SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    editor.putString(KEY_DEVICE_ID, device_id);
		editor.commit();		
	}
	
	/**
	 * 获取设备的唯一标示
	 */
	public static String restoreDeviceId(){
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The default is the empty string, so callers must treat "" as "no device id stored yet"
        // rather than expect null.
        String device_id = pref.getString(KEY_DEVICE_ID, "");
        return device_id;
	}
	
	public static void storePushID(String push_id){
		MyApplication app = MyApplication.Instance();
	    SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    editor.putString(KEY_APP_PUSH_ID, push_id);
		editor.commit();
	}
	public static String restorePushID(){
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An empty string means no push id has been stored yet.
        String push_id = pref.getString(KEY_APP_PUSH_ID, "");
        return push_id;
	}

	/**
	 * 有新收藏
	 * 
	 * @param newFavorite
	 */
	public static void setFavoriteNew(int newFavorite) {
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The marker is stored as an int rather than a boolean, and getFavoriteNew returns 0 until
		// some value is set.
		editor.putInt(KEY_FAVORITE_NEW, newFavorite);
		editor.commit();
	}
	
	/**
	 * 获取是否有新收藏
	 * 
	 * @return
	 */
	public static int getFavoriteNew() {
		MyApplication app = MyApplication.Instance();
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getInt(KEY_FAVORITE_NEW, 0);
	}
}
