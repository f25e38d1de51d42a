/*
 * Retrieves popular search words: execute builds the URL from the context, GETs and parses it,
 * then stores the "ret" code and, if it is 0, the "data" object into mItem; any exception leaves
 * -1 there instead.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class HotWordExecutor extends HttpRequestExecutor {

	private Context mContext;

	public HotWordExecutor(Context context) {
		super();
		mContext = context;
	}

	
	@Override
	public HttpRequestEntity execute() {
		String url = null;
		String ret_data_str;
		JSONObject ret_data;
		
		try {
			
			url = URLUtils.getSearchHotWord(mContext);
			
			ret_data_str = HttpUtility.httpGetString(url);
			ret_data = JSONParser.parseFromString(ret_data_str);
			// A non-zero code skips reading "data", so listeners should check the code before
			// using the JSON.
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
