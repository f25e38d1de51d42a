/*
 * Small file helpers for recursive delete, reading a whole file as UTF-8 text, guessing a MIME
 * type from the extension, and copying a stream into a file. Each method stands alone. saveFile
 * creates missing parent directories and owns the input stream, closing it whether or not the copy
 * succeeds.
 */
package com.drarivik.android.common.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.webkit.MimeTypeMap;

public class FileUtil {

	/**
	 * 删除文件或目录（递归）
	 */
	public static boolean delete(File f) {
		if (f == null || !f.exists()) {
			return false;
		}
		// Children are deleted first because File.delete fails on a non-empty directory. Their
		// results are ignored, so the return value reflects only f itself.
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					delete(c);
				}
			}
		}
		return f.delete();
	}

	/**
	 * 删除目录及其全部内容
	 */
	public static boolean deleteFolder(File folder) {
		return delete(folder);
	}

	/**
	 * 读出整个文件的文本（UTF-8）
	 */
	public static String readLine(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Bytes are decoded once, after everything is read, so a multi-byte character split
			// across two 4096-byte reads is not broken.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * 按扩展名得到 MIME 类型，未知时为通配类型
	 */
	public static String getMIMEType(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String type = null;
		if (dot >= 0) {
			String ext = name.substring(dot + 1).toLowerCase();
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			// The extension is everything after the last dot, so "a.tar.gz" gives "gz". A name
			// with no dot skips the lookup and gets the wildcard type.
			if (type == null && (ext.equals("jpg") || ext.equals("jpeg"))) {
				type = "image/jpeg";
			}
		}
		return type == null ? "*/*" : type;
	}

	/**
	 * 把输入流写入文件（写完后关闭输入流）；成功返回 true
	 */
	public static boolean saveFile(InputStream in, File to) {
		if (in == null || to == null) {
			return false;
		}
		File parent = to.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			// A failed copy removes the partial file so that no truncated output is left behind.
			to.delete();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
