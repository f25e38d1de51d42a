/*
 * Asks the app server to remove one picture from the user's collection, then reports the outcome
 * on the UI thread. Before the request it sends message 3 to the given Handler. The background
 * step posts session, user, picture and device fields and reduces the reply to one integer ret.
 * Afterwards it sends message 5 carrying that ret and chooses a toast or a screen from it. Session
 * id and uid are read from the application's state preferences, so they must already be stored
 * there.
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

/**
 * @description 取消图片收藏 <br>
 * 开始和结束时通过 {@link Handler} 发送消息, 结果用 {@link Toast} 提示 <br>
 */

public class CancelPicFromCollectionTask extends AsyncTask<Void, Void, Integer>
{
    private Context     mContext;
    private Toast       mToast;
    /**
     * Sent as the pic field through String.valueOf, so a null picture becomes the text "null"
     * rather than throwing.
     */
    private String      mPic;
    private Handler     mHandler;

    public CancelPicFromCollectionTask(
            Context context,
            String pic,
            Handler handler)
    {
        this.mContext = context;
        this.mPic     = pic;
        this.mHandler = handler;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Message what 3 with no payload goes to mHandler; onPreExecute runs on the UI thread
        // before doInBackground starts.
        Message msg = Message.obtain(mHandler, 3);
        msg.sendToTarget();
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        // Stays -1 unless a non-empty JSON reply arrives, so a null or empty reply ends with the
        // same -1 as an exception.
        int ret = -1;

        String url = CONST.APPSVR.URL_IMG_COLLECT_CANCEL;

        MyApplication app = (MyApplication)mContext.getApplicationContext();
        SharedPreferences pref = app.getStatePref();
        // Missing keys fall back to empty strings, and those are posted as they are.
        String session_id = pref.getString("session_id", "");
        String uid        = pref.getString("uid", "");

        String did         = PhoneUtil.Device.getDeviceId();
        String client_ver  = PhoneUtil.Client.getClientVersion(mContext);
        int    network     = PhoneUtil.Client.getNetwork();

        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("session_id", session_id));
        postData.add(new BasicNameValuePair("uid", uid));
        postData.add(new BasicNameValuePair("pic", String.valueOf(mPic)));
        postData.add(new BasicNameValuePair("did", did));
        // client is always sent as the fixed value 2.
        postData.add(new BasicNameValuePair("client", String.valueOf(2)));
        postData.add(new BasicNameValuePair("client_ver", client_ver));
        postData.add(new BasicNameValuePair("network", String.valueOf(network)));

        try
        {
            String out = HttpUtility.httpPostString(url, postData, null);
            JSONObject json = JSONParser.parseFromString(out);
            // optInt yields 0 when ret is absent, so a non-empty reply without ret counts as
            // success below.
            if(json!=null && json.length()>0)
                ret = json.optInt("ret");
        }
        catch (ClientProtocolException e)
        {
            ret = -1;
            KLog.e("", e.getMessage(), e);
        }
        catch (IOException e)
        {
            ret = -1;
            KLog.e("", e.getMessage(), e);
        }catch (NullPointerException e)
        {
            // A NullPointerException thrown during the request or parsing also maps to -1 instead
            // of ending the task.
            ret = -1;
            KLog.e("", e.getMessage(), e);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        // Message what 5 carries the boxed ret as obj and is sent before any branch, so the
        // handler sees every outcome, including 1001.
        Message msg = Message.obtain(mHandler, 5, result);
        msg.sendToTarget();

        int ret = result.intValue();
        // For example, 0 shows success, -1 shows the exception text, 1001 opens AccountBindAct
        // with no toast, 1003 shows a generic failure, and any other code, such as 2, is shown
        // inside the failure text.
        if(ret == 0 )
        {
            showToast("取消收藏成功！");
        }
        else if(ret == -1)
        {
            showToast("取消收藏: 出现异常");
        }
        else if(ret == 1001)    // 跳转到帐号绑定界面
        {
            Intent intent = new Intent(mContext, AccountBindAct.class);
            mContext.startActivity(intent);
        }
        else if(ret == 1003)
        {
            showToast("操作失败");
        }
        else
        {
            showToast("取消收藏失败, 错误码为: "+ret);
        }

    }

    private void showToast(String content)
    {
        if(mToast != null)    //取消上一个提示, 避免连续弹出
            mToast.cancel();

        // Builds a centered short toast from mContext and stores it in mToast, so the next call
        // can cancel it.
        mToast = Toast.makeText(mContext, content, Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }
}
