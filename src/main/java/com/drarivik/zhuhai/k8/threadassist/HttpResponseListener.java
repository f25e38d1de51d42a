/*
 * Callback that receives a response object of any type.
 */
package com.drarivik.zhuhai.k8.threadassist;

public interface HttpResponseListener {
    public void onResponse(Object response);
}
