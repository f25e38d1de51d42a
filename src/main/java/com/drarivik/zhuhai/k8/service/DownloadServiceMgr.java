/*
 * Lazily created holder of the binding to DownloadService and of the binder proxy that
 * DownloadServiceConnection stores on connect. bindService returns early once a proxy is stored.
 * Otherwise it creates a new connection and binds through the application context with
 * BIND_AUTO_CREATE. The proxy arrives later, in onServiceConnected, so getOfflineVideoManager
 * returns null until then. unbindService unbinds the connection saved by the last bindService and
 * clears both fields.
 */
package com.drarivik.zhuhai.k8.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager;

public class DownloadServiceMgr {
    private static final String TAG = "DownloadServiceMgr";

    private static DownloadServiceMgr mInstance;

    private IOfflineVideoManager mVideoManager;
    private ServiceConnection mConnection;

    public static DownloadServiceMgr getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadServiceMgr();
        }
        return mInstance;
    }

    public final void bindService(Context context,
            DownloadServiceConnection.ServiceConnectionListener listener) {
        // The check is on the proxy, not on mConnection, so a bind that has started but not yet
        // connected does not stop another bind.
        if (mVideoManager != null) {
            KLog.i(TAG, "Has Bind Download Service, return");
            return;
        }

        KLog.i(TAG, "Will Bind Download Service");

        // Binds with the application context, so the binding does not depend on the lifetime of
        // the calling component's context.
        Context app_context = context.getApplicationContext();

        mConnection = new DownloadServiceConnection(listener);
        Intent service = new Intent(app_context, DownloadService.class);
        service.setAction(DownloadService.ACTION_START_SERVICE);
        try {

            boolean isSuccess = app_context.bindService(service, mConnection,
                    Context.BIND_AUTO_CREATE);
            KLog.i(TAG, "Bind Download Service Return: " + isSuccess);
        } catch (Exception e) {
            KLog.i(TAG, "Bind Download Service Exception");
        }
    }

    public final void unbindService(Context context) {
        KLog.i(TAG, "unbind Download Service");

        Context app_context = context.getApplicationContext();
        // Uses the connection saved by the last bindService; clearing the proxy here lets the next
        // bindService bind again.
        app_context.unbindService(mConnection);
        mConnection = null;
        mVideoManager = null;
    }

    public void setOfflineVideoManager(IOfflineVideoManager manager) {
        // Logs the value being replaced, not the new one.
        KLog.i("SVRState", "DownloadServiceMgr.setOfflineVideoManager("
                + mVideoManager + ")");
        mVideoManager = manager;
    }

    public IOfflineVideoManager getOfflineVideoManager() {
        KLog.i("SVRState", "DownloadServiceMgr.getOfflineVideoManager(), return: "
                + mVideoManager);
        return mVideoManager;
    }
}
