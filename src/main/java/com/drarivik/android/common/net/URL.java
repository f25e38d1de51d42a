/*
 * Splits a URL string into scheme, host, port, path and query using plain index searches, with no
 * validation. The query is decoded into a name-to-value map kept in first-seen order. parse fills
 * every field once and the getters only read them. Parts that are not found stay empty, and the
 * port stays -1 when it is absent or not numeric.
 */
package com.drarivik.android.common.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 宽松的 URL 解析，支持自定义 scheme（如 tvs://），可按名读取查询参数。
 * 形式：scheme://host[:port][/path][?query][#fragment]
 */
public class URL {
	private String mScheme = "";
	private String mHost = "";
	private int mPort = -1;
	private String mPath = "";
	private String mQuery = "";
	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	private URL() {
	}

	/**
	 * 解析 url，从不返回 null；无法识别的部分为空串
	 */
	public static URL parse(String url) {
		URL u = new URL();
		if (url == null) {
			return u;
		}
		String rest = url.trim();

		// The fragment is cut off first so that a '?' inside it is not taken as the start of the
		// query.
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			rest = rest.substring(0, hash);
		}
		int q = rest.indexOf('?');
		if (q >= 0) {
			u.mQuery = rest.substring(q + 1);
			rest = rest.substring(0, q);
		}

		int sep = rest.indexOf("://");
		if (sep >= 0) {
			u.mScheme = rest.substring(0, sep);
			rest = rest.substring(sep + 3);
			int slash = rest.indexOf('/');
			String authority = slash >= 0 ? rest.substring(0, slash) : rest;
			u.mPath = slash >= 0 ? rest.substring(slash) : "";
			// User info before the last '@' is dropped, so "u:p@h:80" gives host "h" and port 80.
			int at = authority.lastIndexOf('@');
			if (at >= 0) {
				authority = authority.substring(at + 1);
			}
			int colon = authority.lastIndexOf(':');
			if (colon >= 0) {
				try {
					u.mPort = Integer.parseInt(authority.substring(colon + 1));
					authority = authority.substring(0, colon);
				} catch (NumberFormatException e) {
					// 不是端口号，整体作为 host
				}
			}
			u.mHost = authority;
		} else {
			u.mPath = rest;
		}

		if (u.mQuery.length() > 0) {
			for (String pair : u.mQuery.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = eq >= 0 ? pair.substring(0, eq) : pair;
				String value = eq >= 0 ? pair.substring(eq + 1) : "";
				name = decode(name);
				// For a repeated name the first value wins, so "a=1&a=2" stores a=1.
				if (!u.mParams.containsKey(name)) {
					u.mParams.put(name, decode(value));
				}
			}
		}
		return u;
	}

	/**
	 * A malformed percent escape makes URLDecoder throw IllegalArgumentException, and the raw text
	 * is then kept as is.
	 */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	public String getScheme() {
		return mScheme;
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}

	public String getPath() {
		return mPath;
	}

	public String getQuery() {
		return mQuery;
	}

	/**
	 * 查询参数值（已解码）；没有该参数时返回 defValue
	 */
	public String getParam(String name, String defValue) {
		String v = mParams.get(name);
		return v == null ? defValue : v;
	}

	/**
	 * Returns the internal map itself, so changes made by the caller affect later getParam calls.
	 */
	public Map<String, String> getParams() {
		return mParams;
	}
}
