package com.drarivik.zhuhai.k8.cache.video;

/**
 * Integer download status codes: SUCCESS is zero, FAILED is negative, and waiting, downloading and
 * both pause kinds are positive.
 */
public class DOWNSTATUS {
    //下载成功
    public static final int SUCCESS = 0;
    //下载失败(禁止重试)
    public static final int FAILED = -1;
    //等待下载
    public static final int WAIT = 1;
    //下载中
    public static final int DOWNLOADING = 2;
    //下载错误，可以重试
    public static final int PAUSE = 3;
    //下载错误（不宜立即重试）
    public static final int PAUSE_EXCEPTION = 4;
}
