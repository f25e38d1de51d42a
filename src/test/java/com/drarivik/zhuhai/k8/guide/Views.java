package com.drarivik.zhuhai.k8.guide;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

/** Finds what a list shows: rows are built through the list's own adapter, as the list would. */
final class Views {
    private Views() {
    }

    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = text(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The row view of the list that shows the text, or null. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v, text) != null) return v;
        }
        return null;
    }

    /** Taps the last list row that shows the text (headers come first), as the list does (position and the adapter's row id). */
    static void click(ListView list, String text) {
        for (int i = list.getCount() - 1; i >= 0; i--) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v, text) != null) {
                list.performItemClick(v, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the text: the nearest view up from it that has a click listener. */
    static void tap(ListView list, String text) {
        View v = text(row(list, text), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** A finger on v at (x, y), held for holdMs, then moved in a few steps to (toX, toY) and lifted. */
    static void drag(View v, float x, float y, float toX, float toY, long holdMs) {
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down, x, y);
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        for (int i = 1; i <= 3; i++) touch(v, MotionEvent.ACTION_MOVE, down, x + (toX - x) * i / 3, y + (toY - y) * i / 3);
        touch(v, MotionEvent.ACTION_UP, down, toX, toY);
    }

    private static void touch(View v, int action, long down, float x, float y) {
        if (action != MotionEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
