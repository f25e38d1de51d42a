/*
 * Checks the collected-pictures waterfall on the AtMe screen. The test collects 41 pictures
 * through the server, then checks that the first page of 40 is split into two columns of 20. It
 * scrolls to the bottom to load the 41st, and tapping the oldest tile must start the raw viewer
 * with that picture's name and channel.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.AtMeAct;
import com.drarivik.zhuhai.k8.ui.BrowseRawImageAct;
import com.drarivik.zhuhai.k8.ui.ctrls.FlowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectedPicturesTest {

    /**
     * Counts tiles across all columns by adding up each column's child count.
     */
    private static int shown(LinearLayout columns) {
        int n = 0;
        for (int i = 0; i < columns.getChildCount(); i++) n += ((LinearLayout) columns.getChildAt(i)).getChildCount();
        return n;
    }

    @Test
    public void waterfallShowsTwoColumnsPagesOnAtTheBottomAndOpensAPicture() throws Exception {
        SocialTestSupport.signInWithSina();
        String me = SocialTestSupport.state().getString("session_id", "");
        // Collects shot1 to shot41 in that order, so shot1 is the one collected first.
        for (int i = 1; i <= 41; i++) SocialTestSupport.post("/img/collect", "session_id", me, "pic", "shot" + i, "cid", "3");

        AtMeAct atMe = Robolectric.buildActivity(AtMeAct.class).setup().get();
        atMe.findViewById(R.id.program_right_tab).performClick();
        LinearLayout columns = atMe.findViewById(R.id.waterfall_container);
        // The wait stops at exactly 40, which is the first page. Only a scroll to the bottom
        // brings the 41st.
        TestServer.await(() -> shown(columns) == 40);
        assertEquals(2, columns.getChildCount());
        assertEquals(20, ((LinearLayout) columns.getChildAt(0)).getChildCount());

        ScrollView scroll = atMe.findViewById(R.id.waterfall_scroll);
        scroll.layout(0, 0, 480, 800);
        // Laying the scroll view out first gives it a size to scroll within. Scrolling to the
        // content's measured height reaches the bottom, and that asks for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        TestServer.await(() -> shown(columns) == 41);

        FlowView oldest = null;
        for (int c = 0; c < 2; c++) {
            LinearLayout col = (LinearLayout) columns.getChildAt(c);
            for (int i = 0; i < col.getChildCount(); i++) {
                // The tile tagged 41 is the last one loaded. The assertions below expect it to be
                // shot1, the first picture collected.
                if ((Integer) col.getChildAt(i).getTag() == 41) oldest = (FlowView) col.getChildAt(i);
            }
        }
        // If no tile carries tag 41, oldest stays null and this call throws.
        oldest.performClick();
        Intent opened = shadowOf(atMe).getNextStartedActivity();
        assertEquals(BrowseRawImageAct.class.getName(), opened.getComponent().getClassName());
        assertEquals("shot1", opened.getStringExtra("pic"));
        assertEquals(3, opened.getIntExtra("cid", 0));
    }
}
