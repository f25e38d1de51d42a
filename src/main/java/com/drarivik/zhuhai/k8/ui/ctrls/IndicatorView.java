/*
 * Page dots for a pager. setTotalItem swaps in one ImageView per page with the page_indicator
 * drawable, and setCurrentIndex returns the previously marked dot to normal before focusing the
 * new one. Both counters hold -1 until the first call.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarivik.zhuhai.k8.R;

public class IndicatorView extends LinearLayout {

    private int mChildCount;
    private int mCurrentIndex;
    
    public IndicatorView(Context context) {
        super(context);
        init();
    }
    
    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * A position with no child is still recorded, so later calls treat it as the focused dot even
     * though none is drawn.
     */
    public void setCurrentIndex(int index)
    {
        if (mCurrentIndex != -1)
        {
            View pageControl = getChildAt(mCurrentIndex);
            if (null != pageControl)
            {
                pageControl.setBackgroundResource(R.drawable.page_indicator);
            }
        }

        View pageControl = getChildAt(index);
        if (null != pageControl)
        {
            pageControl.setBackgroundResource(R.drawable.page_indicator_focused);
        }

        mCurrentIndex = index;
    }
    
    /**
     * mCurrentIndex survives the rebuild, so the next setCurrentIndex resets that position among
     * the fresh dots.
     */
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
     * Removes the old dots before adding; ids equal positions, and zero or negative counts add
     * nothing.
     */
    private int generatePageControl()
    {
        removeAllViews();
        for (int i = 0; i < mChildCount; i++)
        {
            ImageView imageView = new ImageView(getContext());
            imageView.setId(i);
            imageView.setBackgroundResource(R.drawable.page_indicator);
            addView(imageView);
        }

        return mChildCount;
    }
}
