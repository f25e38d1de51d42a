/*
 * Refreshes server-driven settings in a background AsyncTask and writes them into the
 * application's server-state SharedPreferences. doInBackground runs four steps in a fixed order:
 * fetch the config JSON and store its sections, record the device location, measure the clock
 * offset to the server with SvrTimeAssist, then re-check the stored login session. Each step
 * reaches the same preferences through _getPref, and an "enable" flag there is false while the
 * steps run and true after they finish. The location listener and saveMyLocation share
 * mLocationHasSaved, so the listener writes a location only while none has been saved by either
 * path.
 */
package com.drarivik.zhuhai.k8.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.drarivik.android.common.application.AppInfo;
import com.drarivik.android.common.hash.CRC32;
import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.KLocationManager;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.model.KLocation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance runs once, as AsyncTask allows; all real work happens in doInBackground, and the
 * pre- and post-execute hooks only log.
 */
public class PullStateTask extends AsyncTask<Void, Void, Void> {

	// member


	private Context mContext;



	/**
	 * Set by whichever path first stores a location: saveMyLocation on a direct result, or the
	 * listener on a callback. Once true, later listener callbacks no longer overwrite
	 * "my_location".
	 */
	private boolean mLocationHasSaved = false;
	/**
	 * Receives location results requested in saveMyLocation; a null location is only logged and
	 * leaves any stored value untouched.
	 */
	private final KLocationManager.OnLocationListener mListener = new KLocationManager.OnLocationListener() {
		@Override
		public void onLocation(KLocation location, String provider) {
			if (location != null) {
				// Only the first non-null result is stored. For example, if getLocation returned a
				// location directly, the flag is already true and this callback writes nothing.
				if (!mLocationHasSaved) {
					SharedPreferences pref = _getPref();
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("my_location", location.toString());				

					editor.commit();

					mLocationHasSaved = true;

					KLog.i("SVRState", "my_location: " + location.toString());
				}
			}			
			else {
				KLog.i("SVRState", "my_location: not found");						
			}
		}
	};

	public PullStateTask(Context context)
	{
		mContext = context;
	}	

	// override - AsyncTask

	@Override
	protected void onPreExecute() {
		KLog.i("SVRState", "PullStateTask.onPreExecute()");				

	}

	/**
	 * Return values of the four steps are not used to skip later steps; each runs even when an
	 * earlier one failed.
	 */
	@Override
	protected Void doInBackground(Void... params) {
	
		KLog.i("SVRState", "PullStateTask.doInBackground()");

		// init
		SharedPreferences pref = _getPref();
		SharedPreferences.Editor editor = pref.edit();
		// Cleared and committed before any network work, so "enable" stays false for the whole
		// refresh and is set true again only after the last step.
		editor.putBoolean("enable", false);
		editor.commit();
		
		// step - 1. obtain svr config
		saveSvrConfig();

		// step - 2. prepare looper (once per pool thread) for the location request
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		KLog.i("SVRState", "PullStateTask.doInBackground()--MyLocation");
		saveMyLocation();

		// step - 3. offset between local system and server
		//  all time of store in SP all use server time
		KLog.i("SVRState", "PullStateTask.doInBackground()--TimeOffset");
		saveTimeOffset();

		// step - 4. judge if has login
		KLog.i("SVRState", "PullStateTask.doInBackground()--LoginState");
		int error_code = judgeHasLogin();

		KLog.i("SVRState", "PullStateTask return : " + error_code);
		// The same editor is reused here; only "enable" is put again, and the commit writes it
		// back as true.
		editor.putBoolean("enable", true);
		editor.commit();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		KLog.i("SVRState", "PullStateTask.onPostExecute()");		
		
	}

