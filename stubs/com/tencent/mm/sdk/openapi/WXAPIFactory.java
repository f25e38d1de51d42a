/* Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): no WeChat app is contacted; a share reports that it was sent. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(context, appId);
	}

	/**
	 * Takes every request as delivered. A request or response without a message is refused.
	 * An accepted share is answered as WeChat does: the app's {package}.wxapi.WXEntryActivity is
	 * started with the response in its intent.
	 */
	private static class StandInWXAPI implements IWXAPI {

		private static final String KEY_RESP_TRANSACTION = "_wxapi_baseresp_transaction";
		private static final String KEY_RESP_ERRCODE = "_wxapi_baseresp_errcode";

		private Context mContext;
		private String mAppId;
		private boolean mRegistered = false;

		StandInWXAPI(Context context, String appId) {
			mContext = context;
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
			if (!(mRegistered && req != null && req.message != null)) {
				return false;
			}
			Intent entry = new Intent().setClassName(mContext, mContext.getPackageName() + ".wxapi.WXEntryActivity")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra(KEY_RESP_TRANSACTION, req.transaction)
					.putExtra(KEY_RESP_ERRCODE, 0);
			mContext.startActivity(entry);
			return true;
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

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return false;
			}
			if (extras.containsKey(KEY_RESP_ERRCODE)) {
				BaseResp resp = new BaseResp();
				resp.errCode = extras.getInt(KEY_RESP_ERRCODE);
				resp.transaction = extras.getString(KEY_RESP_TRANSACTION);
				handler.onResp(resp);
				return true;
			}
			if (extras.containsKey(GetMessageFromWX.KEY_TRANSACTION)) {
				handler.onReq(new GetMessageFromWX.Req(extras));
				return true;
			}
			return false;
		}
	}
}
