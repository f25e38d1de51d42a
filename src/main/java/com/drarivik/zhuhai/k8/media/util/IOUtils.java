package com.drarivik.zhuhai.k8.media.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

	/**
	 * Null-safe; an IOException on close is ignored.
	 */
	public static void closeQuietly(final Closeable closeable) {
		if (null == closeable) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Reads until the buffer is full or the stream ends. Returns the number of bytes read, or -1
	 * when the stream ended before any byte.
	 */
	public static int readFully(final InputStream is, final byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = is.read(buffer, total, buffer.length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		if (total == 0 && buffer.length > 0) {
			return -1;
		}
		return total;
	}
}
