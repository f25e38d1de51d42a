/*
 * Requests index data for one set identified by the stored tsid: execute builds the URL, does a
 * blocking GET, parses the JSON reply and copies its "ret" code and, when that is 0, its "data"
 * object into mItem.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class CategorySetIndexExecutor extends HttpRequestExecutor {

	private int mTsid;
	private Context mContext;
	
	/**
	 * No explicit super() is written, but the implicit call still runs HttpRequestExecutor's
	 * constructor, which creates mItem.
	 */
	public CategorySetIndexExecutor(Context context, int tsid) {
		mContext = context;
		mTsid = tsid;
	}

	@Override
	public HttpRequestEntity execute() {
		String url = null;
		String ret_Json;
		JSONObject ret_data;

		try {
			url = URLUtils.getSetIndex(mContext, mTsid);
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
