/*
 * Fetches the full listing for one category: execute builds a URL from the stored category id and
 * refer values, performs an HTTP GET, parses the JSON body and records its "ret" code and, on
 * success, its "data" object in the inherited mItem. Failures of any kind set the code to -1
 * instead of being thrown.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class CategoryAllExecutor extends HttpRequestExecutor {

	private Context mContext;
	private int mCategoryId;
	private String mReferId;
	private int mReferTsid;

	public CategoryAllExecutor(Context mContext, int mCategoryId,
			String mReferId, int mReferTsid) {
		super();
		this.mContext = mContext;
		this.mCategoryId = mCategoryId;
		this.mReferId = mReferId;
		this.mReferTsid = mReferTsid;
	}

	@Override
	public HttpRequestEntity execute() {
		String url;
		String ret_Json;
		JSONObject ret_data;

		try {
			url = URLUtils.getCategoryAll(mContext, mCategoryId, mReferId,mReferTsid);
			ret_Json = HttpUtility.httpGetString(url);
			ret_data = JSONParser.parseFromString(ret_Json);
			// optInt returns 0 when "ret" is absent or not numeric, so a body without that key
			// counts as success.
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
