/*
 * Signs in with Sina, then opens AccountSetAct, where the Tencent row shows as unbound and the
 * Sina row as bound. Tapping the Tencent row must bind Tencent, keep Sina, and save a
 * 96-pixel-wide head image at the path AccountAPI reports.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.ui.AccountSetAct;
import com.drarivik.zhuhai.k8.weibo.api.AccountAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AccountSetJobsTest {

    @Test
    public void bindingTencentInAccountSettingsMarksBothRowsAndFetchesTheHeadImage() throws Exception {
        SocialTestSupport.signInWithSina();
        AccountSetAct set = Robolectric.buildActivity(AccountSetAct.class).setup().get();
        // The first row is the Tencent one (its label is the tengxun_blog string); row two is
        // Sina, already bound.
        TextView row1 = set.findViewById(R.id.account_set_tv1), bind1 = set.findViewById(R.id.account_set_tv_bind1);
        TextView bind2 = set.findViewById(R.id.account_set_tv_bind2);
        assertEquals(set.getString(R.string.tengxun_blog), row1.getText().toString());
        assertEquals("关联账户", bind1.getText().toString());
        assertEquals("已经绑定", bind2.getText().toString());

        File head = new File(new AccountAPI(set, null).getAccountHeadPath());
        // The head image is deleted first, so a file at that path afterwards shows that this bind
        // fetched it.
        head.delete();
        bind1.performClick();
        TestServer.await(() -> LoginManager.isTXLogin(set) && head.isFile());
        assertEquals("已经绑定", bind1.getText().toString());
        assertTrue(LoginManager.isSinaLogin(set));
        Bitmap img = BitmapFactory.decodeFile(head.getPath());
        assertNotNull(img);
        // The saved head image must decode as a bitmap 96 pixels wide.
        assertEquals(96, img.getWidth());
    }
}
