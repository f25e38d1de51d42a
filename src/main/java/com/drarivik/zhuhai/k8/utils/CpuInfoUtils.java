/*
 * Offers a native CPU-count query from the cpulib library, loaded when the class initialises.
 */
package com.drarivik.zhuhai.k8.utils;

import com.drarivik.android.common.log.KLog;

/**
 * 获取CPU数 CpuInfoUtils
 */
public class CpuInfoUtils {

	public static native int getCpuNum();

	static {
		try {
			// Load failures are only logged. getCpuNum then throws UnsatisfiedLinkError when it is
			// called.
			System.loadLibrary("cpulib");
		} catch (Exception ex) {
			KLog.e("CpuInfoUtils", "loadLibrary cpulib Exception", ex);
		} catch (UnsatisfiedLinkError ule) {
			KLog.e("CpuInfoUtils", "loadLibrary cpulib Exception", ule);
		}
	}
}
