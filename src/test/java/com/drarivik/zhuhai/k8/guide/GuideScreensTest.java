/*
 * Drives the standalone guide screens: search results, a category's recommendations, a programme
 * set, the rankings and the live guide. Each screen is built directly from an intent under
 * Robolectric while the test server runs. start sets up the activity, and roomTsid takes the next
 * started intent, checks that it opens HouseAct and returns the tsid from its obj JSON. Some tests
 * hold AsyncTask work with ShadowPausedAsyncTask.overrideExecutor so that a lifecycle step or a
 * user action comes before the query, then release it on plain threads. One test swaps the
 * server's /search route for a failing handler and puts the saved one back in a finally block.
 */
package com.drarivik.zhuhai.k8.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.BrowseRawImageAct;
import com.drarivik.zhuhai.k8.ui.CategoryListAct;
import com.drarivik.zhuhai.k8.ui.CategoryRecommendAct;
import com.drarivik.zhuhai.k8.ui.CurrentProgramAct;
import com.drarivik.zhuhai.k8.ui.HouseAct;
import com.drarivik.zhuhai.k8.ui.SearchResultAct;
import com.drarivik.zhuhai.k8.ui.TvsTopAct;
import com.drarivik.zhuhai.k8.ui.UpdateThreadAct;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.K8Server;

