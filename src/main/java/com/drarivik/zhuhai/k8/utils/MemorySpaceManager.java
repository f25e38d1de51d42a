/*
 * Reports free and total bytes on a storage volume through StatFs, for external storage, for the
 * /data partition, or for whatever volume holds a given path, and deletes files or whole directory
 * trees. Path queries climb to the nearest existing ancestor, so a file not yet created can still
 * be checked. hasEnoughMemory compares a file's size with the free space these queries return.
 */
package com.drarivik.zhuhai.k8.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemorySpaceManager {

	/**
	 * 获取可用空间
	 * @param file 文件
	 * @return 可用空间
	 */
	public static long getAvailableSize(File file) {
		File dir = file;
		// A path not yet created is resolved to its nearest existing parent, since StatFs needs an
		// existing location.
		while (!dir.exists()){
			dir = dir.getParentFile();
		}
		StatFs fileStats = new StatFs(dir.getAbsolutePath());
		long blocksize = fileStats.getBlockSize();
		// blocksize is a long, so the product is computed in 64 bits.
		long availablesize = blocksize * fileStats.getAvailableBlocks();
		return availablesize;
	}
	
	/**
	 * 获取总空间
	 * @param file 文件
	 * @return 总空间
	 */
	public static long getTotalSize(File file) {
		File dir = file;
		while (!dir.exists()){
			dir = dir.getParentFile();
		}
		StatFs fileStats = new StatFs(dir.getAbsolutePath());
		fileStats.restat(dir.getAbsolutePath());
		// The cast makes the multiplication 64-bit; for example, 1,000,000 blocks of 4096 bytes is
		// 4,096,000,000 bytes, past the int limit.
		return (long) fileStats.getBlockCount() * fileStats.getBlockSize();
	}

	/**
	 * sd可用空间大小
	 * @return
	 */
	public static long getSDAvailableSize() {
		long size = 0;
		// Returns 0 when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File path = new File(Environment.getExternalStorageDirectory()
					.toString());
			size = getAvailableSize(path);
		}
		return size;
	}

	/**
	 * 手机系统可用空间大小
	 * @return
	 */
	public static long getSystemAvailableSize() {
		File file = new File("/data");
		return getAvailableSize(file);
	}

	/**
	 * 保存路径中的文件是否有足够的空间容纳
	 * @param path 路径
	 * @return
	 */
	public static boolean hasEnoughMemory(String path) {
		File f = new File(path);
		// length is 0 when the file does not exist, so the check then only asks whether any space
		// is free.
		long length = f.length();
		// Paths under /sdcard or /mnt/sdcard are checked against external storage, and all others
		// against /data.
		if (path.startsWith("/sdcard")
				|| path.startsWith("/mnt/sdcard")) {
			return MemorySpaceManager.getSDAvailableSize() > length;
		} else {
			return MemorySpaceManager.getSystemAvailableSize() > length;
		}
	}

	/**
	 * sd卡总空间大小
	 * @return
	 */
	public static long getSDTotalSize() {
		long size = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File path = new File(Environment.getExternalStorageDirectory().toString());
			size = getTotalSize(path);
		}
		return size;
	}

	/**
	 * 手机系统总空间
	 * @return
	 */
	public static long getSysTotalSize() {
		File file = new File("/data");
		return getTotalSize(file);
	}
	
	/**
	 * 清空系统文件
	 * @param file 文件
	 */
	public static boolean clearSysSpace(File file) {
		boolean delSuccess = false;
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				// Children are deleted first, depth first, so the directory is empty when its own
				// delete runs.
				File files[] = file.listFiles();
				// listFiles returns null when the directory cannot be read
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						clearSysSpace(f);
					}
				}
			}
			// Returns false when the file does not exist; otherwise it returns the result of this
			// final delete.
			delSuccess = file.delete();
		}
		return delSuccess;
	}

}
