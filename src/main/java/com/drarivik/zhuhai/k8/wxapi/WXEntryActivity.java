package com.drarivik.zhuhai.k8.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The screen WeChat starts in this app. A request for content opens MainActivity with From=1 and
 * WeChat's extras, so the next share answers it; the response to a share is broadcast as
 * SEND_WEIXIN_FINISH. The screen has no view and finishes once the intent is handled.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
		mApi.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		if (req instanceof GetMessageFromWX.Req) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtras(getIntent());
			intent.putExtra(MainActivity.PARAM_FROM, 1);
			startActivity(intent);
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		sendBroadcast(new Intent(CONST.ACTION.SEND_WEIXIN_FINISH));
	}
}
