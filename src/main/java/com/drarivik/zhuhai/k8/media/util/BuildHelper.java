package com.drarivik.zhuhai.k8.media.util;

import android.os.Build;

/**
 * Reads the ABIs the device supports from Build.SUPPORTED_ABIS.
 */
public final class BuildHelper {

	private static boolean hasAbi(final String... abis) {
		final String[] supported = Build.SUPPORTED_ABIS;
		if (null == supported) {
			return false;
		}
		for (String s : supported) {
			for (String abi : abis) {
				if (abi.equalsIgnoreCase(s)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * arm64-v8a devices also run armeabi-v7a code, so they count as ARMv7a.
	 */
	public static boolean supportARMv7a() {
		return hasAbi("armeabi-v7a", "arm64-v8a");
	}

	public static boolean supportX86() {
		return hasAbi("x86", "x86_64");
	}
}
