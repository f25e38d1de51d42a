/* Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): no WeChat app is contacted; a share reports that it was sent. */
package com.tencent.mm.sdk.openapi;

/** The app's entry screen: takes what IWXAPI.handleIntent reads from WeChat's intent. */
public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
