/*
 * Starts the push service from the application context for any broadcast it receives, without
 * checking the intent's action.
 */
package com.drarivik.zhuhai.k8.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarivik.zhuhai.k8.service.PushService;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";

    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        PushService.actionStart(appContext);
    }
}
