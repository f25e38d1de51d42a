/*
 * Tests the thread screen against the test server. threadWithAComment has one user post a thread
 * and another user comment on it through tmid. It then fetches the hall for that tsid and returns
 * the matching entry, which is the JSON the screen is started with. The first test checks the
 * comment list, posts a reply through the composer and expects it listed after a pause and resume.
 * The second holds the server's comment response until the screen has been paused and resumed,
 * then releases it and expects the comment still to be shown.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.SingleThreadAct;
import com.drarivik.zhuhai.k8.ui.UpdateThreadAct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.K8Server;

@RunWith(RobolectricTestRunner.class)
public class SingleThreadTest {

    private static String msgAt(ListView list, int position) {
        // Returns the "msg" of the adapter item at position, or an empty string if it has none.
        return ((JSONObject) list.getAdapter().getItem(position)).optString("msg");
    }

    /** Another user's thread in the hall of tsid, with one comment by a third user. */
    private static JSONObject threadWithAComment(String users, String tsid) throws Exception {
        // The users suffix gives each test its own openids, such as "author8" and "fan8".
        String mid = SocialTestSupport.post("/msg/add", "session_id", SocialTestSupport.otherUser("author" + users), "cid", "3", "tsid", tsid, "msg", "这集真好看")
                .getJSONObject("data").getString("mid");
        SocialTestSupport.post("/msg/add", "session_id", SocialTestSupport.otherUser("fan" + users), "tmid", mid, "cid", "3", "tsid", tsid, "msg", "同意");
        // Reading the hall returns the thread exactly as the server lists it, with every field the
        // screen needs.
        JSONArray hall = SocialTestSupport.post("/tvs/" + tsid).getJSONObject("data").getJSONArray("msgs");
        JSONObject thread = null;
        // If no hall entry has this mid, thread stays null.
        for (int i = 0; i < hall.length(); i++) if (hall.getJSONObject(i).getString("mid").equals(mid)) thread = hall.getJSONObject(i);
        return thread;
    }

    @Test
    public void threadShowsItsCommentsAndAReplyPostedFromItIsListedOnReturn() throws Exception {
        SocialTestSupport.signInWithSina();
        JSONObject thread = threadWithAComment("8", "21");

        Intent start = new Intent().putExtra("obj", thread.toString()).putExtra("cid", 3);
        ActivityController<SingleThreadAct> controller = Robolectric.buildActivity(SingleThreadAct.class, start).setup();
        SingleThreadAct act = controller.get();
        ListView list = act.findViewById(R.id.single_thead_listview);
        // Two items means the comment has loaded, and the test reads it at position 1.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("同意", msgAt(list, 1));
        assertEquals("这集真好看", ((TextView) act.findViewById(R.id.single_thread_content)).getText().toString());

        act.findViewById(R.id.title_bar_right_button).performClick();
        Intent reply = shadowOf(act).getNextStartedActivity();
        assertEquals(UpdateThreadAct.class.getName(), reply.getComponent().getClassName());
        UpdateThreadAct post = Robolectric.buildActivity(UpdateThreadAct.class, reply).setup().get();
        ((EditText) post.findViewById(R.id.update_picture_input_area)).setText("我也觉得");
        post.findViewById(R.id.title_bar_right_button).performClick();
        TestServer.await(post::isFinishing);

        // A pause and resume is all it takes for the screen to fetch its comments again.
        controller.pause().resume();
        // The new reply becomes the third item, at position 2.
        TestServer.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("我也觉得", msgAt(list, 2));
    }

    @Test
    public void commentsStillOnTheirWayWhenTheScreenIsLeftAreShownOnReturn() throws Exception {
        SocialTestSupport.signInWithSina();
        JSONObject thread = threadWithAComment("9", "22");
        // the comment request is held at the server until the screen has been left and shown again
        K8Server server = TestServer.start();
        // Keeps the real comment handler, both to answer through it and to put it back afterwards.
        K8Server.Handler comments = TestServer.handler("/comment");
        // asked signals that the request has reached the server; answer lets the held handler
        // reply.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        server.route("/comment", req -> {
            asked.countDown();
            // The server thread blocks here until answer is counted down.
            answer.await();
            return comments.handle(req);
        });
        ActivityController<SingleThreadAct> controller;
        try {
            controller = Robolectric.buildActivity(SingleThreadAct.class, new Intent().putExtra("obj", thread.toString()).putExtra("cid", 3)).setup();
            // Makes sure the request is in flight before the screen is paused and resumed.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            controller.pause().resume();
        } finally {
            // Restoring the route and releasing the latch in finally keeps the server from staying
            // blocked if an assertion fails.
            server.route("/comment", comments);
            answer.countDown();
        }
        ListView list = controller.get().findViewById(R.id.single_thead_listview);
        // The held response only arrives after the resume, yet it still has to fill the list.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("同意", msgAt(list, 1));
    }
}
