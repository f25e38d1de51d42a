/*
 * Settings screen with two reminder toggles and a cache-clearing button. initData reads both
 * reminder flags from PushPref and keeps them as a baseline. Taps on either row flip its checkbox,
 * and onBackPressed compares the boxes with the baseline, storing and reporting only when
 * something changed. The clear button starts a cache task and a watch-history task together.
 */
package com.drarivik.zhuhai.k8.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.threadassist.CleanCacheTask;
import com.drarivik.zhuhai.k8.threadassist.CleanWatchHistoryTask;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.wkprefmgr.PushPref;

public class SettingAct extends BaseActivity {
	/**
	 * Flag as read when the screen opens; onBackPressed compares against it to decide what to
	 * store.
	 */
	private boolean mOldRemindStateOfCommend;
	private CheckBox mCheckBoxOfCommend;
	private RelativeLayout mViewOfCommend;
	private boolean mOldRemindStateOfReply;
	private CheckBox mCheckBoxOfReply;
	private RelativeLayout mViewOfReply;
	private Button mCleanCacheBtn;
	private CleanCacheTask mCleanCacheTask;
	private CleanWatchHistoryTask mCleanWatchHistoryTask;
	private MyApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);
		initCtrls();
		initData();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			switch (id) {
			// The title back button goes through onBackPressed, so reminder changes are saved the
			// same way as with the system back key.
			case R.id.title_bar_left_button:// 返回键
				onBackPressed();
				break;
			case R.id.remind_me_when_commend:
				// Tapping anywhere on the row toggles its checkbox; the new state is saved only on
				// leaving.
				mCheckBoxOfCommend.setChecked(mCheckBoxOfCommend.isChecked() ? false
						: true);
				break;
			case R.id.remind_me_when_reply:
				mCheckBoxOfReply.setChecked(mCheckBoxOfReply.isChecked() ? false
						: true);
				break;
			case R.id.clean_cache_btn:
				initTask();
				break;
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		boolean newStateOfCommend = mCheckBoxOfCommend.isChecked();
		boolean changedFlag = false;
		if (newStateOfCommend != mOldRemindStateOfCommend) {
			PushPref.storeFlagOfRemindWhenCommend(newStateOfCommend);
			changedFlag = true;
		}
		boolean newStateOfReply = mCheckBoxOfReply.isChecked();
		if (newStateOfReply != mOldRemindStateOfReply) {
			PushPref.storeFlagOfRemindWhenReply(newStateOfReply);
			changedFlag = true;
		}
		// Both flags are reported as 1 or 0 even if only one changed. For example, turning replies
		// off alone, with comments on, reports (1, 0).
		if (changedFlag) {
			int openCommentFlag = newStateOfCommend ? 1 : 0;
			int openReplyFlag = newStateOfReply ? 1 : 0;
			InfocUtil.report_notify_changed(openCommentFlag, openReplyFlag);
		}
		super.onBackPressed();
	}

	private void initCtrls() {
		setTitle(getString(R.string.setting_setting));
		setLeftBtnOfTitle(getString(R.string.btnBack), R.drawable.xbg_btn_back,
				mOnClickListener);
		mCleanCacheBtn = (Button) findViewById(R.id.clean_cache_btn);
		mCleanCacheBtn.setOnClickListener(mOnClickListener);
		mCheckBoxOfCommend = (CheckBox) findViewById(R.id.remind_me_when_commend_chk);
		mCheckBoxOfReply = (CheckBox) findViewById(R.id.remind_me_when_reply_chk);
		mViewOfCommend = (RelativeLayout) findViewById(R.id.remind_me_when_commend);
		mViewOfCommend.setOnClickListener(mOnClickListener);
		mViewOfReply = (RelativeLayout) findViewById(R.id.remind_me_when_reply);
		mViewOfReply.setOnClickListener(mOnClickListener);
	}

	private void initData() {
		mOldRemindStateOfCommend = PushPref.isNeedRemindWhenCommend();
		mCheckBoxOfCommend.setChecked(mOldRemindStateOfCommend);

		mOldRemindStateOfReply = PushPref.isNeedRemindWhenReply();
		mCheckBoxOfReply.setChecked(mOldRemindStateOfReply);

		// CleanCacheTask needs this, so initData must run before any tap on the clear button;
		// onCreate calls it before the user can tap.
		mApp = (MyApplication) getApplication();
	}

	private void initTask() {
		// Only a RUNNING task is cancelled; a pending or finished one is simply replaced. Each tap
		// starts a fresh pair of tasks.
		if (mCleanCacheTask != null) {
			if (mCleanCacheTask.getStatus() == AsyncTask.Status.RUNNING) {
				mCleanCacheTask.cancel(true);
			}
		}
		mCleanCacheTask = new CleanCacheTask(this, mApp, true);
		mCleanCacheTask.execute();
		if (mCleanWatchHistoryTask != null) {
			if (mCleanWatchHistoryTask.getStatus() == AsyncTask.Status.RUNNING) {
				mCleanWatchHistoryTask.cancel(true);
			}
		}
		mCleanWatchHistoryTask = new CleanWatchHistoryTask(this, true);
		mCleanWatchHistoryTask.execute();
	}
}
