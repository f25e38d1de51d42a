/*
 * Makes new ARGB_8888 bitmaps from a source bitmap: one scaled to a given size and one with
 * transparent rounded corners, both by drawing the source onto a fresh canvas.
 */
package com.drarivik.zhuhai.k8.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 位图缩放与圆角处理。两个方法都返回新的位图，调用者可以回收原图。
 */
public class ImageUtil {

	/**
	 * 把位图缩放到 w x h，返回新位图
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null || w <= 0 || h <= 0) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		// The whole source is stretched into the target, so the aspect ratio is not kept, e.g.
		// 200x100 into 50x50 shrinks width by 4 and height by 2.
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, w, h), paint);
		return output;
	}

	/**
	 * 圆角位图，圆角半径 roundPx（像素），返回新位图
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		RectF rectF = new RectF(rect);
		// The opaque rounded rectangle acts as a mask: with SRC_IN the bitmap's pixels are kept
		// only where the mask was drawn, so the corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
