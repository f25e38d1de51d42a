/*
 * Fetches recommended entries for one category: execute passes the stored category id to URLUtils
 * to build the URL, GETs it, parses the JSON and stores "ret" and, on success, "data" in the
 * inherited mItem, which it returns.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class CategoryRecommendExecutor extends HttpRequestExecutor {

	private Context mContext;
	private int mCategoryId;

	public CategoryRecommendExecutor(Context mContext, int mCategoryId) {
		super();
		this.mContext = mContext;
		this.mCategoryId = mCategoryId;
	}

	@Override
	public HttpRequestEntity execute() {
		String url;
		String ret_Json;
		JSONObject ret_data;

		try {
			url = URLUtils.getCategoryRecommend(mContext, mCategoryId);
			ret_Json = HttpUtility.httpGetString(url);
			ret_data = JSONParser.parseFromString(ret_Json);
			mItem.ret_code = ret_data.optInt("ret");
			if (mItem.ret_code == 0){
				mItem.ret_data = ret_data.optJSONObject("data");
			}
		} catch (ClientProtocolException e) {
			// Each of the three handlers only sets -1 and prints the trace;
			// ClientProtocolException extends IOException, so its clause has to come first for the
			// code to compile.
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
