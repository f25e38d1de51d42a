/*
 * Tests the launcher's first tab, the recommend screen, and the area page it leads to. The screen
 * lists channels and groups, with an area item spliced into its group. It checks pull-to-refresh
 * reloading, taps that open a room, a channel, the area page or the Channel tab, and live icons
 * that start the player at once or after a source choice. The class also holds helpers used by the
 * other guide tests: nextStarted takes started intents in order, rowOf and liveRow find rows by
 * their JSON item, and loaded waits for a list to fill.
 */
package com.drarivik.zhuhai.k8.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.RealTabs;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.media.MediaPlayerActivity;
import com.drarivik.zhuhai.k8.media.video.PlayerParams;
import com.drarivik.zhuhai.k8.ui.ChannelAct;
import com.drarivik.zhuhai.k8.ui.HouseAct;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.RecommendProgramAct;
import com.drarivik.zhuhai.k8.ui.RecommendProgramSpecAct;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;

import org.json.JSONObject;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecommendTabTest {

    static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so successive calls step through
        // started activities in order; it returns null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The list position of the first group row (not a live row: those carry their channel) with the given title. */
    static int rowOf(ListView list, String title) {
        // optString gives an empty string for a missing key, so items without channel count as
        // group rows; items that are not JSONObject, such as headers, are skipped. A title that is
        // not found throws instead of returning -1.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof JSONObject && title.equals(((JSONObject) o).optString("title"))
                    && ((JSONObject) o).optString("channel").isEmpty()) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** The live row of the channel, whatever it airs now. */
    static android.view.View liveRow(ListView list, int cid) {
        // Live rows are the JSON items with room_type 2, the given cid and a non-empty channel.
        // The matching row's view is built fresh with a null convertView.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof JSONObject && ((JSONObject) o).optInt("room_type") == 2 && ((JSONObject) o).optInt("cid") == cid
                    && !((JSONObject) o).optString("channel").isEmpty()) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no live row " + cid);
    }

    static ListView loaded(Activity screen, int id) throws Exception {
        ListView list = (ListView) screen.findViewById(id);
        // The count must be above 5, not just above zero, before the list counts as loaded.
        TestServer.await(() -> list.getAdapter() != null && list.getCount() > 5);
        return list;
    }

    @Test
    public void recommendTabShowsChannelsAndGroupsWithTheAreaItemAndItsTapsOpenRoomChannelAndAreaPage() throws Exception {
        TestServer.start();
        RealTabs.prepare();
        // The controller is kept so that newIntent can later deliver an intent to this same
        // MainActivity.
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        // No tab is selected, so the current activity is the tab host's starting tab.
        Activity tab = main.getLocalActivityManager().getCurrentActivity();
        ListView list = loaded(tab, R.id.recommend_program_container);
        TextView channel = (TextView) tab.findViewById(R.id.cid_tv_1);
        assertEquals("珠江台", channel.getText().toString());
        // the area item is spliced into its group (综艺) after the group's first row
        int group = rowOf(list, "欢乐厨房");
        assertEquals(group + 1, rowOf(list, "粤剧专区"));
        // pulling the list down reloads it (new rows), and the area item is spliced in again
        Object shown = list.getItemAtPosition(group);
        PullToRefreshListView pull = (PullToRefreshListView) list;
        // the finger goes down on the channel header: the carousel above it (sized by its picture) takes its own drags
        TestServer.await(() -> tab.findViewById(R.id.recommend_viewpager).getHeight() > 0);
        int[] at = new int[2], in = new int[2];
        channel.getLocationInWindow(at);
        list.getLocationInWindow(in);
        Views.drag(list, 100, at[1] - in[1], 100, at[1] - in[1] + 900, 0);
        // the reload may already be over (new rows prove that it ran)
        TestServer.await(() -> pull.getRefreshState() == PullToRefreshListView.DONE);
        assertNotSame(shown, list.getItemAtPosition(rowOf(list, "欢乐厨房")));
        assertEquals(rowOf(list, "欢乐厨房") + 1, rowOf(list, "粤剧专区"));

        // A null view is enough here, because the click only needs the position to reach the
        // list's item listener.
        list.performItemClick(null, rowOf(list, "星河往事"), 0);
        Intent room = nextStarted();
        assertEquals(HouseAct.class.getName(), room.getComponent().getClassName());
        assertEquals(101, new JSONObject(room.getStringExtra("obj")).getInt("tsid"));

        channel.performClick();
        Intent chan = nextStarted();
        assertEquals(ChannelAct.class.getName(), chan.getComponent().getClassName());
        assertEquals(1, chan.getIntExtra("cid", 0));
        // 更多 on 热门频道 selects the tab host's Channel tab
        tab.findViewById(R.id.channel_more_layout).performClick();
        assertEquals("Channel", main.getTabHost().getCurrentTabTag());
        // Going back to tab 0 after the Channel tab check lets the next clicks act on the
        // recommend screen again.
        main.getTabHost().setCurrentTab(0);

        list.performItemClick(null, rowOf(list, "粤剧专区"), 0);
        Intent area = nextStarted();
        assertEquals("广东", area.getStringExtra(RecommendProgramSpecAct.BUNDLE_AREA));
        // The area page is built from the very intent the tap started, so it gets exactly the
        // extras the tab sent.
        Activity page = Robolectric.buildActivity(RecommendProgramSpecAct.class, area).setup().get();
        ListView areaList = loaded(page, R.id.recommend_program_container);
        rowOf(areaList, "南国戏台");
        // Each item is checked for 星河往事, a title from the main tab, so the area page must hold
        // only that area's programmes.
        for (int i = 0; i < areaList.getCount(); i++) {
            Object o = areaList.getItemAtPosition(i);
            assertTrue(String.valueOf(o), !(o instanceof JSONObject) || !"星河往事".equals(((JSONObject) o).optString("title")));
        }
        // "more channels" on the area page (outside the tabs) goes back to MainActivity's Channel tab
        page.findViewById(R.id.channel_more_layout).performClick();
        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // newIntent hands the back intent to the existing MainActivity, which must then select its
        // Channel tab.
        mainCtl.newIntent(back);
        assertEquals("Channel", main.getTabHost().getCurrentTabTag());
    }

    @Test
    public void anAreaPageWithNoProgramsShowsNoRows() throws Exception {
        TestServer.start();
        Intent area = new Intent().putExtra(RecommendProgramSpecAct.BUNDLE_AREA, "上海");
        Activity page = Robolectric.buildActivity(RecommendProgramSpecAct.class, area).setup().get();
        ListView list = (ListView) page.findViewById(R.id.recommend_program_container);
        // The wait asks for a laid-out list, and equal counts then mean that no item rows sit
        // between the header and footer views.
        TestServer.await(() -> list.getAdapter() != null && list.getHeight() > 0);
        assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getCount());
    }

    /** The player intent that the tap started. */
    static Intent played() throws Exception {
        // The one-element array lets the lambda store the intent; the wait stops at the first
        // non-null intent, which it has already removed from the queue.
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = nextStarted()) != null);
        assertEquals(MediaPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void liveIconPlaysTheOnlySourceAtOnceAndOffersTheChoiceWhenTheChannelHasSeveral() throws Exception {
        TestServer.start();
        RealTabs.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity tab = main.getLocalActivityManager().getCurrentActivity();
        ListView list = loaded(tab, R.id.recommend_program_container);

        liveRow(list, 2).findViewById(R.id.recommend_live_item_img).performClick(); // 星空影视: one source
        PlayerParams one = played().getParcelableExtra(MediaPlayerActivity.BUNDLE_PLAYER_PARAMS);
        assertTrue(one.mIsLive && one.mUrl.endsWith("/media/live/2/index.m3u8"));

        liveRow(list, 1).findViewById(R.id.recommend_live_item_img).performClick(); // 珠江台: two sources
        // getLastShownDialogId is set once showDialog has been called, which is how the second tap
        // offers its choice.
        TestServer.await(() -> shadowOf(tab).getLastShownDialogId() != null);
        // Robolectric's showDialog calls only onCreateDialog(int): build the chooser as the platform does
        Method create = RecommendProgramAct.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
        create.setAccessible(true);
        // onCreateDialog(int, Bundle) is protected, so it is reached through reflection and called
        // with a null Bundle and the recorded dialog id.
        Dialog choose = (Dialog) create.invoke(tab, shadowOf(tab).getLastShownDialogId(), null);
        ListView sources = (ListView) choose.findViewById(R.id.video_sources_container);
        assertEquals(3, sources.getCount()); // two sources and the divider footer
        // Position 1 is the second source, and the intent must name its line and carry channel 1's
        // stream URL.
        sources.performItemClick(null, 1, 1);
        Intent second = played();
        assertEquals("南方网 线路2", second.getStringExtra(MediaPlayerActivity.BUNDLE_PLAYER_CURRENT_LIVE));
        PlayerParams two = second.getParcelableExtra(MediaPlayerActivity.BUNDLE_PLAYER_PARAMS);
        assertTrue(two.mUrl.endsWith("/media/live/1/index.m3u8"));
    }
}
