/*
 * Handles a click on a push notification. It opens MainActivity set up by the notification's
 * integer ACTION extra, reports the launch, and then broadcasts a counter-clear carrying the same
 * ACTION under a private permission. ACTION 1 targets the at-me screen, 2 forwards the content
 * hash, and 3 opens the mini browser on a URL whose placeholders are filled in when its host is in
 * the maker domain. Any other ACTION opens nothing, but the reports and the broadcast still go
 * out.
 */
package com.drarivik.zhuhai.k8.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drarivik.android.common.application.AppInfo;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.string.StringUtil;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.ui.AtMeAct;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.MiniBrowser;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

/**
 * 通知栏推送消息被点击后的处理: 依据消息的ACTION打开相应界面, 并广播清除计数
 */
public class PushNotificationClickedReceiver extends BroadcastReceiver {
	private static final String TAG = "PushNotificationClickedReceiver";

    public PushNotificationClickedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (CONST.ACTION.NOTIFICACTION_CLICKED.equals(action)) {	//接受框点击广播消息
            KLog.i(TAG, "received a broadcast: " + action);
            // The broadcast is sent after the activity step whether or not an activity was
            // started.
            startActivity(context, intent);
            sendBroadCast(context, intent);
        }
    }


    private void startActivity(Context context, Intent intent) {
        Intent i = null;
        // A missing ACTION extra yields -1, which matches no branch, so i stays null and nothing
        // is launched.
        int action = intent.getIntExtra("ACTION", -1);
        if (action == 1) {
            i = new Intent(context, MainActivity.class);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The target screen is passed by class name in the Target extra, so MainActivity is
            // always the activity that is started.
            i.putExtra("Target", AtMeAct.class.getName());
        } else if (action == 2) {
            i = new Intent(context, MainActivity.class);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.putExtra("CONTENT_MD5", intent.getStringExtra("CONTENT_MD5"));
        } else if (action == 3) {
            String url = intent.getStringExtra("DATA");
            i = new Intent(context, MainActivity.class);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("Target", MiniBrowser.class.getName());
            // preprocessingUrl returns null or blank input unchanged, so a missing DATA extra
            // leaves the intent without data.
            url = preprocessingUrl(context, url);
            if (url != null) {
                i.setData(Uri.parse(url));
            }
        }

        if (i != null) {
            // NEW_TASK is required when starting an activity from a non-activity context;
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity at the top
            // instead of creating another instance.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
        }

        String msgSha1 = intent.getStringExtra("MSG_SHA1");
        // An absent MSG_SHA1 is reported as an empty string, so the report call never receives
        // null.
        if (msgSha1 == null)
            msgSha1 = "";
        InfocUtil.report_startup(1);
        // The second argument is 1 only for ACTION 1 and 0 for every other value, including -1.
        InfocUtil.report_notify_launch(msgSha1, action == 1 ? 1 : 0);
    }


    private void sendBroadCast(Context context, Intent intent) {
        Intent i = new Intent(CONST.ACTION.NOTIFICACTION_COUNTER_CLEAR);
        // The clicked ACTION is forwarded, or -1 if it was absent, so receivers know which kind of
        // notification was clicked.
        i.putExtra("ACTION", intent.getIntExtra("ACTION", -1));
        // Only receivers holding this permission get the broadcast.
        context.sendBroadcast(i, CONST.PERMISSION.RECEIVE_WEIKAN_PRIVATE);
    }


    private String preprocessingUrl(Context context, String url) {
        // Null or blank URLs are returned unchanged.
        if (url == null || url.trim().length() == 0) {
            return url;
        }

        String host = Uri.parse(url).getHost();
        if (isMakerHost(host)) {
            String verName = AppInfo.getInstance(context).versionName();
            String did = PhoneUtil.Device.getDeviceId();
            // Placeholders are matched as escaped braces; for example, a URL containing
            // v={ver}&d={did} becomes v=<versionName>&d=<deviceId>.
            url = StringUtil.replace(url, "\\{ver\\}", verName);
            url = StringUtil.replace(url, "\\{did\\}", did);

            String uid = LoginManager.getUidEveryTime(context);
            String sid = LoginManager.getSessionId(context);
            // A missing uid or sid replaces its placeholder with an empty string, so no {uid} or
            // {sid} text is left in the URL.
            url = StringUtil.replace(url, "\\{uid\\}", uid == null ? "" : uid);
            url = StringUtil.replace(url, "\\{sid\\}", sid == null ? "" : sid);
        }

        return url;
    }


    private boolean isMakerHost(String host) {
        if (host == null) {
            return false;
        }
        // Lowercasing with a fixed locale keeps the comparison the same on every device.
        // maker.example and a.maker.example match, but notmaker.example does not, because the
        // suffix check includes the leading dot.
        String h = host.toLowerCase(java.util.Locale.US);
        return h.equals("maker.example") || h.endsWith(".maker.example");
    }
}