@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so its
     * first requests are already under way when this returns.
     */
    static Activity start(Class<? extends Activity> screen, Intent extras) throws Exception {
        TestServer.start();
        return Robolectric.buildActivity(screen, extras).setup().get();
    }

    /**
     * Consumes the oldest started intent, so each call must follow exactly one tap that opens a
     * room, or it reads an earlier intent.
     */
    static int roomTsid() throws Exception {
        Intent room = RecommendTabTest.nextStarted();
        assertEquals(HouseAct.class.getName(), room.getComponent().getClassName());
        return new JSONObject(room.getStringExtra("obj")).getInt("tsid");
    }

    @Test
    public void searchResultsListSeriesThenVideosLoadMoreAndOpenTheRoomOrThePlayer() throws Exception {
        Activity page = start(SearchResultAct.class, new Intent().putExtra("word", "的"));
        ListView list = (ListView) page.findViewById(R.id.category_list);
        // 6 series whose synopsis has the word, then the first 20 of their 21 episodes, then "load more"
        TestServer.await(() -> list.getAdapter() != null);
        // After the next page arrives the count is still 27, but made up as 6 + 21: the last
        // episode fills the place of the load-more row, which is no longer shown.
        assertEquals(6 + 20 + 1, list.getCount());
        // The view of the last position, the load-more row, is built and clicked directly rather
        // than through performItemClick.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        TestServer.await(() -> Views.row(list, "少年宇航员 第8集") != null);
        assertEquals(6 + 21, list.getCount());

        Views.click(list, "星河往事");
        assertEquals(101, roomTsid());
        Views.click(list, "星河往事 第2集");
        // The player starts only after background work, so the test polls peekNextStartedActivity,
        // which leaves the intent in the queue.
        TestServer.await(() -> {
            Intent play = org.robolectric.Shadows.shadowOf(page).peekNextStartedActivity();
            return play != null && play.getComponent().getClassName().equals(com.drarivik.zhuhai.k8.media.MediaPlayerActivity.class.getName());
        });
    }

    /** Results of a search still loading when the screen is paused (left or locked) show once it is back. */
    @Test
    public void searchPausedWhileLoadingShowsTheResultsOnReturn() throws Exception {
        TestServer.start();
        java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
        // With the search task held, pause and resume both run before the query can post its
        // result. The query then runs on a new thread, and await idles the main looper so its
        // result lands on the resumed screen.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        Activity page = Robolectric.buildActivity(SearchResultAct.class, new Intent().putExtra("word", "的")).setup().pause().resume().get();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable query : held) new Thread(query).start();
        ListView list = (ListView) page.findViewById(R.id.category_list);
        TestServer.await(() -> list.getAdapter() != null);
        assertEquals(6 + 20 + 1, list.getCount());
    }

    /** Reload after a failed "load more" fetches the next page again, not the first page a second time. */
    @Test
    public void searchReloadAfterAFailedLoadMoreAddsTheNextPageOnce() throws Exception {
        Activity page = start(SearchResultAct.class, new Intent().putExtra("word", "的"));
        ListView list = (ListView) page.findViewById(R.id.category_list);
        TestServer.await(() -> list.getAdapter() != null);
        // the next page's request fails, then the stand-in answers again
        K8Server server = TestServer.start();
        K8Server.Handler search = TestServer.handler("/search");
        // Every /search request now gets K8Server.fail(1) instead of results, so the load-more
        // request fails and the empty layout is shown.
        server.route("/search", req -> K8Server.fail(1));
        try {
            list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
            TestServer.await(() -> page.findViewById(R.id.category_empty_linearlayout).getVisibility() == View.VISIBLE);
        } finally {
            server.route("/search", search);
        }
        page.findViewById(R.id.category_empty_image_reload).performClick();
        // The test waits for the loading view to hide rather than for a row, so the count below
        // can also rule out a page that was added twice.
        TestServer.await(() -> page.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE);
        assertEquals(6 + 21, list.getCount());
        assertNotNull(Views.row(list, "少年宇航员 第8集"));
    }

    @Test
    public void searchWithoutMatchShowsTheEmptyText() throws Exception {
        // 火星 matches nothing on the server, so the empty text appears, quoting the word.
        Activity page = start(SearchResultAct.class, new Intent().putExtra("word", "火星"));
        TextView empty = (TextView) page.findViewById(R.id.search_empty_text);
        TestServer.await(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(empty.getText().toString().startsWith("没有找到与\"火星\"相关视频"));
    }

    @Test
    public void categoryPageShowsFocusSetsRecommendedThenAllRowsAndOpensThem() throws Exception {
        Activity page = start(CategoryRecommendAct.class, new Intent().putExtra("category_id", 2).putExtra("category", "电影"));
        ListView list = (ListView) page.findViewById(R.id.category_list);
        TestServer.await(() -> Views.row(list, "全部电影") != null);
        // recommended: the most played; all: the rest; the focus pager holds the film set
        assertNotNull(Views.row(list, "推荐电影"));
        assertTrue(indexOf(list, "极速追击") < indexOf(list, "全部电影"));
        assertTrue(indexOf(list, "全部电影") < indexOf(list, "远山"));
        // The focus pager is not part of the list, so its set title is searched for from the decor
        // view.
        assertNotNull(Views.text(page.getWindow().getDecorView(), "经典电影合集"));

        Views.click(list, "远山");
        assertEquals(105, roomTsid());
        Views.click(list, "经典电影合集");
        Intent set = RecommendTabTest.nextStarted();
        assertEquals(CategoryListAct.class.getName(), set.getComponent().getClassName());
        assertEquals(110, set.getIntExtra("tsid", 0));
    }

    /**
     * Builds every position's view with a null convertView and returns the first position whose
     * texts include the given text, or -1 if none does.
     */
    static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (Views.text(list.getAdapter().getView(i, null, list), text) != null) return i;
        }
        return -1;
    }

    @Test
    public void programSetListsItsMembersAndARowOpensTheRoom() throws Exception {
        // The set with tsid 121 lists 城市新闻 and 珠江夜话 but not 星河往事, which shows that the list is
        // limited to the set's members. Tapping 南国戏台 opens room 109.
        Activity page = start(CategoryListAct.class, new Intent().putExtra("title", "岭南风味").putExtra("tsid", 121));
        ListView list = (ListView) page.findViewById(R.id.category_list);
        TestServer.await(() -> Views.row(list, "城市新闻") != null);
        assertNotNull(Views.row(list, "珠江夜话"));
        assertNull(Views.row(list, "星河往事"));
        Views.click(list, "南国戏台");
        assertEquals(109, roomTsid());
    }

    @Test
    public void rankingShowsTheWeekThenTheDayWithMarksAndOpensTheRoom() throws Exception {
        Activity page = start(TvsTopAct.class, new Intent());
        ListView list = (ListView) page.findViewById(R.id.category_list);
        TestServer.await(() -> list.getAdapter() != null && list.getCount() > 0);
        assertEquals(0, indexOf(list, "欢乐厨房"));
        assertEquals("20450", ((TextView) Views.text(Views.row(list, "欢乐厨房"), "20450")).getText().toString());
        // The title changes at once on the click. await with a condition that is already true
        // skips its loop and idles the main looper once, applying whatever has been posted by
        // then.
        page.findViewById(R.id.title_bar_right_button).performClick();
        assertEquals("日排行", ((TextView) page.findViewById(R.id.title)).getText().toString());
        TestServer.await(() -> true);
        assertEquals(0, list.getFirstVisiblePosition()); // the day's first place stays in view
        assertEquals(2, indexOf(list, "体育晚报"));
        Views.click(list, "体育晚报");
        assertEquals(107, roomTsid());
    }

    @Test
    public void rankingSwitchedToTheDayWhileLoadingShowsTheDay() throws Exception {
        TestServer.start();
        // the query waits until the user has switched to the day
        java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
        // The ranking query is held while the switch button is clicked, so the switch to the day
        // comes before any result. The day ranking must still be shown, with 体育晚报 at index 2 as in
        // the previous test.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        Activity page = Robolectric.buildActivity(TvsTopAct.class, new Intent()).setup().get();
        page.findViewById(R.id.title_bar_right_button).performClick();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable query : held) new Thread(query).start();
        ListView list = (ListView) page.findViewById(R.id.category_list);
        TestServer.await(() -> list.getAdapter() != null && list.getCount() > 0);
        assertEquals("日排行", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(2, indexOf(list, "体育晚报"));
        Views.click(list, "体育晚报");
        assertEquals(107, roomTsid());
    }

    @Test
    public void liveGuideListsEveryChannelWithItsSnapshot() throws Exception {
        CurrentProgramAct page = (CurrentProgramAct) start(CurrentProgramAct.class, new Intent());
        ListView list = (ListView) page.findViewById(R.id.program_list);
        TestServer.await(() -> list.getAdapter() != null && Views.row(list, "戏曲台") != null);
        // Nine channels plus one more list entry, which ListView.getCount counts along with the
        // items.
        assertEquals(9 + 1, list.getCount());
        java.io.File snapshots = ((com.drarivik.zhuhai.k8.MyApplication) page.getApplication()).getPlayingSnapshotFolder();
        // At least one file in the snapshot folder shows that a snapshot download has been saved.
        TestServer.await(() -> snapshots.list() != null && snapshots.list().length >= 1);

        // a sideways fling on a row loads its snapshot again
        View row = list.getChildAt(1);
        // Child views are counted from the first visible position, so child 1 matches the item at
        // getFirstVisiblePosition() + 1.
        JSONObject channel = (JSONObject) list.getItemAtPosition(list.getFirstVisiblePosition() + 1);
        java.io.File shot = new java.io.File(snapshots, channel.getInt("cid") + ".jpg");
        // The test waits for a non-empty file and a hidden loading bar before deleting, so the
        // delete cannot overlap a write in progress.
        TestServer.await(() -> shot.length() > 0 && row.findViewById(R.id.loading_bar).getVisibility() != View.VISIBLE);
        assertTrue(shot.delete());
        float y = row.getTop() + row.getHeight() / 2f;
        // A horizontal drag from x 250 to x 50 at mid-row height, with no hold, is the sideways
        // fling. The snapshot file reappearing proves it was loaded again.
        Views.drag(list, 250, y, 50, y, 0);
        TestServer.await(shot::exists);
        // a long press offers the menu: the big picture, and a post with the snapshot under its picture id
        Views.drag(list, 100, y, 100, y, 1000);
        PopupWindow menu = shadowOf(page.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.popup_menu_big_picture).performClick();
        Intent big = RecommendTabTest.nextStarted();
        assertEquals(BrowseRawImageAct.class.getName(), big.getComponent().getClassName());
        assertEquals(channel.getInt("cid"), big.getIntExtra("cid", 0));
        String pic = big.getStringExtra("pic");
        assertTrue(pic, pic.startsWith(channel.getInt("cid") + "_"));
        // A second long press must show the same PopupWindow object again, which the isShowing
        // check on the kept reference proves.
        Views.drag(list, 100, y, 100, y, 1000);
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.popup_menu_send_msg).performClick();
        Intent post = RecommendTabTest.nextStarted();
        assertEquals(UpdateThreadAct.class.getName(), post.getComponent().getClassName());
        assertEquals(pic, post.getStringExtra("pic"));
        // Equal lengths tie the posted picture to the channel's snapshot, stored in the
        // normal-size picture cache under the pic id.
        assertEquals(shot.length(), new java.io.File(((com.drarivik.zhuhai.k8.MyApplication) page.getApplication())
                .getPicCacheFolder(com.drarivik.zhuhai.k8.CONST.PIC_SIZE.normal), pic + ".jpg").length());
    }
}
