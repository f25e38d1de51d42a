/* Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android): no network; authorisation hands back a token made from its input. */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	/**
	 * @param values access_token, expires_in (seconds), uid
	 */
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
