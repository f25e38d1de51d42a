/*
 * Robolectric tests that drive the app's screens: the More tab of MainActivity, the settings
 * screen, the in-app MiniBrowser and its wkplay links, the back-key exit dialog, the about screen
 * and the unused-app reminder alarm. Tests that talk to the server call TestServer.start() first,
 * and tests that build MainActivity call RealTabs.prepare() before it. The three wkplay tests that
 * expect the player go through playLink, which encodes a target URL and the referring page into a
 * wkplay link, hands it to the WebView client and returns the URL carried by the started
 * MediaPlayerActivity. Results are read through Robolectric shadows (started activities and
 * services, toasts, dialogs, alarms, notifications), and the main looper is idled after steps
 * whose effects are posted to it.
 */
package com.drarivik.zhuhai.k8.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.RealTabs;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.media.MediaPlayerActivity;
import com.drarivik.zhuhai.k8.service.DownloadService;
import com.drarivik.zhuhai.k8.ui.AboutAct;
import com.drarivik.zhuhai.k8.ui.FavoriteAct;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.MiniBrowser;
import com.drarivik.zhuhai.k8.ui.SettingAct;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;
import com.drarivik.zhuhai.k8.wkprefmgr.CommonPref;
import com.drarivik.zhuhai.k8.wkprefmgr.PushPref;
import com.drarivik.zhuhai.k8.wkprefmgr.VideoCachePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;

import server.ShellApi;

