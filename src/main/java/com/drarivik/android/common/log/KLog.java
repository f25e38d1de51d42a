/*
 * Logging facade over android.util.Log that filters by a process-wide level and, while a switch
 * file exists on external storage, also appends each entry to a log file there. Every public
 * method checks the static Level first, writes to logcat, then passes the same tag, message and
 * optional throwable to l2f, which rotates the file to one backup past 10 MiB. Filtered calls
 * return -1 and touch neither logcat nor the file.
 */
package com.drarivik.android.common.log;

import android.os.Environment;

import com.drarivik.android.common.time.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public final class KLog {
    /**
     * Minimum priority that gets logged, shared by every caller in the process; VERBOSE by
     * default, so nothing is filtered until setLevel raises it.
     */
    private static int Level = android.util.Log.VERBOSE;

    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG   = android.util.Log.DEBUG;
    public static final int INFO    = android.util.Log.INFO;
    public static final int WARN    = android.util.Log.WARN;
    public static final int ERROR   = android.util.Log.ERROR;
    public static final int ASSERT  = android.util.Log.ASSERT;

    /**
     * 10 MiB, i.e. 10,485,760 bytes; it is checked before each write, so the file can pass it by
     * one entry before rotating.
     */
    private static final int _MAX_SIZE_OF_LOG_FILE_ = 1024 * 1024 * 10;
    private static final File _EXT_STORAGE_ = 
        Environment.getExternalStorageDirectory(); // SDCard
    // logging to file is enabled only while this file exists
    private static final File _LOG_SWITCH_ = 
        new File(_EXT_STORAGE_, "weikan/log/.cfg/__can_log__.on");
    private static final File _EXT_LOG_FILE_ = 
        new File(_EXT_STORAGE_, "weikan/log/log.log"); // 日志存放路径
    private static final File _EXT_LOG_FILE_BAK_ = 
        new File(_EXT_STORAGE_, "weikan/log/log.old.log");
    
    public static final int v(String tag, String msg) {
        // Priority gate used by every method: with Level set to WARN (5), VERBOSE (2) fails 5 <=
        // 2, so the call returns -1 at once.
        if (Level <= android.util.Log.VERBOSE) {
            int r = android.util.Log.v(tag, msg);
            r &= l2f("V", tag, msg);
            return r;
        }
        return -1;
    }
    
    public static int v(String tag, String msg, Throwable tr) {
        if (Level <= android.util.Log.VERBOSE) {
            int r = android.util.Log.v(tag, msg, tr);
            r &= l2f("V", tag, msg, tr);
            return r;
        }
        return -1;
    }

    public static int d(String tag, String msg) {
        if (Level <= android.util.Log.DEBUG) {
            int r = android.util.Log.d(tag, msg);
            r &= l2f("D", tag, msg);
            return r;
        }
        return -1;
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (Level <= android.util.Log.DEBUG) {
            int r = android.util.Log.d(tag, msg, tr);
            r &= l2f("D", tag, msg, tr);
            return r;
        }
        return -1;
    }

    public static int i(String tag, String msg) {
        if (Level <= android.util.Log.INFO) {
            int r = android.util.Log.i(tag, msg);
            r &= l2f("I", tag, msg);
            return r;
        }
        return -1;
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (Level <= android.util.Log.INFO) {
            int r = android.util.Log.i(tag, msg, tr);
            r &= l2f("I", tag, msg, tr);
            return r;
        }
        return -1;
    }
    
    /**
     * Logs msg followed by a rendering of ret: status code and headers for an HttpResponse, each
     * cookie for a CookieStore, otherwise ret.toString(); ret must not be null, since null fails
     * both instanceof tests and reaches toString.
     */
    public static int ii(String tag, String msg, Object ret) {
        if (Level <= android.util.Log.INFO) {
            StringBuffer sb = new StringBuffer(msg + " return:\r\n");
            if (ret instanceof HttpResponse) {
                HttpResponse resp = (HttpResponse)ret;
                sb.append(
                    String.format("\tStatus Code: %d", 
                        resp.getStatusLine().getStatusCode()));
                for (Header hdr : resp.getAllHeaders()) {
                    sb.append(
                        String.format("\t%s;", hdr.toString()));
                }
            } else if (ret instanceof CookieStore) {
                CookieStore cs = (CookieStore)ret;
                for (Cookie ck : cs.getCookies()) {
                    sb.append(
                        String.format("\t%s;", ck.toString()));
                }
            } else {
                sb.append(ret.toString());
            }
            int r = android.util.Log.i(tag, sb.toString());
            // Only the bare msg reaches the file; the rendering of ret goes to logcat alone.
            r &= l2f("I", tag, msg);
            return r;
        }
        return -1;
    }

    public static int w(String tag, String msg) {
        if (Level <= android.util.Log.WARN) {
            int r = android.util.Log.w(tag, msg);
            r &= l2f("W", tag, msg);
            return r;
        }
        return -1;
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (Level <= android.util.Log.WARN) {
            int r = android.util.Log.w(tag, msg, tr);
            r &= l2f("W", tag, msg, tr);
            return r;
        }
        return -1;
    }

    public static int w(String tag, Throwable tr) {
        if (Level <= android.util.Log.WARN) {
            int r = android.util.Log.w(tag, tr);
            // No message is given, so the file line ends right after the tag and the stack trace
            // follows on the next lines.
            r &= l2f("W", tag, "", tr);
            return r;
        }
        return -1;
    }

    public static int e(String tag, String msg) {
        if (Level <= android.util.Log.ERROR) {
            int r = android.util.Log.e(tag, msg);
            r &= l2f("E", tag, msg);
            return r;
        }
        return -1;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (Level <= android.util.Log.ERROR) {
            int r = android.util.Log.e(tag, msg, tr);
            r &= l2f("E", tag, msg, tr);
            return r;
        }
        return -1;
    }

    /**
     * Takes effect for all later calls; e.g. setLevel(ERROR) leaves only the e methods active, and
     * ASSERT or higher silences every method here.
     */
    public static void setLevel(int level) {
        Level = level;
    }

    private static int l2f(String level, String tag, String msg) {
        return l2f(level, tag, msg, null);
    }

    /**
     * Appends one entry to the log file and returns 1 whether the switch is off, the write
     * succeeds, or an exception is swallowed, so file trouble never reaches the caller.
     */
    private static int l2f(String level, String tag, String msg,
            Throwable tr) {
        // Checked on every call, so creating or deleting the switch toggles file logging at
        // runtime; since it lives under weikan/log, the log directory exists whenever it does.
        if (!_LOG_SWITCH_.exists()) {
            return 1;
        }
        
        BufferedWriter out = null;
        try {
            if (_EXT_LOG_FILE_.exists()) {
                // Rotation keeps a single backup: the full log becomes log.old.log and an empty
                // log.log is started.
                if (_EXT_LOG_FILE_.length() > _MAX_SIZE_OF_LOG_FILE_) {
                    _EXT_LOG_FILE_.renameTo(_EXT_LOG_FILE_BAK_);
                    _EXT_LOG_FILE_.createNewFile();
                }
            } else {
                _EXT_LOG_FILE_.createNewFile();
            }
            
            out = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(_EXT_LOG_FILE_, true)));
            // Each entry holds the level letter, a timestamp, the tag and the message separated by
            // single spaces and ends with CRLF; a throwable's stack trace goes on the lines
            // between.
            out.write(String.format("%s %s %s %s",
                    level,
                    TimeUtil.format2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S"),
                    tag, msg));
            if (null != tr) {
                out.write("\r\n");
                out.write(android.util.Log.getStackTraceString(tr));
            }
            out.write("\r\n");
            out.flush();
        } catch (Exception e) {
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
        
        return 1;
    }

}
