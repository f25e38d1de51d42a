/*
 * Groups permission name strings as constants in a nested permission class, so other code can
 * refer to them by field instead of repeating the literal.
 */
package com.drarivik.zhuhai.k8;

public final class Manifest {
    public static final class permission {
        /**
         * 接收播放状态广播的权限
         */
        public static final String RECEIVE_PLAZA_STATE = "com.drarivik.zhuhai.k8.permission.RECEIVE_PLAZA_STATE";
        /**
         * 接收程序更新状态广播的权限
         */
        public static final String RECEIVE_UPGRADE_STATE = "com.drarivik.zhuhai.k8.permission.RECEIVE_UPGRADE_STATE";

        public static final String RECEIVE_WEIKAN_PRIVATE = "com.drarivik.zhuhai.k8.permission.RECEIVE_WEIKAN_PRIVATE";
        /**
         * Unlike the other three, this names a platform permission rather than one in this app's
         * own package namespace.
         */
        public static final String ACCESS_DOWNLOAD_MANAGER = "android.permission.ACCESS_DOWNLOAD_MANAGER";
    }
}
