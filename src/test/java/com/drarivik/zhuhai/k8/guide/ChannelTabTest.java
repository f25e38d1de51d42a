/*
 * Tests the launcher's channel tab: a ViewPager with one list page per channel type, whose rows
 * show the programme now airing and the next one. It checks that tapping a row opens the channel's
 * room, that a reused row clears a next title that is gone, and that a second pull-to-refresh also
 * ends. channelTab selects tab index 1 and waits until the pager adapter reports four pages. Each
 * page list is then awaited on its own, because its adapter is set after the pager's pages exist.
 */
package com.drarivik.zhuhai.k8.guide;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.RealTabs;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.HouseAct;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.TVLiveAct;
import com.drarivik.zhuhai.k8.ui.ctrls.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTabTest {

    /** The Channel tab of the launcher screen, once its four channel-type pages are there. */
    private static Activity channelTab() throws Exception {
        TestServer.start();
        RealTabs.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getTabHost().setCurrentTab(1);
        Activity tab = main.getLocalActivityManager().getCurrentActivity();
        assertEquals(TVLiveAct.class, tab.getClass());
        ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
        // The wait is on the page count, not on a non-null adapter, so it ends only once the
        // channel types from the server have been applied.
        TestServer.await(() -> pager.getAdapter().getCount() == 4);
        return tab;
    }

    @Test
    public void channelTabHasAPagePerChannelTypeWithNowAndNextAndARowOpensTheRoom() throws Exception {
        Activity tab = channelTab();
        ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
        assertEquals("地方", pager.getAdapter().getPageTitle(3).toString());
        // The page list is found by a numeric view id rather than by an R.id constant.
        ListView local = (ListView) tab.findViewById(1022);
        TestServer.await(() -> local.getAdapter() != null);
        // "地方" holds the channels whose type has its bit: 珠江台 (6), 广东卫视 (6), 戏曲台 (4)
        assertEquals(3 + 1, local.getCount());
        // getView with a null convertView builds a fresh row. Its title texts are compared with
        // the item's own JSON rather than fixed strings, so the check follows whatever schedule
        // the server sends.
        View row = local.getAdapter().getView(2, null, local);
        JSONObject item = (JSONObject) local.getItemAtPosition(2);
        assertEquals("广东卫视", ((TextView) row.findViewById(R.id.channel_name)).getText().toString());
        assertEquals(item.getString("title"), ((TextView) row.findViewById(R.id.channel_title)).getText().toString());
        assertEquals(item.getJSONObject("next").getString("title"),
                ((TextView) row.findViewById(R.id.channel_nexttitle)).getText().toString());

        // The room intent carries the channel as JSON in its obj extra; position 2 is 广东卫视, whose
        // cid is 5.
        local.performItemClick(row, 2, 0);
        Intent room = RecommendTabTest.nextStarted();
        assertEquals(HouseAct.class.getName(), room.getComponent().getClassName());
        assertEquals(5, new JSONObject(room.getStringExtra("obj")).getInt("cid"));
    }

    @Test
    public void aReusedRowOfAChannelWithoutANextProgramShowsNoNextTitle() throws Exception {
        Activity tab = channelTab();
        ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
        ListView local = (ListView) tab.findViewById(1022);
        TestServer.await(() -> local.getAdapter() != null);
        // A row built for position 1 is passed back as the convertView for position 2. An empty
        // next title afterwards shows that binding clears the field instead of keeping the text
        // from an earlier bind.
        View row = local.getAdapter().getView(1, null, local);
        // the schedule of 广东卫视 ends with what airs now
        ((JSONObject) local.getItemAtPosition(2)).remove("next");
        // The test relies on getItemAtPosition returning the object the adapter binds from, so
        // removing next above changes what this getView sees.
        local.getAdapter().getView(2, row, local);
        assertEquals("", ((TextView) row.findViewById(R.id.channel_nexttitle)).getText().toString());
    }

    @Test
    public void aSecondPullOnAChannelTypePageEndsItsRefresh() throws Exception {
        Activity tab = channelTab();
        ViewPager pager = (ViewPager) tab.findViewById(R.id.pager);
        // Switching without smooth scrolling makes page 3 current at once, so the drag lands on
        // that page's list.
        pager.setCurrentItem(3, false);
        // the "地方" page as the pager shows it, pulled down twice
        for (int pull = 0; pull < 2; pull++) {
            // The list is looked up again on each pass, so the second pull acts on whatever list
            // the pager shows at that point.
            PullToRefreshListView local = (PullToRefreshListView) pager.findViewById(1022);
            TestServer.await(() -> local.getAdapter() != null);
            // A drag from y 5 to y 600 with no hold is far enough to start a refresh. The
            // REFRESHING check runs straight away, before the reload's answer can arrive.
            Views.drag(local, 100, 5, 100, 600, 0);
            assertEquals(PullToRefreshListView.REFRESHING, local.getRefreshState());
            TestServer.await(() -> local.getRefreshState() == PullToRefreshListView.DONE);
        }
    }
}
