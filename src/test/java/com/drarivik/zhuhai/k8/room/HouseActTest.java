/*
 * Exercises HouseAct, the program room, opened the way a recommended row opens it, against the
 * test server. The tests walk the detail tab, where tags launch a search, and the thread tab,
 * where posts open SingleThreadAct and its comments. They also cover playing an episode, which
 * records local history, raises the server's play count, stores a favourite and sets return_type
 * on pause. A last test has TvsDeatilAdapter lay out a tag wider than the screen. open() builds
 * the intent every test starts from, with zero time extras and stat_type 2.
 */
package com.drarivik.zhuhai.k8.room;

import static com.drarivik.zhuhai.k8.room.RoomTestSupport.row;
import static com.drarivik.zhuhai.k8.room.RoomTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.adapter.TvsDeatilAdapter;
import com.drarivik.zhuhai.k8.db.FavoriteAdapter;
import com.drarivik.zhuhai.k8.db.RecentAdapter;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.media.MediaPlayerActivity;
import com.drarivik.zhuhai.k8.ui.HouseAct;
import com.drarivik.zhuhai.k8.ui.SearchResultAct;
import com.drarivik.zhuhai.k8.ui.SingleThreadAct;
import com.drarivik.zhuhai.k8.ui.TVLiveAct;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HouseActTest {

    /** The room as a recommended row opens it (RecommendProgramAct.gotoHouse). */
    static ActivityController<HouseAct> open() throws Exception {
        TestServer.start();
        // The item goes into the obj extra as a JSON string; tsid 101 and cid 1 are the ids
        // checked later in history and favourites.
        JSONObject item = new JSONObject().put("tsid", 101).put("cid", 1).put("title", "星河往事")
                .put("descr", "一个海边小城三代人的故事。").put("room_type", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HouseAct.class)
                .putExtra("diff_time", 0L).putExtra("offset_time", 0L).putExtra("stat_type", 2)
                .putExtra("obj", item.toString());
        return Robolectric.buildActivity(HouseAct.class, intent).setup();
    }

    @Test
    public void detailTagOpensSearchAndHallRowOpensTheThread() throws Exception {
        HouseAct house = open().get();
        ListView list = house.findViewById(R.id.house_list);
        // Selecting the detail tab refills the list: row 1 holds the tags and row 2 the
        // description, as the asserts read them.
        house.findViewById(R.id.house_tab_detail).performClick();
        TestServer.await(() -> text(row(list, 1), "家庭") != null);
        assertTrue(text(row(list, 2), "海边小城三代人") != null);
        text(row(list, 1), "年代").performClick();
        Intent search = shadowOf(house).getNextStartedActivity();
        assertEquals(SearchResultAct.class.getName(), search.getComponent().getClassName());
        assertEquals("年代", search.getStringExtra("word"));

        house.findViewById(R.id.house_tab_thread).performClick();
        // A post row shows author:message; a reply row shows the replier's message plus the quoted
        // original, with spaces around the colon.
        assertTrue(text(row(list, 1), "小城故事:下周还有两集就完结了。") != null);
        assertTrue(text(row(list, 2), "阿明:哪条街？求地址。") != null);
        assertTrue(text(row(list, 2), "小城故事 : 拍的就是我们那条老街！") != null);
        list.performItemClick(row(list, 2), 2, 2);
        Intent thread = shadowOf(house).getNextStartedActivity();
        assertEquals(SingleThreadAct.class.getName(), thread.getComponent().getClassName());
        // Row 2 is the reply, so the thread intent carries the tapped post's mid together with the
        // room's cid.
        assertEquals("m1004", new JSONObject(thread.getStringExtra("obj")).getString("mid"));
        assertEquals(1, thread.getIntExtra("cid", 0));

        // With no spaces around the colon, this matches the original post's own row and not the
        // quote inside the reply row.
        int original = RoomTestSupport.position(list, "小城故事:拍的就是我们那条老街！"); // an original with a comment
        list.performItemClick(row(list, original), original, original);
        SingleThreadAct single = Robolectric.buildActivity(SingleThreadAct.class, shadowOf(house).getNextStartedActivity()).setup().get();
        ListView comments = single.findViewById(R.id.single_thead_listview);
        // The thread should hold two items, with the reply's message at index 1.
        TestServer.await(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2);
        assertEquals("哪条街？求地址。", ((JSONObject) comments.getAdapter().getItem(1)).getString("msg"));
    }

    @Test
    public void playingAnEpisodeRecordsHistoryAndPlayCountAndFavouriteIsKept() throws Exception {
        ActivityController<HouseAct> c = open();
        HouseAct house = c.get();
        ListView list = house.findViewById(R.id.house_list);
        // The play count is read from the server's video list before and after the play, since the
        // play raises it there.
        String videos = URLUtils.getTvsVideoListURL(house, 101, 1, 100);
        int before = plays(RoomTestSupport.get(videos).getJSONArray("list"), "第6集");
        TestServer.await(() -> RoomTestSupport.shows(list, "第6集"));
        text(row(list, RoomTestSupport.position(list, "第6集")), "第6集").performClick();
        TestServer.await(() -> shadowOf(house).peekNextStartedActivity() != null);
        assertEquals(MediaPlayerActivity.class.getName(), shadowOf(house).getNextStartedActivity().getComponent().getClassName());
        // Playing writes a recent-history row under tsid 101 that holds the episode's vid and the
        // channel id.
        JSONObject watched = new RecentAdapter(house).fetchAllOne(101).getJSONObject(0);
        assertEquals(10106, watched.getInt("vid"));
        assertEquals(1, watched.getInt("cid"));
        TestServer.await(() -> {
            try {
                // plays returns -1 when the episode is missing; a failed request counts as not yet
                // done, so the poll keeps going.
                return plays(RoomTestSupport.get(videos).getJSONArray("list"), "第6集") == before + 1;
            } catch (Exception e) {
                return false;
            }
        });

        // A temp uid is stored first, so the favourite button has one to file the favourite under
        // on the server.
        LoginManager.setFavTempUid(house, new JSONObject().put("tmp_uid", "t-house"));
        house.findViewById(R.id.house_favorite).performClick();
        TestServer.await(() -> {
            try {
                return new FavoriteAdapter(house).fetchAll().length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONArray favs = RoomTestSupport.get(URLUtils.getFavoriteProgramURL(house)).getJSONArray("list_new");
        assertEquals(101, favs.getJSONObject(0).getInt("tsid"));

        c.pause();
        assertEquals(TVLiveAct.RETURN_HOUSE, TVLiveAct.return_type);
    }

    @Test
    public void aTagWiderThanTheScreenGetsARowOfItsOwn() throws Exception {
        HouseAct house = open().get();
        // Builds a string of PhoneUtil.Screen.width copies of one character, used as the too-wide
        // middle tag.
        String wide = new String(new char[PhoneUtil.Screen.width]).replace('\0', '长');
        JSONObject detail = new JSONObject().put("tag", new JSONObject().put("text", "家庭," + wide + ",年代"));
        TvsDeatilAdapter adapter = new TvsDeatilAdapter(house, detail, 101);
        // on its own thread: a tag that never fits a row used to be measured again for ever
        View[] tags = new View[1];
        // getView runs on a daemon thread with a 10-second join, so a layout that never finishes
        // leaves tags[0] null and fails the assert instead of hanging the run.
        Thread build = new Thread(() -> tags[0] = adapter.getView(0, null, null));
        build.setDaemon(true);
        build.start();
        build.join(10000);
        assertNotNull(tags[0]);
        assertEquals(3, ((ViewGroup) tags[0].findViewById(R.id.thread_detail_tag_layout)).getChildCount());
        assertTrue(text(tags[0], wide) != null && text(tags[0], "年代") != null);
    }

    /**
     * Finds the episode whose chapter equals the given name and parses its num1 after removing the
     * {playviews} marker, so "{playviews}12" gives 12; returns -1 when no episode matches, and
     * throws NumberFormatException if other text remains.
     */
    private static int plays(JSONArray episodes, String chapter) {
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject e = episodes.optJSONObject(i);
            if (chapter.equals(e.optString("chapter"))) return Integer.parseInt(e.optString("num1").replace("{playviews}", ""));
        }
        return -1;
    }
}
