/*
 * Builds MainActivity and checks that it has four tabs, switching to each in turn and confirming
 * that the local activity manager then holds the screen expected at that position.
 */
package com.drarivik.zhuhai.k8.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs
public class MainActivityTest {

    @Test
    public void startsWithFourTabsEachOpeningItsScreen() throws Exception {
        com.drarivik.zhuhai.k8.RealTabs.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.getTabHost();
        assertEquals(4, tabs.getTabWidget().getTabCount());
        Class<?>[] screens = {RecommendProgramAct.class, TVLiveAct.class, CategoryAct.class, MoreAct.class};
        for (int i = 0; i < screens.length; i++) {
            tabs.setCurrentTab(i);
            // Running the main looper's queued work lets the tab's screen be created before the
            // current activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
        }
    }
}
