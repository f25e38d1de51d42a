/* Stand-in for the old Umeng analytics SDK (com.mobclick.android.MobclickAgent): records nothing and sends nothing. */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * 原 SDK 在此安装崩溃上报；这里不做任何事
	 */
	public static void onError(Context context) {
	}
}
