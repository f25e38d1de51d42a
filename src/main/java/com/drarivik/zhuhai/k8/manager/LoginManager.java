/*
 * Logs the user in to the app server and keeps the login state in the app's SharedPreferences. The
 * user can log in with a Sina or TX OAuth token, resume with a saved session id, or bind a
 * provider to an account; the class also verifies a user name, fetches user info and logs out.
 * storeSinaAuthInfo and storeTXAuthInfo first save provider tokens in the state prefs. The OAuth
 * and bind calls then read those tokens, post them, and parse a reply shaped as {"ret":…,
 * "data":{…}}. A non-empty data object is written back to the state prefs as session and user
 * fields, and has-login flags are set in the server-state prefs. Later requests read the session
 * id from those prefs, so a token must be stored before the OAuth login and a session before the
 * session-based calls.
 */
package com.drarivik.zhuhai.k8.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Holds only static members. Preferences are split three ways: the state prefs hold tokens, the
 * session and user fields; the server-state prefs hold the three has-login flags; the favorite
 * prefs hold the temporary uid.
 */
public class LoginManager {

	/**
	 * Keys for the server session and user fields in the state prefs; both session writers put
	 * values under them and the EveryTime getters read them back.
	 */
	public static final String BADGE = "badge";
	public static final String NAME = "name";
	public static final String UID = "uid";
	public static final String SESSION_ID = "session_id";
	public static final String GENDER = "gender";
	public static final String S_COUNT = "s_count";
	public static final String C_TIME = "c_time";
	public static final String M_TIME = "m_time";

	/**
	 * These flags live in the server-state prefs, not the state prefs, and they read as false
	 * until first written.
	 */
	public static final String K8_HAS_LOGIN = "has_login_k8";
	public static final String SINA_HAS_LOGIN = "has_login_sina";
	public static final String TX_HAS_LOGIN = "has_login_tx";

	public static final String SINA_BADGE = "sina_badge";
	public static final String SINA_NAME = "sina_name";
	public static final String SINA_GENDER = "sina_gender";
	public static final String SINA_S_COUNT = "sina_s_count";
	public static final String SINA_C_TIME = "sina_c_time";
	public static final String SINA_M_TIME = "sina_m_time";

	public static final String TX_BADGE = "tx_badge";
	public static final String TX_NAME = "tx_name";
	public static final String TX_GENDER = "tx_gender";
	public static final String TX_S_COUNT = "tx_s_count";
	public static final String TX_C_TIME = "tx_c_time";
	public static final String TX_M_TIME = "tx_m_time";

	private static final String TAG = "Login";
	private static String session_id = null;
	/**
	 * Process-wide cache that getAccessToken fills once from the stored Sina token.
	 */
	private static String access_token = null;

	/**
	 * Outcome of login4Session. The error code is either the server's non-zero "ret" or -1 when
	 * the request or parsing failed. The verify flag and cs_key are only set when the code stays 0
	 * and "data" is non-empty; otherwise they keep their defaults of false and "".
	 */
	public static final class LoginResult {
		private boolean mIsVerify = false;
		private String mCSKey = "";
		private int mErrorCode = 0;

		public LoginResult() {
		}

		public LoginResult(boolean isVerify, String cs_key) {
			mIsVerify = isVerify;
			mCSKey = cs_key;
		}

		public boolean IsVerify() {
			return mIsVerify;
		}

		public void setVerify(boolean isVerify) {
			mIsVerify = isVerify;
		}

		public String CS_Key() {
			return mCSKey;
		}

		public void setCSKey(String cs_key) {
			mCSKey = cs_key;
		}

		public int Error_Code() {
			return mErrorCode;
		}

		public void setErrorCode(int error_code) {
			mErrorCode = error_code;
		}
	}

