/*
 * Unchecked exception with an optional message, so callers need not declare or catch it.
 */
package com.drarivik.zhuhai.k8.media.util;

public class AssureException extends RuntimeException {
	private static final long serialVersionUID = 874757892066603343L;

	public AssureException() {
		super();
	}
	
	public AssureException(final String msg) {
		super(msg);
	}
}
