/*
 * Reads the app's version code and name from the package manager once and caches them in one
 * lazily created instance; canDebug is separate and checks the debuggable flag on each call.
 */
package com.drarivik.android.common.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    private static AppInfo mInstance = null;

    private int mVersionCode;
    private String mVersionName;

    /**
     * The first caller's context fills the cache, and later calls return that same instance
     * whatever context they pass.
     */
    public static final AppInfo getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new AppInfo(context);
        }
        return mInstance;
    }

    public static final boolean canDebug(Context context) {
        boolean can_debug = false;
        ApplicationInfo app_info = context.getApplicationInfo();
        if (null != app_info) {
            // True only when the FLAG_DEBUGGABLE bit is set; a null ApplicationInfo leaves the
            // result false.
            can_debug = ((app_info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
        }
        return can_debug;
    }

    private AppInfo(Context context) {
        PackageManager pkg_mgr = context.getPackageManager();
        try {
            PackageInfo pkg_info = pkg_mgr.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != pkg_info) {
                mVersionCode = pkg_info.versionCode;
                mVersionName = pkg_info.versionName;
            }
        } catch (PackageManager.NameNotFoundException ne) {
            // An unknown package gives code 0 and an empty name, while a null PackageInfo leaves
            // the fields at 0 and null.
            mVersionCode = 0;
            mVersionName = "";
        }
    }

    public int versionCode() {
        return mVersionCode;
    }

    public String versionName() {
        return mVersionName;
    }

    public String fullVersion() {
        StringBuilder full_version = new StringBuilder();
        // Returns only the version name; a null name is formatted as the text "null".
        full_version.append(String.format("%s", mVersionName));
        return full_version.toString();
    }
}
