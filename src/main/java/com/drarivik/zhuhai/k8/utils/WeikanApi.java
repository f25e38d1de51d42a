/*
 * Holds the string codes for the two client platforms.
 */
package com.drarivik.zhuhai.k8.utils;

public class WeikanApi {
    // 请求是IOS还是安卓端发送的
    public static final String CLIENT__ANDROID = "2";
    public static final String CLIENT__IOS = "1";
}
