/*
 * Posts a list of show ids to the server's favorite-add endpoint and passes the resulting ret code
 * to an HttpFinishListener on the UI thread. Device id, client version, network type, the
 * temporary favorites uid and the session id are read from PhoneUtil and LoginManager at request
 * time. The code is both published as progress and returned, but only the progress path reaches
 * the listener.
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
 * @description 增加收藏
 */

public class FavoriteAddTask extends AsyncTask<Void, Integer, Integer> {

    private Context mContext;
    private HttpFinishListener  mListener;
    /**
     * Posted unchanged as tsids, so its format is set by the caller.
     */
    private String mTsid;

    public FavoriteAddTask(Context context, String tsid, HttpFinishListener listener) {
        mContext = context;
        mTsid = tsid;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays -1 on an exception or on a null or empty reply; a reply without ret yields 0
        // through optInt.
        int ret = -1;

        String url = CONST.APPSVR.URL_FAV_ADD;

        String did = PhoneUtil.Device.getDeviceId();
        String client_ver = PhoneUtil.Client.getClientVersion(mContext);
        int network = PhoneUtil.Client.getNetwork();

        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("did", did));
        // client is always the fixed value 2, the same as in the other posting tasks.
        postData.add(new BasicNameValuePair("client", String.valueOf(2)));
        postData.add(new BasicNameValuePair("client_ver", client_ver));
        postData.add(new BasicNameValuePair("network", String.valueOf(network)));
        postData.add(new BasicNameValuePair("tmp_uid", LoginManager.getFavTempUid(mContext)));
        postData.add(new BasicNameValuePair("session_id", LoginManager.getSessionId(mContext)));
        postData.add(new BasicNameValuePair("tsids", mTsid));

        try {
            String out = HttpUtility.httpPostString(url, postData, null);
            // Logs the endpoint together with the raw reply before parsing.
            KLog.i("favorite add", "---url:"+url+"favorite add:"+out);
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
        // publishProgress moves ret to the UI thread for onProgressUpdate.
        publishProgress(ret);
        return ret;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Called without a null check, so a listener is required.
        mListener.onFinish(values[0]);
    }
}
