/* Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android): no network; authorisation hands back a token made from its input, a post reports that it was sent. */
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {

	/**
	 * @param result a ModelResult
	 */
	void onResult(Object result);
}
