package com.drarivik.zhuhai.k8.utils;

/**
 * Matches a list row's index string (e.g. a channel's short_str) against a fast-scroll section.
 */
public class StringMatcher {

	/**
	 * @return true when value begins with keyword, ignoring case
	 */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null) {
			return false;
		}
		if (keyword.length() > value.length()) {
			return false;
		}
		return value.regionMatches(true, 0, keyword, 0, keyword.length());
	}
}
