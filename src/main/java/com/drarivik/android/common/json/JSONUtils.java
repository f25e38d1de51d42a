/*
 * Null-safe emptiness checks for org.json objects and arrays, treating null and zero entries alike
 * as empty.
 */
package com.drarivik.android.common.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

    public static boolean isEmpty(final JSONObject obj) {
        return null == obj || 0 == obj.length();
    }

    public static boolean isEmpty(final JSONArray array) {
        return (null == array) || (array.length() == 0);
    }
}
