/* Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android): no network; authorisation hands back a token made from its input, a post reports that it was sent. */
package com.tencent.weibo.sdk.android.model;

/**
 * Result of an API call: success, or failure with the token expired or not.
 */
public class ModelResult {

	private boolean mSuccess;
	private boolean mExpires;

	public ModelResult(boolean success, boolean expires) {
		mSuccess = success;
		mExpires = expires;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public boolean isExpires() {
		return mExpires;
	}
}
