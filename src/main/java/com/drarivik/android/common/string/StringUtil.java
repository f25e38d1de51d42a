/*
 * Static string helpers: an emptiness test, random digit strings, regex replace and first match,
 * and reading a stream fully into text.
 */
package com.drarivik.android.common.string;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private static final Random sRandom = new Random();

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * n 位随机数字串
	 */
	public static String randomNumericString(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			// Each digit is drawn uniformly from 0 to 9 with one shared Random, and n of 0 gives
			// an empty string.
			sb.append((char) ('0' + sRandom.nextInt(10)));
		}
		return sb.toString();
	}

	/**
	 * 正则替换全部匹配；src 为 null 时返回 null
	 */
	public static String replace(String src, String regex, String replacement) {
		if (src == null) {
			return null;
		}
		// quoteReplacement makes '$' and '\' literal, so "$1" is inserted as text rather than as a
		// group reference. A null replacement deletes the matches.
		return Pattern.compile(regex).matcher(src)
				.replaceAll(Matcher.quoteReplacement(replacement == null ? "" : replacement));
	}

	/**
	 * 返回第一个匹配的文本，无匹配时返回 ""
	 */
	public static String matcherHtml(String src, String regex) {
		if (src == null) {
			return "";
		}
		Matcher m = Pattern.compile(regex).matcher(src);
		return m.find() ? m.group() : "";
	}

	public static String inputStream2String(InputStream in, String charset) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		// The stream is read to its end but not closed, so the caller keeps ownership of it. A
		// null charset means UTF-8.
		return out.toString(charset == null ? "UTF-8" : charset);
	}
}
