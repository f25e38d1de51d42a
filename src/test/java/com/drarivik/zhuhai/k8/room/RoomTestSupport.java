package com.drarivik.zhuhai.k8.room;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;

import org.json.JSONObject;

/** Small helpers shared by the room, channel, favourite and history tests. */
final class RoomTestSupport {
    private RoomTestSupport() {
    }

    /** The list's rows (headers included) as the adapter builds them. */
    static View row(ListView list, int position) {
        ListAdapter a = list.getAdapter();
        View v = a.getView(position, null, list);
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        return v;
    }

    /** The first TextView under v whose text contains s, or null. */
    static TextView text(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Whether any row of the list shows s. */
    static boolean shows(ListView list, String s) {
        if (list.getAdapter() == null) return false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), s) != null) return true;
        }
        return false;
    }

    /** The position of the first row that shows s, or -1. */
    static int position(ListView list, String s) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), s) != null) return i;
        }
        return -1;
    }

    /** The server's data for a GET the app builds. */
    static JSONObject get(String url) throws Exception {
        return JSONParser.parseFromString(HttpUtility.httpGetString(url)).getJSONObject("data");
    }
}
