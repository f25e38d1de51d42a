/*
 * Posts tsids to the favorite-delete endpoint with the same device and login fields as the add
 * task, then reports ret to an HttpFinishListener on the UI thread. CleanFavoriteTask uses it with
 * a comma-separated list such as 12,34 and deletes local rows only when the listener receives 0.
 * The result goes through publishProgress; the returned value does not reach the listener.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.os.AsyncTask;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.manager.LoginManager;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * @description 删除收藏
 */

public class FavoriteDeleteTask extends AsyncTask<Void, Integer, Integer> {

    private Context mContext;
    private HttpFinishListener  mListener;
    /**
     * May hold one id or a comma-separated list; it is sent unchanged as tsids.
     */
    private String mTsid;

    public FavoriteDeleteTask(Context context, String tsid, HttpFinishListener listener) {
        mContext = context;
        mTsid = tsid;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays -1 on any caught exception or on a null or empty reply; when ret is missing from a
        // non-empty reply, optInt gives 0.
        int ret = -1;

        String url = CONST.APPSVR.URL_FAV_DEL;

        String did = PhoneUtil.Device.getDeviceId();
        String client_ver = PhoneUtil.Client.getClientVersion(mContext);
        int network = PhoneUtil.Client.getNetwork();

        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("did", did));
        // client is always sent as the fixed value 2.
        postData.add(new BasicNameValuePair("client", String.valueOf(2)));
        postData.add(new BasicNameValuePair("client_ver", client_ver));
        postData.add(new BasicNameValuePair("network", String.valueOf(network)));
        postData.add(new BasicNameValuePair("tmp_uid", LoginManager.getFavTempUid(mContext)));
        postData.add(new BasicNameValuePair("session_id", LoginManager.getSessionId(mContext)));
        postData.add(new BasicNameValuePair("tsids", mTsid));
        // Logs the id list before the request, so the log shows what was asked for even when the
        // call fails.
        KLog.i("favoriteDeltask","---mtsid:"+mTsid);
        try {
            String out = HttpUtility.httpPostString(url, postData, null);
            KLog.i("favorite add", "---favorite delete:"+url+" out:"+out);
            JSONObject json = JSONParser.parseFromString(out);
            if(json!=null && json.length()>0)
                ret = json.optInt("ret");
        } catch (ClientProtocolException e) {
            ret = -1;
            KLog.e("", e.getMessage(), e);
        } catch (IOException e) {
            ret = -1;
            KLog.e("", e.getMessage(), e);
        } catch (NullPointerException e) {
            ret = -1;
            KLog.e("", e.getMessage(), e);
        }
        // The listener therefore sees -1 for local failures and the server's own code otherwise.
        publishProgress(ret);
        return ret;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Called without a null check, so a listener must be supplied.
        mListener.onFinish(values[0]);
    }
}
