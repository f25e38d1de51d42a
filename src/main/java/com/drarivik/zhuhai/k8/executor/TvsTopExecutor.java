/*
 * Fetches the top listing from URLUtils.getTvsTop: execute builds the URL from the context, does
 * an HTTP GET, parses the JSON text and sets mItem's "ret" code and, only when that code is 0, its
 * "data" object.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class TvsTopExecutor extends HttpRequestExecutor {

	private Context mContext;

	public TvsTopExecutor(Context mContext) {
		super();
		this.mContext = mContext;
	}

	@Override
	public HttpRequestEntity execute() {
		String url;
		String ret_Json;
		JSONObject ret_data;

		try {
			
			url = URLUtils.getTvsTop(mContext);
			ret_Json = HttpUtility.httpGetString(url);
			ret_data = JSONParser.parseFromString(ret_Json);
			mItem.ret_code = ret_data.optInt("ret");
			if (mItem.ret_code == 0){
				mItem.ret_data = ret_data.optJSONObject("data");
			}
		} catch (ClientProtocolException e) {
			// -1 matches the entity's initial code, so a listener sees the same value for every
			// kind of failure.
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
