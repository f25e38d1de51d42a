/*
 * Contract for a microblog client: authorize with an action, post a status with an optional link
 * or file, upload a text, link and image, obtain an access token, and fetch a user by URL.
 */
package com.drarivik.zhuhai.k8.weibo.api;

import android.content.Context;

import com.drarivik.zhuhai.k8.model.User;

public interface base {

	int authorize(Context context, String action);

	int update(String status, String url);
	int update(String status, String url, String mFilePath);

	int upload_url_text(String status, String location, String url);
	int upload_url_text(String text, String location, String url, String imageUri);

	/**
	 * 获取授权信息
	 */
	int genAccessToken();

	/**
	 * 获取认证用户的信息，详细字段请查看 {@link User}
	 */
	User getUser(String url);

}
