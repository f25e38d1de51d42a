/*
 * Keeps a strip of dots for a pager. setTotalItem replaces the children with one ImageView per
 * page using the page_indicator drawable, and setCurrentIndex swaps the focused drawable from the
 * last marked dot to the requested one. -1 in both counters marks the state before any call.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarivik.zhuhai.k8.R;

public class IndicatorExView extends LinearLayout {

    private int mChildCount;
    private int mCurrentIndex;
    
    public IndicatorExView(Context context) {
        super(context);
        init();
    }
    
    public IndicatorExView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Out-of-range indexes leave every dot unfocused but are still remembered as current.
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
     * Rebuilding does not reset mCurrentIndex, so a later setCurrentIndex first clears that old
     * position among the new dots.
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
     * Each dot gets its position as id; counts of zero or less produce no dots.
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
