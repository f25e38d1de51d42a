/*
 * Posts the device id with client, network and session details to the did2sid endpoint on a
 * background pool and saves the returned data as a temporary uid through LoginManager. One variant
 * retries quietly, the other makes one attempt and reports the outcome to a listener. Both share
 * request(), which returns null on any failure.
 */
package com.drarivik.zhuhai.k8.utils;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.threadassist.HttpFinishListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PushUtil {

	/**
	 * Shared by both variants, so at most two posts run at once and further submissions queue.
	 */
	private static final ExecutorService mExecutor = Executors
			.newFixedThreadPool(2);

	public static void post_did_and_uid() {
		mExecutor.submit(new Runnable() {
			public void run() {
				int post_count = 0;
				// The post-increment test runs the body for counts 0 to 4, giving up to five
				// attempts with a 5-second sleep after each empty response, about 25 seconds in
				// the worst case.
				while (post_count++ < 5) {
					String json_result = request();
					if (json_result != null
							&& !json_result.equalsIgnoreCase("")) {
						JSONObject jsonObj = JSONParser
								.parseFromString(json_result);
						try {
							if (!JSONUtils.isEmpty(jsonObj)
									&& jsonObj.getInt("ret") == 0) {
								JSONObject data_jb = (JSONObject) jsonObj.get("data");
								if (!JSONUtils.isEmpty(data_jb)) {
									LoginManager.setFavTempUid(		//存储did2sid返回的uid
													MyApplication.Instance(),
													data_jb);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Any non-empty response ends the retries, even when ret is not 0 or
						// parsing fails.
						break;
					} else {
						sleep(5);
						continue;
					}
				}
			}
		});
		return;
	}

	/**
	 * Makes a single attempt with no sleep, and the listener is called on the pool thread rather
	 * than the caller's.
	 */
	public static void post_did_and_uid(final HttpFinishListener listener) {
		mExecutor.submit(new Runnable() {
			public void run() {
				int post_count = 0;
				while (post_count++ < 1) {
					String json_result = request();
					if (json_result != null
							&& !json_result.equalsIgnoreCase("")) {
						JSONObject jsonObj = JSONParser
								.parseFromString(json_result);
						try {
							if (!JSONUtils.isEmpty(jsonObj)
									&& jsonObj.getInt("ret") == 0) {
								JSONObject data_jb = (JSONObject) jsonObj
										.get("data");
								if (!JSONUtils.isEmpty(data_jb)) {
									LoginManager.setFavTempUid(
											MyApplication.Instance(), data_jb);
								}

								// 0 is reported only when ret is 0; the uid is saved first, but
								// only if data is non-empty.
								listener.onFinish(0);
								
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						continue;
					}
				}

				// Reached after an empty response, a non-zero ret or a JSONException.
				listener.onFinish(-1);
			}
		});
		return;
	}
	
	/**
	 * Every exception is swallowed, so null means the post failed and callers treat it like an
	 * empty reply.
	 */
	private static String request(){
		String json_result = null;
		try {
			String url = CONST.APPSVR.URL_PUSH_DID2SID;

			String did = PhoneUtil.Device.getDeviceId();
			String client_ver = PhoneUtil.Client.getClientVersion(MyApplication.Instance());
			int network = PhoneUtil.Client.getNetwork();
			
			List<NameValuePair> postData = new ArrayList<NameValuePair>();
			postData.add(new BasicNameValuePair("did", did));
			postData.add(new BasicNameValuePair("client", String
					.valueOf(2)));
			postData.add(new BasicNameValuePair("client_ver", client_ver));
			postData.add(new BasicNameValuePair("network", String
					.valueOf(network)));
			postData.add(new BasicNameValuePair("session_id", LoginManager
					.getSessionId(MyApplication.Instance())));
			json_result = HttpUtility.httpPostString(url, postData, null);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		
		return json_result;
	}
	
	/**
	 * Converts seconds to milliseconds; an interruption only cuts the wait short.
	 */
	private static void sleep(int sec){
		try {
			Thread.sleep(sec * 1000);
		} catch (Exception e) {
		}
	}
}
