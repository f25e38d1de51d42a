/* Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): no WeChat app is contacted; a share reports that it was sent. */
package com.tencent.mm.sdk.openapi;

/** A request that WeChat hands to the app's entry screen. */
public abstract class BaseReq {
	public String transaction;
}
