/*
 * Checks that an HLS master playlist given to the bound offline manager is stored as a local copy.
 * The copy is itself a variant list with one stream, and that stream's VOD playlist points at
 * three TS segments on disk. The test binds the download service and waits for the video row to
 * reach status 0. It then parses the stored playlists from the fragment's target path and reads
 * each segment file back to check its content and total size.
 */
package com.drarivik.zhuhai.k8.media;

import static com.drarivik.zhuhai.k8.media.MediaTestSupport.BASE;
import static com.drarivik.zhuhai.k8.media.MediaTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager;
import com.drarivik.zhuhai.k8.db.VideoAdapter;
import com.drarivik.zhuhai.k8.media.m3u8.M3U8;
import com.drarivik.zhuhai.k8.media.m3u8.M3U8Index;
import com.drarivik.zhuhai.k8.media.m3u8.M3U8Segment;
import com.drarivik.zhuhai.k8.service.DownloadServiceMgr;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3U8DownloadTest {

    @Test
    public void variantPlaylistIsDownloadedAsLocalVodOfTheBestStream() throws Exception {
        TestServer.start();
        MediaTestSupport.network(true);
        MediaTestSupport.downloadService();
        DownloadServiceMgr.getInstance().bindService(app(), null);
        // bindService answers asynchronously, so the manager is polled until the binder has
        // arrived. Until then getOfflineVideoManager gives null.
        TestServer.await(() -> DownloadServiceMgr.getInstance().getOfflineVideoManager() != null);
        IOfflineVideoManager mgr = DownloadServiceMgr.getInstance().getOfflineVideoManager();
        VideoAdapter db = new VideoAdapter(app());

        mgr.pause("h0"); // a stale row's pause, with no task behind it, must not stop the next download
        mgr.download("h1", BASE + "/media/hls/h1/master.m3u8", "link", "HLS 视频", 104);
        // queryVideoById is null until the row exists, so the null check must come before optInt.
        // Status 0 is the point at which the test reads the files.
        TestServer.await(() -> db.queryVideoById("h1") != null && db.queryVideoById("h1").optInt("status") == 0);

        JSONObject part = db.fetchFragmentsByVideoId("h1").getJSONObject(0);
        File master = new File(part.getString("target"));
        M3U8Index local = new M3U8Index(master.toURI());
        local.parse(master);
        assertEquals(M3U8.Type.Variants, local.mType);
        assertEquals(1, local.mStreamList.size()); // the best stream under the 800 KB/s cap

        // The local variant entry's mAbsoluteUri is used as a file path, so the VOD playlist is
        // read straight from disk and not fetched again.
        File vod = new File(local.mStreamList.get(0).mAbsoluteUri);
        M3U8Index index = new M3U8Index(vod.toURI());
        index.parse(vod);
        assertEquals(M3U8.Type.Vod, index.mType);
        assertEquals(3, index.mSegmentList.size());
        // Three segments totalling 12000 ms must survive the local rewrite of the playlist.
        assertEquals(12000, index.mTotalDurationMilli);
        long bytes = 0;
        for (M3U8Segment seg : index.mSegmentList) {
            File ts = new File(seg.mAbsoluteUri);
            byte[] data = Files.readAllBytes(ts.toPath());
            // 0x47 is the MPEG-TS sync byte that opens each transport packet, so every file must
            // start as a real segment and not as an error body.
            assertEquals(0x47, data[0]);
            assertTrue(new String(data, "ISO-8859-1").contains("h1/high/")); // the 600 kb/s variant
            bytes += data.length;
        }
        assertTrue(db.queryVideoById("h1").optLong("size") > bytes); // the segments and the playlists fetched
    }
}
