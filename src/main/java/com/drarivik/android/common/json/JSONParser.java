/*
 * Wraps org.json parsing so callers get null instead of an exception for null, blank or malformed
 * text. One method expects an object and the other an array.
 */
package com.drarivik.android.common.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析 JSON 文本；文本为空或不合法时返回 null，从不抛出异常。
 */
public class JSONParser {

	public static JSONObject parseFromString(String str) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONArray parseArrayFromString(String str) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			return null;
		}
	}
}
