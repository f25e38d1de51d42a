/*
 * Reacts to two broadcasts: a connectivity change and the app's own start action. On a
 * connectivity change it starts the push service when there is a connection and the service isn't
 * running, and it resumes downloads when the connect type is 4. On app start it starts the push
 * service if needed and starts the download service every time. Whether the push service runs is
 * found by scanning the running services for its class name.
 */
package com.drarivik.zhuhai.k8.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.service.DownloadService;
import com.drarivik.zhuhai.k8.service.PushService;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

/**
 * For PushService Start
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectionChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPushServiceRunning is called here and again below, so one broadcast can scan the
        // running services more than once.
        KLog.i(TAG, "receiver broadcast: " + action
                + ", isPushServiceRunning:" + isPushServiceRunning(context));

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            int connectType = PhoneUtil.getConnectType();
            KLog.i(TAG, "Current Connect Type: " + connectType);

            // A connect type of 0 counts as no connection; any other value starts the push
            // service, but only if it isn't already listed as running.
            if ((connectType != 0) && (!isPushServiceRunning(context))) {
                Context appContext = context.getApplicationContext();
                PushService.actionStart(appContext);
            }

	        // This check is independent of the one above, so type 4 can both start the push
	        // service and resume downloads.
	        if(connectType == 4){
		        Context appContext = context.getApplicationContext();
		        DownloadService.actionResume(appContext);	//wifi下就尝试恢复下载
	        }
        } else if (CONST.ACTION.APP_START.equals(action)) {
            if (!isPushServiceRunning(context)) {
                Context appContext = context.getApplicationContext();
                PushService.actionStart(appContext);
            }

	        Context appContext = context.getApplicationContext();
	        // Unlike the push service, the download service is started on every app-start
	        // broadcast with no running check.
	        DownloadService.actionStart(appContext);
        }
    }

    private boolean isPushServiceRunning(Context context) {
        boolean running = false;
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service; the loop stops at the first one whose
        // fully qualified class name equals PushService's.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PushService.class.getName().equals(service.service.getClassName())) {
                running = true;
                break;
            }
        }
        return running;
    }
}
