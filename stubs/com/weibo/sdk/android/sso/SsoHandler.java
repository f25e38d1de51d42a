/* Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android): no network; authorisation hands back a token made from its input. */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/**
 * Single sign-on. No Weibo client is asked: authorize() completes at once with a token made from
 * the app key; authorizeCallBack() hands on a result Intent that carries a token.
 */
public class SsoHandler {

	/** Lifetime reported for a token made here: 30 days, in seconds. */
	private static final String EXPIRES_IN = String.valueOf(30L * 24 * 3600);

	private Activity mActivity;
	private Weibo mWeibo;
	private WeiboAuthListener mListener;

	public SsoHandler(Activity activity, Weibo weibo) {
		mActivity = activity;
		mWeibo = weibo;
	}

	public void authorize(WeiboAuthListener listener, String packageName) {
		mListener = listener;
		String appKey = mWeibo == null || mWeibo.appKey == null ? "" : mWeibo.appKey;
		String uid = String.valueOf(Math.abs((long) appKey.hashCode()));
		Bundle values = new Bundle();
		values.putString("access_token", "sina." + appKey + "." + uid);
		values.putString("expires_in", EXPIRES_IN);
		values.putString("uid", uid);
		if (listener != null) {
			listener.onComplete(values);
		}
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (mListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
				&& data.getStringExtra("access_token") != null) {
			mListener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
			mListener.onCancel();
		}
	}
}
