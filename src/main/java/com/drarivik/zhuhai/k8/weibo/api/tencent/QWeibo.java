/*
 * A lazily created singleton that implements base for a second weibo provider. authorize and each
 * update and upload_url_text overload return 0, genAccessToken returns -1 and getUser returns
 * null, and no method uses its arguments.
 */
package com.drarivik.zhuhai.k8.weibo.api.tencent;

import android.content.Context;

import com.drarivik.zhuhai.k8.model.User;
import com.drarivik.zhuhai.k8.weibo.api.base;

public class QWeibo implements base {

	private static QWeibo instance = null;

	/**
	 * Locking the class keeps the null check and the construction atomic, so callers always share
	 * one instance. The private constructor blocks any other route.
	 */
	public static synchronized QWeibo getInstance() {
		if( instance == null ){
			instance = new QWeibo();
		}
		
		return instance;
	}
	
	private QWeibo(){}
	
	
	@Override
	public int authorize(Context context, String callback_url) {
		return 0;
	}
	
	
	@Override
	public int genAccessToken() {
		return -1;
	}
	
	@Override
	public User getUser( String UId) {
		return null;
	}
	
	
	@Override
	public int update(String access_token, String content) {
		return 0;
	}
	
	@Override
	public int update(String access_token, String content, String annotations) {
		return 0;
	}
	
	@Override
	public int upload_url_text(String access_token, String content, String url) {
		return 0;
	}

	@Override
	public int upload_url_text(String access_token, String content,
			String url, String annotations) {
		return 0;
	}
}
