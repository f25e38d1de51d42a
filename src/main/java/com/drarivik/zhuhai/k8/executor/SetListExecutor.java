/*
 * Requests the set list: execute builds the URL with URLUtils.getSetListX, performs a blocking
 * GET, parses the JSON and stores its "ret" code and, when that is 0, its "data" object in mItem.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class SetListExecutor extends HttpRequestExecutor {

	private Context mContext;

	public SetListExecutor(Context context) {
		mContext = context;
	}

	@Override
	public HttpRequestEntity execute() {
		String url = null;
		String ret_Json;
		JSONObject ret_data;

		try {
			url = URLUtils.getSetListX(mContext);
			ret_Json = HttpUtility.httpGetString(url);
			ret_data = JSONParser.parseFromString(ret_Json);
			mItem.ret_code = ret_data.optInt("ret");
			if (mItem.ret_code == 0){
				mItem.ret_data = ret_data.optJSONObject("data");
			}
		} catch (ClientProtocolException e) {
			mItem.ret_code = -1; 
			e.printStackTrace();
		} catch (IOException e) {
			mItem.ret_code = -1; 
			e.printStackTrace();
		} catch (Exception e) {
			mItem.ret_code = -1; 
			e.printStackTrace();
		}
		return mItem;
	}

}
