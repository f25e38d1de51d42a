/*
 * Runs the app in Robolectric as a one-shot screen viewer. start builds the intent from system
 * properties, takes the activity through setup, advances the main looper in 100 ms steps, then
 * prints the visible texts and renders the window to a PNG. RealTabs.prepare must run first so tab
 * screens can be started.
 */
package com.drarivik.zhuhai.k8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start command (see README): Robolectric starts MyApplication and the
 * activity named by -Dactivity (default ui.MainActivity) with -Dextras (k=v or k=int:N, comma
 * separated) and -Ddata, runs the main looper for -Dsecs seconds, prints the texts on screen and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        RealTabs.prepare();
        String name = System.getProperty("activity", "ui.MainActivity");
        // A short name gets the app package in front, e.g. ui.MainActivity becomes
        // com.drarivik.zhuhai.k8.ui.MainActivity; a name containing k8. is used as is.
        Class<?> cls = Class.forName(name.contains("k8.") ? name : "com.drarivik.zhuhai.k8." + name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (String kv : System.getProperty("extras", "").split(",")) {
            int eq = kv.indexOf('=');
            // Skips entries with no key, including the single empty entry when -Dextras is unset;
            // the value is everything after the first '='.
            if (eq <= 0) continue;
            String key = kv.substring(0, eq), value = kv.substring(eq + 1);
            // e.g. From=int:1 gives the int extra 1, while From=1 gives the string "1".
            if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
            else intent.putExtra(key, value);
        }
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));

        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        long secs = Long.parseLong(System.getProperty("secs", "5"));
        // Each step advances the looper's clock 100 ms and also sleeps for real, so background
        // threads get time to finish and post back; the default of 5 seconds is 50 steps.
        for (int i = 0; i < secs * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root, "");
        // The window is laid out at exactly 480x800 px so it matches the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View v, String indent) {
        // A view that is not VISIBLE is skipped with all its children, as on screen; each level
        // indents one more space.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i), indent + " ");
        }
    }
}
