/*
 * Covers favourites without a signed-in user. FavoriteAct gets a temporary uid from the test
 * server, and favourites added with FavoriteAddTask appear grouped into an updated section and an
 * others section. Rows are removed by the long-press dialog and by edit mode, and the server's
 * lists are checked afterwards. A second test seeds the local database with an older vmtime so
 * that MainActivity's more tab shows a count of updated favourites. A third test checks that
 * reopening a favourite after the screen restarts passes the same time extras.
 */
package com.drarivik.zhuhai.k8.room;

import static com.drarivik.zhuhai.k8.room.RoomTestSupport.position;
import static com.drarivik.zhuhai.k8.room.RoomTestSupport.row;
import static com.drarivik.zhuhai.k8.room.RoomTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.RealTabs;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.db.ProgramAdapter;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.FavoriteAddTask;
import com.drarivik.zhuhai.k8.ui.FavoriteAct;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.MoreAct;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActTest {

    @Test
    public void favouritesListNewAndOthersForTheTempUidAndDeleteByLongPressAndEditMode() throws Exception {
        TestServer.start();
        MoreAct more = Robolectric.buildActivity(MoreAct.class).setup().get();
        more.findViewById(R.id.more_favorite).performClick();
        Intent open = shadowOf(more).getNextStartedActivity();
        assertEquals(FavoriteAct.class.getName(), open.getComponent().getClassName());
        // not signed in and no temp uid yet: the screen asks for one first
        assertNull(LoginManager.getFavTempUid(more));
        FavoriteAct fav = Robolectric.buildActivity(FavoriteAct.class, open).setup().get();
        // The uid arrives asynchronously after setup, and the adds below are issued only once it
        // is stored.
        TestServer.await(() -> LoginManager.getFavTempUid(fav) != null);

        // two favourites added as the room adds them
        int[] done = {0};
        new FavoriteAddTask(fav, "101", code -> done[0]++).execute();
        new FavoriteAddTask(fav, "110", code -> done[0]++).execute();
        // Each task's callback bumps done[0], so waiting for 2 means both adds have completed
        // before the list is reloaded.
        TestServer.await(() -> done[0] == 2);
        // The screen loaded before the adds, so its reload control is clicked to fetch them.
        fav.findViewById(R.id.empty_image_reload).performClick();
        ListView list = fav.findViewById(R.id.recently_watched_program_container);
        TestServer.await(() -> shows(list, "经典电影合集"));
        // The order of positions checks the grouping: the updated header, an updated favourite,
        // the others header, then the other favourite.
        assertTrue(position(list, "节目有更新") < position(list, "星河往事"));
        assertTrue(position(list, "星河往事") < position(list, "其他收藏"));
        assertTrue(position(list, "其他收藏") < position(list, "经典电影合集"));

        int p = position(list, "经典电影合集");
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, p), p, p);
        // Robolectric's showDialog(id, args) calls only onCreateDialog(int): build the long-press dialog as the platform does
        java.lang.reflect.Method create = FavoriteAct.class.getDeclaredMethod("onCreateDialog", int.class, android.os.Bundle.class);
        create.setAccessible(true);
        // Id 1 with null args builds the long-press dialog; choosing its item 0 removes the
        // pressed favourite, as the wait below confirms.
        android.app.AlertDialog dialog = (android.app.AlertDialog) create.invoke(fav, 1, null);
        dialog.show();
        dialog.getListView().performItemClick(null, 0, 0);
        TestServer.await(() -> !shows(list, "经典电影合集"));
        assertTrue(shows(list, "星河往事"));

        // The right title button toggles edit mode: the first press shows the row checkboxes, and
        // the second press deletes the ticked rows.
        fav.findViewById(R.id.title_bar_right_button).performClick();
        row(list, position(list, "星河往事")).findViewById(R.id.favorite_recommend_ck).performClick();
        fav.findViewById(R.id.title_bar_right_button).performClick();
        TestServer.await(() -> !shows(list, "星河往事"));
        JSONObject server = RoomTestSupport.get(URLUtils.getFavoriteProgramURL(fav));
        // Both server lists being empty shows that the dialog deletion and the edit-mode deletion
        // each reached the server, not only the local list.
        assertEquals(0, server.getJSONArray("list_new").length() + server.getJSONArray("list_others").length());
    }

    @Test
    public void moreTabShowsHowManyFavouritesGotANewEpisode() throws Exception {
        TestServer.start();
        RealTabs.prepare();
        // the device's favourites as stored at the last start, before 星河往事's new episode
        MainActivity first = Robolectric.buildActivity(MainActivity.class).get();
        // The temp uid is fetched and stored by hand, so the adds below can run before any screen
        // has asked for one.
        JSONObject tmp = RoomTestSupport.get(URLUtils.getFavoriteTempUid(first));
        LoginManager.setFavTempUid(first, tmp);
        int[] done = {0};
        new FavoriteAddTask(first, "101", code -> done[0]++).execute();
        new FavoriteAddTask(first, "105", code -> done[0]++).execute();
        TestServer.await(() -> done[0] == 2);
        JSONArray server = RoomTestSupport.get(URLUtils.getFavoriteProgramURL(first)).getJSONArray("list_new");
        // The stored copy of the first new-episode favourite gets a vmtime 86400 lower than the
        // server's, so at the next start the server's entry counts as one update.
        JSONObject old = new JSONObject(server.getJSONObject(0).toString()).put("vmtime", server.getJSONObject(0).getLong("vmtime") - 86400);
        JSONArray others = RoomTestSupport.get(URLUtils.getFavoriteProgramURL(first)).getJSONArray("list_others");
        // Writes the modified new list and the server's others list into the local database in one
        // transaction.
        new ProgramAdapter(first).updateFavoriteProgramByTransaction(new JSONArray().put(old), others);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 3 is the more tab, whose view holds the favorite_new_status badge.
        View moreTab = main.getTabHost().getTabWidget().getChildTabViewAt(3);
        TextView badge = moreTab.findViewById(R.id.favorite_new_status);
        TestServer.await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        TabHost tabs = main.getTabHost();
        tabs.setCurrentTab(3);
        assertFalse(badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFavouriteOpenedAfterComingBackFromTheRoomKeepsTheServerTime() throws Exception {
        TestServer.start();
        org.robolectric.android.controller.ActivityController<FavoriteAct> screen = Robolectric.buildActivity(FavoriteAct.class).setup();
        FavoriteAct fav = screen.get();
        TestServer.await(() -> LoginManager.getFavTempUid(fav) != null);
        int[] done = {0};
        new FavoriteAddTask(fav, "101", code -> done[0]++).execute();
        TestServer.await(() -> done[0] == 1);
        fav.findViewById(R.id.empty_image_reload).performClick();
        ListView list = fav.findViewById(R.id.recently_watched_program_container);
        TestServer.await(() -> shows(list, "星河往事"));

        int p = position(list, "星河往事");
        list.performItemClick(row(list, p), p, p);
        Intent room = shadowOf(fav).getNextStartedActivity();
        // Takes the screen through pause, stop, restart, start and resume, as coming back from the
        // room does, before the same row is tapped again.
        screen.pause().stop().restart().start().resume();
        list.performItemClick(row(list, p), p, p);
        Intent again = shadowOf(fav).getNextStartedActivity();
        // The two different defaults, 0 and -1, keep this assertion from passing when both intents
        // lack the extra.
        assertEquals(room.getLongExtra("diff_time", 0), again.getLongExtra("diff_time", -1));
        assertEquals(room.getLongExtra("offset_time", 0), again.getLongExtra("offset_time", -1));
    }
}
