/*
 * Callback for an integer code; FavoriteIdMergeTask passes 0, -1 or a server code.
 */
package com.drarivik.zhuhai.k8.threadassist;

public interface HttpFinishListener {
    public void onFinish(int errorCode);
}
