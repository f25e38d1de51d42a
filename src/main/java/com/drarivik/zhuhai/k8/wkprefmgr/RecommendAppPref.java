/*
 * Stores one download id per package name in the private "_recommend_app_pref" file, using the
 * package name itself as the preference key. getDownloadId returns 0 for a package with no stored
 * id.
 */
package com.drarivik.zhuhai.k8.wkprefmgr;

import android.content.Context;
import android.content.SharedPreferences;

public class RecommendAppPref {
    private static String PREF_NAME = "_recommend_app_pref";

    public static long getDownloadId(Context context, String packageName){
	
	SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	long downloadId = pref.getLong(packageName, 0);
	return downloadId;
    }
    
    public static void storeDownloadId(Context context, String packageName, long downloadId){
	SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();
	editor.putLong(packageName, downloadId);
	editor.commit();
    }
}
