/*
 * Runs a paged search: execute hands the word, offset and count to URLUtils to build the URL, GETs
 * it, parses the JSON and stores the "ret" code and, on code 0, the "data" object in mItem.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class SearchExecutor extends HttpRequestExecutor {

	private Context mContext;
	private int mOffest;
	private int mNum;
	private String mWord;

	/**
	 * The argument order differs from the field order, with word before offset and num; the
	 * implicit super() still creates mItem.
	 */
	public SearchExecutor(Context context, String word, int offest,
			int num) {
		mContext = context;
		mOffest = offest;
		mNum = num;
		mWord = word;
	}

	
	@Override
	public HttpRequestEntity execute() {
		String url = null;
		String ret_Json;
		JSONObject ret_data;
		
		try {
			
			url = URLUtils.getSearchResult(mContext, mWord, mOffest, mNum);
			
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
