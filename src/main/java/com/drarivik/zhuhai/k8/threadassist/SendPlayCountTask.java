/*
 * Reports a play to URL_PLAY_COUNT. The constructor captures tsid, chapter, v_type, src_name, cid
 * and video_id, and doInBackground posts them with the uid and device and client details. The
 * result is the server's ret code, or -1 on a caught exception or an empty reply. The class
 * defines no onPostExecute, so it neither shows nor forwards that code.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.os.AsyncTask;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendPlayCountTask extends AsyncTask<Void, Void, Integer> {

    private Context mContext;
    private int mTsid;
    private String mChapter;
    private int mVType;
    private String mSrcName;
    private int mCid;
    private String mVideoId;

    public SendPlayCountTask(Context context, int tsid, String chapter,
            int v_type, String src_name, int cid, String video_id) {
        this.mContext = context;
        this.mTsid = tsid;
        this.mChapter = chapter;
        this.mVType = v_type;
        this.mSrcName = src_name;
        this.mCid = cid;
        this.mVideoId = video_id;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int result = -1;
        String url = CONST.APPSVR.URL_PLAY_COUNT;
        MyApplication app = (MyApplication) this.mContext
                .getApplicationContext();
        // No session_id is sent here, unlike the comment and collect tasks; the uid is an empty
        // string when the preference is unset.
        String uid = app.getStatePref().getString("uid", "");
        String did = PhoneUtil.Device.getDeviceId();
        String client_ver = PhoneUtil.Client
                .getClientVersion(mContext);
        int network = PhoneUtil.Client.getNetwork();
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("uid", uid));
        postData.add(new BasicNameValuePair("tsid", String
                .valueOf(this.mTsid)));
        // chapter, src_name and video_id are posted as given, without conversion.
        postData.add(new BasicNameValuePair("chapter", this.mChapter));
        postData.add(new BasicNameValuePair("did", did));
        // The client field is always posted as 2.
        postData.add(new BasicNameValuePair("client", String.valueOf(2)));
        postData.add(new BasicNameValuePair("client_ver", client_ver));
        postData.add(new BasicNameValuePair("network", String
                .valueOf(network)));
        postData.add(new BasicNameValuePair("v_type", String
                .valueOf(this.mVType)));
        postData.add(new BasicNameValuePair("src_name", this.mSrcName));
        postData.add(new BasicNameValuePair("cid", String
                .valueOf(this.mCid)));
        postData.add(new BasicNameValuePair("video_id", this.mVideoId));
        try {
            String out = HttpUtility.httpPostString(url, postData, null);
            JSONObject json = JSONParser.parseFromString(out);
            // A null or empty parse result leaves result at -1 instead of throwing.
            if (json != null && json.length() > 0) {
                result = json.optInt("ret");
            }
        } catch (ClientProtocolException e) {
            result = -1;
            KLog.e("", e.getMessage(), e);
        } catch (IOException e) {
            result = -1;
            KLog.e("", e.getMessage(), e);
        } catch (NullPointerException e) {
            result = -1;
            KLog.e("", e.getMessage(), e);
        }
        // The code is reachable only through the AsyncTask result, for example get().
        return result;
    }
}
