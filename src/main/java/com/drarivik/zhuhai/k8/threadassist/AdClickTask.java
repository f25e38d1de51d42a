package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.android.common.net.URL;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.ui.HouseAct;
import com.drarivik.zhuhai.k8.ui.MiniBrowser;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdClickTask extends AsyncTask<Void, Object, Void> {
    private static final String TAG = "AdClickTask";

    private Context mContext = null;
    private JSONObject mData = null;

    /**
     * Carries the result from the background step to the UI step; only error_code 0 with host
     * "http" or "tvs" opens anything.
     */
    private class AdItem {
        int error_code = 0;
        String host = "";
        String url = "";
        boolean use_sys_browser = false;
        JSONObject json = null;
        
        public String toString(){
        	return new StringBuilder()
        	.append("{")
        	.append("'error_code': ").append(error_code)
        	.append(", 'host': ").append(host)
        	.append(", 'url': ").append(url)
        	.append(", 'use_sys_browser': ").append(use_sys_browser)
        	.append(", 'json': ").append(json)
        	.append("}")
    		.toString();
        }
    }

    public AdClickTask(Context context, JSONObject data_obj) {
    	KLog.i(TAG, "AdClickTask Construct: " + data_obj);
    	
        mContext = context;
        mData = data_obj;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // optString gives "" when the key is absent, and that matches neither branch below.
        String adUrl = mData.optString("url");

        AdItem adItem = new AdItem();
        
        KLog.i(TAG, "adUrl is: " + adUrl);

        if (adUrl.startsWith("tvs://")) {
            try {
                URL uri = URL.parse(adUrl);
                // A missing tsid or cid becomes an empty string; both are sent as the one-element
                // array [{"tsid":…,"cid":…}].
                String tsid = uri.getParam("tsid", "");
                String cid = uri.getParam("cid", "");

                JSONArray array = new JSONArray();
                JSONObject job = new JSONObject();
                job.put("tsid", tsid);
                job.put("cid", cid);
                array.put(job);

                getOpenHouseData(array, adItem);

            } catch (JSONException e) {
            	adItem.error_code = -1;
            } catch (Exception e) {
            	adItem.error_code = -1;
            }
            
            // The host is set even after a failure; the non-zero error_code then blocks the
            // launch.
            adItem.host = "tvs";

        } else if (adUrl.startsWith("http://") || adUrl.startsWith("https://")) {
        	adItem.error_code = 0;
        	adItem.url = adUrl;
        	adItem.host = "http";
        	// Only sys_browser equal to 1 selects the system browser; an absent key or any other
        	// value uses the in-app MiniBrowser.
        	adItem.use_sys_browser = (mData.optInt("sys_browser", 0) == 1) ? true : false; 
        }

        publishProgress(adItem);
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        AdItem adItem = (AdItem) values[0];
        
        KLog.i(TAG, "onProgressUpdate, adItem: " + adItem);

        if (adItem != null && adItem.error_code == 0) {
            if (adItem.host.equals("http")) {
                Intent intent = null;
                
                if (adItem.use_sys_browser) {
                    // ACTION_VIEW lets the system pick a browser, while the explicit intent below
                    // keeps the page in MiniBrowser with the url as its data.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.url));
                } else {
                    intent = new Intent(mContext, MiniBrowser.class);
                    intent.setData(Uri.parse(adItem.url));
                }

                try {
                    // A failed start, such as no activity able to handle the url, is logged
                    // instead of crashing.
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    KLog.w("", "Exception", e);
                }
            } else if (adItem.host.equals("tvs")) {
                if (adItem.json != null && adItem.json.length() > 0) {
                    openHouse(adItem.json);
                }
            }
        }
    }

    private void openHouse(JSONObject json) {
    	if (json == null || json.length() == 0) {
    		return;
    	}
    	
        // Only the first program in "list" is opened; an empty or missing list opens nothing.
        JSONArray list = json.optJSONArray("list");
        if (list != null && list.length() != 0) {
            JSONObject obj = list.optJSONObject(0);

            final long svrTime = json.optLong("svrtime");
            // diff_time is how far btime lies after server time, and offset_time is how far the
            // server clock is ahead of the device: with svrtime 1000000, btime 1060000 and a
            // device clock of 999000, they are 60000 and 1000.
            final long diff_time = obj.optLong("btime") - svrTime;
            final long offset_time = svrTime - System.currentTimeMillis();

            Intent intent = new Intent(mContext, HouseAct.class);
            intent.putExtra("diff_time", diff_time);
            intent.putExtra("offset_time", offset_time);
            intent.putExtra("obj", obj.toString());

            mContext.startActivity(intent);
        }
    }

    private void getOpenHouseData(JSONArray array, AdItem adItem) {
        String session_id = LoginManager.getSessionId(mContext);
        String client_ver = PhoneUtil.Client.getClientVersion(mContext);
        int network = PhoneUtil.Client.getNetwork();
        String url = URLUtils.getRecentProgramURL(session_id, PhoneUtil.Device.getDeviceId(), client_ver, network, array);

        try {
            String json = HttpUtility.httpGetString(url);
            JSONObject data = JSONParser.parseFromString(json);
            
            // ret becomes the error code, and data is kept only when ret is 0, so any other server
            // code blocks the launch.
            adItem.error_code = data.optInt("ret");
            if (adItem.error_code == 0) {
            	adItem.json = data.optJSONObject("data"); 
            }
        } catch (ClientProtocolException e) {
        	adItem.error_code = -1;
            KLog.w(TAG, "ClientProtocolException", e);
        } catch (IOException e) {
        	adItem.error_code = -1;
            KLog.w(TAG, "IOException", e);
        } catch (NullPointerException npe) {
        	adItem.error_code = -1;
            KLog.w(TAG, "NullPointerException", npe);
        }
    }
}
