/*
 * Robolectric tests for the snapshot screen (TakeSnapshotAct) and the combined-picture mode of the
 * post screen (UpdateThreadAct). Each snapshot test starts the screen with a channel object and a
 * start time, then polls with TestServer.await until the pager's adapter holds a pic_id on every
 * page it checks. A shake is simulated as two accelerometer readings sent through Robolectric's
 * shadow sensor manager. The last test needs no server: it writes two solid-colour frames into the
 * picture cache and checks that the post screen's preview stacks them one above the other.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.adapter.ImagePagerAdapter;
import com.drarivik.zhuhai.k8.ui.TakeSnapshotAct;
import com.drarivik.zhuhai.k8.ui.UpdateThreadAct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TakeSnapshotTest {

    /**
     * True only when the pager has an adapter and every listed position has an item with a
     * non-null pic_id, so it can be polled before the adapter exists; called with no positions it
     * returns true even without an adapter.
     */
    private static boolean shot(ViewPager pager, int... pages) {
        ImagePagerAdapter a = (ImagePagerAdapter) pager.getAdapter();
        for (int p : pages) if (a == null || a.getItemByPosition(p) == null || a.getItemByPosition(p).get("pic_id") == null) return false;
        return true;
    }

    /**
     * Sends one accelerometer reading (x as given, y 0, z 9.8 for gravity, timestamp fixed at 1)
     * to every registered listener; the tests send x 0 and then x 20, a jump of 20 on x that the
     * toast checks show the screen takes as a shake.
     */
    private static void shake(ShadowSensorManager sensors, float x) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, 0, 9.8f}).setTimestamp(1).build());
    }

    @Test
    public void snapshotsAreCutRetakenByAShakeAndTwoAreCombinedIntoAPost() throws Exception {
        SocialTestSupport.signInWithSina();
        ShadowSensorManager sensors = shadowOf((SensorManager) SocialTestSupport.app().getSystemService(Context.SENSOR_SERVICE));
        // The shadow manager knows no sensors until one is added, so without this the screen finds
        // no accelerometer and no reading below reaches a listener.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        JSONObject obj = new JSONObject().put("cid", 3).put("tsid", 31).put("channel", "CCTV-3").put("program", "综艺");
        // current_time lies a minute back, unlike the third test's half second, so the pages
        // checked here need no wait for a frame still to come.
        Intent start = new Intent().putExtra("obj", obj.toString()).putExtra("current_time", System.currentTimeMillis() - 60000);
        TakeSnapshotAct snap = Robolectric.buildActivity(TakeSnapshotAct.class, start).setup().get();
        ViewPager pager = snap.findViewById(R.id.image_viewpager);
        TestServer.await(() -> shot(pager, 9, 10));
        assertEquals("CCTV-3 - 综艺", ((TextView) snap.findViewById(R.id.program)).getText().toString());
        ImagePagerAdapter pages = (ImagePagerAdapter) pager.getAdapter();
        // The two neighbouring pages must hold different pictures.
        assertNotEquals(pages.getItemByPosition(9).get("pic_id"), pages.getItemByPosition(10).get("pic_id"));

        // Page 10's id before the shake, so the retake can be told apart by its id changing.
        String before = (String) ((ImagePagerAdapter) pager.getAdapter()).getItemByPosition(10).get("pic_id");
        shake(sensors, 0);
        shake(sensors, 20);
        // The retake notice is already shown when the second reading returns, before any new
        // picture arrives.
        assertEquals("正在重新截图", ShadowToast.getTextOfLatestToast());
        // shot() is checked first because it guarantees page 10 has an item; without it
        // getItemByPosition(10) could be null while the pages are refilled, and the call to get
        // would throw.
        TestServer.await(() -> shot(pager, 9, 10) && !before.equals(((ImagePagerAdapter) pager.getAdapter()).getItemByPosition(10).get("pic_id")));

        snap.findViewById(R.id.btn_combine_picture).performClick();
        for (int page : new int[] {9, 10}) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Each page's choose button carries its position as its tag. Only children the
                // pager has created are searched, so a page it has not created is silently left
                // unchosen and the count check below fails.
                View choose = pager.getChildAt(i).findViewById(R.id.choose);
                if (choose != null && Integer.valueOf(page).equals(choose.getTag())) choose.performClick();
            }
        }
        assertEquals("2", ((TextView) snap.findViewById(R.id.choosed_count)).getText().toString());
        // Confirming the choice starts UpdateThreadAct with the chosen ids, here exactly two.
        snap.findViewById(R.id.title_bar_right_button).performClick();
        Intent next = shadowOf(snap).getNextStartedActivity();
        assertEquals(UpdateThreadAct.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getStringArrayListExtra("combine_picIds").size());

        UpdateThreadAct post = Robolectric.buildActivity(UpdateThreadAct.class, next).setup().get();
        ((EditText) post.findViewById(R.id.update_picture_input_area)).setText("两张合一");
        post.findViewById(R.id.title_bar_right_button).performClick();
        // Posting ends by finishing the post screen, which is the signal that the upload has gone
        // through.
        TestServer.await(post::isFinishing);
        JSONArray hall = SocialTestSupport.post("/tvs/31").getJSONObject("data").getJSONArray("msgs");
        // The test expects the new message at index 0 of the hall's list for tsid 31.
        JSONObject mine = hall.getJSONObject(0);
        assertEquals("两张合一", mine.getString("msg"));
        // The post's pic is "combine_" followed by the ids joined with "_": ids a and b give
        // combine_a_b.
        assertEquals("combine_" + String.join("_", next.getStringArrayListExtra("combine_picIds")), mine.getString("pic"));
    }

    @Test
    public void aShakeBeforeThePagesAreSetUpRetakesThem() throws Exception {
        SocialTestSupport.signInWithSina();
        ShadowSensorManager sensors = shadowOf((SensorManager) SocialTestSupport.app().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent start = new Intent().putExtra("obj", new JSONObject().put("cid", 3).toString()).putExtra("current_time", System.currentTimeMillis() - 60000);
        List<Runnable> held = new ArrayList<Runnable>();
        // Every AsyncTask the screen starts is held in the list instead of run, so the pages are
        // still unset when the shake arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TakeSnapshotAct snap = Robolectric.buildActivity(TakeSnapshotAct.class, start).setup().get();
        shake(sensors, 0);
        shake(sensors, 20);
        assertEquals("正在重新截图", ShadowToast.getTextOfLatestToast());
        // The default executor is restored first, then the held tasks run on the real pool; the
        // original load and the retake then finish, and the pages fill.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable r : held) AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        ViewPager pager = snap.findViewById(R.id.image_viewpager);
        TestServer.await(() -> shot(pager, 9, 10));
    }

    @Test
    public void aFrameStillToComeIsFetchedOnceItIsOnAir() throws Exception {
        SocialTestSupport.signInWithSina();
        // Page 11 is the frame half a second from now. Each retry waits at least 200 ms, so the fourth
        // (last) request comes after it is on air however fast the first one is.
        Intent start = new Intent().putExtra("obj", new JSONObject().put("cid", 3).toString())
                .putExtra("current_time", System.currentTimeMillis() - 500);
        TakeSnapshotAct snap = Robolectric.buildActivity(TakeSnapshotAct.class, start).setup().get();
        ViewPager pager = snap.findViewById(R.id.image_viewpager);
        // Page 11 is checked as well as pages 9 and 10.
        TestServer.await(() -> shot(pager, 9, 10, 11));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the preview's pixels
    public void twoCombinedSnapshotsArePreviewedOneRightBelowTheOther() throws Exception {
        // Frames placed in the normal-size cache are found by id, so the post screen can build its
        // preview without the server.
        File cache = SocialTestSupport.app().getPicCacheFolder(CONST.PIC_SIZE.normal);
        int[] colours = {0xFFFF0000, 0xFF0000FF};
        for (int i = 0; i < 2; i++) {
            // Two 40 by 30 frames, the first all red and the second all blue.
            BufferedImage frame = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) frame.setRGB(x, y, colours[i]);
            // Saved as frame0.jpg and frame1.jpg to match the ids passed below; the bytes are PNG,
            // which Android's decoder recognises by content, not by name.
            ImageIO.write(frame, "png", new File(cache, "frame" + i + ".jpg"));
        }
        Intent start = new Intent().putExtra("obj", new JSONObject().put("cid", 3).toString()).putExtra("is_combine_mode", true)
                .putStringArrayListExtra("combine_picIds", new ArrayList<String>(Arrays.asList("frame0", "frame1")));
        UpdateThreadAct post = Robolectric.buildActivity(UpdateThreadAct.class, start).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) post.findViewById(R.id.update_picture_image)).getDrawable()).getBitmap();
        // 60 is the two 30-pixel heights added together.
        assertEquals(60, shown.getHeight());
        // Column 20 is mid-width. Row 29 is the last row of the first frame, and rows 30 to 59
        // belong to the second, so the frames join with no gap or overlap.
        assertEquals(colours[0], shown.getPixel(20, 29));
        assertEquals(colours[1], shown.getPixel(20, 30));
        assertEquals(colours[1], shown.getPixel(20, 59));
    }
}
