package com.drarivik.zhuhai.k8;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.time.TimeUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Process-wide uncaught exception handler. It writes the crash to a timestamped .crh file, can
 * schedule a restart activity, passes the exception on to the handler it replaced, then kills the
 * process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String CRASH_FLAG = "crash_flag";
    private static final boolean CRASH_FLAG_CODE = true;

    private Thread.UncaughtExceptionHandler mDefaultUEH;
    private Context mContext;

    private static CrashHandler mInstance = null;

    private PendingIntent mRestartIntent;

    private CrashHandler() {
    }

    private CrashHandler(Context context) {
        mContext = context;
    }

    /**
     * The instance is created lazily without locking, so the first call should come from a single
     * thread.
     */
    public static CrashHandler Instance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }

        return mInstance;
    }

    /**
     * Installs this handler as the default uncaught exception handler, keeping the previous one.
     *
     * @param context
     */
    public void setup(Context context) {
        mContext = context;
        // The current default is read before this handler replaces it, so uncaughtException can
        // still pass the crash on to it.
        // A second setup keeps the handler found the first time, so it never chains to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * whenever app crashed, restart next activity. use this function like binding crash intent.
     *
     * @param intent
     */
    public void setRestartIntent(Intent intent) {
        // The intent is cloned so the caller's own Intent never gets the crash extra.
        // FLAG_CANCEL_CURRENT replaces any earlier restart PendingIntent made with request code 0.
        Intent newIntent = (Intent) intent.clone();
        newIntent.putExtra(CRASH_FLAG, CRASH_FLAG_CODE);
        mRestartIntent = PendingIntent.getActivity(mContext, 0, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * whenever app crashed, restart next activity. use this function like binding crash intent.
     *
     * @param intent
     */
    public void setRestartIntent(Context context, Intent intent) {
        // Same as the one-argument overload, but it also replaces the stored context that is later
        // used to get AlarmManager.
        mContext = context;
        Intent newIntent = (Intent) intent.clone();
        newIntent.putExtra(CRASH_FLAG, CRASH_FLAG_CODE);
        mRestartIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	Log.w("K8_DEBUG", "Crash: "+throwable2String(ex));


        long curTime = System.currentTimeMillis();
        String strTime = TimeUtil.format2String(curTime, "yyyy-MM-dd HH:mm:ss");
        String content = throwable2String(ex);

        MyApplication app = MyApplication.Instance();
        File crashDir = app.getCrashFileDir();
        // The name only has second resolution, so two crashes in the same second write to one name
        // and the later one overwrites the earlier.
        File theCrash = new File(crashDir, TimeUtil.format2String(curTime, "yyyyMMdd_HHmmss") + ".crh");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(theCrash);
            // File layout: the formatted time, a CRLF, then the full stack trace text.
            fos.write(strTime.getBytes());
            fos.write("\r\n".getBytes());
            fos.write(content.getBytes());
        } catch (FileNotFoundException e) {
            KLog.w("", e.getMessage(), e);
        } catch (Exception e) {
            KLog.w("", e.getMessage(), e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        if (mRestartIntent != null) {
            AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // The RTC alarm fires 3000 ms after the crash. RTC does not wake a sleeping device, so
            // the restart can come later.
            alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, mRestartIntent);
        }

        // Release cached bitmaps.
        WeiKanBitmapCache cache = WeiKanBitmapCache.getInstance();
        cache.evictAll();

        // Handle crash by system-default handler (it ends the process, so it comes last);
        if (mDefaultUEH != null) {
            mDefaultUEH.uncaughtException(thread, ex);
        }

        // Then kill current process and terminate the VMachine.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    protected void finalize() throws Throwable {
        // The previous handler is restored only while this one is still the default, so a handler
        // installed later is not replaced.
        if (Thread.getDefaultUncaughtExceptionHandler().equals(this)) {
            // release the original UEH.
            Thread.setDefaultUncaughtExceptionHandler(mDefaultUEH);
        }

        super.finalize();
    }

    /**
     * After the full trace is printed, each cause is printed again as its own trace, walking
     * getCause until it returns null.
     */
    private String throwable2String(Throwable ex) {
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);

        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        String result = info.toString();
        printWriter.close();
        return result;
    }
}
