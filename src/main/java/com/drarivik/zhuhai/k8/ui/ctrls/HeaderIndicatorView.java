/*
 * Row of header page dots. setTotalItem rebuilds one ImageView per item with the header dot
 * drawable, and setCurrentIndex moves the focused drawable from the previous dot to the new one.
 * Both counters start at -1, meaning no dots built and none focused.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarivik.zhuhai.k8.R;

public class HeaderIndicatorView extends LinearLayout {
	private int mChildCount;
	private int mCurrentIndex;
	
	public HeaderIndicatorView(Context context) {
		super(context);
		init();
	}
	
	public HeaderIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * An index with no child changes no dot but is still stored, so the next call tries to reset
     * that position.
     */
    public void setCurrentIndex(int index)
    {
        if (mCurrentIndex != -1)
        {
            View pageControl = getChildAt(mCurrentIndex);
            if (null != pageControl)
            {
                pageControl.setBackgroundResource(R.drawable.header_page_indicator);
            }
        }

        View pageControl = getChildAt(index);
        if (null != pageControl)
        {
            pageControl.setBackgroundResource(R.drawable.header_page_indicator_focused);
        }

        mCurrentIndex = index;
    }
	
	public void setTotalItem(int count) {

        mChildCount = count;
        generatePageControl();
    }
	
	private void init(){
		this.setBackgroundColor(getResources().getColor(R.color.wk_color_none));
		mChildCount = -1;
        mCurrentIndex = -1;
	}
	
	/**
	 * Clears the old dots first; a count of zero or less leaves the row empty. Each dot's id is
	 * its position.
	 */
	private int generatePageControl()
    {
		removeAllViews();
        for (int i = 0; i < mChildCount; i++)
        {
            ImageView imageView = new ImageView(getContext());
            imageView.setId(i);
            imageView.setBackgroundResource(R.drawable.header_page_indicator);
            addView(imageView);
        }

        return mChildCount;
    }
}
