/*
 * A non-cancelable dialog that runs the app-update flow from values the server left in the
 * server-state preferences. DoUplive reads update_enable and update_force: with no update it
 * reports through the callback, with an optional update it shows the summary or quietly skips, and
 * with a forced update it offers only the update button. The update button starts a background
 * download through Uplive. Its result comes back as a MyHandler message, which either opens the
 * package installer or offers a retry. Cancelling stores the check time that the two-day skip in
 * showUpdateInfo reads later.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.utils.Uplive;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CheckUpdate extends Dialog implements View.OnClickListener{

	private Context mContext = null;
	private MyApplication m_App = null;
	
	/**
	 * msg.what codes handled by MyHandler. A code with no case there reaches the default branch
	 * and changes nothing.
	 */
	private static final int MSG_ID_BEGIN_PARSE_XML = 0x2001;
	private static final int MSG_ID_FOUND_NEW_VERSION = 0x2002;
	private static final int MSG_ID_DOWNLOAD_SETUP_PACKAGE = 0x2003;
	private static final int MSG_ID_DOWNLOAD_PACKAGE_SUCCESS = 0x2004;
	private static final int MSG_ID_DOWNLOAD_PACKAGE_FAILED = 0x2005;
	private static final int MSG_ID_CHECK_CRC_FAILED = 0x2006;
	private static final int MSG_ID_SHOW_DIALOG = 0x2007;
	
	/**
	 * True when the caller wants visible feedback. It turns on the no-update toast and turns off
	 * the two-day quiet skip.
	 */
	private boolean mIsShowDlg = true;
	private ImageView mIconView = null;
	private TextView mTitleView = null;
	private ProgressBar mProgressBar = null;
	private TextView mTextView = null;
	private Button mButtonUpdate = null;
	private Button mButtonCancelUpdate = null;
	
	/**
	 * Set by showUpdateInfo. On cancel it decides whether the callback is told to continue (true)
	 * or not (false).
	 */
	private boolean mIsForceUpload;
	private Toast mToast;
    
	private Uplive mUplive = null;
	/**
	 * Uplive reports download progress through this observer, and it drives the dialog's progress
	 * bar.
	 */
	private Uplive.IUpliveObserver mUpliveObserver = new Uplive.IUpliveObserver() {
		private int mLastProgress = 0;
		@Override
		public void onProgress(Uplive.ProgressType type, long downloaded_size, long total_size) {
			// The byte counts become a whole percentage, so 512 of 2048 bytes gives 25.
			int progress = (int)(100 * downloaded_size / total_size);
			// At 0% the bar is made visible and set to 1 so that the download visibly starts.
			if (progress == 0) {
				showProgressBar();
				mProgressBar.setProgress(1);
			}
			
			// The bar only moves forward, and a report equal to or below the last shown value is
			// ignored.
			if (progress > mLastProgress) {
				mProgressBar.setProgress(progress);
				mLastProgress = progress;
			}
		}
	};
	
	/**
	 * Both buttons and the progress bar start hidden until showUpdateInfo decides what to offer.
	 */
	public CheckUpdate(Context context, IUpliveCallback callback) {
		super(context, R.style.UpgradeDialog);
		mContext = context;
		mCallback = callback;
		setContentView(R.layout.dlg_check_update);
		setCancelable(false);
				
		m_App = (MyApplication)mContext.getApplicationContext();
		
		mIconView = (ImageView)findViewById(R.id.icon);
		mTitleView = (TextView)findViewById(R.id.title);
		mTextView = (TextView)findViewById(R.id.checkupdate_show);
		mProgressBar = (ProgressBar)findViewById(R.id.checkupdate_progressBar);
		// Setting the negative of the current value brings the bar back to its start.
		mProgressBar.setProgress(-mProgressBar.getProgress());
		hideProgressBar();
		
		mButtonUpdate = (Button)findViewById(R.id.btn_doupdate);
		mButtonUpdate.setOnClickListener(this);
		mButtonUpdate.setVisibility(View.INVISIBLE);
		
		mButtonCancelUpdate = (Button)findViewById(R.id.btn_cancelupdate);
		mButtonCancelUpdate.setOnClickListener(this);
		mButtonCancelUpdate.setVisibility(View.INVISIBLE);
		
		setIcon(R.drawable.dialog_icon);
		setTitle(R.string.product_uplive);
		
		mHandler = new MyHandler();
		mUplive = new Uplive();
		// The handler and showUpdateInfo show or dismiss through this reference.
		mSelfInstance = this;
		mHasOpenView = false;
		mHasCanceled = false;
	}

	/**
	 * The update button (also the retry button after a failure) starts a new download task. The
	 * cancel button also stops a download that is running.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_doupdate:
			showProgressBar();
			mButtonCancelUpdate.setText(R.string.btn_cancel);
			mButtonCancelUpdate.setVisibility(View.VISIBLE);
			mButtonUpdate.setVisibility(View.GONE);
			new AsyncTaskDownLoadPackage().execute();
			sendMessage(MSG_ID_DOWNLOAD_SETUP_PACKAGE);
			break;
		case R.id.btn_cancelupdate:
			// This flag stops a success message that arrives later from opening the installer.
			mHasCanceled = true;
			if (mUplive != null) {
				mUplive.cancelDownload();
			}
			
			//更新检测时间
			SharedPreferences.Editor editor = m_App.getCheckUpdatePref().edit();
			// showUpdateInfo compares this timestamp against a two-day window to skip background
			// prompts.
			editor.putLong("com.drarivik.zhuhai.k8.login.last_check_time", 
					System.currentTimeMillis());
			editor.commit();
			
			// A forced update that is cancelled tells the caller not to continue. An optional one
			// lets it continue.
			if (mIsForceUpload) {
				mCallback.onUpliveFinish(false);
			} else {
				mCallback.onUpliveFinish(true);
			}
			dismiss();
			break;
		default:
			break;
		}
	}
	
	private boolean mHasOpenView;
	/**
	 * The flag stops a second show while the dialog is open. The window is stretched to full width
	 * before it is shown.
	 */
	public void show() {
		if (!mHasOpenView) {
			getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			super.show();
			mHasOpenView = true;
		}
	}
	
	private Dialog mSelfInstance;
	public void dismiss() {
		super.dismiss();
		// Clearing the flag lets a later MSG_ID_SHOW_DIALOG show the dialog again.
		mHasOpenView = false;
	}
	
	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}
	
	public void setTitle(int titleId) {
		mTitleView.setText(titleId);
	}
	
	private boolean mHasCanceled;
	/**
	 * Entry point for the update check. Pass true when the user asked for the check, false for a
	 * background check.
	 */
	public void DoUplive(boolean bShowDlg) {
		mIsShowDlg = bShowDlg;
		showUpdateInfo();
	}

	private IUpliveCallback mCallback;
	public interface IUpliveCallback {
		void onUpliveFinish(boolean bContinueEnter);
	}
	
	public void setIcon(int res_id) {
		mIconView.setBackgroundResource(res_id);
	}
	
	/**
	 * Downloads the install package off the UI thread. The preference values are read when the
	 * task is built, which is when the update button is clicked.
	 */
	private class AsyncTaskDownLoadPackage extends AsyncTask<Void, Void, Boolean> {

		private String updateURL = null;
		private String crc = null;
		private String update_last_version = null;
		
		public AsyncTaskDownLoadPackage() {
			SharedPreferences _pref = m_App.getServerStatePref();
			updateURL = _pref.getString("update_url", "");
			
			crc = _pref.getString("update_crc", "");
			update_last_version = _pref.getString("update_last_version", "");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			File path = m_App.getUpdateFolder();
			// The package goes into the update folder under the pending version's name, for
			// example "uplive_2.1.apk" for version "2.1".
			String target = new File(path, String.format("uplive_%s.apk", update_last_version)).getAbsolutePath();
			mUplive.setLocalInfo(target);
			
			return mUplive.downloadSetupPackage(crc, updateURL, mUpliveObserver);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				File path = m_App.getUpdateFolder();
				// This rebuilds the same path as doInBackground and hands it to the handler in the
				// "path" extra.
				String target = new File(path, String.format("uplive_%s.apk", update_last_version)).getAbsolutePath();
				Bundle data = new Bundle();
				data.putCharSequence("path", target);
				sendMessage(MSG_ID_DOWNLOAD_PACKAGE_SUCCESS, data);
			} else {
				sendMessage(MSG_ID_DOWNLOAD_PACKAGE_FAILED);
			}
		}
	}
	
	private void sendMessage(int msg_id) {
		mHandler.sendEmptyMessage(msg_id);
	}
	
	private void sendMessage(int msg_id, Bundle data) {
		Message msg = Message.obtain(mHandler, msg_id);
		msg.setData(data);
		msg.sendToTarget();
	}
	
	private void hideProgressBar() {
		if (mProgressBar.getVisibility() != View.INVISIBLE)
			mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	private void showProgressBar() {
		if (mProgressBar.getVisibility() != View.VISIBLE)
			mProgressBar.setVisibility(View.VISIBLE);
	}
	
	private Handler mHandler;
	/**
	 * Runs on the thread that created the dialog. Every change the download causes to the dialog's
	 * views happens here.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_ID_BEGIN_PARSE_XML:
				mTextView.setText(R.string.begin_download_uplivexml);
				break;
			case MSG_ID_DOWNLOAD_SETUP_PACKAGE:
				mTextView.setText(R.string.begin_download_package);
				break;
			case MSG_ID_DOWNLOAD_PACKAGE_SUCCESS:
				// Skipped once the user has cancelled, even when the download finished.
				if (!mHasCanceled) {
					String target = null;
					Bundle data = msg.getData();
					if (data != null) {
						target = data.getString("path");
					}
					
					mTextView.setText(R.string.end_download_package);
					// ACTION_VIEW with the APK MIME type asks the system to open the package
					// installer for the downloaded file.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(target)), "application/vnd.android.package-archive");
					mContext.startActivity(intent);
					
					//更新配置
					SharedPreferences _pref = m_App.getServerStatePref();
					SharedPreferences.Editor _editor = _pref.edit();
					// Clearing both flags stops the next check from offering the same update
					// again.
					_editor.putBoolean("update_enable", false);
					_editor.putBoolean("update_force", false);
					_editor.commit();
				}
				break;
			case MSG_ID_DOWNLOAD_PACKAGE_FAILED:
				hideProgressBar();
				boolean update_force = m_App.getServerStatePref().getBoolean("update_force", false);
				// The failure text depends on whether the update is mandatory. Both buttons come
				// back, so the user can retry or cancel.
				if (update_force) {
					mTextView.setText(R.string.uplive_error_and_cannt_continue);
				} else {
					mTextView.setText(R.string.error_download_package);
				}
				
				mButtonUpdate.setText(R.string.btn_retry);
				mButtonUpdate.setVisibility(View.VISIBLE);
				
				mButtonCancelUpdate.setText(R.string.btn_cancel);
				mButtonCancelUpdate.setVisibility(View.VISIBLE);
				break;
			case MSG_ID_SHOW_DIALOG:
				hideProgressBar();
				// This goes through show(), so a dialog that is already open is not shown twice.
				mSelfInstance.show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the server-state flags and puts the dialog in the matching state. The dialog is then
	 * shown, or the callback is called and the dialog dismissed. Returns whether an update is
	 * available.
	 */
	private boolean showUpdateInfo() {
		SharedPreferences _pref = m_App.getServerStatePref();
		boolean update_enable = _pref.getBoolean("update_enable", false);
		boolean update_force = _pref.getBoolean("update_force", false);
		if (update_enable) {
			sendMessage(MSG_ID_FOUND_NEW_VERSION);
			if(update_force) {
				mIsForceUpload = true;
				mTextView.setText(R.string.tell_user_must_upload_app);
				mButtonCancelUpdate.setVisibility(View.GONE);
				mButtonUpdate.setVisibility(View.VISIBLE);
				mButtonUpdate.setText(R.string.uplive_now);
				
				hideProgressBar();

				// With a forced update the dialog cannot be dismissed with back. The cancel button
				// is also hidden, so updating is the only way out.
				mSelfInstance.setCancelable(false);
				
				sendMessage(MSG_ID_SHOW_DIALOG);
			} else {
				mIsForceUpload = false;
				String showInfoString = _pref.getString("update_summary", "");
				// CRLF becomes <br/> and spaces become &nbsp; so Html.fromHtml keeps line breaks
				// and runs of spaces. Example: "a  b\r\nc" becomes "a&nbsp;&nbsp;b<br/>c".
				mTextView.setText(Html.fromHtml(showInfoString.replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;")));
				mButtonCancelUpdate.setVisibility(View.VISIBLE);
				mButtonCancelUpdate.setText(R.string.btn_cancel);
				mButtonUpdate.setVisibility(View.VISIBLE);
				mButtonUpdate.setText(R.string.uplive_now);
				hideProgressBar();
				
				mSelfInstance.setCancelable(true);
				//后台更新判断并且上次判断与此次小于两天的时候返回
				long last_time_mills = m_App.getCheckUpdatePref()
														  .getLong("com.drarivik.zhuhai.k8.login.last_check_time", 0);
				Date now = new Date();
				// Date.getYear() counts from 1900, so 1900 is added back. Seconds are dropped, so
				// the threshold is the current minute two days earlier.
				GregorianCalendar gc = new GregorianCalendar(now.getYear() + 1900,
											 now.getMonth(), now.getDate(), now.getHours(),
											 now.getMinutes());
				gc.add(Calendar.DAY_OF_MONTH, -2);

				// Example: if now is 10:30, the threshold is 10:30 two days ago. A cancel recorded
				// one day ago is later than that, so a background check calls back and closes
				// without prompting.
				if (last_time_mills >= gc.getTimeInMillis() && 
						!mIsShowDlg) {
					mCallback.onUpliveFinish(true);
					mSelfInstance.dismiss();
				} else {
					sendMessage(MSG_ID_SHOW_DIALOG);
				}
			}
		} else {
			mTextView.setText(R.string.not_need_uplive);
			// With no update available the caller continues at once. The toast appears only for a
			// check the user asked for.
			mCallback.onUpliveFinish(true);
			if (mIsShowDlg) {
				// Any earlier toast is cancelled so that repeated checks do not queue up messages.
				if (mToast != null) {
					mToast.cancel();
				}
				
				mToast = Toast.makeText(mContext, R.string.not_need_uplive, Toast.LENGTH_LONG);
				mToast.show();
			}
			mSelfInstance.dismiss();
		}
		
		return update_enable;
	}
}
