/* Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android): no network; authorisation hands back a token made from its input, a post reports that it was sent. */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.weibo.sdk.android.api.util.Util;

/**
 * The SDK's web sign-in screen. Here it signs in at once: it stores a token made from the app id
 * (CLIENT_ID, else APP_KEY) under the SDK's keys with AUTHORIZETIME (seconds) and closes; the
 * app picks the token up in its onResume. Must be declared in the manifest.
 */
public class Authorize extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String appId = Util.getSharePersistent(this, "CLIENT_ID");
		if (appId.length() == 0) {
			appId = Util.getConfig().getProperty("APP_KEY", "0");
		}
		String openId = "tx" + Math.abs((long) appId.hashCode());
		Util.saveSharePersistent(this, "ACCESS_TOKEN", "tx." + appId + "." + openId);
		Util.saveSharePersistent(this, "EXPIRES_IN", String.valueOf(7L * 24 * 3600));
		Util.saveSharePersistent(this, "OPEN_ID", openId);
		Util.saveSharePersistent(this, "REFRESH_TOKEN", "");
		Util.saveSharePersistent(this, "CLIENT_ID", appId);
		Util.saveSharePersistent(this, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000));

		setResult(RESULT_OK);
		finish();
	}
}
