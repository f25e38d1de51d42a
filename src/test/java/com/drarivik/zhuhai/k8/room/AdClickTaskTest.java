package com.drarivik.zhuhai.k8.room;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.threadassist.AdClickTask;
import com.drarivik.zhuhai.k8.ui.HouseAct;
import com.drarivik.zhuhai.k8.ui.MiniBrowser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdClickTaskTest {

    /** The data of a push or ad, as MainActivity hands it to AdClickTask. */
    @Test
    public void tvsLinkOpensTheProgramsRoomAndHttpLinkTheBrowser() throws Exception {
        TestServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new AdClickTask(host, new JSONObject().put("url", "tvs://?tsid=102&cid=2")).execute();
        // AdClickTask finishes asynchronously, so the test polls until an activity start is
        // queued; peek leaves it in place for getNextStartedActivity to take.
        TestServer.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent room = shadowOf(host).getNextStartedActivity();
        assertEquals(HouseAct.class.getName(), room.getComponent().getClassName());
        JSONObject obj = new JSONObject(room.getStringExtra("obj"));
        assertEquals(102, obj.getInt("tsid"));
        // The url holds only tsid and cid, so the channel name here must have come back from the
        // server's data for that item.
        assertEquals("星空影视", obj.getString("channel"));
        // diff_time is the item's start against the server clock, so at most a day away
        assertEquals(true, Math.abs(room.getLongExtra("diff_time", Long.MAX_VALUE)) < 86400000L);

        // The same host is reused: the room intent was already taken off the queue above, so the
        // next start seen is the browser's.
        new AdClickTask(host, new JSONObject().put("url", "http://www.example.com/a")).execute();
        TestServer.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(MiniBrowser.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example.com/a", web.getDataString());
    }
}
