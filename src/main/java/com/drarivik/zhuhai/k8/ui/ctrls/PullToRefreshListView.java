/*
 * Turns a ListView into a pull-to-refresh list with an optional load-more footer. Touch moves
 * tracked in onTouchEvent drive mState through PULL_TO_REFRESH and RELEASE_TO_REFRESH to
 * REFRESHING, and updateHeader turns each state into the header's text, spinner and top padding.
 * The inner scroll listener feeds mFirstItemIndex to the touch code and fires the push when the
 * list settles on a shown footer. mState and mPushing stay set until onRefreshComplete, so neither
 * refresh can start twice, and the caller's own scroll listener is kept aside and called from the
 * inner one.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;

/**
 * A ListView that adds its own pull-down header as the first header row (so list positions of
 * the caller's rows start at 1), and an optional "load more" footer: pulling the header down far
 * enough and releasing calls onPullRefresh; scrolling to the shown footer calls onPushRefresh.
 * Callers end either with onRefreshComplete().
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onPullRefresh();

		void onPushRefresh();
	}

	/**
	 * The four values of mState; DONE is both the start and the end state, with the header hidden
	 * above the list.
	 */
	public static final int RELEASE_TO_REFRESH = 0;
	public static final int PULL_TO_REFRESH = 1;
	public static final int REFRESHING = 2;
	public static final int DONE = 3;

	/** finger distance per pixel of header */
	private static final int RATIO = 2;

	private LinearLayout mHeadView;
	private ProgressBar mHeadProgress;
	private TextView mHeadTips;
	private int mHeadHeight;

	private LinearLayout mFootView;
	private View mFootContent;
	/**
	 * mFootAdded mirrors whether mFootView is in the list, so adding and removing each happen at
	 * most once; mPushing blocks a second onPushRefresh until onRefreshComplete or removeFootView
	 * clears it.
	 */
	private boolean mFootAdded = false;
	private boolean mPushing = false;

	private int mState = DONE;
	private boolean mRecording = false;
	private int mStartY;
	/**
	 * First visible list position from the last onScroll; 0 means the header row is at the top,
	 * the only time a pull may start.
	 */
	private int mFirstItemIndex;

	private OnRefreshListener mRefreshListener;
	private AbsListView.OnScrollListener mOnScrollListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeadView = createRow(context);
		// These casts rely on createRow putting the spinner first and the text second.
		mHeadProgress = (ProgressBar) mHeadView.getChildAt(0);
		mHeadTips = (TextView) mHeadView.getChildAt(1);
		mHeadProgress.setVisibility(View.GONE);
		mHeadTips.setText(R.string.pull_to_refresh_pull_label);
		// Measuring with no limits gives the header's natural height before any layout, and a
		// negative top padding of that height pushes the whole row above the list, e.g. a 60 px
		// header gets padding -60.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		// Added as a non-selectable header in the constructor, before any adapter can be set.
		addHeaderView(mHeadView, null, false);

		// the row sits in a wrapper, so hiding the row leaves a footer of no height
		LinearLayout footRow = createRow(context);
		((TextView) footRow.getChildAt(1)).setText(R.string.pull_to_refresh_footer_label);
		footRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mFootView = new LinearLayout(context);
		mFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mFootView.addView(footRow);
		mFootContent = footRow;

		// The platform's listener slot holds the inner listener; the overridden
		// setOnScrollListener only stores the caller's listener for forwarding.
		super.setOnScrollListener(mInnerScrollListener);
	}

	private static LinearLayout createRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// 10 dp converted to pixels, e.g. 15 px at density 1.5.
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setIndeterminate(true);
		row.addView(progress);
		TextView tips = new TextView(context);
		tips.setPadding(pad, pad, pad, pad);
		row.addView(tips);
		return row;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	/**
	 * @return RELEASE_TO_REFRESH, PULL_TO_REFRESH, REFRESHING or DONE
	 */
	public int getRefreshState() {
		return mState;
	}

	/** Ends a pull or push refresh: hides the header and allows the next push. */
	public void onRefreshComplete() {
		mPushing = false;
		mState = DONE;
		updateHeader();
	}

	/** Adds the "load more" footer (once). */
	public void addFootView() {
		if (!mFootAdded) {
			addFooterView(mFootView, null, false);
			mFootAdded = true;
		}
	}

	public void removeFootView() {
		if (mFootAdded) {
			removeFooterView(mFootView);
			mFootAdded = false;
		}
		mPushing = false;
	}

	/** Shows (adding it if needed) or hides the "load more" footer. */
	public void showFootView(boolean show) {
		if (show) {
			addFootView();
			mFootContent.setVisibility(View.VISIBLE);
		} else {
			// Hiding only the inner row leaves the footer in the list at zero height, and the
			// visibility check in onScrollStateChanged then stops pushes.
			mFootContent.setVisibility(View.GONE);
		}
	}

	private final AbsListView.OnScrollListener mInnerScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires only when scrolling stops with the footer shown and the last row, which is the
			// footer itself as getCount includes it, on screen, with no push pending and no pull
			// refresh running.
			if (scrollState == SCROLL_STATE_IDLE && mFootAdded && !mPushing
					&& mFootContent.getVisibility() == View.VISIBLE
					&& getLastVisiblePosition() == getCount() - 1 && mState != REFRESHING) {
				// Set before the call so further idle events cannot push again while the load
				// runs.
				mPushing = true;
				if (mRefreshListener != null) {
					mRefreshListener.onPushRefresh();
				}
			}
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			mFirstItemIndex = firstVisibleItem;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is only tracked when the gesture starts with the header row first on screen.
			if (mFirstItemIndex == 0 && !mRecording) {
				mRecording = true;
				mStartY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			int y = (int) event.getY();
			// Starting here too lets a finger that scrolls the list back up to the top carry on
			// into a pull, measured from where the top was reached.
			if (!mRecording && mFirstItemIndex == 0) {
				mRecording = true;
				mStartY = y;
			}
			if (mRecording && mState != REFRESHING) {
				// Half the finger travel moves the header, e.g. with a 60 px header a 150 px drag
				// gives offset 75, past the height, so RELEASE_TO_REFRESH with top padding 15; an
				// 80 px drag gives 40, PULL_TO_REFRESH with padding -20.
				int offset = (y - mStartY) / RATIO;
				if (offset > 0) {
					int state = offset >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					// updateHeader runs only on a change of state, not on every move.
					if (state != mState) {
						mState = state;
						updateHeader();
					}
					mHeadView.setPadding(0, offset - mHeadHeight, 0, 0);
					// Keeps the header as the first row while its padding grows.
					setSelection(0);
				} else if (mState != DONE) {
					mState = DONE;
					updateHeader();
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing past the header height starts the refresh; releasing short of it just
			// hides the header.
			if (mState == RELEASE_TO_REFRESH) {
				mState = REFRESHING;
				updateHeader();
				if (mRefreshListener != null) {
					mRefreshListener.onPullRefresh();
				}
			} else if (mState == PULL_TO_REFRESH) {
				mState = DONE;
				updateHeader();
			}
			mRecording = false;
			break;
		default:
			break;
		}
		// The event also goes to ListView in every case, so normal scrolling and item clicks keep
		// working during a pull.
		return super.onTouchEvent(event);
	}

	/**
	 * For the two pull states only text and spinner change, since onTouchEvent sets the padding
	 * right after; REFRESHING pins the header fully shown at padding 0 and DONE hides it again.
	 */
	private void updateHeader() {
		switch (mState) {
		case RELEASE_TO_REFRESH:
			mHeadProgress.setVisibility(View.GONE);
			mHeadTips.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			mHeadProgress.setVisibility(View.GONE);
			mHeadTips.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			mHeadProgress.setVisibility(View.VISIBLE);
			mHeadTips.setText(R.string.pull_to_refresh_refreshing_label);
			mHeadView.setPadding(0, 0, 0, 0);
			break;
		default:
			mHeadProgress.setVisibility(View.GONE);
			mHeadTips.setText(R.string.pull_to_refresh_pull_label);
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			break;
		}
	}
}
