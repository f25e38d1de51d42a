package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports reaching its top or bottom (to load the next page of a waterfall)
 * and every scroll step (to recycle or reload images that left or entered the screen).
 */
public class LazyScrollView extends ScrollView {

	public interface OnScrollListener {
		void onTop();

		void onScroll();

		void onBottom();

		void onAutoScroll(int l, int t, int oldl, int oldt);
	}

	private View mView;
	private OnScrollListener mOnScrollListener;

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return the scrolled content (the only child), which is also what the bottom is measured on
	 */
	public View getView() {
		mView = getChildAt(0);
		return mView;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener == null) {
			return;
		}
		mOnScrollListener.onAutoScroll(l, t, oldl, oldt);
		View view = mView != null ? mView : getView();
		if (view == null) {
			return;
		}
		if (t <= 0) {
			mOnScrollListener.onTop();
		} else if (view.getMeasuredHeight() <= t + getHeight()) {
			mOnScrollListener.onBottom();
		} else {
			mOnScrollListener.onScroll();
		}
	}
}
