/*
 * Vertical LinearLayout filled from a BaseAdapter without any view recycling. setAdapter bumps a
 * generation counter, clears the children and starts a background thread that posts one UI-thread
 * task per adapter position; each task calls getView and inserts the view at its index. Each
 * posted task checks that its generation is still current, so items from a replaced adapter are
 * dropped. The context must be an Activity, because runOnUiThread is reached through a cast.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.drarivik.zhuhai.k8.R;

public class VerticalLinearLayout extends LinearLayout {

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public interface OnItemClickListener {
		void onItemClick(View parent, View view, int index);
	}

	private BaseAdapter mAdapter;
	/**
	 * Incremented on each setAdapter and compared inside posted tasks; volatile so reads made on
	 * other threads see the latest value.
	 */
	private volatile int mGeneration;
	private Context mContext;
	private OnItemClickListener mOnItemClickListener;

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnItemClickListener != null) {
                // The tag and click listener are set only if a listener existed when the item was
                // added, so call setOnItemClickListener before setAdapter.
                int index = (Integer)view.getTag(R.id.tag_index);
                mOnItemClickListener.onItemClick(VerticalLinearLayout.this, view, index);
            }
        }
    };

	public VerticalLinearLayout(Context context) {
		super(context);
		initView(context);
	}

	public VerticalLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      
    }
	
	private class LoadViewThread extends Thread {
		/**
		 * Captured when setAdapter constructs the thread, i.e. after the increment, so every item
		 * this thread posts carries that adapter's generation.
		 */
		private final int mGen = mGeneration;

		@Override
		public void run() {
			addItemToContainer(mGen);
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		if (adapter != null) {
			mAdapter = adapter;
			mGeneration++;
			// Removes children without an immediate layout pass; the requestLayout below triggers
			// one.
			removeAllViewsInLayout();
			LoadViewThread lvt = new LoadViewThread();
			lvt.start();
		}
		requestLayout();
	}

    /**
     * Posted to the UI thread; an out-of-range index throws and the exception is ignored, and no
     * generation check is made.
     */
    public void removeItem(final int index) {
        ((Activity)mContext).runOnUiThread( new Runnable(){

            @Override
            public void run() {
                try {
                    removeViewAt(index);
                    invalidate();
                } catch (Exception e) {}
            }
            
        });
    }

    public void addItem(final int index) {
        addItem(index, mGeneration);
    }

    private void addItem(final int index, final int generation) {
        ((Activity)mContext).runOnUiThread( new Runnable(){

            @Override
            public void run() {
                if (generation != mGeneration) {
                    return;
                }
                try {
                    View item;
                    // Null convertView and parent, so the adapter builds a fresh view for each
                    // item.
                    item = mAdapter.getView(index, null, null);
                    if (mOnItemClickListener != null) {
                        item.setTag(R.id.tag_index, index);
                        item.setOnClickListener(mOnClickListener);
                    }
                    // Tasks are posted in order 0..count-1, so each item lands at the end; an
                    // index past the child count throws and is only logged.
                    addView(item, index);
                    invalidate();
                } catch (Exception e) {
                    Log.w("", e);
                }
            }
            
        });
    }

	private void addItemToContainer(int generation) {
		// The count is read on the background thread when it starts, so items added to the adapter
		// later are not picked up.
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
            addItem(i, generation);
		}
	}

	private void initView(Context context) {
		mContext = context;
		setOrientation(VERTICAL);
	}
}
