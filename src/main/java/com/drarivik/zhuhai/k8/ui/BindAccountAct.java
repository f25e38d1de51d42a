/*
 * Lets the user sign in with a Sina Weibo account and then exchange that authorization for an app
 * session. A click on the Sina button starts SSO authorization, and onActivityResult forwards the
 * result to the same SsoHandler. AuthDialogListener receives the token, stores it in
 * AccessTokenKeeper and the application's state preferences, then runs GetSessionTask. That task
 * logs in on a background thread, starts a favorites merge on success, reports the outcome and
 * closes the screen with RESULT_OK.
 */
package com.drarivik.zhuhai.k8.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.FavoriteIdMergeTask;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.PushUtil;
import com.drarivik.zhuhai.k8.wkprefmgr.ReportPref;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.AccessTokenKeeper;

public class BindAccountAct extends BaseActivity {

	/**
	 * Created in onCreate and passed to each new SsoHandler when the Sina button is clicked.
	 */
	private Weibo mWeibo;
	/**
	 * Read from AccessTokenKeeper at startup and replaced once authorization completes.
	 */
	private Oauth2AccessToken mAccessToken;

	/**
	 * Stays null until the Sina button is clicked, so onActivityResult only forwards results after
	 * an authorization has started.
	 */
	private SsoHandler mSsoHandler;
	private String mExtraData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_bind_account);
		setTitle("请先登录");
		
		Intent intent = getIntent();
		mExtraData = intent.getStringExtra("extra_data");

		String redirect_url = "http://redirect.example/mobile/authorize";

		mWeibo = Weibo.getInstance("YOUR_SINA_APP_KEY", redirect_url, "all");
		mAccessToken = AccessTokenKeeper.readAccessToken(this);

		if (mAccessToken.isSessionValid()) {
		}

		initCtrls();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The SSO flow returns through this activity result, and authorizeCallBack passes it on so
	 * AuthDialogListener gets its callback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private void initCtrls() {
		setLeftBtnOfTitle("返回", R.drawable.xbg_btn_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button btnSinaAuthor = (Button) findViewById(R.id.btnSinaAuthor);
		btnSinaAuthor.setOnClickListener(listener);

		Button btnQAuthor = (Button) findViewById(R.id.btnQAuthor);
		btnQAuthor.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		// Set and cleared within the same onClick call, so it only blocks a click that arrives
		// during that call.
		private boolean isBusy = false;

		public void onClick(View v) {

			if (isBusy)	return;
			isBusy = true;

			switch (v.getId()) {
			case R.id.btnSinaAuthor:
				mSsoHandler = new SsoHandler(BindAccountAct.this, mWeibo);
				mSsoHandler.authorize(new AuthDialogListener(), null);
				break;

			case R.id.btnQAuthor:
				int accountType = AccountBindAct.ACCOUNT_TYPE_TENCENT;
				break;
			}

			isBusy = false;
		}
	};

	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String access_token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");

			mAccessToken = new Oauth2AccessToken(access_token, expires_in);
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.keepAccessToken(BindAccountAct.this, mAccessToken);
				long cur_time = System.currentTimeMillis();

				MyApplication app = (MyApplication) getApplicationContext();
				SharedPreferences pref = app.getStatePref();

				// The binding flag, token, uid and update time go in one commit, and last_login
				// goes in a second, so both values share cur_time.
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("sina_bind", true);
				editor.putString("sina_token", access_token);
				editor.putString("sina_uid", uid);

				editor.putLong("sina_last_update", cur_time);
				editor.commit();

				editor = pref.edit();
				editor.putLong("last_login", cur_time);
				editor.commit();

				// The session exchange starts only after the token is saved, so LoginManager can
				// read the stored values.
				new GetSessionTask().execute();
				
			} else {
				Toast.makeText(BindAccountAct.this, "登录失败，可能是您的新浪微博客户端版本太低哦！", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(
					getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(
					getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

	private class GetSessionTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			
			Integer error_code = -1;
			
			error_code = LoginManager.loginSinaOAuth(getApplicationContext());
			publishProgress(error_code);

			return error_code;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
			Integer error_code = values[0];
			if (error_code == 0) {
				// 登录成功后，合并收藏
		    	HttpFinishListener mHttpListener = new HttpFinishListener() {
		    		@Override
		    		public void onFinish(int error_code) { }
		    	};
		    	FavoriteIdMergeTask favoriteIdMergeTask = new FavoriteIdMergeTask(BindAccountAct.this, mHttpListener);
		    	favoriteIdMergeTask.execute();
			}
			
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			
			long beginLoginTime = ReportPref.getLastLoginReportTime();
			long endLoginTime = System.currentTimeMillis();
			
			// A result of 0 reports code 0, posts the device and user ids, and finishes with
			// RESULT_OK. Any other result reports code 4 and leaves the screen open with a toast.
			if (result == 0) {
				InfocUtil.report_login(0, "", beginLoginTime, (int)(endLoginTime-beginLoginTime));
				PushUtil.post_did_and_uid();
				ReportPref.storeLastLoginReportFlag(true);
				
				setResult(RESULT_OK);
				finish();
			}
			else {
				InfocUtil.report_login(4, "换取Session时出错: " + result, beginLoginTime, (int)(endLoginTime-beginLoginTime));
				ReportPref.storeLastLoginReportFlag(true);
				
				Toast.makeText(getApplicationContext(), "换取Session时出错: " + result, Toast.LENGTH_SHORT)
					.show();
			}
			
			super.onPostExecute(result);
		}
	}	
}
