/*
 * Exercises the mention list and the reply composer against the test server. The first test posts
 * a message as the signed-in user and has a second user reply to it through tmid. It checks that
 * the AtMe list shows the reply, with the parent under "host", and that tapping the row opens the
 * thread screen. The second test opens the composer in reply mode on another user's thread, checks
 * that whitespace-only text is refused without closing, then sends a reply and reads it back from
 * the author's mentions.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.AtMeAct;
import com.drarivik.zhuhai.k8.ui.SingleThreadAct;
import com.drarivik.zhuhai.k8.ui.UpdateThreadAct;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @Test
    public void atMeListsAnotherUsersReplyAndARowOpensTheThread() throws Exception {
        SocialTestSupport.signInWithSina();
        String me = SocialTestSupport.state().getString("session_id", "");
        // The mid returned here is the parent that the other user's reply points at through tmid.
        String mine = SocialTestSupport.post("/msg/add", "session_id", me, "cid", "3", "tsid", "9", "msg", "今晚的节目")
                .getJSONObject("data").getString("mid");
        String other = SocialTestSupport.otherUser("friend1");
        // Setting tmid to mine makes this reply show up in the signed-in user's AtMe list.
        SocialTestSupport.post("/msg/add", "session_id", other, "cid", "3", "tsid", "9", "tmid", mine, "msg", "同感");

        AtMeAct atMe = Robolectric.buildActivity(AtMeAct.class).setup().get();
        ListView list = atMe.findViewById(R.id.at_me_container);
        // The wait checks item 1, the row the rest of the test reads, until it has loaded as a
        // JSONObject.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItem(1) instanceof JSONObject);
        JSONObject row = (JSONObject) list.getAdapter().getItem(1);
        assertEquals("同感", row.getString("msg"));
        assertEquals(mine, row.getJSONObject("host").getString("mid"));
        // The reply was posted moments ago, so its age label is the under-one-minute text.
        assertEquals("1分钟内", ((TextView) list.getChildAt(1).findViewById(R.id.thread_hall_update_time)).getText().toString());

        // Position 1 and id 1 refer to the same row that was read above.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(atMe).getNextStartedActivity();
        assertEquals(SingleThreadAct.class.getName(), opened.getComponent().getClassName());
        // The thread screen gets the tapped reply's JSON as its "obj" extra.
        assertEquals("同感", new JSONObject(opened.getStringExtra("obj")).getString("msg"));
    }

    @Test
    public void replyIsRefusedWhenEmptyThenSentAndReachesTheThreadsAuthor() throws Exception {
        SocialTestSupport.signInWithSina();
        String other = SocialTestSupport.otherUser("friend2");
        // The object mirrors a hall row. Its mid comes from a real post by the other user, so the
        // reply has an existing target.
        JSONObject thread = new JSONObject().put("cid", 4).put("tsid", 12).put("uid", "x").put("name", "腾讯friend2")
                .put("msg", "开播了").put("channel", "CCTV-5")
                .put("mid", SocialTestSupport.post("/msg/add", "session_id", other, "cid", "4", "tsid", "12", "msg", "开播了")
                        .getJSONObject("data").getString("mid"));
        // With is_reply set, the composer sends a reply to the thread in "obj".
        Intent start = new Intent().putExtra("obj", thread.toString()).putExtra("is_reply", true).putExtra("title", "发表评论");
        UpdateThreadAct post = Robolectric.buildActivity(UpdateThreadAct.class, start).setup().get();

        EditText input = post.findViewById(R.id.update_picture_input_area);
        // Text made only of spaces is treated as empty.
        input.setText("  ");
        post.findViewById(R.id.title_bar_right_button).performClick();
        assertEquals("请输入内容后再发表", ShadowToast.getTextOfLatestToast());
        // A refused post leaves the composer open.
        assertFalse(post.isFinishing());

        input.setText("说得好");
        post.findViewById(R.id.title_bar_right_button).performClick();
        // The composer finishes itself only after the server accepts the reply.
        TestServer.await(post::isFinishing);
        assertEquals("发表评论成功！", ShadowToast.getTextOfLatestToast());
        // Reads the thread author's mentions; the test takes the first entry as this reply.
        JSONObject at = SocialTestSupport.post("/msg/at", "session_id", other, "op_type", "0", "num", "40");
        JSONObject reply = at.getJSONObject("data").getJSONArray("msgs").getJSONObject(0);
        assertEquals("说得好", reply.getString("msg"));
        assertEquals(thread.getString("mid"), reply.getString("tmid"));
        // The reply is attributed to the Sina-signed-in user, so its name carries the Sina prefix.
        assertTrue(reply.getString("name").startsWith("新浪"));
    }
}
