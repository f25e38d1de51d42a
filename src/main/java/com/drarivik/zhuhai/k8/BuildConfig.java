package com.drarivik.zhuhai.k8;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
