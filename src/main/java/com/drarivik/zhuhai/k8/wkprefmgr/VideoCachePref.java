/*
 * Keeps two integer counters for the video cache, the running task count and the total task count,
 * in the private "_video_cache" file. Each getter returns 0 when nothing has been stored. Each
 * setter commits its value at once, and all access goes through getPref with the caller's context.
 */
package com.drarivik.zhuhai.k8.wkprefmgr;

import android.content.Context;
import android.content.SharedPreferences;

public class VideoCachePref {

	private static final String PREF_NAME = "_video_cache";
	private static final String KEY_RUNNING_TASK_COUNT = "running_task_count";
	private static final String KEY_TASK_COUNT = "task_count";

	public static int getRunningTaskCount(Context context) {
		// 0 when the counter has never been stored.
		int count = getPref(context).getInt(KEY_RUNNING_TASK_COUNT, 0);
		return count;
	}

	public static void storeRunningTaskCount(Context context, int count) {
		SharedPreferences pref = getPref(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_RUNNING_TASK_COUNT, count);
		editor.commit();
	}

	public static int getTaskCount(Context context) {
		int count = getPref(context).getInt(KEY_TASK_COUNT, 0);
		return count;
	}

	public static void storeTaskCount(Context context, int count) {
		SharedPreferences pref = getPref(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_TASK_COUNT, count);
		editor.commit();
	}

	/**
	 * Unlike the other preference helpers, this one uses the Context passed in rather than the
	 * application singleton.
	 */
	private static SharedPreferences getPref(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return pref;
	}

}
