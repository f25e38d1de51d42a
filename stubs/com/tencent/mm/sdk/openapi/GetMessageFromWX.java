/* Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): no WeChat app is contacted; a share reports that it was sent. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class GetMessageFromWX {

	static final String KEY_TRANSACTION = "_wxapi_basereq_transaction";

	private GetMessageFromWX() {
	}

	/** WeChat asking the app for content; read from the Intent bundle WeChat sent. */
	public static class Req extends BaseReq {

		public Req() {
		}

		/**
		 * @throws NullPointerException when bundle is null
		 */
		public Req(Bundle bundle) {
			transaction = bundle.getString(KEY_TRANSACTION);
		}

		/** Writes the fields as WeChat's intent carries them, for Req(Bundle) to read back. */
		public void toBundle(Bundle bundle) {
			bundle.putString(KEY_TRANSACTION, transaction);
		}
	}

	/** The app's answer to a Req. */
	public static class Resp {
		public String transaction;
		public WXMediaMessage message;

		public Resp() {
		}
	}
}
