/*
 * Drives the More tab inside the main activity's tab host. moreTab builds the main activity,
 * switches to tab index 3 and returns the activity embedded there. The first test binds both weibo
 * logins, logs out from More, and checks three things: the local flags and session id are cleared,
 * the server refuses the old session, and the server drops the Sina token. The second checks the
 * two-app preview and that it opens the full list. The third broadcasts the completion of a
 * download the tab did not start and checks that the tab keeps running.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.RealTabs;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.ui.AccountBindAct;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.RecommendAppListAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    private static Activity moreTab() throws Exception {
        RealTabs.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 3 is the one these tests use as the More tab.
        main.getTabHost().setCurrentTab(3);
        // Idling the main looper lets the tab switch finish, so the current local activity is the
        // More tab's.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void logoutFromTheMoreTabEndsTheServerSessionAndBothWeiboLogins() throws Exception {
        SocialTestSupport.signInWithSina();
        // The helper already signed in with Sina; tapping here binds the Tencent login too.
        Activity gate = Robolectric.buildActivity(AccountBindAct.class).setup().get();
        ((ImageView) gate.findViewById(R.id.btnTXAuthor)).performClick();
        // Logout is only meaningful once both weibo logins are flagged.
        TestServer.await(() -> LoginManager.isSinaLogin(gate) && LoginManager.isTXLogin(gate));
        // The session and Sina token are kept so they can be checked after logout has cleared
        // them.
        String session = SocialTestSupport.state().getString("session_id", "");
        String sinaToken = SocialTestSupport.state().getString("sina_token", "");

        Activity more = moreTab();
        more.findViewById(R.id.logout).performClick();
        TestServer.await(() -> !LoginManager.isK8Login(more) && !LoginManager.isSinaLogin(more)
                && !LoginManager.isTXLogin(more));
        assertNull(SocialTestSupport.state().getString("session_id", null));
        // A ret of 1001 for the old session shows the server ended it, not just the app.
        assertEquals(1001, SocialTestSupport.post("/user/info", "session_id", session).getInt("ret"));
        // The Sina session was ended by the app (the More tab clears the local flags either way).
        TestServer.await(() -> !server.SocialApi.sinaTokens.containsKey(sinaToken));
    }

    @Test
    public void recommendedAppsOpenFromTheMoreTabAndListTheServersApps() throws Exception {
        TestServer.start();
        Activity more = moreTab();
        // area4: the first two of the server's apps, side by side
        ViewGroup area4 = more.findViewById(R.id.area4);
        // area4 holds a single child, the row that carries the first two apps.
        TestServer.await(() -> area4.getChildCount() == 1);
        assertNotNull(area4.findViewWithTag("app_reader"));
        assertNotNull(area4.findViewWithTag("app_weather"));
        // The third app is left out of the preview.
        assertNull(area4.findViewWithTag("app_music"));
        more.findViewById(R.id.more_recommend_app).performClick();
        Intent opened = shadowOf(more).getNextStartedActivity();
        assertEquals(RecommendAppListAct.class.getName(), opened.getComponent().getClassName());

        RecommendAppListAct list = Robolectric.buildActivity(RecommendAppListAct.class, opened).setup().get();
        ListView apps = list.findViewById(R.id.recommend_app_list);
        // The full list is expected to load at least six apps from the server.
        TestServer.await(() -> apps.getAdapter() != null && apps.getAdapter().getCount() >= 6);
        assertFalse(list.isFinishing());
    }

    /** A download the More tab did not start (e.g. from the recommended-apps list) completes while it is shown. */
    @Test
    public void aDownloadStartedElsewhereCompletingWhileTheMoreTabIsShownIsIgnored() throws Exception {
        TestServer.start();
        Activity more = moreTab();
        DownloadManager dm = (DownloadManager) more.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueued straight through DownloadManager, so the More tab has no record of this
        // download.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(CONST.APPSVR.BASE + "/apps/reader.apk")));
        // Marks the shadow request successful, so a status query on this id reports it done.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        more.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Running the main looper delivers the broadcast to any receiver the tab registered.
        shadowOf(Looper.getMainLooper()).idle();
        // The tab is still running after handling a completion it did not start.
        assertFalse(more.isFinishing());
    }
}
