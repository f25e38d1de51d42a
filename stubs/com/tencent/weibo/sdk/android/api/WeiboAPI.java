/* Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android): no network; authorisation hands back a token made from its input, a post reports that it was sent. */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

public class WeiboAPI extends BaseAPI {

	public WeiboAPI(AccountModel account) {
		super(account);
	}

	/**
	 * Posts a text weibo: reports it sent when the account has a token.
	 */
	public void addWeibo(Context context, String content, String format, double longitude,
			double latitude, int syncflag, int compatibleflag, HttpCallback callback,
			Class<?> targetClass, int resultType) {
		answer(callback);
	}
}
