package com.drarivik.zhuhai.k8.media.util;

import java.io.InputStream;
import java.io.Reader;

/**
 * Quiet, null-safe closing of readers and streams.
 */
public final class StreamHelper {

	public static void closeReader(final Reader reader) {
		IOUtils.closeQuietly(reader);
	}

	public static void closeStream(final InputStream is) {
		IOUtils.closeQuietly(is);
	}
}