	// function - save
	private int saveSvrConfig()
	{
		// Result codes: -1 for a network exception, -2 for an empty or unparsable response or
		// missing "data", the server's "ret" if it is non-zero, otherwise whatever _saveVideoJars
		// returns.
		int error_code = 0;

		do {
			String response = null;
			String url = CONST.APPSVR.URL_CONFIG;
			// retry -- when failed
			int retry_count = 0;			
			JSONObject json = null;

			// Up to five attempts in total: after each failure it sleeps 500 ms and increments
			// retry_count, breaking once the count reaches 5.
			do {
				error_code = 0;
				try {
					response = HttpUtility.httpGetString(url);
				} catch (ClientProtocolException e) {
					error_code = -1;
				} catch (IOException e) {
					error_code = -1;
				}			

				if (error_code == 0) {
					json = JSONParser.parseFromString(response);
					// A non-null, non-empty JSON object is required before "ret" is read; optInt
					// yields 0 when "ret" is absent, which counts as success.
					if (json == null || json.length() == 0) {
						error_code = -2;
					}
					else {
						error_code = json.optInt("ret");
					}
				}

				if (error_code == 0) {
					break;
				}

				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}

				retry_count += 1;
				if (retry_count >= 5) {
					break;
				}

			} while (true);

			// If every attempt failed, json may be null, so the section parsing below is skipped
			// entirely.
			if (error_code != 0) {
				break;
			}

			do {
				// Each section saver receives the matching sub-object, possibly null, and handles
				// a missing section itself by returning an error without writing.
				JSONObject data = json.optJSONObject("data");
				if (data == null || data.length() == 0) {
					error_code = -2;
				}
				if (error_code != 0) {
					break;
				}

				// only the video jars result decides the returned code
				JSONObject imgsvr = data.optJSONObject("imgsvr");
				_saveImgSvrState(imgsvr);

				JSONObject ver = data.optJSONObject("ver");
				_saveUpdateState(ver);

				JSONObject appsvr = data.optJSONObject("appsvr");
				_saveAppSvrState(appsvr);

				JSONObject video_scripts = data.optJSONObject("video_scripts");
				_saveVideoScripts(video_scripts);

				JSONObject wechat_qr = data.optJSONObject("wechat_qr");
				_saveWechatQR(wechat_qr);

				JSONObject video_jars = data.optJSONObject("video_jars");
				error_code = _saveVideoJars(video_jars);

			} while (false);

			break;
		} while (false);

