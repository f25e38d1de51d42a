/*
 * Robolectric tests of sharing to WeChat from the post screen (UpdateThreadAct). A helper opens a
 * collected picture in BrowseRawImageAct, waits until its raw file has downloaded and presses
 * share to reach the post screen. The first test ticks the WeChat box and posts; a share is
 * answered by WXEntryActivity being started, and the post screen closes only after the test builds
 * that screen. The second test first delivers a WeChat content request to the entry screen, then
 * checks that MainActivity leaves fromType 1 and the transaction in the shared WKBundle, that the
 * post screen opens with the box already ticked and that posting ends with an exit broadcast.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.RealTabs;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.BaseActivity;
import com.drarivik.zhuhai.k8.ui.BrowseRawImageAct;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.UpdateThreadAct;
import com.drarivik.zhuhai.k8.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WeiXinShareTest {

    @After
    public void notFromWeiXin() {
        // WKBundle.Instance() outlives a single test, so fromType and bundle are reset; otherwise
        // the second test's request would leave the box ticked in later tests.
        BaseActivity.WKBundle.Instance().setFromType(0);
        BaseActivity.WKBundle.Instance().setBundle(null);
    }

    /** A collected picture's share button, as the collected-pictures wall opens it. */
    private static UpdateThreadAct postScreenForCollectedPicture(String pic) throws Exception {
        SocialTestSupport.signInWithSina();
        JSONObject obj = new JSONObject().put("pic", pic).put("cid", 3).put("tsid", 30);
        // The picture, channel and tsid are passed both as separate extras and inside obj.
        Intent start = new Intent().putExtra("pic", pic).putExtra("cid", 3).putExtra("obj", obj.toString()).putExtra("isCollected", true);
        BrowseRawImageAct browse = Robolectric.buildActivity(BrowseRawImageAct.class, start).setup().get();
        File raw = new File(SocialTestSupport.app().getPicCacheFolder(CONST.PIC_SIZE.raw), pic + ".jpg");
        // Polls until the raw picture file exists and is non-empty, meaning its download has
        // finished.
        TestServer.await(() -> raw.length() > 0);
        browse.findViewById(R.id.rotate_image_share).performClick();
        Intent post = shadowOf(browse).getNextStartedActivity();
        assertEquals(UpdateThreadAct.class.getName(), post.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateThreadAct.class, post).setup().get();
    }

    private static boolean broadcast(String action) {
        // Any broadcast with this action sent by the app so far in the test counts.
        for (Intent i : shadowOf(SocialTestSupport.app()).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    /** The next screen the app started, once it is started. */
    private static Intent nextStarted() throws Exception {
        // Waits with peek, which leaves the intent queued, then takes it with get so that the next
        // call sees the following screen.
        TestServer.await(() -> shadowOf(SocialTestSupport.app()).peekNextStartedActivity() != null);
        return shadowOf(SocialTestSupport.app()).getNextStartedActivity();
    }

    @Test
    public void postingWithTheWeiXinBoxSharesThePictureAndClosesWhenWeiXinAnswersTheEntryScreen() throws Exception {
        UpdateThreadAct post = postScreenForCollectedPicture("wx10");
        CheckBox weixin = post.findViewById(R.id.update_to_weixi_checkbox);
        // Clicking the row toggles its checkbox.
        post.findViewById(R.id.update_to_weixi_relativelayout).performClick();
        assertTrue(weixin.isChecked());
        ((EditText) post.findViewById(R.id.update_picture_input_area)).setText("分享一张");
        post.findViewById(R.id.title_bar_right_button).performClick();
        Intent answer = nextStarted();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // The post screen stays open until WeChat's answer reaches the entry screen.
        assertFalse(post.isFinishing());
        // Building the entry screen hands the response on through handleIntent, which lets the
        // post screen finish.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        TestServer.await(post::isFinishing);
        assertTrue(broadcast(CONST.ACTION.SEND_WEIXIN_FINISH));
    }

    @Test
    public void whenWeiXinAsksForContentTheAnswerIsSentAndTheAppExitsBackToIt() throws Exception {
        RealTabs.prepare();
        GetMessageFromWX.Req ask = new GetMessageFromWX.Req();
        ask.transaction = "wx-ask-1";
        Bundle extras = new Bundle();
        // The transaction goes under the key that Req(Bundle) reads, so handleIntent treats the
        // intent as a request and calls onReq.
        ask.toBundle(extras);
        // The entry screen finishes itself as soon as it has taken the request.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup().get().isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(1, BaseActivity.WKBundle.Instance().getFromType());
        assertEquals("wx-ask-1", BaseActivity.WKBundle.Instance().getBundle());

        UpdateThreadAct post = postScreenForCollectedPicture("wx11");
        // Ticked without a click, unlike the first test, because a WeChat request is pending.
        assertTrue(((CheckBox) post.findViewById(R.id.update_to_weixi_checkbox)).isChecked());
        ((EditText) post.findViewById(R.id.update_picture_input_area)).setText("给微信好友");
        post.findViewById(R.id.title_bar_right_button).performClick();
        TestServer.await(post::isFinishing);
        // Answering a WeChat request ends with an exit broadcast rather than the send-finished
        // one.
        assertTrue(broadcast(CONST.ACTION.SEND_WEIXIN_EXIT));
    }
}
