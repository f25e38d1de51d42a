/* Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): no WeChat app is contacted; a share reports that it was sent. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	void unregisterApp();

	boolean sendReq(SendMessageToWX.Req req);

	boolean sendResp(GetMessageFromWX.Resp resp);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	/**
	 * Reads WeChat's intent to the entry screen and hands the request to handler.onReq or the
	 * response to handler.onResp; false when the intent carries neither.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
