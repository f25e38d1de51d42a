/*
 * Robolectric tests that sign in from AccountBindAct's Sina and Tencent buttons against
 * TestServer, then check the activity's result, the account state read through
 * SocialTestSupport.state(), and the login flags and session from LoginManager.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.ui.AccountBindAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The caller's extra_data must come back in the OK result. After a Sina sign-in the K8 and
     * Sina flags are set, Tencent stays unset, and the session verifies.
     */
    @Test
    public void sinaSignInOnTheLoginGateReturnsOkWithTheCallersDataAndBindsOnlySina() throws Exception {
        TestServer.start();
        Intent start = new Intent().putExtra("extra_data", "pic42");
        Activity gate = Robolectric.buildActivity(AccountBindAct.class, start).setup().get();
        ((ImageView) gate.findViewById(R.id.btnSinaAuthor)).performClick();
        TestServer.await(() -> gate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        assertEquals("pic42", shadowOf(gate).getResultIntent().getStringExtra("extra_data"));
        // The account name is awaited on its own, after the gate finishes, and must start with 新浪.
        TestServer.await(() -> SocialTestSupport.state().getString("name", "").startsWith("新浪"));
        assertTrue(LoginManager.isK8Login(gate));
        assertTrue(LoginManager.isSinaLogin(gate));
        assertFalse(LoginManager.isTXLogin(gate));
        assertTrue(LoginManager.login4Session(gate).IsVerify());
    }

    /**
     * A Tencent sign-in stores a token starting with "tx." and a name built as 腾讯 plus the stored
     * open id.
     */
    @Test
    public void tencentSignInStoresTheTokenAndASession() throws Exception {
        TestServer.start();
        Activity gate = Robolectric.buildActivity(AccountBindAct.class).setup().get();
        ((ImageView) gate.findViewById(R.id.btnTXAuthor)).performClick();
        TestServer.await(() -> gate.isFinishing());
        assertTrue(LoginManager.isTXLogin(gate));
        assertTrue(SocialTestSupport.state().getString("tx_token", "").startsWith("tx."));
        assertEquals("腾讯" + SocialTestSupport.state().getString("tx_open_id", ""),
                SocialTestSupport.state().getString("name", ""));
        assertTrue(LoginManager.login4Session(gate).IsVerify());
    }
}
