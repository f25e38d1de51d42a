/*
 * Seeds two watch-history rows the way HouseAct writes them, then checks RecentlyWatchedAct as
 * opened from MoreAct. The rows appear newest first with their looked-up details, and a row ticked
 * in edit mode is removed. SettingAct's clear-cache button empties the history, and the paused
 * screen shows this once it resumes.
 */
package com.drarivik.zhuhai.k8.room;

import static com.drarivik.zhuhai.k8.room.RoomTestSupport.position;
import static com.drarivik.zhuhai.k8.room.RoomTestSupport.row;
import static com.drarivik.zhuhai.k8.room.RoomTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.db.RecentAdapter;
import com.drarivik.zhuhai.k8.ui.MoreAct;
import com.drarivik.zhuhai.k8.ui.RecentlyWatchedAct;
import com.drarivik.zhuhai.k8.ui.SettingAct;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecentlyWatchedActTest {

    @Test
    public void historyWrittenByTheRoomIsLookedUpAndDeletedThenClearedFromSettings() throws Exception {
        TestServer.start();
        MoreAct more = Robolectric.buildActivity(MoreAct.class).setup().get();
        // what HouseAct writes when an episode or a live channel is played
        new RecentAdapter(more).insertItem(new JSONObject().put("tsid", 102).put("cid", 0), "第3集", 1000L, 10203);
        // An empty chapter and vid 0 mark a live-channel play, and time 2000 makes this tsid 101
        // row (星河往事 in HouseActTest) the newest.
        new RecentAdapter(more).insertItem(new JSONObject().put("tsid", 101).put("cid", 1), "", 2000L, 0);
        more.findViewById(R.id.more_watch_history).performClick();
        Intent open = shadowOf(more).getNextStartedActivity();
        assertEquals(RecentlyWatchedAct.class.getName(), open.getComponent().getClassName());
        ActivityController<RecentlyWatchedAct> c = Robolectric.buildActivity(RecentlyWatchedAct.class, open).setup();
        RecentlyWatchedAct act = c.get();
        ListView list = act.findViewById(R.id.recently_watched_program_container);
        // The inserted rows carry only ids, so the titles appear only once the screen has looked
        // them up.
        TestServer.await(() -> shows(list, "云端侦探"));
        // newest first, with the channel it was watched on
        assertTrue(position(list, "星河往事") < position(list, "云端侦探"));
        assertTrue(shows(list, "珠江台"));
        assertTrue(shows(list, "已经更新到第10集"));

        act.findViewById(R.id.title_bar_right_button).performClick();
        row(list, position(list, "云端侦探")).findViewById(R.id.recently_watched_recommend_ck).performClick();
        act.findViewById(R.id.title_bar_right_button).performClick();
        // After the edit-mode deletion, exactly one history row must remain in the local database.
        TestServer.await(() -> !shows(list, "云端侦探"));
        assertEquals(1, new RecentAdapter(act).fetchAll().length());

        // The history screen stays paused while settings clears the cache; on resume it must drop
        // 星河往事 from its list.
        c.pause();
        SettingAct setting = Robolectric.buildActivity(SettingAct.class).setup().get();
        setting.findViewById(R.id.clean_cache_btn).performClick();
        // An exception while reading the database counts as not yet cleared, so the poll keeps
        // trying.
        TestServer.await(() -> {
            try {
                return new RecentAdapter(setting).fetchAll().length() == 0;
            } catch (Exception e) {
                return false;
            }
        });
        c.resume();
        TestServer.await(() -> !shows(list, "星河往事"));
    }
}
