/*
 * Draws an ImageView's picture turned about the view's centre by a stored angle, leaving the
 * view's own bounds unchanged; setDegree stores the angle and redraws, onDraw applies it.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可以把图标旋转到指定角度的 ImageView（只旋转图片内容，不改变控件本身的位置和大小）。
 */
public class RotateImageView extends ImageView {

	private int mDegree = 0;

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param degree 顺时针角度，任意整数，按 0..359 处理
	 */
	public void setDegree(int degree) {
		// Brings any int into 0..359, e.g. -90 gives 270 and 450 gives 90, so equal angles compare
		// equal below.
		degree = ((degree % 360) + 360) % 360;
		if (degree == mDegree) {
			return;
		}
		mDegree = degree;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDegree == 0 || getDrawable() == null) {
			super.onDraw(canvas);
			return;
		}
		// Save and restore keep the rotation out of any later drawing on the same canvas.
		int save = canvas.save();
		canvas.rotate(-mDegree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
