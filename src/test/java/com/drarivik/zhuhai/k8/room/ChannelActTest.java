/*
 * Opens ChannelAct for one channel with the extras the recommend tab's shortcut passes, then waits
 * for the test server's data. It checks that the list holds a now-playing header plus replay rows.
 * It then checks that tapping a replay row starts HouseAct with that row's program, the channel id
 * and an end time already past.
 */
package com.drarivik.zhuhai.k8.room;

import static com.drarivik.zhuhai.k8.room.RoomTestSupport.row;
import static com.drarivik.zhuhai.k8.room.RoomTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.ChannelAct;
import com.drarivik.zhuhai.k8.ui.HouseAct;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelActTest {

    @Test
    public void channelShowsWhatIsOnAndItsReplaysAndARowOpensTheRoom() throws Exception {
        TestServer.start();
        // as the recommend tab's channel shortcut opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelAct.class)
                .putExtra("cid", 1).putExtra("name", "珠江台");
        ChannelAct act = Robolectric.buildActivity(ChannelAct.class, intent).setup().get();
        ListView list = act.findViewById(R.id.channel_program_list);
        TextView detail = act.findViewById(R.id.channel_detail_descr);
        // The wait needs both the detail header text and a replay row, so the assertions below run
        // only after both have been filled in.
        TestServer.await(() -> detail.getText().toString().startsWith("正在播出：") && RoomTestSupport.shows(list, "回看"));
        // yesterday's five airings at least, newest first
        assertTrue(list.getAdapter().getCount() >= 1 + 5);
        assertTrue(RoomTestSupport.shows(list, "城市新闻"));
        // Row 1 is taken as the newest replay; its recommend_program title is kept so it can be
        // matched against the program field of the room intent.
        String title = ((TextView) row(list, 1).findViewById(R.id.recommend_program)).getText().toString();

        list.performItemClick(row(list, 1), 1, 1);
        Intent room = shadowOf(act).getNextStartedActivity();
        assertEquals(HouseAct.class.getName(), room.getComponent().getClassName());
        JSONObject obj = new JSONObject(room.getStringExtra("obj"));
        assertEquals(title, obj.getString("program"));
        assertEquals(1, obj.getInt("cid"));
        // A replay has already aired, so its etime cannot be later than the current time.
        assertTrue(obj.getLong("etime") <= System.currentTimeMillis());
        // The tapped row must show the chapter the intent carries, tying the intent to that exact
        // airing.
        assertTrue(text(row(list, 1), obj.optString("chapter")) != null);
    }
}
