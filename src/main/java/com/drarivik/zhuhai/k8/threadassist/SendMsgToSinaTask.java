/*
 * Posts a comment, optionally with a picture id, to the app server and, on success, stores a local
 * copy of the new message through MSGAdapter. The constructor takes a JSON object that supplies
 * the cid, pid, tsid, mid, channel and program, and for replies the message being answered.
 * doInBackground reads the session from the application's state preferences, posts the form and
 * builds the local record from the server's mid and ctime. onPreExecute and onPostExecute bracket
 * the run with the listener's onStart and onFinish, and the result code then selects a toast, the
 * account-binding screen or onSuccess. setPicId has to be called before execute for a picture id
 * to be sent.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.db.MSGAdapter;
import com.drarivik.zhuhai.k8.ui.AccountBindAct;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.wkprefmgr.CommonPref;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendMsgToSinaTask extends
        AsyncTask<Void, Void, Integer> {

    private Context mContext;
    private SendMsgToSinaListener mListener;
    private JSONObject mJsonData;
    private int mPubType;
    private boolean mIsReply;
    private String mPicId;
    private Toast mToast;
    private boolean mIsSendToSina;
    private String mSendMsg;

    public SendMsgToSinaTask(Context context, int pub_type,
            boolean is_reply, String send_msg, JSONObject jsonData,
            SendMsgToSinaListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mPubType = pub_type;
        // Only the bit worth 2 is tested, so 6 would set the flag too; the flag is read only at
        // the end of onPostExecute.
        this.mIsSendToSina = (pub_type & 2) != 0; // 2 and 3 go to Sina
        this.mIsReply = is_reply;
        this.mSendMsg = send_msg;
        this.mJsonData = jsonData;
    }

    /**
     * Until this is called the id is null, and that null is both posted and stored in the local
     * record.
     */
    public void setPicId(String pid) {
        this.mPicId = pid;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String url = CONST.APPSVR.URL_MSG_ADD;
        MyApplication app = (MyApplication) this.mContext.getApplicationContext();
        SharedPreferences pref = app.getStatePref();
        String session_id = pref.getString("session_id", "");
        String uid = pref.getString("uid", "");
        // Missing keys become 0, or an empty string for "mid", through the opt getters, so they
        // are posted as "0" or "" rather than left out.
        int cid = this.mJsonData.optInt("cid");
        int pid = this.mJsonData.optInt("pid");
        int tsid = this.mJsonData.optInt("tsid");
        String tmid = this.mJsonData.optString("mid");
        int pic_chonse = this.mJsonData.optInt("pic_chosen");
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("session_id", session_id));
        postData.add(new BasicNameValuePair("uid", uid));
        postData.add(new BasicNameValuePair("cid", String.valueOf(cid)));
        postData.add(new BasicNameValuePair("pid", String.valueOf(pid)));
        postData.add(new BasicNameValuePair("tsid", String.valueOf(tsid)));
        postData.add(new BasicNameValuePair("msg", this.mSendMsg));
        postData.add(new BasicNameValuePair("pic", this.mPicId));
        postData.add(new BasicNameValuePair("tmid", String.valueOf(tmid)));
        postData.add(new BasicNameValuePair("pub_type",
                String.valueOf(this.mPubType)));
        postData.add(new BasicNameValuePair("pic_chosen", String
                .valueOf(pic_chonse)));
        postData.add(new BasicNameValuePair("did", PhoneUtil.Device
                .getDeviceId()));
        int result = -1;
        try {
            String out = HttpUtility.httpPostString(url, postData, null);
            KLog.i("", out);
            JSONObject json = JSONParser.parseFromString(out);
            // Only ret 0 counts as success. result is set to 0 before the data check, so an empty
            // "data" block still reports success but skips the local insert.
            if (json.optInt("ret") == 0) {
                result = 0;
                JSONObject obj = json.optJSONObject("data");
                if (obj == null || obj.length() == 0) {
                    return result;
                }
                String mid = obj.optString("mid");
                String ctime = obj.optString("ctime");
                JSONObject _host;
                // For a reply, the stored host is the root of the thread: the replied-to message
                // itself when its host is an empty object, otherwise its host. If the replied-to
                // object has no "host" key at all, isOriginal returns false and _host is null, so
                // the put below leaves "host" out of the record. A new post gets an empty host.
                if (this.mIsReply) {
                    boolean isOriginal = ThreadTool
                            .isOriginal(this.mJsonData);
                    if (isOriginal) {
                        _host = this.mJsonData;
                    } else {
                        _host = this.mJsonData.optJSONObject("host");
                    }
                } else {
                    _host = new JSONObject();
                }
                JSONObject newMsg = new JSONObject();
                newMsg.put("uid", uid);
                newMsg.put("program",
                        this.mJsonData.optString("program"));
                newMsg.put("name", pref.getString("name", ""));
                // A reply is stored with the replied-to rcount plus one (4 becomes 5); a new post
                // starts at 0.
                newMsg.put("rcount", this.mIsReply ? this.mJsonData
                        .optInt("rcount") + 1 : 0);
                newMsg.put("pic", this.mPicId);
                newMsg.put("mid", mid);
                newMsg.put("ctime", ctime);
                newMsg.put("msg", this.mSendMsg);
                newMsg.put("cid", String.valueOf(cid));
                newMsg.put("pid", String.valueOf(pid));
                newMsg.put("tsid", String.valueOf(tsid));
                newMsg.put("channel", this.mJsonData.optString("channel"));
                newMsg.put("host", _host);
                MSGAdapter adapter = new MSGAdapter(this.mContext);
                // The returned row id is only logged; a failed insert does not change the result.
                long row = adapter.insertItem(newMsg, true);
                KLog.d("", " insert into row : " + row);
            } else {
                // Nonzero server codes are passed through unchanged so that onPostExecute can map
                // them.
                result = json.optInt("ret");
            }
        } catch (ClientProtocolException e) {
            result = -1;
            KLog.e("", e.getMessage(), e);
        } catch (IOException e) {
            result = -1;
            KLog.e("", e.getMessage(), e);
        } catch (Exception e) {
            result = -1;
            KLog.e("", e.getMessage(), e);
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The listener is optional; each call on it is guarded.
        if (this.mListener != null) {
            this.mListener.onStart();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // onFinish fires for every result code and always before onSuccess.
        if (this.mListener != null) {
            this.mListener.onFinish();
        }
        if (result == 0) {
            showToast("发表评论成功！");
            if (this.mListener != null) {
                this.mListener.onSuccess();
            }
        } else if (result == -1) {
            showToast("发表失败: 出现异常");
        } else if (result == -2) {
            showToast("发表失败: 截图不能为空！");
        } else if (result == -3) {
            showToast("发表失败: 频道名称不能为空！");
        } else if (result == 1001) {
            Intent _intent = new Intent(this.mContext, AccountBindAct.class);
            this.mContext.startActivity(_intent);
        } else if (result == 1007) {
            showToast("重复内容发表太频繁");
        } else if (result == 20006) {
            showToast("发表失败，存在敏感词");
        } else {
            showToast("发表失败, 错误码为: " + result);
        }
        // The share-to-Sina preference is written whatever the result, failures included.
        boolean isShare2Sina = this.mIsSendToSina;
        CommonPref.share2Sina(isShare2Sina);
    }

    /**
     * All three callbacks run on the UI thread: onStart before the request, then onFinish, then
     * onSuccess only when the result is 0.
     */
    public interface SendMsgToSinaListener {
        public void onFinish();

        public void onStart();

        public void onSuccess();
    }

    /**
     * Cancels this task's previous toast so that a new message replaces it instead of queueing
     * behind it.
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
