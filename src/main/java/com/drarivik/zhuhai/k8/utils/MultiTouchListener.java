/*
 * Adds pan, pinch zoom and tap handling to an ImageView by driving its image matrix. The
 * constructor registers the listener and fits the bitmap once the view has a size; fitCenter sets
 * the fit scale that bounds zooming and switches the view to MATRIX scale type, which onTouch
 * waits for. Each move rebuilds mMatrix from mSavedMatrix, taken when a finger went down, and
 * keepInBounds corrects it before it is applied.
 */
package com.drarivik.zhuhai.k8.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 给 ImageView 加上双指缩放、单指拖动和单击回调。构造时即把自己设为该 ImageView 的触摸监听，
 * 并把图片按比例居中显示；双击恢复原始大小。
 */
public class MultiTouchListener implements View.OnTouchListener {

	/**
	 * Largest zoom, as a multiple of the fit scale.
	 */
	private static final float MAX_SCALE = 4.0f;

	public interface OnSingleTapListener {
		void onSingleTap();
	}

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private ImageView mImageView;
	private Bitmap mBitmap;
	private OnSingleTapListener mOnSingleTapListener;
	private GestureDetector mGestureDetector;

	private final Matrix mMatrix = new Matrix();
	private final Matrix mSavedMatrix = new Matrix();
	private final PointF mStart = new PointF();
	private final PointF mMid = new PointF();
	private float mOldDist = 1f;
	/**
	 * Scale at which the bitmap just fits the view; zooming never goes below it.
	 */
	private float mMinScale = 1f;
	private int mMode = NONE;

	public MultiTouchListener(Context context, Bitmap bitmap, ImageView imageView) {
		mBitmap = bitmap;
		mImageView = imageView;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mOnSingleTapListener != null) {
					mOnSingleTapListener.onSingleTap();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fitCenter();
				return true;
			}
		});
		mImageView.setOnTouchListener(this);

		// Before layout the view has no size, so fitting waits for a posted run.
		if (mImageView.getWidth() > 0 && mImageView.getHeight() > 0) {
			fitCenter();
		} else {
			mImageView.post(new Runnable() {
				@Override
				public void run() {
					// A newer picture (with its own listener) may be shown by now: fit only our own.
					Drawable shown = mImageView.getDrawable();
					if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == mBitmap) {
						fitCenter();
					}
				}
			});
		}
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mOnSingleTapListener = listener;
	}

	/**
	 * 把图片按比例缩放到刚好放进 ImageView 并居中。
	 */
	private void fitCenter() {
		float vw = mImageView.getWidth();
		float vh = mImageView.getHeight();
		if (mBitmap == null || vw <= 0 || vh <= 0 || mBitmap.getWidth() <= 0 || mBitmap.getHeight() <= 0) {
			return;
		}
		float bw = mBitmap.getWidth();
		float bh = mBitmap.getHeight();
		// The smaller ratio makes the whole bitmap fit, e.g. a 960x600 bitmap in a 480x800 view
		// gets min(0.5, 1.33) = 0.5, is drawn 480x300 and moved down by 250 to centre it.
		mMinScale = Math.min(vw / bw, vh / bh);
		mMatrix.reset();
		mMatrix.postScale(mMinScale, mMinScale);
		mMatrix.postTranslate((vw - bw * mMinScale) / 2, (vh - bh * mMinScale) / 2);
		// A double tap also runs this, undoing any zoom and pan.
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mImageView.setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event also goes to the gesture detector, so taps and double taps are seen whatever
		// the mode.
		mGestureDetector.onTouchEvent(event);
		// Until fitCenter has run the matrix is not in use, so touches are consumed without moving
		// the picture.
		if (mImageView.getScaleType() != ImageView.ScaleType.MATRIX) {
			return true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mSavedMatrix.set(mMatrix);
			mStart.set(event.getX(), event.getY());
			mMode = DRAG;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(event);
			// Fingers closer than 10 px are ignored, keeping the later ratio away from a near-zero
			// divisor.
			if (mOldDist > 10f) {
				mSavedMatrix.set(mMatrix);
				midPoint(mMid, event);
				mMode = ZOOM;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting either finger ends the gesture; the remaining finger does not drag until a
			// new down.
			mMode = NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mMode == DRAG) {
				mMatrix.set(mSavedMatrix);
				// The offset is the total since the finger went down, applied to the saved matrix,
				// so small moves don't add up.
				mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
			} else if (mMode == ZOOM && event.getPointerCount() >= 2) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					mMatrix.set(mSavedMatrix);
					float scale = newDist / mOldDist;
					float cur = currentScale(mSavedMatrix);
					// Keeps the total scale between mMinScale and four times it, e.g. fit 0.5,
					// current 1.5 and a pinch ratio of 2 would give 3.0, so the ratio is cut to
					// 2.0 / 1.5 ≈ 1.33.
					if (cur * scale < mMinScale) {
						scale = mMinScale / cur;
					} else if (cur * scale > mMinScale * MAX_SCALE) {
						scale = mMinScale * MAX_SCALE / cur;
					}
					mMatrix.postScale(scale, scale, mMid.x, mMid.y);
				}
			}
			keepInBounds();
			mImageView.setImageMatrix(mMatrix);
			break;
		}
		// Returning true keeps the rest of the gesture coming to this listener.
		return true;
	}

	/**
	 * 图片比视图小时居中，比视图大时不让边缘拖进视图里。
	 */
	private void keepInBounds() {
		if (mBitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(rect);
		float vw = mImageView.getWidth();
		float vh = mImageView.getHeight();
		float dx = 0, dy = 0;

		// A picture narrower than the view is centred, e.g. 300 px wide at left 40 in a 480 px
		// view needs dx = 90 - 40 = 50; a wider one is shifted only to close a gap at its left or
		// right edge.
		if (rect.width() <= vw) {
			dx = (vw - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < vw) {
			dx = vw - rect.right;
		}

		if (rect.height() <= vh) {
			dy = (vh - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < vh) {
			dy = vh - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
	}

	/**
	 * Reading only the X scale is enough because this class applies only equal X and Y scales and
	 * translations.
	 */
	private static float currentScale(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private static void midPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}
}
