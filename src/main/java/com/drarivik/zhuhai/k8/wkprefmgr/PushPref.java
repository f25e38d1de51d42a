/*
 * Persists push-related state in the private "_push" preferences file of the application
 * singleton: the HTTP Last-Modified and ETag pair, a list of at most 20 read keys with a timestamp
 * per key, and two notification switches. Each method opens the file again and writes with
 * commit(), which writes synchronously, so a restore call made after a store returns the new
 * values. storeLatestKeyValues flattens keys and timestamps into two pipe-separated strings, and
 * restoreLastestKeys and restoreLatestValues split them back, so all three must agree on that
 * format.
 */
package com.drarivik.zhuhai.k8.wkprefmgr;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PushPref {
    // 保存已读新证的相关参数

    // 文件名
    private static String PREF_NAME = "_push";

    // HTTP:last_modify值
    private static String KEY_LAST_MODIFY = "last_modify";

    // HTTP:ETag值
    private static String KEY_ETAG = "etag";

    // 已经读取的最新新证可以推送列表
    private static String KEY_LATEST_KEYS = "latest_keys";

    // 新证可推送列表中对应的时间值
    private static String KEY_LATEST_VALUES = "latest_values";

    // 通知栏提示：有人评论我的证言
    private static String KEY_REMIND_ME_WHEN_COMMEND = "remind_me_when_commend";

    // 通知栏提示：有人回复我的证言
    private static String KEY_REMIND_ME_WHEN_REPLY = "remind_me_when_reply";

    // 最多保存的key数量
    private static int MAX_LATEST_KEY_COUNT = 20;

    /**
     * 存储最后修改时间及ETag值
     * 
     * @param last_modify 最后修改时间
     * @param etag ETag
     */
    public static void storeLastModifyAndETag(String last_modify, String etag) {
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();
	editor.putString(KEY_LAST_MODIFY, last_modify);
	editor.putString(KEY_ETAG, etag);
	// Both values go into one commit, so a later restore never returns a Last-Modified value from
	// one store call paired with an ETag from another.
	editor.commit();
    }

    /**
     * 获得最后修改时间
     * 
     * @return 最后修改时间
     */
    public static String restoreLastModify() {
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	// An empty string comes back when nothing has been stored yet.
	return pref.getString(KEY_LAST_MODIFY, "");
    }

    /**
     * 获得Etag
     * 
     * @return ETag
     */
    public static String restoreETag() {
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	return pref.getString(KEY_ETAG, "");
    }

    /**
     * 获得最后修改时间和ETag
     * 
     * @param last_modify 最后修改时间
     * @param etag ETag
     */
    public static void restoreLastModifyAndETag(CONST.StringEx last_modify, CONST.StringEx etag) {
	// Results are returned through the two caller-supplied holders rather than as a return value,
	// so both holders must be non-null.
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	last_modify.value = pref.getString(KEY_LAST_MODIFY, "");
	etag.value = pref.getString(KEY_ETAG, "");
    }

    /**
     * 存储可以推送主题列表
     * 
     * @param keys 可推送主题列表
     * @param values 主题对应的时间值
     */
    public static void storeLatestKeyValues(List<String> keys, HashMap<String, Long> values) {
	// A null argument leaves the previously stored list and timestamps untouched.
	if (keys == null || values == null) {
	    return;
	}

	StringBuffer buffer_keys = new StringBuffer();
	StringBuffer buffer_values = new StringBuffer();

	// Only the newest MAX_LATEST_KEY_COUNT entries are kept: with 25 keys, i starts at 5 and
	// entries 5 to 24 are written.
	int i = 0;
	if (keys.size() > MAX_LATEST_KEY_COUNT) {
	    i = keys.size() - MAX_LATEST_KEY_COUNT;
	}
	for (; i < keys.size(); i++) {
	    String key = keys.get(i);
	    // Skipping an empty last key leaves a trailing "|", which the split in the restore methods
	    // drops.
	    if (key == null || key.length() == 0) {
		continue;
	    }
	    Long value = values.get(key);
	    // A key with no timestamp in the map is stamped with the current time, so every written
	    // entry has a number.
	    if (value == null) {
		value = Long.valueOf(System.currentTimeMillis());
	    }
	    // The last entry gets no separator: keys [a, b] with a=5 and b=7 become "a|b" and
	    // "a:5|b:7".
	    if (i == keys.size() - 1) {
		buffer_keys.append(key);
		buffer_values.append(String.format("%s:%d", key, value));
	    } else {
		buffer_keys.append(key + "|");
		buffer_values.append(String.format("%s:%d|", key, value));
	    }
	}

	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();
	editor.putString(KEY_LATEST_KEYS, buffer_keys.toString());
	editor.putString(KEY_LATEST_VALUES, buffer_values.toString());
	editor.commit();
    }

    /***
     * 获得已读新证可推送主题列表
     * 
     * @return 读新证可推送主题列表
     */
    public static List<String> restoreLastestKeys() {
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	String keys_str = pref.getString(KEY_LATEST_KEYS, "");
	List<String> keys = new ArrayList<String>();
	if (keys_str != null && keys_str.length() > 0) {
	    // The pipe is escaped because String.split takes a regular expression.
	    String[] array = keys_str.split("\\|");
	    for (String key : array) {
		keys.add(key);
	    }
	}
	return keys;
    }

    /**
     * 获得已读新证可推送主题列表对应的数据信息
     * 
     * @return 已读新证文件的推送信息
     */
    public static HashMap<String, Long> restoreLatestValues() {
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	String values_str = pref.getString(KEY_LATEST_VALUES, "");
	HashMap<String, Long> values = new HashMap<String, Long>();
	if (values_str != null && values_str.length() > 0) {
	    String[] array = values_str.split("\\|");
	    for (String item : array) {
		// Each entry has the form "key:millis" as written by storeLatestKeyValues, and the part
		// after the colon is parsed as a long.
		String[] tmp_item = item.split(":");
		values.put(tmp_item[0], Long.parseLong(tmp_item[1]));
	    }
	}
	return values;
    }

    /**
     * 存储有人评论我的证言提示属性
     * 
     * @param remind true:提示 false:不提示
     */
    public static void storeFlagOfRemindWhenCommend(boolean remind) {
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();
	editor.putBoolean(KEY_REMIND_ME_WHEN_COMMEND, remind);
	editor.commit();
    }

    /**
     * 判断是否需要提醒有人评论我的证言
     * 
     * @return true:提示 false:不提示
     */
    public static boolean isNeedRemindWhenCommend() {
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	// Defaults to true, so reminders are on until the user stores false.
	return pref.getBoolean(KEY_REMIND_ME_WHEN_COMMEND, true);
    }

    /**
     * 存储有人回复我的属性值
     * 
     * @param remind true:提示 false:不提示
     */
    public static void storeFlagOfRemindWhenReply(boolean remind) {
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();
	editor.putBoolean(KEY_REMIND_ME_WHEN_REPLY, remind);
	editor.commit();
    }

    /**
     * 判断是否需要提醒有人回复我的
     * 
     * @return true:提示 false:不提示
     */
    public static boolean isNeedRemindWhenReply() {
	MyApplication app = MyApplication.Instance();
	SharedPreferences pref = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	// Defaults to true, like the comment reminder.
	return pref.getBoolean(KEY_REMIND_ME_WHEN_REPLY, true);
    }
}
