/*
 * Same one-method shape as HttpFinishListener, but a separate type that cannot stand in for it.
 */
package com.drarivik.zhuhai.k8.threadassist;

public interface HttpListener {
    public void onFinish(int errorCode);
}
