package com.drarivik.zhuhai.k8.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.receiver.BootReceiver;
import com.drarivik.zhuhai.k8.service.PushService;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.MiniBrowser;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.widget.PushWidget;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ShellApi;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Boot starts PushService, which subscribes on the stand-in's socket; a push becomes a notification. */
    @Test
    public void pushFromBootBecomesOneNotificationAndSurvivesServerClose() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String did = startPushFromBoot(app);

        JSONObject msg = new JSONObject().put("action", 2).put("pop_id", "p1").put("title", "今晚").put("msg", "新片上线")
                .put("data", CONST.APPSVR.BASE + "/web/item1");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, ShellApi.push(did, msg));
        TestServer.await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新片上线", n.tickerText.toString());

        // the same message again is dropped (SHA-1), a message outside the version window too
        ShellApi.push(did, msg);
        ShellApi.push(did, new JSONObject(msg.toString()).put("pop_id", "p2").put("ver_min", 1).put("ver_max", 2));
        TestServer.await(() -> ShellApi.reports("k8_pop_show").size() >= 3);
        Thread.sleep(300);
        TestServer.await(() -> true);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // the server closes the socket: the client subscribes again
        int subscribed = ShellApi.SUBSCRIBES.get(did);
        ShellApi.closeAll();
        TestServer.await(() -> ShellApi.SUBSCRIBES.get(did) > subscribed && ShellApi.pushDevices().contains(did));
    }

    /** A push reaches the widget; its tap opens the pushed item by md5 (MainActivity -> detail -> browser). */
    @Test
    public void widgetShowsLatestPushAndItsTapOpensThePushedItem() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String did = startPushFromBoot(app);

        String url = CONST.APPSVR.BASE + "/web/item2";
        ShellApi.push(did, new JSONObject().put("action", 2).put("title", "周末").put("msg", "电影季开幕").put("data", url));
        // PushWidget binds the message and a click PendingIntent (AppWidgetManager itself is not hosted here)
        PendingIntent[] click = new PendingIntent[1];
        TestServer.await(() -> (click[0] = PendingIntent.getBroadcast(app, -1, new Intent(CONST.ACTION.NOTIFICACTION_CLICKED),
                PendingIntent.FLAG_NO_CREATE)) != null);
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> CONST.ACTION.UPDATE_PUSH_WIDGET.equals(i.getAction())).findFirst().get();
        assertEquals("电影季开幕", sent.getStringExtra("content"));
        assertEquals(url, shadowOf(click[0]).getSavedIntent().getStringExtra("DATA"));

        // tap: NOTIFICACTION_CLICKED -> PushNotificationClickedReceiver -> MainActivity with CONTENT_MD5
        click[0].send();
        TestServer.await(() -> true);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getStringExtra("CONTENT_MD5").length() == 32);

        com.drarivik.zhuhai.k8.RealTabs.prepare();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent[] opened = new Intent[1];
        TestServer.await(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && MiniBrowser.class.getName().equals(i.getComponent().getClassName())) opened[0] = i;
            }
            return opened[0] != null;
        });
        assertEquals(url, opened[0].getDataString());
    }

    private static String startPushFromBoot(Application app) {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        String did = PhoneUtil.Device.getDeviceId().toUpperCase();
        try {
            TestServer.await(() -> ShellApi.pushDevices().contains(did));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return did;
    }
}
