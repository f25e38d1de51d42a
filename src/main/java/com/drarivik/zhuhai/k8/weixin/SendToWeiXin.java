/*
 * Builds WeChat SDK messages from a bitmap, an image file path or plain text and hands them to
 * sendWeiXin. That method either starts a share request or answers a request that WeChat sent,
 * depending on the from-type read at construction. Each share method registers the app ID before
 * it builds its message. Results reach the rest of the app only through the SEND_WEIXIN_FINISH or
 * SEND_WEIXIN_EXIT broadcasts, and the two isWXApp checks show a toast and broadcast FINISH when
 * they fail.
 */
package com.drarivik.zhuhai.k8.weixin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.ui.BaseActivity;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.Util;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

public class SendToWeiXin {
	
	// 缩略图尺寸
	private static final int THUMB_SIZE = 80;

	private IWXAPI mApi;
	private Context mContext;
	private String mBundle;
	private int mFromType;
	
	public SendToWeiXin( Context context, MyApplication app ){
		
		mContext = context;
		mApi = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
		// mBundle and mFromType are copied from WKBundle only here, so a later change to WKBundle
		// does not reach this instance. mBundle later becomes the transaction of a reply.
		mBundle = BaseActivity.WKBundle.Instance().getBundle();
		mFromType = BaseActivity.WKBundle.Instance().getFromType();
	}
	
	
	
	
	public void shareImage2WeiXin( Bitmap bmp )
	{
		
		mApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		WXImageObject imgObj = null;
		WXMediaMessage msg = null;
		
		// Image
		imgObj = new WXImageObject( bmp );
		
		
		msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		
		// This keeps the aspect ratio at width THUMB_SIZE. A 400x300 bitmap gives 300*80/400 = 60,
		// so the thumbnail is 80x60. Integer division truncates, and a zero width throws
		// ArithmeticException.
		int dstHeight = bmp.getHeight() * THUMB_SIZE / bmp.getWidth();
		
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, dstHeight, true);
		// The caller's bitmap is left alone: it may still be cached and shown.
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
	
		sendWeiXin( false, msg, false );
	}
	

	public void shareImage2WeiXin( String path )
	{
		mApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		WXImageObject imgObj = null;
		WXMediaMessage msg = null;
		
		// Image
		imgObj = new WXImageObject();
		imgObj.setImagePath(path);
		
		msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		
		// The decoded bitmap serves both as the thumb image and, once serialized, as thumbData.
		Bitmap bmp = DecodeImageUtil.decodeImageSync( path, THUMB_SIZE );
		msg.setThumbImage(bmp);
		msg.thumbData = Util.bmpToByteArray(bmp, false);
	
		sendWeiXin( false, msg, false );
	}
	
	
	public void shareImage2WeiXin( String path, boolean isFinish )
	{
		mApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		WXImageObject imgObj = null;
		WXMediaMessage msg = null;
		
		// Image
		imgObj = new WXImageObject();
		imgObj.setImagePath(path);
		
		msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		
		Bitmap bmp = DecodeImageUtil.decodeImageSync( path, THUMB_SIZE );
		msg.setThumbImage(bmp);
		msg.thumbData = Util.bmpToByteArray(bmp, false);
	
		sendWeiXin( false, msg, isFinish );
	}
	
	
	public void shareMessage2WeiXin( String message )
	{
		mApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		WXTextObject textObj = new WXTextObject();
		textObj.text = message;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = message;
	
		sendWeiXin( true, msg, false );
	}
	
	
	
	private void sendWeiXin( boolean isTextMessage, WXMediaMessage msg, boolean isFinish )
	{
		boolean isSuccess;
		
		// A value of 0 means this app starts the share with a SendMessageToWX request, whose
		// transaction tags the message kind. Any other value replies to a GetMessageFromWX
		// request, using mBundle as its transaction.
		if( mFromType==0 )
		{
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = isTextMessage? buildTransaction("text") : buildTransaction("img");
			req.message = msg;
			
			isSuccess = mApi.sendReq(req);
			
			// Only a failed send is broadcast here. On success this method sends nothing.
			if( !isSuccess )
			{
				mContext.sendBroadcast( new Intent(CONST.ACTION.SEND_WEIXIN_FINISH) );
			}
		}
		else
		{
			GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
			resp.transaction = mBundle;
			resp.message = msg;

			isSuccess = mApi.sendResp(resp);
			
			// EXIT is broadcast whether or not sendResp succeeded.
			mContext.sendBroadcast( new Intent(CONST.ACTION.SEND_WEIXIN_EXIT) );
		}
	}
	
	
	
	public boolean isWXAppInstalled() {
		
		boolean isWXAppInstalled = mApi.isWXAppInstalled();
		if( !isWXAppInstalled )
		{
			mContext.sendBroadcast( new Intent(CONST.ACTION.SEND_WEIXIN_FINISH) );
			Toast.makeText( mContext, "亲，您还没有安装微信哦！", Toast.LENGTH_SHORT).show();
		}
		
		return isWXAppInstalled;
	}
	
	
	public boolean isWXAppSupportAPI() {
		
		boolean isWXAppSupportAPI = mApi.isWXAppSupportAPI();
		if( !isWXAppSupportAPI )
		{
			mContext.sendBroadcast( new Intent(CONST.ACTION.SEND_WEIXIN_FINISH) );
			Toast.makeText( mContext, "亲，您的微信版本过低，尚不支持分享哦！", Toast.LENGTH_SHORT).show();
		}
		
		return isWXAppSupportAPI;
	}
	
	
	private String buildTransaction(final String type) {

		// A null type gives just the current milliseconds. Otherwise the type is the prefix, so
		// "img" at 12345 ms gives "img12345".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
	}
	
}
