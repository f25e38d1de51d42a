/*
 * Drives the push path end to end: BootReceiver starts PushService, which subscribes a device id
 * with the test server, and ShellApi.push sends messages. The tests follow those messages into
 * notifications, the push widget, taps routed through MainActivity, and the in-app @me count.
 * startPushFromBoot is the shared entry point; it keeps the ServiceController in push so that the
 * @After step can destroy the service under ExitTrap. Messages are JSON with an action (1 for @me,
 * 2 and 3 with a data url), a title and a msg, and every outcome is polled with TestServer.await.
 */
package com.drarivik.zhuhai.k8.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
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
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.RealTabs;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.receiver.BootReceiver;
import com.drarivik.zhuhai.k8.service.PushService;
import com.drarivik.zhuhai.k8.ui.AtMeAct;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.MiniBrowser;
import com.drarivik.zhuhai.k8.ui.SettingAct;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.widget.PushWidget;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import server.ShellApi;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Set by startPushFromBoot and read by stopPush; it stays null in a test that never starts the
     * service.
     */
    private ServiceController<PushService> push;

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
        // A new pop_id keeps this from counting as a duplicate, so only its ver_min/ver_max range
        // can cause it to be dropped.
        ShellApi.push(did, new JSONObject(msg.toString()).put("pop_id", "p2").put("ver_min", 1).put("ver_max", 2));
        // Three or more k8_pop_show reports mean all three messages arrived, including the two
        // that were not shown; the short sleep leaves room for any late notification.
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
        // With FLAG_NO_CREATE the lookup returns null until a matching broadcast PendingIntent
        // exists, so the loop waits for the widget to create one and keeps it.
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
        // 32 characters is the length of a hex-encoded MD5 digest.
        assertTrue(main.getStringExtra("CONTENT_MD5").length() == 32);

        RealTabs.prepare();
        // Other activity starts along the way are drained and skipped until the MiniBrowser start
        // appears.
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

    /** Taps: @me -> AtMeAct with PushService's @me count cleared; a web push -> MiniBrowser, maker placeholders filled. */
    @Test
    public void notificationTapsOpenAtMeOrBrowserAndClearTheAtMeCount() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ((MyApplication) app).getStatePref().edit().putString("uid", "u7").putString("session_id", "s9").commit();
        String did = startPushFromBoot(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        JSONObject at = new JSONObject().put("action", 1).put("title", "小明").put("msg", "@了你");
        ShellApi.push(did, at);
        ShellApi.push(did, at);
        // Both @me pushes share notification id 0, whose number must reach 2.
        TestServer.await(() -> shadowOf(nm).getNotification(0) != null && shadowOf(nm).getNotification(0).number == 2);
        Notification second = shadowOf(nm).getNotification(0);
        second.contentIntent.send();
        Intent main = nextStarted(app, MainActivity.class);
        assertEquals(AtMeAct.class.getName(), main.getStringExtra(MainActivity.PARAM_TARGET));
        // the tap cleared the count: the next @me is the first again
        ShellApi.push(did, at);
        // Waiting for a Notification object other than second shows the next @me was posted; its
        // number 0 shows the count started again.
        TestServer.await(() -> shadowOf(nm).getNotification(0) != second);
        assertEquals(0, shadowOf(nm).getNotification(0).number);

        ShellApi.push(did, new JSONObject().put("action", 3).put("title", "活动").put("msg", "签到领奖")
                .put("data", "http://www.maker.example/act?v={ver}&d={did}&u={uid}&s={sid}"));
        Notification[] web = new Notification[1];
        TestServer.await(() -> shadowOf(nm).getAllNotifications().stream().filter(n -> "签到领奖".equals(String.valueOf(n.tickerText)))
                .peek(n -> web[0] = n).count() > 0);
        web[0].contentIntent.send();
        main = nextStarted(app, MainActivity.class);
        RealTabs.prepare();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent browser = nextStarted(app, MiniBrowser.class);
        // {did} gets the device id exactly as PhoneUtil returns it, not the upper-cased form used
        // for subscribing, while {uid} and {sid} come from the state prefs.
        assertEquals("http://www.maker.example/act?v=1.2&d=" + PhoneUtil.Device.getDeviceId() + "&u=u7&s=s9", browser.getDataString());
    }

    /** The Target extra opens only a push screen: AtMeAct is opened, another screen of the app (SettingAct) is not. */
    @Test
    public void mainActivityTargetOpensOnlyThePushScreens() throws Exception {
        TestServer.start();
        RealTabs.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // Each MainActivity gets one target and all the starts it queued are drained; the target
        // must open for AtMeAct and not for SettingAct.
        for (Class<?> target : new Class<?>[] {SettingAct.class, AtMeAct.class}) {
            Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.PARAM_TARGET, target.getName())).setup();
            boolean opened = false;
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                opened |= i.getComponent() != null && target.getName().equals(i.getComponent().getClassName());
            }
            assertEquals(target.getSimpleName(), target == AtMeAct.class, opened);
        }
    }

    /** An @me while the app is in front: no notification; AT_ME_ARRIVED raises the title bar's @me count. */
    @Test
    public void atMeWhileInFrontRaisesTheTitleBarCountInsteadOfANotification() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ((MyApplication) app).getServerStatePref().edit().putBoolean(LoginManager.K8_HAS_LOGIN, true).commit();
        String did = startPushFromBoot(app);
        SettingAct shown = Robolectric.buildActivity(SettingAct.class).setup().get();
        // the host's part: the top task is the app's screen
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = shown.getComponentName();
        // Robolectric returns this task list to the app, so it sees its own screen on top.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));

        ShellApi.push(did, new JSONObject().put("action", 1).put("title", "小明").put("msg", "@了你"));
        TextView tips = (TextView) shown.findViewById(R.id.title_bar_notif_tips);
        TestServer.await(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("1", tips.getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    /**
     * Polls and drains started activities until one for cls turns up, then returns it; draining
     * stops once it is found, so later starts stay queued.
     */
    private static Intent nextStarted(Application app, Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        TestServer.await(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The tests share one JVM: each one's service closes its socket (onDestroy, which then exits the process). */
    @After
    public void stopPush() {
        // Without ExitTrap, destroying the service would end the JVM along with the remaining
        // tests.
        if (push != null) ExitTrap.run(() -> push.destroy());
    }

    private String startPushFromBoot(Application app) {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // BootReceiver only queues the service start and Robolectric does not run it, so the
        // controller below creates the service from that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        push = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        // The upper-cased id is the one looked up in ShellApi's device list and used as the push
        // target.
        String did = PhoneUtil.Device.getDeviceId().toUpperCase();
        try {
            TestServer.await(() -> ShellApi.pushDevices().contains(did));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return did;
    }
}
