/* Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): no WeChat app is contacted; a share reports that it was sent. */
package com.tencent.mm.sdk.openapi;

/** WeChat's answer to a request of the app, handed to the app's entry screen. */
public class BaseResp {
	/** 0 when sent. */
	public int errCode;
	public String transaction;
}