@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {

    /**
     * Switches the given MainActivity to the tab tagged "More" and idles the main looper, so that
     * work posted by the switch runs before the LocalActivityManager is asked for its current
     * activity. Callers then look up the More screen's views on the returned activity.
     */
    private static Activity moreTab(MainActivity main) {
        main.getTabHost().setCurrentTabByTag("More");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getLocalActivityManager().getCurrentActivity();
    }

    /** The More tab: version row, favourites count cleared on open, download count follows the task broadcasts. */
    @Test
    public void moreTabShowsCountsAndOpensFavourites() throws Exception {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // Both counts are stored before MainActivity is built, so the More tab starts with them: 3
        // new favourites and 1 running download, which are the "3" and "1" asserted below.
        CommonPref.setFavoriteNew(3);
        VideoCachePref.storeRunningTaskCount(app, 1);
        RealTabs.prepare();
        Activity more = moreTab(Robolectric.buildActivity(MainActivity.class).setup().get());

        // The version row reuses R.id.description inside it, so the row is found first and the
        // text is read from within it.
        assertEquals("1.2(35)", ((TextView) more.findViewById(R.id.more_version).findViewById(R.id.description)).getText().toString());
        TextView favNew = (TextView) more.findViewById(R.id.more_favorite).findViewById(R.id.favorite_new_status);
        assertEquals(View.VISIBLE, favNew.getVisibility());
        assertEquals("3", favNew.getText().toString());
        TextView downloads = (TextView) more.findViewById(R.id.download_num);
        assertEquals("1", downloads.getText().toString());

        // the last task finishes: ALL_TASK_COMPLETE hides the count
        VideoCachePref.storeRunningTaskCount(app, 0);
        // The stored count is zeroed before the broadcast is sent, and the looper is idled so the
        // receiver runs before the visibility check.
        app.sendBroadcast(new Intent("com.drarivik.zhuhai.k8.action.ALL_TASK_COMPLETE"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, downloads.getVisibility());

        // Opening favourites must both reset the new-favourite count to 0 and start FavoriteAct.
        more.findViewById(R.id.more_favorite).performClick();
        assertEquals(0, CommonPref.getFavoriteNew());
        Intent next;
        // Drains the started-activity queue, skipping other activities, until FavoriteAct turns up
        // or the queue is empty; if FavoriteAct was never started, next ends up null.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !FavoriteAct.class.getName().equals(next.getComponent().getClassName())) {
        }
        assertEquals(FavoriteAct.class.getName(), next.getComponent().getClassName());
    }

    /** Settings: clean cache empties the cache folder; a remind switch flipped is stored on back and reported. */
    @Test
    public void settingsCleansCacheAndStoresRemindSwitch() throws Exception {
        TestServer.start();
        // Precondition: in fresh preferences the comment reminder is on, so the single click below
        // turns it off.
        assertTrue(PushPref.isNeedRemindWhenCommend());
        ActivityController<SettingAct> c = Robolectric.buildActivity(SettingAct.class).setup();
        // A 16-byte file is written at img/poster.png under the app's cache folder, and its parent
        // folder is created first, so there is something for the clean to delete.
        File cached = new File(((MyApplication) c.get().getApplication()).getCacheFolder(), "img/poster.png");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[16]);
        c.get().findViewById(R.id.clean_cache_btn).performClick();
        // The file check comes after the wait for the success toast, so it only runs once the
        // clean has reported that it is done.
        TestServer.await(() -> "删除缓存文件成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());

        // The switch is flipped, then the title-bar back button is pressed; the stored values are
        // asserted only after leaving. The reply reminder is not touched and must stay true.
        c.get().findViewById(R.id.remind_me_when_commend).performClick();
        c.get().findViewById(R.id.title_bar_left_button).performClick();
        assertFalse(PushPref.isNeedRemindWhenCommend());
        assertTrue(PushPref.isNeedRemindWhenReply());
        // The change must also reach the server as a k8_notify_change report.
        TestServer.await(() -> ShellApi.reports("k8_notify_change").size() > 0);
    }

    /** The in-app browser loads the page; a wk play link follows the redirect and opens the player. */
    @Test
    public void miniBrowserPlayLinkFollowsRedirectToThePlayer() throws Exception {
        TestServer.start();
        String page = CONST.APPSVR.BASE + "/web/page1";
        MiniBrowser b = Robolectric.buildActivity(MiniBrowser.class, new Intent().setData(Uri.parse(page))).setup().get();
        WebView web = (WebView) b.findViewById(R.id.mini_browser_webview);
        // setup() loads the URL that came in as the intent's data.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // each resource load adds the server's page script, which hands the page's videos over as wk play links
        shadowOf(web).getWebViewClient().onLoadResource(web, page);
        // The script is added through a load of a javascript URL, so the last loaded URL contains
        // the script element's src pointing at vs2.js on the test server.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("x.src=\"" + CONST.APPSVR.BASE + "/scripts/vs2.js\""));
        // The script itself is fetched from the test server to check that it builds wkplay links
        // with u set to a btoa (base64) of the URL, the same form that playLink builds.
        try (java.io.InputStream in = new java.net.URL(CONST.APPSVR.BASE + "/scripts/vs2.js").openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("'wkplay://?u='+btoa("));
        }

        String video = CONST.APPSVR.BASE + "/media/video/1.mp4";
        // The jump URL carries the video URL URL-encoded in its "to" parameter, and the player
        // must receive the final video URL, not the jump URL.
        assertEquals(video, playLink(b, page, CONST.APPSVR.BASE + "/web/jump?to=" + URLEncoder.encode(video, "UTF-8")));
    }

    /** A play link whose redirects go back and forth (/a -> /b -> /a ...) still opens the player. */
    @Test
    public void miniBrowserPlayLinkWithRedirectLoopStillOpensThePlayer() throws Exception {
        TestServer.start();
        // Port 0 lets the system choose a free port, and base is built from the port that was
        // actually bound.
        HttpServer loop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + loop.getAddress().getPort();
        // Registers two handlers, each of which answers 302 with a Location pointing at the other
        // path (/a to /b, /b to /a); -1 means the response has no body.
        for (String[] hop : new String[][] {{"/a", "/b"}, {"/b", "/a"}}) {
            loop.createContext(hop[0], x -> {
                x.getResponseHeaders().set("Location", base + hop[1]);
                x.sendResponseHeaders(302, -1);
                x.close();
            });
        }
        loop.start();
        try {
            String page = CONST.APPSVR.BASE + "/web/page1";
            MiniBrowser b = Robolectric.buildActivity(MiniBrowser.class, new Intent().setData(Uri.parse(page))).setup().get();
            // 20 redirects followed from /a end on /a, whose location is then taken as it is
            assertEquals(base + "/b", playLink(b, page, base + "/a"));
        } finally {
            // The loop server is stopped in finally, so it is closed even when an assertion fails.
            loop.stop(0);
        }
    }

    /** With the page's AUTH cookie, the player's URL after a redirect carries "?AUTH=..." once. */
    @Test
    public void miniBrowserPlayLinkAppendsThePagesAuthCookieOnce() throws Exception {
        TestServer.start();
        String page = CONST.APPSVR.BASE + "/web/page1";
        // The AUTH cookie is set for the page before the browser is built, so the browser finds it
        // for that page's URL.
        CookieManager.getInstance().setCookie(page, "AUTH=abc");
        MiniBrowser b = Robolectric.buildActivity(MiniBrowser.class, new Intent().setData(Uri.parse(page))).setup().get();
        String video = CONST.APPSVR.BASE + "/media/video/1.mp4";
        // The video URL has no query, so the cookie is appended as "?AUTH=abc" straight after the
        // path.
        assertEquals(video + "?AUTH=abc", playLink(b, page, CONST.APPSVR.BASE + "/web/jump?to=" + URLEncoder.encode(video, "UTF-8")));
    }

    /** Clicks the wk play link (no ad) to u from the page; awaits the player, which replaces the browser; returns its URL. */
    private static String playLink(MiniBrowser b, String page, String u) throws Exception {
        WebView web = (WebView) b.findViewById(R.id.mini_browser_webview);
        // u is the base64 of the target and r the base64 of the referring page; NO_WRAP keeps each
        // encoded value on one line, with no newline inside the query string. ad=0 marks the link
        // as not being an ad.
        String link = "wkplay://?u=" + Base64.encodeToString(u.getBytes(), Base64.NO_WRAP)
                + "&r=" + Base64.encodeToString(page.getBytes(), Base64.NO_WRAP) + "&ad=0";
        // A true return means the client took over the wkplay URL instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // The one-element array lets the lambda hand out the intent, because
        // getNextStartedActivity removes it from the queue as it is read.
        Intent[] player = new Intent[1];
        TestServer.await(() -> (player[0] = shadowOf(b).getNextStartedActivity()) != null);
        assertEquals(MediaPlayerActivity.class.getName(), player[0].getComponent().getClassName());
        // The player replaces the browser, so the browser must already be finishing.
        assertTrue(b.isFinishing());
        return ((com.drarivik.zhuhai.k8.media.video.PlayerParams) player[0]
                .getParcelableExtra(MediaPlayerActivity.BUNDLE_PLAYER_PARAMS)).mUrl;
    }

    /** A play link with the ad flag, in a browser opened without a direct-play intent: the browser stays. */
    @Test
    public void miniBrowserAdPlayLinkWithoutDirectPlayIntentKeepsTheBrowser() throws Exception {
        TestServer.start();
        String page = CONST.APPSVR.BASE + "/web/page1";
        MiniBrowser b = Robolectric.buildActivity(MiniBrowser.class, new Intent().setData(Uri.parse(page))).setup().get();
        WebView web = (WebView) b.findViewById(R.id.mini_browser_webview);
        // Here the link points back at the page itself and has ad=1; the intent carries only the
        // page URL.
        String link = "wkplay://?u=" + Base64.encodeToString(page.getBytes(), Base64.NO_WRAP)
                + "&r=" + Base64.encodeToString(page.getBytes(), Base64.NO_WRAP) + "&ad=1";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // Checked straight after the call with no wait: no activity is started and the browser
        // keeps running.
        assertNull(shadowOf(b).getNextStartedActivity());
        assertFalse(b.isFinishing());
    }

    /** Back, then confirm: downloads stopped, bitmap cache evicted, process killed and System.exit(0). */
    @Test
    public void backKeyConfirmedExitStopsDownloadsEvictsCacheAndExits() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RealTabs.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 4x4 bitmap is put into the shared cache so that the eviction on exit can be seen
        // afterwards.
        WeiKanBitmapCache.getInstance().put("poster", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // A complete back press, key down followed by key up, is dispatched; the looper is then
        // idled so the exit dialog is shown before it is read.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dlg_msg_exit), shadowOf(dlg).getMessage().toString());

        // ExitTrap.run runs the click (and a looper idle, so posted exit work runs inside it) and
        // returns the System.exit status, which must be 0.
        assertEquals(0, ExitTrap.run(() -> {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(WeiKanBitmapCache.getInstance().get("poster"));
        Intent i;
        // Drains the started services until the one with DownloadService.ACTION_STOP_SERVICE
        // appears; its component must be DownloadService.
        while ((i = shadowOf((android.app.Application) app).getNextStartedService()) != null
                && !DownloadService.ACTION_STOP_SERVICE.equals(i.getAction())) {
        }
        assertEquals(DownloadService.class.getName(), i.getComponent().getClassName());
    }

    /** The offline manager's back-to-settings link switches MainActivity to the More tab. */
    @Test
    public void backToSettingsLinkSelectsMoreTab() throws Exception {
        RealTabs.prepare();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.newIntent(new Intent().setData(Uri.parse("app://www.app.example/back_setting")));
        assertEquals("More", c.get().getTabHost().getCurrentTabTag());
    }

    /** AboutAct shows the version. */
    @Test
    public void aboutShowsVersion() {
        AboutAct about = Robolectric.buildActivity(AboutAct.class).setup().get();
        // Only the "1.2" part of the version is checked on this screen.
        assertTrue(((TextView) about.findViewById(R.id.version_num)).getText().toString().contains("1.2"));
    }

    /** The start sets the LEAST_UNUSED alarm; when it fires, the reminder shows the server's text. */
    @Test
    public void unusedAlarmPostsReminderWithServerText() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The reminder text is stored in the server-state preferences before start-up; commit()
        // writes it synchronously, so MainActivity can read it straight away.
        app.getServerStatePref().edit().putString("recent_unused_remind", "好久没来看电视了").commit();
        RealTabs.prepare();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        // Waits until a scheduled alarm whose PendingIntent holds a LEAST_UNUSED intent exists;
        // alarms without an operation are skipped, and peek stores the matching one for the checks
        // below.
        TestServer.await(() -> shadowOf(am).getScheduledAlarms().stream().filter(a -> a.operation != null
                && CONST.ACTION.LEAST_UNUSED.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .peek(a -> alarm[0] = a).count() > 0);
        // 20L * 24 * 3600 * 1000 is 1,728,000,000 ms, or 20 days, so the alarm must be set more
        // than 20 days ahead.
        assertTrue(alarm[0].triggerAtTime > System.currentTimeMillis() + 20L * 24 * 3600 * 1000);
        // Fires the alarm's PendingIntent; idling runs whatever it triggers before the
        // notification is read.
        alarm[0].operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is posted with id 4096, and its ticker carries the stored text.
        assertEquals("好久没来看电视了", shadowOf(nm).getNotification(4096).tickerText.toString());
    }
}
