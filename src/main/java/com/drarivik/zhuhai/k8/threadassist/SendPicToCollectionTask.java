/*
 * Posts a request to collect a picture: the channel id, tsid and picture id plus the session, uid
 * and device and client details. It reports to a Handler with message what 3 before the request
 * and what 4 carrying the Integer result after it. The result is the server's ret, or -1 when the
 * reply is empty or the request throws one of the caught exceptions. onPostExecute also turns that
 * code into a toast or the account-binding screen.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.ui.AccountBindAct;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendPicToCollectionTask extends
        AsyncTask<Void, Void, Integer> {
    private Context mContext;
    private Handler mHandler;
    private Toast mToast;
    private int mCid;
    private int mTsid;
    private String mPic;

    public SendPicToCollectionTask(Context context, int cid, int tsid,
            String pic, Handler handler) {
        this.mContext = context;
        this.mPic = pic;
        this.mCid = cid;
        this.mTsid = tsid;
        this.mHandler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Sent on the UI thread before doInBackground starts; the handler must be non-null, and
        // what it does with 3 lies in its own code.
        this.mHandler.sendEmptyMessage(3);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays -1 when the reply parses to null or to an empty object.
        int result = -1;
        String url = CONST.APPSVR.URL_IMG_COLLECT;
        MyApplication app = (MyApplication) this.mContext
                .getApplicationContext();
        SharedPreferences pref = app.getStatePref();
        String session_id = pref.getString("session_id", "");
        String uid = pref.getString("uid", "");
        String did = PhoneUtil.Device.getDeviceId();
        String client_ver = PhoneUtil.Client
                .getClientVersion(mContext);
        int network = PhoneUtil.Client.getNetwork();
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("session_id", session_id));
        postData.add(new BasicNameValuePair("uid", uid));
        postData.add(new BasicNameValuePair("cid", String
                .valueOf(this.mCid)));
        postData.add(new BasicNameValuePair("tsid", String
                .valueOf(this.mTsid)));
        // String.valueOf turns a null picture id into the text "null" rather than leaving it null.
        postData.add(new BasicNameValuePair("pic", String
                .valueOf(this.mPic)));
        postData.add(new BasicNameValuePair("did", did));
        // The client field is always posted as 2.
        postData.add(new BasicNameValuePair("client", String.valueOf(2)));
        postData.add(new BasicNameValuePair("client_ver", client_ver));
        postData.add(new BasicNameValuePair("network", String
                .valueOf(network)));
        try {
            String out = HttpUtility.httpPostString(url, postData, null);
            JSONObject json = JSONParser.parseFromString(out);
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
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The handler gets the boxed result as the message object for every code, before any toast
        // or screen change.
        Message msg = Message.obtain(this.mHandler, 4, result);
        msg.sendToTarget();
        if (result == 0) {
            showToast("收藏图片成功！");
        } else if (result == -1) {
            showToast("收藏图片失败: 出现异常");
        } else if (result == 1001) {
            Intent _intent = new Intent(this.mContext,
                    AccountBindAct.class);
            this.mContext.startActivity(_intent);
        } else if (result == 1003) {
            showToast("操作失败");
        } else if (result == 1007) {
            showToast("重复内容发表太频繁");
        } else if (result != 1008) {
            showToast("收藏图片失败, 错误码为: " + result);
        }
    }

    /**
     * Cancels this task's previous toast so that a new message replaces it.
     */
    private void showToast(String content) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, content, Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
}
