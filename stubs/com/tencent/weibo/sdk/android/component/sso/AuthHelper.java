/* Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android): no network; authorisation hands back a token made from its input, a post reports that it was sent. */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

/**
 * Single sign-on. No Tencent client is asked: auth() passes at once with a token made from the
 * registered app id.
 */
public class AuthHelper {

	/** Lifetime reported for a token made here: 7 days, in seconds. */
	static final long EXPIRES_IN = 7L * 24 * 3600;

	private static long sAppId;
	private static OnAuthListener sListener;

	public static void register(Context context, long appId, String appSecret, OnAuthListener listener) {
		sAppId = appId;
		sListener = listener;
	}

	public static void auth(Context context, String extra) {
		if (sListener == null) {
			return;
		}
		sListener.onAuthPassed(String.valueOf(sAppId), makeToken(String.valueOf(sAppId)));
	}

	static WeiboToken makeToken(String appId) {
		WeiboToken token = new WeiboToken();
		token.openID = "tx" + Math.abs((long) appId.hashCode());
		token.accessToken = "tx." + appId + "." + token.openID;
		token.expiresIn = EXPIRES_IN;
		token.refreshToken = "";
		return token;
	}
}
