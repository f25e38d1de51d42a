/* Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android): no network; authorisation hands back a token made from its input, a post reports that it was sent. */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

public class UserAPI extends BaseAPI {

	public UserAPI(AccountModel account) {
		super(account);
	}

	public void getUserInfo(Context context, String format, HttpCallback callback,
			Class<?> targetClass, int resultType) {
		answer(callback);
	}
}
