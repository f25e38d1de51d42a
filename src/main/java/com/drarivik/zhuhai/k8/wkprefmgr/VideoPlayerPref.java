/*
 * Remembers a playback position per video URL in a preferences file whose name includes the client
 * version. getLastPlayPos and storeLastPlayPos both open the file through getPlayerPref.
 */
package com.drarivik.zhuhai.k8.wkprefmgr;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

public class VideoPlayerPref {
    private static String PREF_NAME = "_video_player_pref";

    /**
     * 获得视频最后播放位置
     * 
     * @param url 视频链接
     * @return 视频最后播放位置
     */
    public static int getLastPlayPos(Context context, String url) {
	SharedPreferences pref = getPlayerPref(context);
	// The URL itself is the key; 0 is returned for a URL with no saved position.
	int pos = pref.getInt(url, 0);
	return pos;
    }

    /**
     * 存储视频最后播放位置
     * 
     * @param url 视频链接
     * @param pos 视频最后播放位置
     */
    public static void storeLastPlayPos(Context context, String url, int pos) {
	SharedPreferences pref = getPlayerPref(context);
	SharedPreferences.Editor editor = pref.edit();
	editor.putInt(url, pos);
	editor.commit();
    }

    private static SharedPreferences getPlayerPref(Context context) {
	MyApplication app = MyApplication.Instance();
	// The file name is PREF_NAME followed by the client version, so positions saved under a
	// different client version are in another file and are not found. The Context parameter is
	// used only to read that version.
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME + PhoneUtil.Client.getClientVersion(context), Context.MODE_PRIVATE);
	return pref;
    }
}
