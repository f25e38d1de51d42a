/*
 * Signs users in and out of Tencent Weibo and Sina Weibo, and swaps each provider token for an app
 * session. Both login paths first store the start time in ReportPref, which GetSinaSessionTask
 * later uses to report how long the login took. On the Sina path, startSinaAuth opens SSO, and the
 * host Activity must forward its activity result to callBackAuth so that AuthDialogListener gets
 * the token. On the Tencent path, TXAuth registers an OnAuthListener and TXAuthPassed stores the
 * token. Both paths then start a session task unless LoginManager already reports a session, and
 * they report codes through mListner.
 */
package com.drarivik.zhuhai.k8.weibo.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.net.HttpRequest;
import com.drarivik.zhuhai.k8.threadassist.AccountTasks;
import com.drarivik.zhuhai.k8.threadassist.FavoriteIdMergeTask;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.PushUtil;
import com.drarivik.zhuhai.k8.wkprefmgr.ReportPref;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.AccessTokenKeeper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class AccountAPI {
	public static final String HEAD_BITMAP_NAME = "TXheadLogo.bmp";

	public final String TAG = "AccountAPI";
	
	/**
	 * Codes passed to mListner.onFinish. On failure, the session paths pass raw task error codes
	 * through the same callback instead of one of these.
	 */
	public static final int NOT_UPDATE_UI = 0;
	public static final int UPDATE_UI = 1;
	public static final int SINA_LOGIN_K8_SESSION = 2;
	public static final int TX_LOGIN_K8_SESSION = 3;
	public static final int SINA_LOGOUT_SUCCESS = 4;
	
	/**
	 * Set only by startSinaAuth, so callBackAuth does nothing until a Sina login has started.
	 */
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;
	public Context mContext;
	public HttpFinishListener mListner;
	
	/**
	 * startSinaAuth casts the context to Activity, so Sina login needs an Activity here.
	 */
	public AccountAPI(Context context, HttpFinishListener listner) {
		mContext = context;
		mListner = listner;
	}

	/**
	 * APP_KEY from the SDK config must parse as a long, or Long.valueOf throws
	 * NumberFormatException before any auth starts.
	 */
	public void startTXAuth(){
		ReportPref.storeLastLoginReportTime(System.currentTimeMillis());
		long appid = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
		String app_secket = Util.getConfig().getProperty("APP_KEY_SEC");
		TXAuth(appid,app_secket);
	}
	
	public void startSinaAuth() {
		ReportPref.storeLastLoginReportTime(System.currentTimeMillis());
		String redirect_url = "http://redirect.videoapp.example/mobile/authorize";
		Weibo mWeibo = Weibo.getInstance("YOUR_SINA_APP_KEY", redirect_url, "all");
		mAccessToken = AccessTokenKeeper.readAccessToken(mContext);

		if (mAccessToken.isSessionValid()) {
		}
		// Throws ClassCastException if mContext is not an Activity.
		mSsoHandler = new SsoHandler((Activity) mContext, mWeibo);
		mSsoHandler.authorize(new AuthDialogListener(), null);		
	}

	/**
	 * Call this from the host Activity's onActivityResult. Without it, the SSO result never
	 * reaches AuthDialogListener.
	 */
	public void callBackAuth(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
		    mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}		
	}

	/**
	 * Posts with the token saved as tx_token. The listener gets 0 on success and -1 when the token
	 * has expired, and any other failure produces no callback.
	 */
	public void publishInfo2TX(String content) {
		MyApplication app = (MyApplication) mContext.getApplicationContext();
		SharedPreferences pref = app.getStatePref();
		String access_token = pref.getString("tx_token", null);

		AccountModel account = new AccountModel(access_token);

		WeiboAPI weiboAPI = new WeiboAPI(account);
		HttpCallback callBack = new HttpCallback() {

			@Override
			public void onResult(Object object) {
				ModelResult data = (ModelResult) object;
				if (data.isSuccess()) {
					mListner.onFinish(0);
				} else if (data.isExpires()) {
					mListner.onFinish(-1);
				}
			}
		};
		weiboAPI.addWeibo(mContext, content, "json", 0, 0, 0, 0, callBack, null, 4);
	}
	
    /**
     * Reports to the listener passed in, not to mListner.
     */
    public void getK8HeadBitmap(Context context, HttpFinishListener listner) {
		AccountTasks.getInstance().new GetHeadBitmap(context, listner).execute();
	}
    
	/**
	 * Runs LoginManager.loginSinaOAuth off the UI thread; a result of 0 means the session was
	 * obtained.
	 */
	private class GetSinaSessionTask extends
			AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {

			Integer error_code = -1;
			error_code = LoginManager
					.loginSinaOAuth(mContext.getApplicationContext());
			// Publishing progress runs the favorites merge on the UI thread as soon as the result
			// is known, ahead of onPostExecute.
			publishProgress(error_code);
			return error_code;
		}

		/*
		 * 如果从服务器获取Session成功，获取其他用户账号信息
		 */
		protected void onProgressUpdate(Integer... values) {
			Integer value = values[0];
			// The merge starts only when the session succeeded and Tencent is not also logged in.
			if (value == 0
					&& (!LoginManager.isTXLogin(mContext.getApplicationContext()))) {
				// The merge outcome is ignored.
				HttpFinishListener mHttpListener = new HttpFinishListener() {
					@Override
					public void onFinish(int code) {

					}
				};
				FavoriteIdMergeTask FavoriteIdMergeTask = new FavoriteIdMergeTask(
						mContext, mHttpListener);
				FavoriteIdMergeTask.execute();
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The duration is measured from the time stored at login start; for example, begin
			// 1000 and end 3500 report 2500 ms, cast to int.
			long beginLoginTime = ReportPref.getLastLoginReportTime();
			long endLoginTime = System.currentTimeMillis();
			if (result == 0) {
				InfocUtil.report_login(0, "", beginLoginTime,
						(int) (endLoginTime - beginLoginTime));
				PushUtil.post_did_and_uid();
				ReportPref.storeLastLoginReportFlag(true);
				mListner.onFinish(SINA_LOGIN_K8_SESSION);
			} else {
				InfocUtil.report_login(4, "换取Session时出错: " + result,
						beginLoginTime,
						(int) (endLoginTime - beginLoginTime));
				ReportPref.storeLastLoginReportFlag(true);
				Toast.makeText(mContext.getApplicationContext(), "换取Session时出错: " + result, Toast.LENGTH_SHORT).show();
				// The raw error code goes to the caller.
				mListner.onFinish(result);
			}
			super.onPostExecute(result);

		}
	}

	
	/**
	 * Ends the Sina session on a background thread. The saved sina_token is sent both in the query
	 * string and as an OAuth2 Authorization header, and an empty string is used when no token is
	 * saved.
	 */
	public void LogoutSina(){
		new Thread() {

			@Override
			public void run() {
				super.run();
				MyApplication app = (MyApplication) mContext.getApplicationContext();
				SharedPreferences pref = app.getStatePref();
				String access_token = pref.getString("sina_token", "");
				String logout_url = String
						.format(CONST.APPSVR.URL_SINA_END_SESSION + "?access_token=%s",
								access_token);
				StringBuffer rltString = new StringBuffer();
				try {
					HttpRequest request = new HttpRequest(logout_url);
					request.changeRequestMethod2GET();
					request.setProperty("Authorization", "OAuth2 "
							+ access_token);
					InputStream is = request.submit();
					// Reads the response in 8 KB chunks and decodes each chunk with the default
					// charset.
					byte[] buffer = new byte[1024 * 8];
					int len;
					while (true) {
						len = is.read(buffer);
						if (len < 0) {
							break;
						}
						String tmpStr = new String(buffer, 0, len);
						rltString.append(tmpStr);
					}
					JSONObject object = null;
					if (rltString == null || rltString.length() == 0) {
						Toast.makeText(mContext, "新浪微博退出登录失败！",
								1000).show();
						return;
					}
					object = JSONParser.parseFromString(rltString.toString());

					// org.json's optString returns an empty string for a missing key, so a
					// response without "error" counts as success. It clears the Sina login flag
					// and notifies the listener.
					if (object.optString("error") == null
							|| object.optString("error").equalsIgnoreCase("")) {
						LoginManager.setSinaLogin(mContext, false);
						if(mListner != null){
							mListner.onFinish(SINA_LOGOUT_SUCCESS);
						}
					}

					if (object.optString("id") == null) {
						return;
					}

				} catch (IOException e) {
					KLog.w("", e.getMessage(), e);
				} catch (Exception e) {
					KLog.w("", e.getMessage(), e);
				}
			}
		}.start();
	}
	
	/**
	 * Clears only the local Tencent login flag and makes no network call.
	 */
	public void logoutTX(){
		LoginManager.setTXLogin(mContext, false);
	}
	
	/**
	 * The file name is appended to the app cache folder path, giving for example
	 * "<cache>/TXheadLogo.bmp".
	 */
	public  String getAccountHeadPath(){
		MyApplication app = (MyApplication) mContext.getApplicationContext();
		File fileName = app.getCacheFolder();
		String path = fileName + "/" + HEAD_BITMAP_NAME;
		return path;
	}
	
	/**
	 * A listener is registered before AuthHelper.auth starts the login. When the client is missing
	 * or its version does not match, the code falls back to the SDK's Authorize activity.
	 */
	private void TXAuth(long appid, String app_secket) {
		final Context context = mContext.getApplicationContext();
		AuthHelper.register(context, appid, app_secket, new OnAuthListener() {

			public void onWeiBoNotInstalled() {
				Toast.makeText(context, "未安装腾讯微博客户端", 1000).show();
				Intent i = new Intent(context,	Authorize.class);
				// NEW_TASK is needed because the activity is started from the application context,
				// not from an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}

			public void onWeiboVersionMisMatch() {
				Toast.makeText(context, "腾讯微博客户端版本不匹配",	1000).show();
				Intent i = new Intent(context,	Authorize.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
			public void onAuthPassed(String name, WeiboToken token) {
				Toast.makeText(context, "腾讯微博登录成功",	1000).show();
				TXAuthPassed(context,token);
			}
			
			@Override
			public void onAuthFail(int result, String err) {	
				// A failed login only shows a toast, and mListner is not called.
				Toast.makeText(context, "腾讯微博登录失败 : " + result, 1000).show();
			}
		});

		AuthHelper.auth(mContext, "");		
	}
	
	/**
	 * Stores the token, then gets a session through AccountSessionTX unless one already exists.
	 * The wrapper listener maps 0 to TX_LOGIN_K8_SESSION and passes other codes through.
	 */
	public void TXAuthPassed(Context context, WeiboToken token) {

		LoginManager.storeTXAuthInfo(context, token);
		HttpFinishListener listner = new HttpFinishListener() {
			
			@Override
			public void onFinish(int ret_code) {
				if(mListner != null && ret_code == 0) {
					mListner.onFinish(TX_LOGIN_K8_SESSION);
				}else if (mListner != null) {
					mListner.onFinish(ret_code);
				}
			}
		};
        
		if(!LoginManager.isK8Login(mContext)) {
			AccountTasks.getInstance().new AccountSessionTX(context, listner).execute();
		}else {
			mListner.onFinish(TX_LOGIN_K8_SESSION);
		}
		
		// Also saves the token under the SDK Util persistent keys, with the refresh token stored
		// empty and CLIENT_ID taken from APP_KEY.
		Util.saveSharePersistent(context, "ACCESS_TOKEN", token.accessToken);
		Util.saveSharePersistent(context, "EXPIRES_IN",	String.valueOf(token.expiresIn));
		Util.saveSharePersistent(context, "OPEN_ID", token.openID);
		Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
		Util.saveSharePersistent(context, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));		
	}
	
	/**
	 * Receives the Sina SSO results set up in startSinaAuth.
	 */
	private class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			// Builds the token from the bundle's strings. Only a valid session is stored, in
			// AccessTokenKeeper and LoginManager, before the session exchange.
			mAccessToken = new Oauth2AccessToken(token, expires_in);
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.keepAccessToken(mContext, mAccessToken);
				LoginManager.storeSinaAuthInfo(mContext, values);
				// Skips the session exchange when the app is already logged in.
				if (!LoginManager.isK8Login(mContext)) {
					new GetSinaSessionTask().execute();
				} else {
					mListner.onFinish(SINA_LOGIN_K8_SESSION);
				}
			} else {
				Toast.makeText(
						mContext,
						"登录失败，可能是您的新浪微博客户端版本太低哦！",
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Errors, cancel and exceptions only show a toast, and mListner is never notified.
		 */
		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(mContext.getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(mContext.getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(mContext.getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

}
