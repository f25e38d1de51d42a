/* Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android): no network; authorisation hands back a token made from its input. */
package com.weibo.sdk.android;

/**
 * Holds the app key, redirect URL and scope used for authorisation.
 */
public class Weibo {

	private static Weibo sInstance;

	public String appKey;
	public String redirectUrl;
	public String scope;

	private Weibo() {
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl, String scope) {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		sInstance.appKey = appKey;
		sInstance.redirectUrl = redirectUrl;
		sInstance.scope = scope;
		return sInstance;
	}
}
