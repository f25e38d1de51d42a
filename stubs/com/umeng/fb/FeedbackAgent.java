/* Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent): no feedback server; sync does nothing and the feedback screen is not available. */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	private static final String TAG = "FeedbackAgent";

	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	/**
	 * 原 SDK 在此拉取开发者回复；这里不做任何事
	 */
	public void sync() {
	}

	/**
	 * 原 SDK 打开反馈界面；这里只记一条日志
	 */
	public void startFeedbackActivity() {
		Log.i(TAG, "feedback is not available in this build (" + mContext.getPackageName() + ")");
	}
}
