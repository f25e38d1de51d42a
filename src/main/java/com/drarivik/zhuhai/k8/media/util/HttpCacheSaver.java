/*
 * Receives the response text builder from EasyHttpClient.executeForString, which replaces its
 * initial empty builder.
 */
package com.drarivik.zhuhai.k8.media.util;

public class HttpCacheSaver {
	public StringBuilder mStringBuilder = new StringBuilder();
}
