/*
 * Checked exception for unusable playlist data, such as an empty inner URI; it carries a message
 * or a cause.
 */
package com.drarivik.zhuhai.k8.media.m3u8;

public class InvalidM3U8Exception extends Exception {

	private static final long serialVersionUID = 1002131689921350440L;

	public InvalidM3U8Exception(String detailMessage) {
		super(detailMessage);
	}

	public InvalidM3U8Exception(Throwable throwable) {
		super(throwable);
	}

}
