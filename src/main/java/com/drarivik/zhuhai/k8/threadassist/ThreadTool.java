/*
 * Static JSON helpers for messages that may carry a "host" object naming the message they belong
 * to. isOriginal tells whether a message has no such host, and getPicId picks the picture id,
 * preferring the host's.
 */
package com.drarivik.zhuhai.k8.threadassist;

import com.drarivik.android.common.log.KLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadTool {
    private static final String TAG = "ThreadTool";

    /**
     * Returns true only when "host" is an empty object; a missing key or a non-object value makes
     * getJSONObject throw, which yields false, so the null branch below is never taken.
     */
    public static boolean isOriginal(JSONObject obj) {
        boolean isOriginal = true;
        try {
            JSONObject _o = obj.getJSONObject("host");
            if (_o == null || _o.length() == 0) {
                isOriginal = true;
            } else {
                isOriginal = false;
            }
        } catch (JSONException e) {
            KLog.e(TAG, "get host from JSONObject error." + e);
            isOriginal = false;
        }
        return isOriginal;
    }

    /**
     * Returns null for a null or empty input. Otherwise it returns the host's "pic" when the host
     * is a non-empty object and the message's own "pic" when it is not, with a missing "pic"
     * giving an empty string: {"pic":"a","host":{"pic":"b"}} gives "b".
     */
    public static String getPicId(JSONObject obj) {
        String pid = null;
        if (obj != null && obj.length() != 0) {
            pid = obj.optString("pic");
            JSONObject host = obj.optJSONObject("host");
            if (host != null && host.length() != 0) {
                pid = host.optString("pic");
            }
        }
        return pid;
    }
}
