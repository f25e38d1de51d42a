/*
 * A TabHost that can slide the outgoing and incoming tab views in the direction of travel, with
 * animation off until setAnimationEnable(true) is called. setCurrentTab picks the animations by
 * comparing the target index with the current one and treats a jump between the last and first tab
 * as wrapping around. addTab keeps a tab count and a tag-to-position map, which getTabCount and
 * getTabByTag read.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import com.drarivik.zhuhai.k8.R;

import java.util.HashMap;

public class AnimTabHost extends TabHost {
	private Animation        mAniLeftIn;
	private Animation        mAniLeftOut;
	private Animation        mAniRightIn;
	private Animation        mAniRightOut;
	private boolean          mIsOpenAnimation;
	private int              mTabCount;
	private HashMap<String, Integer> tagMap = new HashMap<String, Integer>();
	
	public AnimTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAnimations(context);
	}
	
	/**
	 * The out-animation runs on the old view before the switch and the in-animation on the new
	 * view after it, with the same branch chosen both times. The wrap checks come first, so with
	 * two tabs a move from 1 to 0 slides left, like a forward step. Asking for the current index
	 * starts no animation.
	 */
	public void setCurrentTab(int index) {
		int mCurrentTabID = this.getCurrentTab();
		// getCurrentView() is null before any tab has been shown, so there is no outgoing view to
		// animate.
		if (this.getCurrentView() != null && mIsOpenAnimation) {
			if (mCurrentTabID == mTabCount-1 && index == 0) {
				this.getCurrentView().startAnimation(mAniLeftOut);
			}
			else if (mCurrentTabID == 0 && index == mTabCount-1) {
				this.getCurrentView().startAnimation(mAniRightOut);
			}
			else if (index > mCurrentTabID) {
				this.getCurrentView().startAnimation(mAniLeftOut);
			} 
			else if (index < mCurrentTabID) {
				this.getCurrentView().startAnimation(mAniRightOut);
			}
		}

		// After this call getCurrentView() returns the incoming tab's view, which the block below
		// animates.
		super.setCurrentTab(index);

		if (mIsOpenAnimation) {
			if (mCurrentTabID == mTabCount-1 && index == 0) {
				this.getCurrentView().startAnimation(mAniLeftIn);
			}
			else if (mCurrentTabID == 0 && index == mTabCount-1) {
				this.getCurrentView().startAnimation(mAniRightIn);
			}
			else if (index > mCurrentTabID) {
				this.getCurrentView().startAnimation(mAniLeftIn);
			}
			else if (index < mCurrentTabID) {
				this.getCurrentView().startAnimation(mAniRightIn);
			}
		}
	}
	
	public void setAnimationEnable(boolean animationEnable) {
		this.mIsOpenAnimation = animationEnable;
	}
	
	public int getTabCount() {
		return mTabCount;
	}

	public void addTab(TabSpec tabSpec) {	
		super.addTab(tabSpec);	
		// The tag maps to the tab's position because mTabCount still holds the count from before
		// this tab was added. A repeated tag overwrites the earlier position.
		tagMap.put(tabSpec.getTag(), mTabCount);
		mTabCount++;
	}
	
	public View getTabByTag(String tag) {
		int index=tagMap.get(tag);
		// The child at that index is the tab's indicator in the TabWidget, not its content view.
		return this.getTabWidget().getChildAt(index);
	}
	
	/**
	 * This is called only from the constructor, where all four fields are still null, so each
	 * animation resource is loaded once.
	 */
	private void loadAnimations(Context context) {
		if (this.mAniLeftIn == null)
			mAniLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
		
		if (this.mAniLeftOut == null)
			mAniLeftOut = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
		
		if (this.mAniRightIn == null)
			mAniRightIn = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
		
		if (this.mAniRightOut == null)
			mAniRightOut = AnimationUtils.loadAnimation(context, R.anim.push_right_out);

		mIsOpenAnimation = false;
	}	
}
