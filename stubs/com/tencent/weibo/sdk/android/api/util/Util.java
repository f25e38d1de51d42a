/* Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android): no network; authorisation hands back a token made from its input, a post reports that it was sent. */
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * SDK configuration (APP_KEY, APP_KEY_SEC from config.properties on the class path, if any) and
 * the SDK's own preference store.
 */
public class Util {

	private static final String PREFERENCES_NAME = "ANDROID_SDK";

	private static Properties sConfig;

	public static synchronized Properties getConfig() {
		if (sConfig == null) {
			Properties props = new Properties();
			props.setProperty("APP_KEY", "0");
			props.setProperty("APP_KEY_SEC", "");
			InputStream in = Util.class.getResourceAsStream("/config.properties");
			if (in != null) {
				try {
					props.load(in);
				} catch (IOException e) {
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			sConfig = props;
		}
		return sConfig;
	}

	/**
	 * @return the stored value, or "" when there is none
	 */
	public static String getSharePersistent(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}

	public static void saveSharePersistent(Context context, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		pref.edit().putString(key, value).commit();
	}
}
