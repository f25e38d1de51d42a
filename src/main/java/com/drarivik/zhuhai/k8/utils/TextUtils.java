/*
 * String helpers for brace-delimited placeholders: finding the first {...} segment and stripping
 * it from picture ids.
 */
package com.drarivik.zhuhai.k8.utils;

import com.drarivik.android.common.string.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
	/**
	 * Removes every occurrence of the segment that StringUtil.matcherHtml returns for the brace
	 * pattern, and returns the input unchanged when nothing matches.
	 */
	public static String getPicId(String pic_id) {
		String regEx = "\\{[^}]*\\}";
		String text = StringUtil.matcherHtml(pic_id, regEx);
		if(text != null && text.length() > 0){
			pic_id = pic_id.replace(text, "");
		}
		
		return pic_id;
	}
	
	public static String getWildCardText(String data) {
		String regEx = "\\{[^}]*\\}";
		String text = matchContent(data, regEx);
		return (text == null) ? "" : text;
	}
	
	public static boolean isTopUp(String data){
		return data.contains("上升");
	}

	/**
	 * Returns only the first match, braces included, for example "{b}" from "a{b}c{d}", or an
	 * empty string when none is found.
	 */
	public static String matchContent(String src, String reg) {
		String pattern = reg;
		Pattern pat = Pattern.compile(pattern);
		Matcher mat = pat.matcher(src);
		StringBuilder sb = new StringBuilder();
		if (mat.find()) {
			sb.append(mat.group());
		} else {
			return "";
		}
		return sb.toString();
	}

	
}
