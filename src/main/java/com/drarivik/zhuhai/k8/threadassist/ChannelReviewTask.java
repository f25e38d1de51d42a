/*
 * Fetches one page of a channel's review list over GET and passes the parsed JSON to a listener on
 * the UI thread. doInBackground builds the URL from the channel id and page number, downloads and
 * parses it, and publishes the object as progress. onProgressUpdate toasts on -1 or other nonzero
 * codes and then calls the listener. The task returns null, so onPostExecute plays no part.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @description 获取频道回顾
 */
public class ChannelReviewTask extends AsyncTask<Void, Object, Void>{

    private Context					mContext;
    /**
     * Not null-checked before onResponse is called, so a listener is required.
     */
    private HttpResponseListener mListener;
    private int                    mCid;
    private int                    mPage;

    public ChannelReviewTask(Context context, HttpResponseListener listener, int cid, int page){
        mContext = context;
        mListener = listener;
        mCid = cid;
        // Page number is passed straight to URLUtils with the channel id; it is not checked here.
        mPage = page;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // URL for page mPage of channel mCid, logged before the request.
        String url = URLUtils.getChannelReview(mContext,mCid,mPage);
        KLog.i("channelReview","---channelReview.url:"+url);
    
        String data;
        // Starts as an empty object, so on a failure the ret -1 has something to be written
        // into.
        JSONObject object = new JSONObject();
        try {
            data = HttpUtility.httpGetString(url);
            // A null returned by the parser without an exception is published as null and ignored
            // by onProgressUpdate.
            object = JSONParser.parseFromString(data);
        } catch (Exception e) {
            try {
				object.put("ret", -1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            e.printStackTrace();
        }
        // Moves the result to the UI thread, where toasts and the listener call are allowed.
        publishProgress(object);
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        JSONObject jsonObj = (JSONObject) values[0];
        // A null or empty object produces neither a toast nor a listener call.
        if(jsonObj != null && !JSONUtils.isEmpty(jsonObj)) {
            int error_code = 0;
            // The server's code (or the -1 written above) is "ret".
            error_code = Integer.valueOf(jsonObj.optInt("ret"));
            // For example, -1 shows the network error text, 7 shows the failure text ending in 7,
            // and 0 shows nothing.
            if (error_code == -1) {
                Toast.makeText(mContext.getApplicationContext(),
                        "网络异常！", Toast.LENGTH_SHORT).show();
            } else if (error_code != 0) {
                Toast.makeText(mContext.getApplicationContext(),
                        "获取网络数据失败，错误码：" + error_code, Toast.LENGTH_SHORT)
                        .show();
            } else {
            	JSONObject data = jsonObj.optJSONObject("data");
                if(!JSONUtils.isEmpty(data))
                {
                    
                }
            }
            // Reached for both error and success codes; the listener has to tell them apart by
            // ret.
            mListener.onResponse(jsonObj);
        }
    }


}
