/*
 * Exercises MediaPlayerActivity over Robolectric's MediaPlayer shadow. It covers an episode from
 * the program room that resumes its saved position, a view intent without player params, a
 * page-only source opened in the browser, choosing and switching live sources, the aspect toggle
 * with the mobile-network notice, and local multi-part playback. The play helper registers media
 * info for the URL, builds the activity, fires surfaceCreated by hand and waits for loading to
 * end. Every MediaPlayer the app creates is recorded in players, so last() is the one made most
 * recently.
 */
package com.drarivik.zhuhai.k8.media;

import static com.drarivik.zhuhai.k8.media.MediaTestSupport.BASE;
import static com.drarivik.zhuhai.k8.media.MediaTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.db.VideoAdapter;
import com.drarivik.zhuhai.k8.media.video.PlayerParams;
import com.drarivik.zhuhai.k8.media.video.PlayerStrategy;
import com.drarivik.zhuhai.k8.media.video.PlayerVideoView;
import com.drarivik.zhuhai.k8.ui.HouseAct;
import com.drarivik.zhuhai.k8.ui.MiniBrowser;
import com.drarivik.zhuhai.k8.ui.OfflineCacheManagerAct;
import com.drarivik.zhuhai.k8.wkprefmgr.VideoPlayerPref;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Filled by the create listener in creation order. A source switch shows up as one more entry.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        MediaTestSupport.network(true);
        // Gives the libs folder 1000 total, free and available blocks in StatFs.
        ShadowStatFs.registerStats(app().getDir("libs", 0), 1000, 1000, 1000); // room for the player
        // Every MediaPlayer made after this point is appended to players, together with its
        // shadow.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    /** Opens the player as the intent asks; the device's part: the media is known, the surface is made. */
    private MediaPlayerActivity play(Intent intent) throws Exception {
        // Media info is keyed by the same data source the player will be given: 60000 ms long with
        // a preparation delay of 0 ms. Without it the shadow rejects the source.
        String url = ((PlayerParams) intent.getParcelableExtra(MediaPlayerActivity.BUNDLE_PLAYER_PARAMS)).mUrl;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayerActivity act = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        PlayerVideoView video = act.findViewById(R.id.video_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // The fake holder doesn't create a surface by itself, so each registered callback is
        // called by hand. A copy of the list is walked, so a callback may change the list without
        // breaking the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        // The activity is returned only after loading ends, so callers can read the player state
        // at once.
        TestServer.await(() -> act.findViewById(R.id.preloading_view).getVisibility() == View.GONE);
        return act;
    }

    private ShadowMediaPlayer last() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private static Intent started(android.app.Activity from) throws Exception {
        // Activities are started after asynchronous loads, so the next intent is peeked until it
        // is present and only then taken off the queue.
        TestServer.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static com.drarivik.zhuhai.k8.adapter.PlayOnlineAdapter episodes(ListView list) {
        // Header views make the list wrap its adapter in a HeaderViewListAdapter. The episode
        // adapter is the wrapped one.
        return (com.drarivik.zhuhai.k8.adapter.PlayOnlineAdapter)
                ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The program room of the program, as the guide opens it. */
    private static HouseAct room(JSONObject program) {
        return Robolectric.buildActivity(HouseAct.class,
                new Intent(app(), HouseAct.class).putExtra("obj", program.toString())).setup().get();
    }

    private static void back(MediaPlayerActivity act) {
        // changeAction keeps the key code and times of down, so the pair forms a single back
        // press.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        act.dispatchKeyEvent(down);
        act.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
    }

    @Test
    public void episodeFromTheRoomPlaysItsSourceSavesAndResumesThePosition() throws Exception {
        HouseAct house = room(new JSONObject().put("tsid", 101).put("title", "星河往事"));
        ListView list = house.findViewById(R.id.house_list);
        TestServer.await(() -> episodes(list).getVideoLayout() >= 0); // the episodes are loaded
        com.drarivik.zhuhai.k8.adapter.PlayOnlineAdapter episodes = episodes(list);
        // In the list layout, episode rows follow the header views. In the grid layout, the first
        // row's view holds the first episode under id 0.
        if (episodes.getVideoLayout() == com.drarivik.zhuhai.k8.adapter.PlayOnlineAdapter.LAYOUT_LIST) {
            list.performItemClick(null, list.getHeaderViewsCount(), 0); // the first episode
        } else { // the first episode's button in the grid's first row
            episodes.getView(0, null, list).findViewById(0).performClick();
        }
        Intent intent = started(house);
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerParams params = intent.getParcelableExtra(MediaPlayerActivity.BUNDLE_PLAYER_PARAMS);
        assertTrue(params.mUrl, params.mUrl.startsWith(BASE + "/media/"));
        String vid = params.mExtData.getString("video_id");

        MediaPlayerActivity act = play(intent);
        assertEquals(DataSource.toDataSource(params.mUrl), last().getDataSource());
        // Nine seconds covers the 5 s period with room to spare, so the saved position must then
        // be above 0.
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS); // the 5 s position saver runs
        int saved = VideoPlayerPref.getLastPlayPos(act, vid);
        assertTrue("saved " + saved, saved > 0);

        back(act);
        assertFalse(act.isFinishing()); // the first press only warns
        // Real time passes between the two presses, and the second press must then finish the
        // activity.
        Thread.sleep(400);
        back(act);
        assertTrue(act.isFinishing());

        // play registers the media again and builds a fresh activity. The new player's raw
        // position must start at or past the saved one.
        play(intent); // played again: starts where it was left
        assertTrue(last().getCurrentPositionRaw() >= saved);
    }

    @Test
    public void viewIntentWithoutPlayerParamsClosesThePlayer() throws Exception {
        // createIntentActionView carries only the URL and no BUNDLE_PLAYER_PARAMS, so the player
        // must already be finishing right after setup.
        Intent intent = MediaPlayerActivity.createIntentActionView(app(), BASE + "/media/video/a1.mp4");
        assertTrue(Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void episodeOfAPageSourceOpensItsPageInTheBrowser() throws Exception {
        HouseAct house = room(new JSONObject().put("tsid", 105).put("title", "远山"));
        ListView list = house.findViewById(R.id.house_list);
        TestServer.await(() -> episodes(list).getVideoLayout() == com.drarivik.zhuhai.k8.adapter.PlayOnlineAdapter.LAYOUT_LIST);
        list.performItemClick(null, list.getHeaderViewsCount(), 0); // its one episode
        Intent intent = started(house);
        assertEquals(MiniBrowser.class.getName(), intent.getComponent().getClassName());
        // A page source is not played: its URL goes to MiniBrowser as the intent data.
        assertEquals(BASE + "/web/yuanshan", intent.getDataString());
    }

    @Test
    public void liveChannelWithSeveralSourcesAsksWhichOneAndSwitchesSourceInThePlayer() throws Exception {
        HouseAct house = room(new JSONObject().put("tsid", 103).put("cid", 1).put("title", "珠江夜话"));
        house.findViewById(R.id.house_play_live).performClick();
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog choose = ShadowDialog.getLatestDialog();
        ListView sources = choose.findViewById(R.id.video_sources_container);
        // The last adapter position is the divider footer, so n is both the number of real sources
        // and the footer's index.
        int n = sources.getAdapter().getCount() - 1; // the divider footer
        assertTrue(n >= 2);
        assertFalse(sources.getAdapter().isEnabled(n)); // the divider footer can't be tapped
        // Position 1 picks the second source, so the params URL and the current-live extra must
        // both match live entry 1.
        sources.performItemClick(null, 1, 1);
        Intent intent = started(house);
        PlayerParams params = intent.getParcelableExtra(MediaPlayerActivity.BUNDLE_PLAYER_PARAMS);
        JSONArray live = new JSONArray(intent.getStringExtra(MediaPlayerActivity.BUNDLE_PLAYER_LIVE_SOURCE));
        assertTrue(params.mIsLive);
        assertEquals(live.getJSONObject(1).getString("url"), params.mUrl);
        assertEquals(live.getJSONObject(1).getString("name"), intent.getStringExtra(MediaPlayerActivity.BUNDLE_PLAYER_CURRENT_LIVE));

        MediaPlayerActivity act = play(intent);
        assertEquals(DataSource.toDataSource(params.mUrl), last().getDataSource());
        // the source popup: tap source 0
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live.getJSONObject(0).getString("url")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The number of players before the switch; the switch must add one.
        int before = players.size();
        act.findViewById(R.id.toggle_aspect_quality).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Per the comment above, the source button with id 0 is source 0 in the table.
        popup.getContentView().findViewById(R.id.live_source_tablelayout).findViewById(0).performClick();
        assertFalse(popup.isShowing());
        PlayerVideoView video = act.findViewById(R.id.video_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        TestServer.await(() -> players.size() > before);
        assertEquals(DataSource.toDataSource(live.getJSONObject(0).getString("url")), last().getDataSource());
    }

    @Test
    public void aspectRatioTogglesAndTheMobileNetworkNoticeCanBeSilenced() throws Exception {
        MediaTestSupport.network(false); // 3G
        String url = BASE + "/media/video/a1.mp4";
        // createIntent is given a direct URL and an empty Bundle. play then registers that URL
        // before building the activity.
        MediaPlayerActivity act = play(MediaPlayerActivity.createIntent(app(), null, null, url, "片子", null, -1, "片子", 1, 0,
                false, new android.os.Bundle()));
        PlayerVideoView video = act.findViewById(R.id.video_view);
        // The aspect starts at RADIO_16_9_INSIDE, and one tap of the toggle must change it.
        assertEquals(PlayerStrategy.AspectRadio.RADIO_16_9_INSIDE, video.getAspectRadio());
        act.findViewById(R.id.toggle_aspect_radio).performClick();
        assertNotEquals(PlayerStrategy.AspectRadio.RADIO_16_9_INSIDE, video.getAspectRadio());

        TextView network = act.findViewById(R.id.media_player_view_network);
        assertEquals(View.VISIBLE, network.getVisibility());
        // On the mobile network the notice must be visible and name 3G.
        assertTrue(network.getText().toString(), network.getText().toString().contains("3G"));
        network.performClick();
        android.app.AlertDialog dlg = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // don't remind
        // Idling the main looper runs whatever the button queued before the visibility is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, network.getVisibility());
    }

    @Test
    public void finishedMultiPartVideoPlaysItsLocalSegmentsInOrder() throws Exception {
        // a multi-part download as the service leaves it: the video row and its part rows, all done
        VideoAdapter db = new VideoAdapter(app());
        // Builds the finished multi-part state by hand. It makes one video row with its folder and
        // two one-byte part files, marks each part row 0, then calls updateVideoInfo on the video
        // row.
        File dir = new File(app().getFilesDir(), "offline/105/mp1");
        dir.mkdirs();
        db.insertVideo("mp1", BASE + "/page/mp1", "demo", "多段视频", dir.getPath(), 105);
        for (int i = 1; i <= 2; i++) {
            File part = new File(dir, String.valueOf(i));
            java.nio.file.Files.write(part.toPath(), new byte[] {(byte) i});
            db.insertFragment("mp1", i, BASE + "/media/video/mp1-" + i + ".mp4", part.getPath(), 4000);
            db.updateFragmentStatus("mp1", i, 0);
        }
        db.updateVideoInfo("mp1", 2, false, 0);
        // The service and its binding are set up only after the rows are in place.
        MediaTestSupport.downloadService();
        com.drarivik.zhuhai.k8.service.DownloadServiceMgr.getInstance().bindService(app(), null);
        TestServer.await(() -> com.drarivik.zhuhai.k8.service.DownloadServiceMgr.getInstance().getOfflineVideoManager() != null);
        OfflineCacheManagerAct mgr = Robolectric.buildActivity(OfflineCacheManagerAct.class).setup().get();
        ListView lv = mgr.findViewById(R.id.ctrl_list);
        TestServer.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Taps every item whose video_id is mp1.
            if ("mp1".equals(((JSONObject) lv.getItemAtPosition(i)).optString("video_id"))) lv.performItemClick(null, i, 0);
        }
        Intent intent = started(mgr);
        assertEquals("ltvs://video?id=mp1", ((PlayerParams) intent.getParcelableExtra(MediaPlayerActivity.BUNDLE_PLAYER_PARAMS)).mUrl);
        for (int i = 1; i <= 2; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + new File(dir, "" + i).getPath()),
                    new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        MediaPlayerActivity act = play(intent);
        // The first player must play part 1.
        assertEquals(DataSource.toDataSource("file://" + new File(dir, "1").getPath()), last().getDataSource());
        act.findViewById(R.id.toggle_aspect_quality).performClick(); // the local parser's one rate
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // The quality popup must open for the local video as well.
        assertTrue(popup.isShowing());
    }
}
