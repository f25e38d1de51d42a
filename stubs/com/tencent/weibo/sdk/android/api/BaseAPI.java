/* Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android): no network; authorisation hands back a token made from its input, a post reports that it was sent. */
package com.tencent.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

/**
 * Common part of the API classes: a call is answered on the main thread, as the SDK does; it
 * succeeds when the account has a token and fails otherwise.
 */
abstract class BaseAPI {

	protected AccountModel mAccount;

	BaseAPI(AccountModel account) {
		mAccount = account;
	}

	void answer(final HttpCallback callback) {
		if (callback == null) {
			return;
		}
		String token = mAccount == null ? null : mAccount.getAccessToken();
		final ModelResult result = new ModelResult(token != null && token.length() > 0, false);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