	/**
	 * Form-posts the token, openid and provider type and returns the raw body. Callers pass 1 for
	 * Sina and 2 for TX.
	 */
	private static String loginOAuth(String url, String access_token,
			String openid, int type) throws ClientProtocolException, IOException {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("access_token", access_token));
		postData.add(new BasicNameValuePair("openid", openid));
		postData.add(new BasicNameValuePair("type", String.valueOf(type)));
		return HttpUtility.httpPostString(url, postData, null);
	}

	/**
	 * Same form as loginOAuth plus the session id, but the type goes in a field named user_type
	 * instead of type.
	 */
	private static String loginBind(String url, String sesseionId,
			String access_token, String openid, int type)
			throws ClientProtocolException, IOException {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("session_id", sesseionId));
		postData.add(new BasicNameValuePair("access_token", access_token));
		postData.add(new BasicNameValuePair("openid", openid));
		postData.add(new BasicNameValuePair("user_type", String.valueOf(type)));
		return HttpUtility.httpPostString(url, postData, null);
	}

	private static String login4Session(String url, String session_id)
			throws ClientProtocolException, IOException {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("session_id", session_id));
		return HttpUtility.httpPostString(url, postData, null);
	}

	private static String login4Verify(String url, String name)
			throws ClientProtocolException, IOException {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("name", name));
		return HttpUtility.httpPostString(url, postData, null);
	}

	/**
	 * Builds a GET query by plain concatenation: the session id is not URL-encoded, and a null id
	 * is sent as the text "null".
	 */
	private static String getUserInfo(String url, String session_id)
			throws ClientProtocolException, IOException {
		return HttpUtility.httpGetString(url + "?session_id=" + session_id);
	}
	
	/**
	 * Returns the stream straight from HttpUtility; closing it is left to the caller.
	 */
	public static InputStream getUserHeadImage(String url)
			 throws ClientProtocolException, IOException {
		return HttpUtility.httpGetInputStream(url);
	}

	/**
	 * Unwraps ret == 0, then "data", then "user". For {"ret":0,"data":{"user":{"uid":"7"}}} it
	 * returns {"uid":"7"}. Network errors, a non-zero ret, or a missing data or user all yield
	 * null.
	 */
	public static JSONObject getUserInfo(Context context) {
		String session_id = LoginManager.getSessionId(context);
		JSONObject jsonObject = null;
		try {
			String info = getUserInfo(CONST.APPSVR.URL_USER_INFO, session_id);
			if (info != null && info.length() != 0) {
				JSONObject object = JSONParser.parseFromString(info);
				if (object != null && object.length() != 0) {
					// optInt gives 0 when "ret" is absent, so a body without "ret" is treated as
					// success.
					int ret = object.optInt("ret");
					if (ret == 0) {
						JSONObject data = object.optJSONObject("data");
						if (data != null && data.length() != 0) {
							jsonObject = data.optJSONObject("user");
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			KLog.e(TAG, "login4Session ClientProtocolException." + e);
		} catch (IOException e) {
			KLog.e(TAG, "login4Session ClientProtocolException." + e);
		}
		return jsonObject;
	}
	
	/**
	 * Posts the stored user name and returns true only when data."verity" is the string "true". A
	 * missing key gives "" from optString, which compares false, as do all error paths.
	 */
	public static boolean login4Verify(Context context) {
		boolean result = false;
		String user_name = getUserNameEveryTime(context);
		try {
			String login_result = login4Verify(CONST.APPSVR.URL_USER_VERIFY,
					user_name);
			if (login_result != null && login_result.length() != 0) {
				JSONObject object = JSONParser.parseFromString(login_result);
				if (object != null && object.length() != 0) {
					int ret = object.optInt("ret");
					if (ret == 0) {
						JSONObject data = object.optJSONObject("data");
						if (data != null && data.length() != 0) {
							result = data.optString("verity").equals("true");
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			KLog.e(TAG, "login4Verify ClientProtocolException." + e);
		} catch (IOException e) {
			KLog.e(TAG, "login4Verify IOException." + e);
		}
		return result;
	}

	/**
	 * With no stored session it returns a default result with error code 0 and verify false,
	 * without making a request. Callers must therefore check the verify flag, not just the error
	 * code.
	 */
	public static LoginResult login4Session(Context context) {
		LoginResult lr = new LoginResult();
		String session_id = LoginManager.getSessionId(context);
		if (session_id != null) {
			try {
				String json = login4Session(CONST.APPSVR.URL_LOGIN_SESSIONID,
						session_id);
				JSONObject object = JSONParser.parseFromString(json);
				if (object != null && object.length() != 0) {
					int ret = object.optInt("ret");
					// A non-zero ret is passed through as the error code, and verify stays false.
					if (ret != 0) {
						lr.setErrorCode(ret);
					} else {
						JSONObject data = object.optJSONObject("data");
						// When ret is 0 but data is empty, the result keeps error code 0 with the
						// default fields.
						if (data != null && data.length() > 0) {
							lr.setVerify(data.optBoolean("verify"));
							lr.setCSKey(data.optString("cs_key"));
						}
					}
				} else {
					// An unparseable or empty body is reported as -1, the same code as a transport
					// failure.
					lr.setErrorCode(-1);
				}
			} catch (ClientProtocolException e) {
				lr.setErrorCode(-1);
				KLog.w(TAG, "login4Session ClientProtocolException.", e);
			} catch (IOException e) {
				lr.setErrorCode(-1);
				KLog.w(TAG, "login4Session IOException.", e);
			}
		}
		return lr;
	}

	/**
	 * Posts the Sina token and uid saved by storeSinaAuthInfo with type 1. It returns the server's
	 * ret, or -1 when the request failed or the body did not parse. Storing depends only on "data"
	 * being non-empty, not on ret, so a reply with a non-zero ret and a non-empty data still
	 * writes the session.
	 */
	public static int loginSinaOAuth(Context context) {

		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences pref = app.getStatePref();
		String access_token = pref.getString("sina_token", null);
		String openid = pref.getString("sina_uid", null);
		String result = null;
		try {
			result = loginOAuth(CONST.APPSVR.URL_LOGIN_OAUTH2, access_token,
					openid, 1);
		} catch (ClientProtocolException e) {
			KLog.e(TAG, "loginSinaOAuth ClientProtocolException." + e);
		} catch (IOException e) {
			KLog.e(TAG, "loginSinaOAuth IOException." + e);
		}
		int error_code = -1;
		if (result != null) {
			JSONObject object = JSONParser.parseFromString(result);
			if (object != null) {
				// Set before "data" is checked, so a parsed reply without "ret" returns 0 even
				// when nothing is stored.
				error_code = object.optInt("ret");

				JSONObject data = object.optJSONObject("data");
				if (data != null && data.length() > 0) {
					// Parses the same body a second time. It works only because data was just seen
					// non-empty, and it stores nothing if "data" lacks "user".
					storeLoginSinaOAuthSession(context, result);
				}
			}

		}
		return error_code;
	}

	/**
	 * Same flow as loginSinaOAuth, but it uses type 2, the keys written by storeTXAuthInfo, and
	 * the TX session writer, which sets the TX flag.
	 */
	public static int loginTXOAuth(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences pref = app.getStatePref();
		String access_token = pref.getString("tx_token", null);
		String openid = pref.getString("tx_open_id", null);
		String result = null;
		try {
			result = loginOAuth(CONST.APPSVR.URL_LOGIN_OAUTH2, access_token,
					openid, 2);
		} catch (ClientProtocolException e) {
			KLog.w(TAG, "loginTXOAuth ClientProtocolException." + e);
		} catch (IOException e) {
			KLog.w(TAG, "loginTXOAuth IOException." + e);
		}

		int error_code = -1;
		if (result != null) {
			JSONObject object = JSONParser.parseFromString(result);
			if (object != null) {
				error_code = object.optInt("ret");

				JSONObject data = object.optJSONObject("data");
				if (data != null && data.length() > 0) {
					storeLoginTXOAuthSession(context, result);
				}
			}
		}
		return error_code;
	}
	
	/**
	 * userType 2 reads the Sina token and uid, 3 the TX token and open id. Any other value sends
	 * both as null. These codes differ from the 1/2 that loginOAuth uses.
	 */
	public static int AccountBind(Context context, int userType) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences pref = app.getStatePref();
		String access_token = null;
		String openid = null;
		if (userType == 2) {
			access_token = pref.getString("sina_token", null);
			openid = pref.getString("sina_uid", null);
		}
		if (userType == 3) {
			access_token = pref.getString("tx_token", null);
			openid = pref.getString("tx_open_id", null);
		}
		// Reads the same "session_id" key as SESSION_ID. A device with no session posts a null
		// session id.
		String sessionId = pref.getString("session_id", null);
		String result = null;
		try {
			result = loginBind(CONST.APPSVR.URL_LOGIN_BIND, sessionId,
					access_token, openid, userType);
		} catch (ClientProtocolException e) {
			KLog.w(TAG, "loginBind ClientProtocolException." + e);
		} catch (IOException e) {
			KLog.w(TAG, "loginBind IOException." + e);
		}

		// Stays -1 unless the reply parsed, mirroring the OAuth login methods.
		int error_code = -1;
		if (result != null) {
			JSONObject object = JSONParser.parseFromString(result);
			if (object != null) {
				error_code = object.optInt("ret");

				JSONObject data = object.optJSONObject("data");
				if (data != null && data.length() > 0) {
					// Stored through the bound provider's session writer, which also sets its flag.
					if (userType == 2) {
						storeLoginSinaOAuthSession(context, result);
					} else {
						// Every userType other than 2, including 3 and any unexpected value,
						// reaches the TX writer.
						storeLoginTXOAuthSession(context, result);
					}
				}
			}
		}
		return error_code;
	}
	

	/**
	 * Reads the preference on every call; the static session_id field plays no part here.
	 */
	public static String getSessionId(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();	
		String session_id = app.getStatePref().getString("session_id", null);
		return session_id;
	}

	/**
	 * Once a non-null token is cached, later changes to "sina_token" are not seen for the life of
	 * the process. A null stored value is not cached, so the prefs are read again on the next
	 * call.
	 */
	public static String getAccessToken(Context context) {
		if (access_token != null)
			return access_token;

		MyApplication app = (MyApplication) context.getApplicationContext();
		access_token = app.getStatePref().getString("sina_token", null);
		return access_token;
	}

	/**
	 * Returns the name written by the session writers; login4Verify posts this value.
	 */
	public static String getUserNameEveryTime(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();

		String user_name = app.getStatePref().getString(NAME, null);
		return user_name;
	}

	public static String getSessionIdEveryTime(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();

		String session_id = app.getStatePref().getString(SESSION_ID, null);
		return session_id;
	}

	public static String getUidEveryTime(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		String uid = app.getStatePref().getString(UID, null);
		return uid;
	}

	/**
	 * Reads the favorite prefs, where setFavTempUid writes this key.
	 */
	public static String getFavTempUid(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		String uid = app.getFavoritePref().getString("temp_uid", null);
		return uid;
	}

	public static boolean isK8Login(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();

		boolean hasLogin = app.getServerStatePref().getBoolean(K8_HAS_LOGIN,
				false);
		return hasLogin;
	}

	public static boolean isSinaLogin(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();

		boolean hasLogin = app.getServerStatePref().getBoolean(SINA_HAS_LOGIN,
				false);
		return hasLogin;
	}

	public static boolean isTXLogin(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();

		boolean hasLogin = app.getServerStatePref()
				.getBoolean(TX_HAS_LOGIN, false);
		return hasLogin;
	}

	/**
	 * commit writes synchronously; its boolean result is ignored here and in the other setters.
	 */
	public static void setK8Login(Context context, boolean isLogin) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences _pref = app.getServerStatePref();
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean(K8_HAS_LOGIN, isLogin);
		_editor.commit();
	}

	public static void setSinaLogin(Context context, boolean isLogin) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences _pref = app.getServerStatePref();
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean(SINA_HAS_LOGIN, isLogin);
		_editor.commit();
	}

	public static void setTXLogin(Context context, boolean isLogin) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences _pref = app.getServerStatePref();
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean(TX_HAS_LOGIN, isLogin);
		_editor.commit();
	}

	/**
	 * Posts the session, device id, client 2, client version and network type, and returns true
	 * only for ret 0. It leaves the stored session and the has-login flags in place, so callers
	 * must clear them, for example with setK8Login(context, false).
	 */
	public static boolean logoutK8(Context context) {
		boolean result = false;
		String session_id = LoginManager.getSessionId(context);
		String did = PhoneUtil.Device.getDeviceId();
		String client_ver = PhoneUtil.Client.getClientVersion(context);
		int network = PhoneUtil.Client.getNetwork();
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("session_id", session_id));
		postData.add(new BasicNameValuePair("did", did));
		postData.add(new BasicNameValuePair("client", String.valueOf(2)));
		postData.add(new BasicNameValuePair("client_ver", client_ver));
		postData.add(new BasicNameValuePair("network", String.valueOf(network)));
		try {
			String data = HttpUtility.httpPostString(
					CONST.APPSVR.URL_LOGOUT, postData, null);
			JSONObject jsonobj = JSONParser.parseFromString(data);
			if (!JSONUtils.isEmpty(jsonobj)) {
				int ret = jsonobj.optInt("ret");
				if (ret == 0) {
					result = true;
				}
			}
		} catch (ClientProtocolException e) {
			KLog.w(TAG, "ClientProtocolException", e);
		} catch (IOException e) {
			KLog.w(TAG, "IOException", e);
		}
		return result;
	}

	/**
	 * The caller has already checked that "data" is non-empty. Without a "user" object nothing
	 * is stored. The server's "scount" is stored under s_count. Times
	 * are kept as int, so values beyond int range do not survive optInt.
	 */
	private static void storeLoginSinaOAuthSession(Context context, String json) {
		JSONObject jsonObject = JSONParser.parseFromString(json);
		JSONObject object = jsonObject.optJSONObject("data");
		// optString returns "" when the key is missing, so an empty session id can be stored.
		String session_id = object.optString("session_id");
		JSONObject user = object.optJSONObject("user");
		// Returning here leaves both preference files and the flags untouched.
		if (user == null)
			return;
		String uid = user.optString("uid");
		String name = user.optString("name");
		int badge = user.optInt("badge");
		int gender = user.optInt("gender");
		int s_count = user.optInt("scount");
		int c_time = user.optInt("c_time");
		int m_time = user.optInt("m_time");

		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences pref = app.getStatePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SESSION_ID, session_id);
		editor.putString(UID, uid);
		editor.putString(NAME, name);
		editor.putInt(BADGE, badge);
		editor.putInt(GENDER, gender);
		editor.putInt(S_COUNT, s_count);
		editor.putInt(C_TIME, c_time);
		editor.putInt(M_TIME, m_time);
		editor.commit();

		SharedPreferences _pref = app.getServerStatePref();
		SharedPreferences.Editor _editor = _pref.edit();
		// Sets the K8 and Sina flags together; the TX flag is left as it was.
		_editor.putBoolean(K8_HAS_LOGIN, true);
		_editor.putBoolean(SINA_HAS_LOGIN, true);
		_editor.commit();

	}

	/**
	 * Saves the Sina token and uid from the auth Bundle into the state prefs, with a bind flag and
	 * a timestamp. In the server-state prefs it sets only the Sina flag, so isK8Login keeps its
	 * old value until loginSinaOAuth stores a server session.
	 */
	public static void storeSinaAuthInfo(Context context, Bundle values) {
		String token = values.getString("access_token");
		values.getString("expires_in");
		String uid = values.getString("uid");
		long cur_time = System.currentTimeMillis();

		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences pref = app.getStatePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("sina_bind", true);
		editor.putString("sina_token", token);
		editor.putString("sina_uid", uid);
		editor.putLong("sina_last_update", cur_time);
		editor.commit();
		
		// A second editor on the same prefs gives last_login its own commit. It gets the same
		// timestamp as sina_last_update.
		SharedPreferences.Editor _seditor = pref.edit();
		_seditor.putLong("last_login", cur_time);
		_seditor.commit();	

		SharedPreferences _pref = app.getServerStatePref();
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean(SINA_HAS_LOGIN, true);
		_editor.commit();
	}

	/**
	 * Does the same as storeLoginSinaOAuthSession, except that the second flag it sets is the TX
	 * flag instead of the Sina one.
	 */
	private static void storeLoginTXOAuthSession(Context context, String json) {
		JSONObject jsonObject = JSONParser.parseFromString(json);
		JSONObject object = jsonObject.optJSONObject("data");
		String session_id = object.optString("session_id");
		JSONObject user = object.optJSONObject("user");
		if (user == null)
			return;
		String uid = user.optString("uid");
		String name = user.optString("name");
		int badge = user.optInt("badge");
		int gender = user.optInt("gender");
		int s_count = user.optInt("scount");
		int c_time = user.optInt("c_time");
		int m_time = user.optInt("m_time");

		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences pref = app.getStatePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SESSION_ID, session_id);
		editor.putString(UID, uid);
		editor.putString(NAME, name);
		editor.putInt(BADGE, badge);
		editor.putInt(GENDER, gender);
		editor.putInt(S_COUNT, s_count);
		editor.putInt(C_TIME, c_time);
		editor.putInt(M_TIME, m_time);
		editor.commit();

		SharedPreferences _pref = app.getServerStatePref();
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean(K8_HAS_LOGIN, true);
		_editor.putBoolean(TX_HAS_LOGIN, true);
		_editor.commit();
	}

	/**
	 * Unlike the Sina version it writes no last_login. The expiry is stored as a string, and only
	 * the TX flag is set.
	 */
	public static void storeTXAuthInfo(Context context, WeiboToken token) {

		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences preference = app.getStatePref();
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("tx_bind", true);
		editor.putString("tx_token", token.accessToken);
		// String.valueOf turns the numeric expiry into text, so readers must parse tx_expires
		// back.
		editor.putString("tx_expires", String.valueOf(token.expiresIn));
		editor.putString("tx_open_id", token.openID);
		editor.putLong("tx_last_update", System.currentTimeMillis());
		editor.commit();

		SharedPreferences _pref = app.getServerStatePref();
		SharedPreferences.Editor _editor = _pref.edit();
		_editor.putBoolean(TX_HAS_LOGIN, true);
		_editor.commit();
	}

	/**
	 * Reads sex, name, openid and head straight from "data", with no "user" level. It overwrites
	 * tx_open_id, the value loginTXOAuth and AccountBind post, with the server's openid.
	 */
	private static void storeTXUserInfo(Context context, String json) {
		JSONObject jsonObject = JSONParser.parseFromString(json);
		JSONObject object = jsonObject.optJSONObject("data");
		int sex = object.optInt("sex");
		String name = object.optString("name");
		String openId = object.optString("openid");
		String headUrl = object.optString("head");

		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences pref = app.getStatePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("tx_sex", sex);
		editor.putString("tx_name", name);
		editor.putString("tx_open_id", openId);
		editor.putString("tx_head_url", headUrl);
		editor.commit();
	}

	/**
	 * The server key "tmp_uid" is stored as "temp_uid", which getFavTempUid reads; "ctime" is kept
	 * as an int.
	 */
	public static void setFavTempUid(Context context, JSONObject favObj) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		SharedPreferences pref = app.getFavoritePref();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("temp_uid", favObj.optString("tmp_uid"));
		editor.putInt("ctime", favObj.optInt("ctime"));
		editor.commit();
	}

}
