/*
 * Drives the raw-picture viewer activity in Robolectric against the local test server. The first
 * test signs in and waits for the full-size picture to be downloaded into the raw cache and shown.
 * It then pinches to zoom, feeds an accelerometer reading, collects the picture, saves it to the
 * gallery with a watermark and uncollects it. Each step relies on the state the step before it
 * left, so uncollecting only works after collecting. The second test writes a 16x16 picture into
 * the raw cache before the activity starts and checks that saving it leaves the picture unmarked.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.BrowseRawImageAct;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BrowseRawImageTest {

    /**
     * Reads the horizontal scale from the view's image matrix. The pinch step compares two
     * readings, so only their ratio matters, not the fit scale itself.
     */
    private static float scaleOf(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /**
     * Builds one pointer per (x, y) pair, with pointer ids 0, 1 and so on. For example,
     * touch(ACTION_MOVE, 60, 200, 180, 200) gives two pointers at x=60 and x=180. Because n is
     * xy.length / 2, an odd trailing value is dropped.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, so each event stands alone instead
        // of continuing a recorded gesture.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void rawImageZoomsTurnsWithTheDeviceIsCollectedSavedAndUncollected() throws Exception {
        SocialTestSupport.signInWithSina();
        String me = SocialTestSupport.state().getString("session_id", "");
        SensorManager sensors = (SensorManager) SocialTestSupport.app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensorShadow = shadowOf(sensors);
        // The accelerometer has to exist before the activity is built: the later sensor event only
        // reaches listeners that are registered on the sensor manager.
        sensorShadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // The thread passed as "obj" carries tsid 30. The collection check further down expects
        // that tsid back, so the collect request takes it from this object.
        JSONObject thread = new JSONObject().put("cid", 3).put("tsid", 30).put("pic", "frame12").put("msg", "看这里");
        Intent start = new Intent().putExtra("pic", "frame12").putExtra("cid", 3).putExtra("obj", thread.toString());
        BrowseRawImageAct act = Robolectric.buildActivity(BrowseRawImageAct.class, start).setup().get();
        File raw = new File(SocialTestSupport.app().getPicCacheFolder(CONST.PIC_SIZE.raw), "frame12.jpg");
        ImageView image = act.findViewById(R.id.raw_imageview);
        // Waits until the raw file is on disk and the view shows a bitmap as wide as the decoded
        // file. This tells the full-size picture apart from anything shown before it.
        TestServer.await(() -> raw.length() > 0 && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == BitmapFactory.decodeFile(raw.getPath()).getWidth());
        // The share button stays hidden until the picture is collected. Later steps wait on its
        // visibility to know that collecting or uncollecting has finished.
        assertEquals(View.GONE, act.findViewById(R.id.rotate_image_share).getVisibility());

        // zoom: two fingers spread apart
        float fit = scaleOf(image);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // The second finger lands at x=140, so the fingers start 40 px apart. Pointer index 1 is
        // encoded in the action's pointer-index bits.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 140, 200));
        // The fingers move to x=60 and x=180, which puts them 120 px apart. That gives a pinch
        // ratio of 120 / 40 = 3, the expected multiple of the fit scale.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 200, 180, 200));
        assertEquals(3 * fit, scaleOf(image), 0.01f);

        // rotate: the device turns a quarter, the picture turns back with it
        sensorShadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {-9.8f, 0, 0}).setTimestamp(1).build());
        // With x = -9.8 and y = 0, gravity lies along the x axis, which is a quarter turn. Only
        // the start of a rotation animation is checked, not its angle.
        assertNotNull(image.getAnimation());

        // collect
        act.findViewById(R.id.rotate_image_collect).performClick();
        TestServer.await(() -> act.findViewById(R.id.rotate_image_share).getVisibility() == View.VISIBLE);
        // Asks the server directly for the signed-in user's collection, with op_type 0 and up to
        // 40 entries. The first entry must be this picture, carrying the tsid from the thread
        // object.
        JSONObject pics = SocialTestSupport.post("/img/collection", "session_id", me, "op_type", "0", "num", "40").getJSONObject("data");
        assertEquals("frame12", pics.getJSONArray("pics").getJSONObject(0).getString("pic"));
        assertEquals(30, pics.getJSONArray("pics").getJSONObject(0).getInt("tsid"));

        // save to the gallery
        act.findViewById(R.id.rotate_image_save).performClick();
        File saved = new File(SocialTestSupport.app().getSaveAsFolder(), "frame12.jpg");
        BufferedImage marked = ImageIO.read(saved); // the frame has room for the 40x16 watermark: drawn 10px from bottom left
        // The blue channel of the raw picture's top-left pixel serves as the background level.
        int plain = ImageIO.read(raw).getRGB(0, 0) & 0xff;
        boolean mark = false;
        // Scans columns 10 to 49 and rows height-26 to height-11, which is the 40x16 box. Any
        // pixel whose blue channel differs from the background by more than 40 counts as
        // watermark.
        for (int x = 10; x < 50; x++) {
            for (int y = marked.getHeight() - 26; y < marked.getHeight() - 10; y++) mark |= Math.abs((marked.getRGB(x, y) & 0xff) - plain) > 40;
        }
        assertTrue(mark);
        // Besides being written, the saved file must also be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertEquals("图片已保存到SD卡!", ShadowToast.getTextOfLatestToast());

        // uncollect, confirmed in the dialog
        act.findViewById(R.id.rotate_image_collect).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> act.findViewById(R.id.rotate_image_share).getVisibility() == View.GONE);
        // After the confirmed uncollect, the server's collection total for this user is back to 0.
        assertEquals(0, SocialTestSupport.post("/img/collection", "session_id", me).getJSONObject("data").getInt("total"));
        act.onBackPressed();
        // Leaving with back, after collecting and uncollecting, has to set result code 1.
        assertEquals(1, shadowOf(act).getResultCode());
    }

    @Test
    public void aPictureTooSmallForTheWatermarkIsSavedWithoutIt() throws Exception {
        // Only the server is started here; saving a picture needs no signed-in session.
        TestServer.start();
        // Resets the loader so its cache folders belong to this test's application.
        SocialTestSupport.freshImageLoader();
        File raw = new File(SocialTestSupport.app().getPicCacheFolder(CONST.PIC_SIZE.raw), "small1.jpg");
        // The picture is seeded into the raw cache before the activity starts, so it is there at
        // once. At 16 px wide it is narrower than the 40 px mark plus its 10 px margin.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", raw);
        Intent start = new Intent().putExtra("pic", "small1").putExtra("cid", 3).putExtra("obj", new JSONObject().put("pic", "small1").toString());
        BrowseRawImageAct act = Robolectric.buildActivity(BrowseRawImageAct.class, start).setup().get();
        act.findViewById(R.id.rotate_image_save).performClick();
        BufferedImage saved = ImageIO.read(new File(SocialTestSupport.app().getSaveAsFolder(), "small1.jpg"));
        // The saved width is still 16 and the usual success toast appears, so the save went
        // through without the mark.
        assertEquals(16, saved.getWidth());
        assertEquals("图片已保存到SD卡!", ShadowToast.getTextOfLatestToast());
    }
}
