/* Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): no WeChat app is contacted; a share reports that it was sent. */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	/** A share started by the app. */
	public static class Req {
		public String transaction;
		public WXMediaMessage message;

		public Req() {
		}
	}
}
