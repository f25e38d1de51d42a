/* Stand-in for the ijkplayer library (tv.danmaku.ijk.media.player): its logging helper, on android.util.Log. */
package tv.danmaku.ijk.media.player;

import android.util.Log;

import java.util.Locale;

public class DebugLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void efmt(String tag, String fmt, Object... args) {
        Log.e(tag, String.format(Locale.US, fmt, args));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void dfmt(String tag, String fmt, Object... args) {
        Log.d(tag, String.format(Locale.US, fmt, args));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void printStackTrace(Throwable e) {
        Log.w("DebugLog", e);
    }
}
