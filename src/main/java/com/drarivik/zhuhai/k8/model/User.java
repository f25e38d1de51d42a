/*
 * An empty class with no fields, only a no-argument constructor.
 */
package com.drarivik.zhuhai.k8.model;

/**
 * 微博平台的认证用户信息（weibo.api.base.getUser 的返回类型）。
 */
public class User {

	public User() {
	}
}
