/*
 * Connection callback that publishes the IOfflineVideoManager proxy in DownloadServiceMgr when the
 * service connects and clears it on disconnect, passing both events to an optional listener.
 * onConnected is always given true. On disconnect, the service's listener is unregistered through
 * the old proxy before the stored proxy is set to null. Because the service is gone, that call can
 * fail, so any exception, including one from a null proxy, is only logged.
 */
package com.drarivik.zhuhai.k8.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager;

public class DownloadServiceConnection implements ServiceConnection {
    private static final String TAG = "DownloadServiceConnection";

    private ServiceConnectionListener mListener;

    public DownloadServiceConnection(ServiceConnectionListener listener) {
        mListener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        KLog.i(TAG, "onServiceConnected: " + name);
        IOfflineVideoManager manager = 
                IOfflineVideoManager.Stub.asInterface(service);
        DownloadServiceMgr.getInstance().setOfflineVideoManager(manager);
        if (mListener != null) {
            mListener.onConnected(true);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        KLog.i(TAG, "onServiceDisconnected: " + name);
        // The proxy is read before it is cleared, because unregistering needs it.
        IOfflineVideoManager mgr = DownloadServiceMgr.getInstance()
                .getOfflineVideoManager();
        try {
            mgr.unregisterDownloadListener();
        } catch (RemoteException e) {
            KLog.w("", "unregisterDownloadListener RemoteException", e);
        } catch (Exception e) {
            KLog.w("", "unregisterDownloadListener Exception", e);
        }
        // Clears the proxy before notifying the listener, so getOfflineVideoManager already
        // returns null inside onDisconnected.
        DownloadServiceMgr.getInstance().setOfflineVideoManager(null);
        if (mListener != null) {
            mListener.onDisconnected();
        }
    }

    public interface ServiceConnectionListener {
        public void onConnected(boolean existing);

        public void onDisconnected();
    }
}
