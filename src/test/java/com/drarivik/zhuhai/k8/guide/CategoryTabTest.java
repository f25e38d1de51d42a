/*
 * Runs the launcher's category tab under Robolectric against the test server. It checks that tile
 * rows and set rows load, that tapping them starts the matching screens with their extras, and
 * that categories stored in the category table show before fresh requests return. It also follows
 * the search box from hot words to completions to a results screen. Each test builds a new
 * MainActivity through categoryTab and polls with TestServer.await, which idles the main looper so
 * background results reach the views. Started intents are taken one at a time from the
 * application's queue by RecommendTabTest.nextStarted, so each tap must be checked before the next
 * one.
 */
package com.drarivik.zhuhai.k8.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.RealTabs;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.db.CategoryCacheAdapter;
import com.drarivik.zhuhai.k8.ui.CategoryAct;
import com.drarivik.zhuhai.k8.ui.CategoryListAct;
import com.drarivik.zhuhai.k8.ui.CategoryRecommendAct;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.ui.SearchResultAct;
import com.drarivik.zhuhai.k8.ui.TvsTopAct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CategoryTabTest {

    /**
     * Starts the shared server and calls RealTabs.prepare before building MainActivity, because
     * setup() already issues the tab's requests. Tab index 2 must hold CategoryAct, and the class
     * assertion fails as soon as the tab order differs.
     */
    static Activity categoryTab() throws Exception {
        TestServer.start();
        RealTabs.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getTabHost().setCurrentTab(2);
        Activity tab = main.getLocalActivityManager().getCurrentActivity();
        assertEquals(CategoryAct.class, tab.getClass());
        return tab;
    }

    @Test
    public void categoryTabShowsTilesAndSetsThatOpenTheirScreens() throws Exception {
        Activity tab = categoryTab();
        ListView list = (ListView) tab.findViewById(R.id.category_list);
        // 动漫 can come from the category table, but 运动时刻 only comes from a server answer (the
        // held-request step below relies on this). Waiting for both therefore means the server's
        // list has been applied before any tap.
        TestServer.await(() -> Views.row(list, "动漫") != null && Views.row(list, "运动时刻") != null);

        // nextStarted removes the oldest started intent, so each tap must be checked before the
        // next tap or the intents would pair with the wrong rows.
        Views.tap(list, "电视剧");
        Intent recommend = RecommendTabTest.nextStarted();
        assertEquals(CategoryRecommendAct.class.getName(), recommend.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so a missing category_id or tsid fails the check instead
        // of passing by chance.
        assertEquals(1, recommend.getIntExtra("category_id", 0));
        Views.tap(list, "排行榜");
        assertEquals(TvsTopAct.class.getName(), RecommendTabTest.nextStarted().getComponent().getClassName());
        Views.tap(list, "周末追剧");
        Intent set = RecommendTabTest.nextStarted();
        assertEquals(CategoryListAct.class.getName(), set.getComponent().getClassName());
        assertEquals(120, set.getIntExtra("tsid", 0));

        // the next start shows the tiles from the category table while its requests are still out
        List<Runnable> held = new ArrayList<Runnable>();
        // Every AsyncTask runnable is collected in held instead of run, so the second tab opens
        // with all its requests pending and only the category table can fill its list.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ListView again = (ListView) categoryTab().findViewById(R.id.category_list);
        TestServer.await(() -> again.getAdapter() != null && Views.row(again, "动漫") != null);
        // The missing 运动时刻 row proves the held requests have not run yet, since that row only
        // comes from the server.
        assertNull(Views.row(again, "运动时刻"));
        // The executor is reset before the held runnables are replayed on the real thread pool, so
        // any later tasks run normally. The replayed requests post their results to the main
        // looper, which await idles.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable r : held) AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        TestServer.await(() -> Views.row(again, "运动时刻") != null);
        assertEquals(4, ((ViewGroup) Views.row(again, "动漫")).getChildCount()); // 7 tiles, two a row
    }

    @Test
    public void tilesFollowTheServerWhenTheTableHeldFewerCategories() throws Exception {
        // Seeds the category table with three made-up categories before the tab opens. The test
        // expects the server's seven tiles afterwards, so a smaller cached list must not limit the
        // grid.
        JSONArray cached = new JSONArray();
        for (String name : new String[] {"旧一", "旧二", "旧三"}) {
            cached.put(new JSONObject().put("category", name).put("pic", "k0").put("pic2", "k0i").put("bg_color", "#FF8800,#FF4400"));
        }
        new CategoryCacheAdapter(RuntimeEnvironment.getApplication()).insertCategory(new JSONObject().put("list", cached));
        ListView list = (ListView) categoryTab().findViewById(R.id.category_list);
        TestServer.await(() -> Views.row(list, "排行榜") != null);
        ViewGroup tiles = (ViewGroup) Views.row(list, "排行榜");
        assertEquals(4, tiles.getChildCount()); // 7 tiles, two a row
        // 动漫 is not among the three seeded names, so finding it in the tile row shows that the
        // server's categories replaced the cached ones.
        assertNotNull(Views.text(tiles, "动漫"));
    }

    @Test
    public void searchBoxShowsHotWordsThenCompletionsAndOpensTheResults() throws Exception {
        Activity tab = categoryTab();
        EditText box = (EditText) tab.findViewById(R.id.widget_title_search_edit);
        GridView hot = (GridView) tab.findViewById(R.id.category_hotword_grid);
        // The click starts the hot-word request. The wait asks for exactly 8 entries, so an
        // adapter that is set but still incomplete does not end it.
        box.performClick();
        TestServer.await(() -> hot.getAdapter() != null && hot.getAdapter().getCount() == 8);
        assertEquals(View.VISIBLE, hot.getVisibility());
        assertEquals("星河往事", hot.getAdapter().getItem(0).toString());

        // Typing starts the completion lookup. The expected order puts the longer match 足球之夜 first
        // and the typed word itself second.
        box.setText("足球");
        ListView completion = (ListView) tab.findViewById(R.id.category_completion_list);
        TestServer.await(() -> completion.getAdapter() != null && completion.getAdapter().getCount() == 2);
        assertEquals("足球之夜", completion.getAdapter().getItem(0).toString());
        assertEquals("足球", completion.getAdapter().getItem(1).toString());

        // IME_ACTION_SEARCH sent through onEditorAction submits the box's text, which the results
        // screen receives as its word extra.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = RecommendTabTest.nextStarted();
        assertEquals(SearchResultAct.class.getName(), results.getComponent().getClassName());
        assertEquals("足球", results.getStringExtra("word"));
    }
}
