/* Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): no WeChat app is contacted; a share reports that it was sent. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(appId);
	}

	/**
	 * Takes every request as delivered. A request or response without a message is refused.
	 */
	private static class StandInWXAPI implements IWXAPI {

		private String mAppId;
		private boolean mRegistered = false;

		StandInWXAPI(String appId) {
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId != null) {
				mAppId = appId;
			}
			mRegistered = mAppId != null;
			return mRegistered;
		}

		@Override
		public void unregisterApp() {
			mRegistered = false;
		}

		@Override
		public boolean sendReq(SendMessageToWX.Req req) {
			return mRegistered && req != null && req.message != null;
		}

		@Override
		public boolean sendResp(GetMessageFromWX.Resp resp) {
			return mRegistered && resp != null && resp.message != null;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return true;
		}
	}
}
