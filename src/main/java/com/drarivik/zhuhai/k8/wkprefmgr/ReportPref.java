/*
 * Records report bookkeeping in the private "_report_pref" file: the time of the last report, plus
 * the time and boolean result of the last automatic-login report. Every getter and setter goes
 * through getReportPref, which opens the file through the application singleton. Each setter
 * commits a single key.
 */
package com.drarivik.zhuhai.k8.wkprefmgr;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.zhuhai.k8.MyApplication;

public class ReportPref {

	private static String PREF_NAME = "_report_pref";
	private static String KEY_LAST_REPORT = "last_report";
	private static String KEY_LAST_LOGIN_REPORT = "last_login_report";
	private static String KEY_LAST_LOGIN_RESULT = "last_login_result";

	/**
	 * 获得最后上报时间
	 * 
	 * @return 最后上报时间
	 */
	public static long getLastReportTime() {
		SharedPreferences pref = getReportPref();
		// 0 is returned when no report time has been stored.
		long last_report_time = pref.getLong(KEY_LAST_REPORT, 0);
		return last_report_time;
	}

	/**
	 * 存储最后上报时间
	 * 
	 * @param last_report_time
	 *            最后上报时间
	 */
	public static void storeLastReportTime(long last_report_time) {
		SharedPreferences pref = getReportPref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(KEY_LAST_REPORT, last_report_time);
		editor.commit();
	}
	
	/**
	 * 得到最近上报自动登录结果的时间。
	 */
	public static long getLastLoginReportTime() {
		SharedPreferences pref = getReportPref();
		long last_report_time = pref.getLong(KEY_LAST_LOGIN_REPORT, 0);
		return last_report_time;
	}
	
	/**
	 * 得到最近上报自动登录的结果
	 */
	public static boolean getLastLoginReportFlag() {
		SharedPreferences pref = getReportPref();
		// Defaults to true when no result has been stored.
		boolean flag = pref.getBoolean(KEY_LAST_LOGIN_RESULT, true);
		return flag;
	}
	
	/**
	 * 存储最后上报自动登录的时间。参见{@link #getLastLoginReportTime()}
	 * @param last_report_time
	 */
	public static void storeLastLoginReportTime(long last_report_time) {
		SharedPreferences pref = getReportPref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(KEY_LAST_LOGIN_REPORT, last_report_time);
		editor.commit();
	}
	
	/**
	 * 存储正式上报自动登录结果的参数。参见{@link #getLastLoginReportFlag()}
	 * @param flag
	 */
	public static void storeLastLoginReportFlag(boolean flag) {
		SharedPreferences pref = getReportPref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_LAST_LOGIN_RESULT, flag);
		editor.commit();
	}
	
	/**
	 * 打开并且得到Preference
	 */
	private static SharedPreferences getReportPref() {
		MyApplication app = MyApplication.Instance();
		// Uses the application singleton rather than a caller context, so none of these methods
		// needs a Context argument.
		SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref;
	}
}
