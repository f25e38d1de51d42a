/*
 * Callback that reports a login state as a boolean.
 */
package com.drarivik.zhuhai.k8.threadassist;

public interface LoginListener {
    public void callBack(boolean isLogin);
}
