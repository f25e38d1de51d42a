/*
 * Fetches a JSON reply from the URL that URLUtils.getFavoriteIdMerge builds, on a background
 * thread. It reduces the reply to a map holding a return code, plus the reply's "data" object when
 * there is one. The map reaches the UI thread through publishProgress, not through the task
 * result. On the UI thread the code picks a toast and then passes the code to the
 * HttpFinishListener.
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

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class FavoriteIdMergeTask extends AsyncTask<Void, Object, Void> {
	private Context mContext;
	private HttpFinishListener mListener;

	public FavoriteIdMergeTask(Context context,
			HttpFinishListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String url = URLUtils.getFavoriteIdMerge(mContext);
		try {
			String data = HttpUtility.httpGetString(url);
			JSONObject object = JSONParser.parseFromString(data);
			KLog.i("FavoriteMergeId", "----mergeId url:" + url + " return:" + object);
			// An empty parse result gets the same -1 as every exception, so the listener cannot
			// tell a network failure from an empty reply.
			if (!JSONUtils.isEmpty(object)) {
				map.put("ret_code", object.optInt("ret"));
				map.put("data", object.optJSONObject("data"));
			} else {
				map.put("ret_code", -1);
			}
		} catch (ClientProtocolException e) {
			map.put("ret_code", -1);
			e.printStackTrace();
		} catch (IOException e) {
			map.put("ret_code", -1);
			e.printStackTrace();
		} catch (Exception e) {
			map.put("ret_code", -1);
			e.printStackTrace();
		}
		// Every path above puts "ret_code", so the unboxing cast in onProgressUpdate always finds
		// an Integer for a map built here.
		publishProgress(map);
		return null;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		HashMap<String, Object> jsonMap = (HashMap<String, Object>) values[0];
		// Stays -1 only when no map arrives.
		int error_code = -1;
		if (jsonMap != null) {
			error_code = (Integer) jsonMap.get("ret_code");
			// -1 shows the network toast, any other nonzero code is shown in the failure toast
			// (for example 1001 gives "…错误码：1001"), and 0 shows nothing.
			if (error_code == -1) {
				Toast.makeText(mContext.getApplicationContext(), "网络异常！",
						Toast.LENGTH_SHORT).show();
			} else if (error_code != 0) {
				Toast.makeText(mContext.getApplicationContext(),
						"获取网络数据失败，错误码：" + error_code, Toast.LENGTH_SHORT)
						.show();
			}
		}
		// The listener gets the code in every case, including 0 on success and after a toast.
		mListener.onFinish(error_code);
	}
}
