/*
 * Requests the category list for the app: execute builds the URL from the context alone, GETs it,
 * parses the JSON reply and fills the inherited mItem with the "ret" code and, when that code is
 * 0, the "data" object.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class CategoryExecutor extends HttpRequestExecutor {

	private Context mContext;

	public CategoryExecutor(Context mContext) {
		super();
		this.mContext = mContext;
	}

	@Override
	public HttpRequestEntity execute() {
		String url;
		String ret_Json;
		JSONObject ret_data;

		try {
			url = URLUtils.getAppxCategoryList(mContext);
			ret_Json = HttpUtility.httpGetString(url);
			ret_data = JSONParser.parseFromString(ret_Json);
			mItem.ret_code = ret_data.optInt("ret");
			if (mItem.ret_code == 0){
				// optJSONObject yields null when "data" is missing or not an object, so callers
				// can receive code 0 with null data.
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
