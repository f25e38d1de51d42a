/*
 * Runs a background state pull and an hourly ad-config fetch for whoever binds StateService. run
 * starts a fresh PullStateTask and the timer, pause cancels only the timer, resume restarts it,
 * and stop cancels the task, the timer and the timer task. The timer task requests the ad URL and
 * writes the returned ad data and its four timing values into AdvertisePref.
 */
package com.drarivik.zhuhai.k8.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Binder;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;
import com.drarivik.zhuhai.k8.wkprefmgr.AdvertisePref;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class StateBinder extends Binder {
	private Context mContext;
	private PullStateTask mTask;
	private Timer mAdTimer;
	private TimerTask mAdTimerTask;

	public StateBinder(Context cxt) {
		mContext = cxt;
	}
	
	/**
	 * A still-running earlier task is cancelled first so only one pull runs at a time; then the
	 * timer is restarted.
	 */
	public int run() {
		KLog.i("SVRState", "StateBinder.run()");
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}

		mTask = new PullStateTask(mContext);
		mTask.execute();
		
		launchTimer();
		return 0;
	}

	public int resume() {
		launchTimer();
	    return 0;
	}

	/**
	 * Only the ad timer is cancelled and the pull task is left alone; resume builds a new timer.
	 */
	public int pause() {
		if (mAdTimer != null) {
			mAdTimer.cancel();
			mAdTimer.purge();
		}
	    return 0;
	}

	public int stop() {
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
        
        if (mAdTimer != null) {
            mAdTimer.cancel();
            mAdTimer.purge();
        }
        
        if (mAdTimerTask != null) {
            mAdTimerTask.cancel();
        }
	    return 0;
	}

	/**
	 * A cancelled Timer or TimerTask cannot be scheduled again, so each launch cancels the old
	 * ones and builds new objects. Delay 0 and period 1000*60*60 = 3,600,000 ms mean a first fetch
	 * at once, then hourly.
	 */
	private void launchTimer() {
	        if (mAdTimer != null) {
	            mAdTimer.cancel();
	            mAdTimer.purge();
	        }
	        
	        if (mAdTimerTask != null) {
	            mAdTimerTask.cancel();
	        }
	        
	        mAdTimer = new Timer();
	        mAdTimerTask = new AdTimerTask();
	        mAdTimer.schedule(mAdTimerTask, 0L, 1000 * 60 * 60L);
	}
	
    private class AdTimerTask extends TimerTask {

        @Override
        public void run() {
            String session_id = LoginManager.getSessionId(mContext);
            String client_ver = PhoneUtil.Client.getClientVersion(mContext);
            String deviceId = PhoneUtil.Device.getDeviceId();
            int network = PhoneUtil.Client.getNetwork();
            String adURL = URLUtils.getAdURL(session_id, deviceId, client_ver, network);
            
            try {
                String json = HttpUtility.httpGetString(adURL);
                // An empty body or unparsable JSON leaves the stored ad data untouched.
                if (json == null || 0 == json.length()) {
                    return;
                }
                
                JSONObject jsonObject = JSONParser.parseFromString(json);
                if (jsonObject == null || 0 == jsonObject.length()) {
                    return;
                }
                
                int ret = jsonObject.optInt("ret");
                // Only ret 0 changes AdvertisePref. With no data it clears the stored ad and
                // zeroes all four values; optInt stores 0 for any missing value.
                if (ret == 0) {
                    JSONObject obj = jsonObject.optJSONObject("data");
                    if (obj == null || obj.length() == 0) {
                        AdvertisePref.storeLatestAdData(null);
                        AdvertisePref.storeIntervalTime(0);
                        AdvertisePref.storeHideTime(0);
                        AdvertisePref.storeCloseCount(0);
                        AdvertisePref.storeKeepTime(0);
                    } else {
                        AdvertisePref.storeLatestAdData(obj.toString());
                        int interval_time = obj.optInt("interval_time");
                        int hide_time = obj.optInt("hide_time");
                        int close_count = obj.optInt("close_count");
                        int keep_time = obj.optInt("keep_time");
                        
                        AdvertisePref.storeIntervalTime(interval_time);
                        AdvertisePref.storeHideTime(hide_time);
                        AdvertisePref.storeCloseCount(close_count);
                        AdvertisePref.storeKeepTime(keep_time);
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
}
