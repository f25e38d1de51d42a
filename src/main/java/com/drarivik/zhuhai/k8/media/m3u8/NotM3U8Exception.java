/*
 * Raised when the leading bytes are not a playlist header; catching InvalidM3U8Exception also
 * catches it.
 */
package com.drarivik.zhuhai.k8.media.m3u8;

public class NotM3U8Exception extends InvalidM3U8Exception {

    private static final long serialVersionUID = -8204617743082551361L;

    public NotM3U8Exception(String message) {
        super(message);
    }

    public NotM3U8Exception(Throwable throwable) {
        super(throwable);
    }

}
