/*
 * Shows a reminder notification when the least-unused broadcast arrives. The text comes from the
 * server-state preferences under recent_unused_remind and falls back to a bundled string when that
 * value is absent or blank. Tapping the notification launches MainActivity with the launcher
 * action and category.
 */
package com.drarivik.zhuhai.k8.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ui.MainActivity;

/**
 * 一段时间未使用的消息提醒
 */
public class RecentUnusedRemindReceiver extends BroadcastReceiver {
	private static final String TAG = "RecentUnusedRemindReceiver";

    public RecentUnusedRemindReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (CONST.ACTION.LEAST_UNUSED.equals(action)) {
            KLog.i(TAG, "received a broadcast: " + action);

            // The cast requires the application object to be MyApplication, which supplies the
            // server-state preferences.
            MyApplication application = ((MyApplication)context.getApplicationContext());
            String text = application.getServerStatePref().getString("recent_unused_remind", null);
            // A whitespace-only stored value counts as empty and also triggers the fallback.
            if (text == null || text.trim().length() == 0)
                text = context.getString(R.string.recent_unused_remind);

            showNotification(context, text);
        }
    }

    /*===============================================================================
     	以下用于一段时间未使用提醒
     =============================================================================*/

    private static final int NOTIF_UNUSED = 1024 * 4;

    private void showNotification(Context context, String text) {
        Notification notification
                = new Notification(R.drawable.dialog_icon, text, System.currentTimeMillis());
        // Flags are ORed in so each one adds to those already set; DEFAULT_ALL turns on the
        // default sound, vibration and lights.
        notification.flags |=  Notification.FLAG_SHOW_LIGHTS;
        notification.flags |=  Notification.FLAG_AUTO_CANCEL;
        notification.flags |=  Notification.FLAG_NO_CLEAR;
        notification.defaults = Notification.DEFAULT_ALL;

        Intent i = new Intent(context, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher action and category with RESET_TASK_IF_NEEDED match how the home-screen
        // icon opens the app.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pending
                = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        CharSequence title = context.getString(R.string.app_name);
        notification.setLatestEventInfo(context, title, text, pending);

        NotificationManager manager
                = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the notification id is fixed, a new reminder replaces the previous one instead
        // of adding a second.
        manager.notify(NOTIF_UNUSED, notification);
    }
}
