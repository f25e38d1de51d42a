/*
 * Compresses a bitmap into PNG bytes for a WeChat thumbnail, optionally recycling it.
 */
package com.drarivik.zhuhai.k8.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 微信分享用的小工具。
 */
public class Util {

	/**
	 * 把位图压缩成 PNG 字节数组（微信缩略图数据）。
	 * 
	 * @param needRecycle 为 true 时压缩后回收 bmp
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(CompressFormat.PNG, 100, output);
		// Compression is done by now, so the bytes survive recycling; a caller passing true must
		// not draw bmp again.
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
