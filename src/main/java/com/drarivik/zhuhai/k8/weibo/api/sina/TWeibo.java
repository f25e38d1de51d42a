/*
 * A lazily created singleton that implements base for one weibo provider. authorize and every
 * update and upload_url_text overload return 0, genAccessToken returns -1 and getUser returns
 * null, and none of them reads its arguments.
 */
package com.drarivik.zhuhai.k8.weibo.api.sina;

import android.content.Context;

import com.drarivik.zhuhai.k8.model.User;
import com.drarivik.zhuhai.k8.weibo.api.base;

public class TWeibo implements base {
	
	private static TWeibo instance = null;

	/**
	 * The method is synchronized so that two threads calling it first at the same time cannot each
	 * build an instance. With the private constructor, this is the only way to obtain one.
	 */
	public static synchronized TWeibo getInstance() {
		if( instance == null ) {
			instance = new TWeibo();
		}
		
		return instance;
	}
	
	private TWeibo() {}

	
	@Override
	public int authorize(Context context, String callback_url) {
		return 0;
	}
	
	@Override
	public int genAccessToken(){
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
