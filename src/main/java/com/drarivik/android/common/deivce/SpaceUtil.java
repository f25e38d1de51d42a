/*
 * Reports disk usage: free bytes on the partition that holds a path, found by climbing to the
 * nearest existing ancestor, and total bytes under a file or directory tree, summed recursively.
 */
package com.drarivik.android.common.deivce;

import java.io.File;

import android.os.StatFs;

public class SpaceUtil {

	/**
	 * path 所在分区的可用字节数；path 不存在时向上找到存在的父目录
	 */
	public static long getAvailableSize(File path) {
		while (path != null && !path.exists()) {
			path = path.getParentFile();
		}
		if (path == null) {
			return 0;
		}
		StatFs fs = new StatFs(path.getAbsolutePath());
		// Only blocks available to applications are counted, and that count is multiplied by the
		// block size.
		return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
	}

	/**
	 * 文件或目录（递归）占用的字节数；不存在时为 0
	 */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		long size = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File c : children) {
				size += getDirSize(c);
			}
		}
		return size;
	}
}
