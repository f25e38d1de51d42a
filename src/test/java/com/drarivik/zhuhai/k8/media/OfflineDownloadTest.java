/*
 * Drives offline downloading end to end against the local test server. It covers picking episodes
 * on the cache screen, the manager list's tap actions, the service's reaction to network changes,
 * and a force-stop flag set before a download. setUp starts the server, reports WiFi and creates
 * the download service. The tests then bind through DownloadServiceMgr and poll the VideoAdapter
 * database until a row reaches the awaited status. As the in-line comments of the manager test
 * show, the tests treat status 2 as downloading, 3 as paused and 0 as finished.
 */
package com.drarivik.zhuhai.k8.media;

import static com.drarivik.zhuhai.k8.media.MediaTestSupport.BASE;
import static com.drarivik.zhuhai.k8.media.MediaTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager;
import com.drarivik.zhuhai.k8.cache.video.DOWNSTATUS;
import com.drarivik.zhuhai.k8.cache.video.DownloadThread;
import com.drarivik.zhuhai.k8.cache.video.VideoDownloadMgr;
import com.drarivik.zhuhai.k8.db.VideoAdapter;
import com.drarivik.zhuhai.k8.service.DownloadService;
import com.drarivik.zhuhai.k8.service.DownloadServiceMgr;
import com.drarivik.zhuhai.k8.ui.OfflineCacheAct;
import com.drarivik.zhuhai.k8.ui.OfflineCacheManagerAct;
import com.drarivik.zhuhai.k8.utils.URLUtils;
import com.drarivik.zhuhai.k8.wkprefmgr.VideoCachePref;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
    /**
     * Reads the same database the service writes, so the video rows and fragment rows the service
     * records can be checked directly.
     */
    private VideoAdapter db;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        MediaTestSupport.network(true);
        MediaTestSupport.downloadService();
        db = new VideoAdapter(app());
    }

    /**
     * Folds a missing row and an empty JSON object into null, so callers check just one case.
     */
    private JSONObject row(String vid) {
        JSONObject v = db.queryVideoById(vid);
        return v == null || v.length() == 0 ? null : v;
    }

    /**
     * Integer.MIN_VALUE means no row. It can't equal any status a test awaits, so the awaits keep
     * polling until the row appears.
     */
    private int status(String vid) {
        JSONObject v = row(vid);
        return v == null ? Integer.MIN_VALUE : v.optInt("status");
    }

    /**
     * Binding is asynchronous: the manager is polled until the service connection delivers it.
     */
    private IOfflineVideoManager bound() throws Exception {
        DownloadServiceMgr.getInstance().bindService(app(), null);
        TestServer.await(() -> DownloadServiceMgr.getInstance().getOfflineVideoManager() != null);
        return DownloadServiceMgr.getInstance().getOfflineVideoManager();
    }

    @Test
    public void selectedEpisodesAreDownloadedToTheOfflineFolderWithRows() throws Exception {
        // the episode page of program 101, as the program room loads it
        JSONObject page = new JSONObject(HttpUtility.httpGetString(URLUtils.getTvsVideoListURL(app(), 101, 1, 100)))
                .getJSONObject("data");
        JSONArray list = page.getJSONArray("list");
        // Wraps the episode page the way the cache screen takes its data extra: the total count,
        // video_layout 1 and the episode list.
        JSONObject data = new JSONObject().put("total", list.length()).put("video_layout", 1).put("video_list", list);
        OfflineCacheAct act = Robolectric.buildActivity(OfflineCacheAct.class, new Intent(app(), OfflineCacheAct.class)
                .putExtra("tsid", 101).putExtra("program", "星河往事").putExtra("data", data.toString())).setup().get();
        TestServer.await(() -> DownloadServiceMgr.getInstance().getOfflineVideoManager() != null);

        ListView lv = act.findViewById(R.id.lst_video_list);
        int first = lv.getHeaderViewsCount(); // the first two episodes, under the headers
        lv.performItemClick(null, first, lv.getAdapter().getItemId(first));
        lv.performItemClick(null, first + 1, lv.getAdapter().getItemId(first + 1));
        act.findViewById(R.id.btn_cache_selected).performClick();
        TestServer.await(() -> true);
        Intent manager = shadowOf(act).getNextStartedActivity();
        assertEquals(OfflineCacheManagerAct.class.getName(), manager.getComponent().getClassName());

        for (int i = 0; i < 2; i++) {
            String vid = list.getJSONObject(i).optString("vid");
            TestServer.await(() -> status(vid) == 0);
            JSONArray parts = db.fetchFragmentsByVideoId(vid);
            assertEquals(1, parts.length());
            File file = new File(parts.getJSONObject(0).getString("target"));
            // The target path must sit under the program id and then the video id, as in
            // 101/<vid>.
            assertTrue(file.getPath(), file.getPath().contains("101/" + vid));
            // The size in the row must equal the bytes on disk, because a single-part download
            // consists of just this file.
            assertEquals(row(vid).optLong("size"), file.length());
            assertTrue(file.length() > 1000);
        }
        // The third episode was not selected, so no row may exist for it.
        assertNull(row(list.getJSONObject(2).optString("vid")));

        ListView rows = Robolectric.buildActivity(OfflineCacheManagerAct.class, manager).setup().get().findViewById(R.id.ctrl_list);
        String episode = list.getJSONObject(0).optString("vid");
        // Manager rows carry the video id as their view tag. The rows appear only after the list
        // loads, hence the wait.
        TestServer.await(() -> rows.findViewWithTag(episode) != null);
        assertEquals("星河往事 第1集", ((TextView) rows.findViewWithTag(episode).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void managerPausesResumesPlaysAndDeletesDownloads() throws Exception {
        IOfflineVideoManager mgr = bound();
        // The slow URL keeps the download at status 2 long enough for the screen to open and the
        // row to be tapped.
        mgr.download("m1", BASE + "/media/video/m1.mp4?delay=1500", "link", "慢速视频", 102);
        TestServer.await(() -> status("m1") == 2);
        OfflineCacheManagerAct act = Robolectric.buildActivity(OfflineCacheManagerAct.class).setup().get();
        ListView lv = act.findViewById(R.id.ctrl_list);
        TestServer.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
        // rowOf gives the adapter position whose item has this video_id. Each later tap looks the
        // position up anew instead of reusing this one.
        int row = rowOf(lv, "m1");
        lv.performItemClick(null, row, 0); // downloading: tap pauses
        TestServer.await(() -> status("m1") == 3);
        // Waits on the list item as well as the database, so the next tap sees a paused item and
        // resumes it instead of pausing again.
        TestServer.await(() -> ((JSONObject) lv.getItemAtPosition(rowOf(lv, "m1"))).optInt("status") == 3);

        lv.performItemClick(null, rowOf(lv, "m1"), 0); // paused: tap resumes (on WiFi without asking)
        TestServer.await(() -> status("m1") == 0);
        TestServer.await(() -> ((JSONObject) lv.getItemAtPosition(rowOf(lv, "m1"))).optInt("status") == 0);
        File file = new File(db.fetchFragmentsByVideoId("m1").getJSONObject(0).getString("target"));
        // 6 * 1024 + 152 = 6296 bytes is the full length expected for m1 after the pause and the
        // resume.
        assertEquals(6 * 1024 + 152, file.length());

        lv.performItemClick(null, rowOf(lv, "m1"), 0); // finished: tap plays the local file
        Intent play = shadowOf(act).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("file://" + file.getPath(),
                ((com.drarivik.zhuhai.k8.media.video.PlayerParams) play.getParcelableExtra(MediaPlayerActivity.BUNDLE_PLAYER_PARAMS)).mUrl);

        mgr.delete("m1");
        TestServer.await(() -> row("m1") == null);
        // Deleting must remove the video row, the file and its folder, and the fragment rows.
        assertTrue(!file.exists() && !file.getParentFile().exists());
        assertEquals(0, db.fetchFragmentsByVideoId("m1").length());

        mgr.download("p1", BASE + "/media/hls/p1/index.m3u8?delay=700", "link", "慢速 HLS", 102); // 3 slow segments
        TestServer.await(() -> statusText(lv, "p1").endsWith("%")); // progress reported by the service's listener
        String first = statusText(lv, "p1");
        // A second percentage that differs from the first shows the row keeps being updated while
        // segments arrive.
        TestServer.await(() -> statusText(lv, "p1").endsWith("%") && !statusText(lv, "p1").equals(first));
    }

    /**
     * Gives an empty string while the row view is absent, so the awaits keep polling instead of
     * throwing.
     */
    private static String statusText(ListView lv, String vid) {
        android.view.View row = lv.findViewWithTag(vid);
        return row == null ? "" : ((android.widget.TextView) row.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Gives -1 when no item has the id. Items that are not JSON objects are skipped.
     */
    private static int rowOf(ListView lv, String vid) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getItemAtPosition(i);
            if (o instanceof JSONObject && vid.equals(((JSONObject) o).optString("video_id"))) return i;
        }
        return -1;
    }

    @Test
    public void serviceCountsTasksAndLeavingWifiPausesThenWifiResumes() throws Exception {
        IOfflineVideoManager mgr = bound();
        mgr.download("w1", BASE + "/media/video/w1.mp4?delay=1500", "link", "WiFi 视频", 103);
        TestServer.await(() -> status("w1") == 2);
        // Asks the service for a task report. The running count it stores in VideoCachePref is
        // polled, and then the total count is checked.
        app().sendBroadcast(new Intent(DownloadService.ACTION_REQUEST_TASK_CONDITION));
        TestServer.await(() -> VideoCachePref.getRunningTaskCount(app()) == 1);
        assertEquals(1, VideoCachePref.getTaskCount(app()));

        // Switching to mobile and broadcasting CONNECTIVITY_ACTION must move the running task to
        // status 4. Returning to WiFi must then carry it on to 0.
        MediaTestSupport.network(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.await(() -> status("w1") == 4);

        MediaTestSupport.network(true);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServer.await(() -> status("w1") == 0);
        // The download counts as fully done only when ACTION_ALL_TASK_COMPLETE has been broadcast.
        TestServer.await(() -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> VideoDownloadMgr.ACTION_ALL_TASK_COMPLETE.equals(i.getAction())));
    }

    /** A force-stop request already made when a single-file download starts records it paused, not failed. */
    @Test
    public void forceStopBeforeADownloadRecordsItPaused() throws Exception {
        IOfflineVideoManager mgr = bound();
        TestServer.await(() -> VideoDownloadMgr.getInstance().hasRunningTask() == 0); // no earlier download to take the request
        DownloadThread.bForce2Stop = true; // cleared by the first download check that sees it
        mgr.download("f1", BASE + "/media/video/f1.mp4", "link", "停止的视频", 104);
        // The status is read only after ACTION_A_TASK_FINISH, so it is the final one recorded for
        // f1.
        TestServer.await(() -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> VideoDownloadMgr.ACTION_A_TASK_FINISH.equals(i.getAction())));
        assertEquals(DOWNSTATUS.PAUSE, status("f1"));
    }
}
