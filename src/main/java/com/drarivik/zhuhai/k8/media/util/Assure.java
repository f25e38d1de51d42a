package com.drarivik.zhuhai.k8.media.util;

/**
 * Checks that throw AssureException, so a broken assumption fails at once.
 */
public final class Assure {

	public static void checkNotNull(final Object obj) {
		if (null == obj) {
			throw new AssureException("object is null");
		}
	}
}