		return error_code;

	}

	/**
	 * Stores the image-server ranges in units of the interval. Example: left 3600, right 1800,
	 * infinite_snapshot 7200 with interval 60 give 60, 30 and 120.
	 */
	private int _saveImgSvrState(JSONObject imgsvr)
	{
		int error_code = 0;

		do {
			JSONObject select_range = (imgsvr == null) ? null : imgsvr.optJSONObject("select_range");
			if (select_range == null || select_range.length() <= 0 ) {

				error_code = -2;
				break;
			}		


			int interval = select_range.optInt("interval");
			// Checked first because every stored range is divided by the interval; a missing
			// "interval" reads as 0 and would otherwise divide by zero.
			if (interval == 0) {
				error_code = -2;
				break;
			}

			// Read with optInt and widened to long; a missing key gives 0, so the stored range
			// becomes 0.
			long leftValue = select_range.optInt("left");

			long rightValue = select_range.optInt("right");

			long infinite_snapshot = select_range.optLong("infinite_snapshot");

			SharedPreferences pref = _getPref();
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("imgsvr_max_left_range", (int)(leftValue / interval));
			editor.putInt("imgsvr_max_right_range", (int)(rightValue / interval));
			editor.putInt("imgsvr_interval", interval);
			editor.putInt("infinite_snapshot_range", (int)(infinite_snapshot / interval));
			editor.commit();

		} while (false);

		return error_code;
	}

	/**
	 * Compares the server's build and minimum versions against the installed versionCode. Example:
	 * installed 10, build_ver 12, min_ver 11 stores update_enable and update_force as true and
	 * broadcasts with update_force true.
	 */
	private int _saveUpdateState(JSONObject version)
	{
		int error_code = 0;
		boolean bNeedNotifyUpgrade = false;
		boolean bNeedForceUpgrade = false;

		do {
			JSONObject ver_android = (version == null) ? null : version.optJSONObject("android");
			if (ver_android == null || ver_android.length() <= 0 ) {
				error_code = -2;
				KLog.i("SVRState", "update_config: not obtain");

				break;
			}		

			String last_verion = ver_android.optString("last_ver");

			int min_verion = ver_android.optInt("min_ver");
			int build_verion = ver_android.optInt("build_ver");

			String update_url = ver_android.optString("upd_url");

			String summery = ver_android.optString("ver_text");
			String crc = ver_android.optString("update_crc");


			// versionCode is the app's own build number; both comparisons below use it as an
			// integer against the server values.
			int versionCode = AppInfo.getInstance(mContext).versionCode();

			SharedPreferences pref = _getPref();
			SharedPreferences.Editor editor = pref.edit();

			// update
			if (build_verion > versionCode) {
				editor.putBoolean("update_enable", true);
				bNeedNotifyUpgrade = true;

				KLog.i("SVRState", "update_enable: true");				
			}
			else {
				editor.putBoolean("update_enable", false);	

				KLog.i("SVRState", "update_enable: false");				
			}

			// force
			if (versionCode < min_verion) {
				editor.putBoolean("update_force", true);
				bNeedForceUpgrade = true;

				KLog.i("SVRState", "update_force: true");				
			}
			else {
				editor.putBoolean("update_force", false);

				KLog.i("SVRState", "update_force: false");				

			}

			// URL, summary, last version and CRC are stored whether or not an update is available;
			// optString gives empty strings for absent keys.
			editor.putString("update_url", update_url);
			editor.putString("update_summary", summery);
			editor.putString("update_last_version", last_verion);
			editor.putString("update_crc", crc);

			editor.commit();

		} while (false);

		// The broadcast is sent only when a newer build exists, and only to receivers holding the
		// RECEIVE_UPGRADE_STATE permission.
		if (bNeedNotifyUpgrade) {
			// send notify
			Intent intent = new Intent(CONST.ACTION.RADIATE_UPGRADE_STATE);
			intent.putExtra("update_force", bNeedForceUpgrade);

			mContext.sendBroadcast(intent, CONST.PERMISSION.RECEIVE_UPGRADE_STATE);

		}

		return error_code;
	}

	/**
	 * Stores app-server limits with defaults for absent keys: 50 for max_msg_size, 0 for liveable,
	 * and 21 days expressed in seconds (1,814,400) for the reminder time.
	 */
	private int _saveAppSvrState(JSONObject appsvr)
	{
		int error_code = 0;

		do {
			if (appsvr == null || appsvr.length() <= 0 ) {

				error_code = -2;
				break;
			}		

			int max_msg_size = appsvr.optInt("max_msg_size", 50);	

			int liveable = appsvr.optInt("liveable", 0);

			long recent_unused_time = appsvr.optLong("local_notifi_time", 21 * 24 * 60 * 60L);

			String recent_unused_remind = appsvr.optString("local_notifi_text");
			// A blank or whitespace-only server text is replaced by the bundled
			// recent_unused_remind string resource.
			if (recent_unused_remind == null || recent_unused_remind.trim().length() == 0) {
				recent_unused_remind = mContext.getString(R.string.recent_unused_remind);
			}

			SharedPreferences pref = _getPref();
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("max_msg_size", max_msg_size);
			editor.putInt("liveable", liveable);	
			editor.putLong("recent_unused_time", recent_unused_time);
			editor.putString("recent_unused_remind", recent_unused_remind);

			editor.commit();

			KLog.i("SVRState", "max_msg_size: " + max_msg_size);
			KLog.i("SVRState", "liveable: " + liveable);
			KLog.i("SVRState", "recent_unused_time: " + recent_unused_time);
			KLog.i("SVRState", "recent_unused_remind: " + recent_unused_remind);

		} while (false);

		return error_code;
	}

	// 需要校验js的内容是否正常，（crc校验），如果正常则写入sp
	private int _saveVideoScripts(JSONObject videoScripts)
	{

		int error_code = 0;

		do {
			if (videoScripts == null || videoScripts.length() <= 0 ) {
				error_code = -2;
				break;
			}		

			JSONObject videoScripts_android = videoScripts.optJSONObject("android");
			if (videoScripts_android == null  || videoScripts_android.length() <= 0) {
				error_code = -2;
				break;
			}

			String targetCrc = videoScripts_android.optString("crc3");
			String url = videoScripts_android.optString("url3");

			int min_verion = videoScripts_android.optInt("min_ver");			

			SharedPreferences pref = _getPref();

			boolean downloadSuccess = false;
			int retryCount = 0;

			// At most five passes (retryCount 0 through 4); a pass that finds the file already
			// current ends the loop without a download.
			while (!downloadSuccess && retryCount <= 4) {
				try {
					File f = new File(mContext.getDir("scripts", Context.MODE_PRIVATE), "video_scripts.js");

					// whether need download js file
					boolean isNeedDownloadJs = true;

					do {
						// 若不存在文件，则下载js文件
						if (!f.exists() || f.length() == 0) {
							isNeedDownloadJs = true;
							break;
						}

						// 校验crc
						String crc = pref.getString("video_scripts_file_crc", "");
						// The comparison is against the CRC recorded after the last verified
						// download, not a fresh hash of the file, and ignores letter case.
						boolean bCrcCheckOk = crc.equalsIgnoreCase(targetCrc);

						// 若校验成功，不需要更新js文件
						if (bCrcCheckOk) {
							isNeedDownloadJs = false;
							break;
						}	

					} while (false);

					if (isNeedDownloadJs) {
						// 下载js
						String jsData = HttpUtility.httpGetString(url);
						// An empty or null body counts as one failed attempt and nothing is
						// written to the file.
						if ((jsData == null) || (jsData.length() <= 0)) {
							retryCount++;
							continue;
						}	

						// 写js
						FileWriter fw = new FileWriter(f);
						fw.write(jsData);
						fw.flush();
						fw.close();		

						// 校验crc
						String crc = CRC32.genCrcFromFile(f);
						boolean bCrcCheckOk = crc.equalsIgnoreCase(targetCrc);

						if (bCrcCheckOk) {
							downloadSuccess = true;

							// Metadata is committed only after a CRC match; a mismatch leaves the
							// previous preference values and retries.
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("video_scripts_target_crc", targetCrc);
							editor.putString("video_scripts_url", url);
							editor.putInt("video_scripts_ver", min_verion);
							editor.putString("video_scripts_file_crc", crc);
							editor.putLong("video_scripts_latest_time", System.currentTimeMillis());
							editor.commit();							

						} else {
							retryCount++;
						}							
					}
					else {
						downloadSuccess = true;
					}

				} catch (ClientProtocolException e) {
					KLog.i("SVRState", "download js fail!", e);
					retryCount++;
					error_code = -3;
				} catch (IOException e) {
					KLog.i("SVRState", "download js fail!", e);
					retryCount++;
					error_code = -3;
				}
			}
		} while (false);

		return error_code;
	}
	/**
	 * 
	 * @param videoJars same as SP
	 * @return 0 on success or when no config is given, -1 when the "android2" list is missing or empty
	 * <pre> {
          "android2": [
             {
                "website": "youku",
                "version": 1505532484,
                "crc": "55cea6cc",
                "jar_url": "..."
             },
             {
                "website": "pptv",
                "version": 1505582803,
                "crc": "46f6508f",
                "jar_url": "..."
             }
          ]
       }</pre>
	 */
	private int _saveVideoJars(JSONObject videoJars)
	{
		int error_code = 0;
		do {
			// A missing or empty config returns 0 and leaves earlier jar entries in the
			// preferences untouched.
			if (videoJars == null || videoJars.length() <= 0 ) {
				break;
			}		

			JSONArray videoJars_android = videoJars.optJSONArray("android2");
			if (videoJars_android == null  || videoJars_android.length() == 0) {
				error_code = -1;
				break;
			}
			int length = videoJars_android.length();
			// Null or empty array entries are skipped; the rest are written under keys built from
			// the website name.
			for(int i = 0; i < length; i++) {
				JSONObject jar_obj = videoJars_android.optJSONObject(i);
				if (jar_obj == null || jar_obj.length() == 0)
					continue;
				String targetCrc = jar_obj.optString("crc");
				String url = jar_obj.optString("jar_url");
				String website = jar_obj.optString("website");
				int min_verion = jar_obj.optInt("version");			

				SharedPreferences pref = _getPref();
				SharedPreferences.Editor editor = pref.edit();
				// For website "youku" this gives keys video_youku_jar_target_crc,
				// video_youku_jar_url and video_youku_jar_ver; a repeated website overwrites the
				// earlier entry.
				editor.putString(String.format("video_%s_jar_target_crc", website), targetCrc);
				editor.putString(String.format("video_%s_jar_url", website), url);
				editor.putInt(String.format("video_%s_jar_ver", website), min_verion);
				editor.commit();
			}
		} while(false);
		return error_code;
	}

	
	/**
	 * Stores the "android" string of the QR section, or an empty string if that key is absent; a
	 * missing section returns -1 and writes nothing.
	 */
	private int _saveWechatQR(JSONObject wechat_qr) {
		int result_code = 0;
		do{
			if (wechat_qr == null || wechat_qr.length() == 0) {
				result_code = -1;
				break;
			}
			SharedPreferences pref = _getPref();
			SharedPreferences.Editor _editor = pref.edit();
			_editor.putString("wechat_qr", wechat_qr.optString("android"));
			_editor.commit();
		}while (false);
		return result_code;
	}

	/**
	 * Always returns 0; a null direct result is not an error because the listener may still store
	 * a location later.
	 */
	private int saveMyLocation()
	{
		int error_code = 0;

		do {
			// The listener is passed to getLocation, so later callbacks arrive through mListener
			// on this task's shared flag.
			final KLocationManager locationMgr = new KLocationManager(mContext);
			KLocation location = locationMgr.getLocation(mListener);

			if (location != null) {
				SharedPreferences pref = _getPref();
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("my_location", location.toString());				

				editor.commit();

				mLocationHasSaved = true;
			}

			KLog.i("SVRState", "my_location: " + (location == null ? "" : location.toString()));				

		} while (false);

		return error_code;
	}

	/**
	 * Returns the code from SvrTimeAssist; on failure nothing is written and the logged values are
	 * those left in the unfilled holders.
	 */
	private int saveTimeOffset()
	{
		int error_code = 0;
		do{			
			SvrTimeAssist assist = new SvrTimeAssist();
			CONST.LongEx svrtime_offset = new CONST.LongEx();
			CONST.LongEx network_delay = new CONST.LongEx();
			error_code = assist.obtainSvrTime(svrtime_offset, network_delay);
			if (error_code == 0) {
				SharedPreferences pref = _getPref();
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("network_delay_time", network_delay.value);
				// server_offset_time is the server time minus local time in milliseconds, so later
				// code can convert local times to server times.
				editor.putLong("server_offset_time", svrtime_offset.value);
				editor.commit();				
			}
			KLog.i("SVRState", "network_delay_time: " + network_delay.value);		
			KLog.i("SVRState", "server_offset_time: " + svrtime_offset.value);		
		}while (false);
		
		return error_code;
	}

	/**
	 * Always returns 0; the outcome is only the has_login_k8 preference.
	 */
	private int judgeHasLogin()
	{
		int error_code = 0;

		String session_id = LoginManager.getSessionId(mContext);
		SharedPreferences svr_pref = _getPref();
		SharedPreferences.Editor editor = svr_pref.edit();

		do {

			// judge k8 session is available
			if (session_id != null && LoginManager.isK8Login(mContext)) {
				LoginManager.LoginResult lr = LoginManager.login4Session(mContext);
				KLog.e("login", "judgeHasLogin  lr:" + lr.Error_Code());
				// An error code of -1 puts nothing, so the previously stored has_login_k8 value
				// survives a network failure.
				if(lr.Error_Code() == -1){ // 网络出错
					// keep the stored login state
				}else{
					if ( lr.IsVerify()) {
						// refresh the third-party session
						if (LoginManager.isSinaLogin(mContext)) {
							LoginManager.loginSinaOAuth(mContext);
						}
						else if (LoginManager.isTXLogin(mContext)) {
							LoginManager.loginTXOAuth(mContext);
						}
						editor.putBoolean("has_login_k8", true);
					} else {
						editor.putBoolean("has_login_k8", false);
					}
				}

			} else {
				editor.putBoolean("has_login_k8", false);
			}

		} while (false);

		// write to sp
		editor.commit();

		return error_code;
	}

	/**
	 * Every read and write in this class goes through this one preferences instance; the
	 * application context must be a MyApplication or the cast throws.
	 */
	private SharedPreferences _getPref()
	{
		MyApplication app = (MyApplication) mContext.getApplicationContext();
		SharedPreferences pref = app.getServerStatePref();
		return pref;
	}

	/**
	 * Estimates the server clock offset and network delay from repeated timestamp requests.
	 */
	static public class SvrTimeAssist
	{

		/**
		 * Gathers five successful samples, each offset taken against the request's midpoint.
		 * Example: start 1000, end 1100, svr_time 5050 gives delay 50 and offset (5050-1000)-50 =
		 * 4000. More than ten consecutive failures stop the loop with a non-zero code and discard
		 * all samples, leaving both holders unchanged.
		 */
		public int obtainSvrTime(CONST.LongEx svrtime_offset, CONST.LongEx network_delay)
		{
			int error_code = 0;

			// init
			List<Long> arr_network_delay = new ArrayList<Long>();			
			List<Long> arr_svrtime_offset = new ArrayList<Long>();

			int loop = 1;
			int retry = 0;

			int max_retry = 10;


			do {

				if (loop > 5) {
					break;
				}

				// request server time
				long start_time = System.currentTimeMillis();

				CONST.LongEx svr_time = new CONST.LongEx();
				error_code = _checkSvrtime(CONST.APPSVR.URL_CHECK_SVRTIME, svr_time);
				if (error_code != 0) {					
					retry ++;
					if (retry > max_retry) {
						break;
					}

					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}

					continue;
				}

				// The retry count resets after each success, so the limit of ten applies only to
				// failures in a row.
				retry = 0;

				long end_time = System.currentTimeMillis();
				// all through-out time as network-delay
				long _network_delay = (end_time - start_time) / 2; // ms
				arr_network_delay.add(_network_delay);

				// svr-time is the middle time during through
				Long _svrtime_offset = (svr_time.value - start_time) - _network_delay; // ms
				arr_svrtime_offset.add(_svrtime_offset);


				loop++;
			} while (true);
			// store averaged results
			if (error_code == 0 ) {
				network_delay.value = _average(arr_network_delay);
				svrtime_offset.value = _average(arr_svrtime_offset);
			}

			return error_code;
		}

		/**
		 * Returns -1 on a network exception, the server's non-zero "ret" when present, -2 for an
		 * empty response or empty "data", and 0 after writing svr_time into the holder.
		 */
		private int _checkSvrtime(
				String url,
				CONST.LongEx svrtime
				)
		{
			int result_code = -2;
			int error_code = 0;

			String response = null;				

			try {
				response = HttpUtility.httpGetString(url);

				do {

					JSONObject json = JSONParser.parseFromString(response);
					if (json == null || json.length() == 0) {
						break;
					}

					error_code = json.optInt("ret");
					if (error_code != 0) {
						result_code = error_code;
						break;
					}					
					JSONObject data = json.optJSONObject("data");
					if (data == null || data.length() == 0) {
						break;
					}					
					svrtime.value = data.optLong("svr_time");

					result_code = error_code;

				} while (false);

			} catch (ClientProtocolException e) {
				KLog.d("", "_checkSvrtime() ClientProtocolException. " + e);
				result_code = -1;
			} catch (IOException e) {
				KLog.d("", "_checkSvrtime() IOException. " + e);
				result_code = -1;
			}			

			return result_code;
		}	


		// averages the values; with more than two, the smallest and largest are dropped
		private long _average(List<Long> arr)
		{
			// An empty or null list yields 0.
			long net_delay = 0;
			do {
				if (arr == null || arr.size() == 0) {
					break;
				}
				if (arr.size() == 1) {
					net_delay = arr.get(0);
				}
				else if (arr.size() == 2) {
					net_delay = (arr.get(0) + arr.get(1)) / 2;
				}
				else {
					// Sorting in place reorders the caller's list; the loop then adds only
					// positions 2 through size-1 in its 1-based count, dropping the extremes.
					// Example: [10, 20, 30, 40] sums 20 and 30 to give 50 / 2 = 25.
					Collections.sort(arr);
					long total = 0;
					int i = 1;
					for (Long th : arr) {
						if (i > 1 && i < arr.size()) {
							total += th;	
						}
						i++;
					}
					net_delay = (total / (arr.size() - 2));
				}
			} while (false);
			return net_delay;
		}

	}

}
