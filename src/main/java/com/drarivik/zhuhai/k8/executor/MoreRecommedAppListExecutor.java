/*
 * Fetches a further list of recommended apps: execute gets the URL from URLUtils using only the
 * context, does a GET, parses the JSON text and writes the "ret" code and, when it is 0, the
 * "data" object into mItem.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class MoreRecommedAppListExecutor extends HttpRequestExecutor {

	private Context mContext;

	public MoreRecommedAppListExecutor(Context mContext) {
		super();
		this.mContext = mContext;
	}

	@Override
	public HttpRequestEntity execute() {
		String url;
		String ret_Json;
		JSONObject ret_data;

		try {
			
			url = URLUtils.getMoreRecommendAppList(mContext);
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
			// The general Exception clause also catches runtime exceptions, so execute returns
			// mItem rather than throwing.
			mItem.ret_code = -1; 
			e.printStackTrace();
		}
		return mItem;
	}

}
