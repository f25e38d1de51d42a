/*
 * Fetches completion suggestions for a search word: execute passes the stored word to URLUtils,
 * performs an HTTP GET, parses the reply as JSON and records the "ret" code and, on code 0, the
 * "data" object in mItem.
 */
package com.drarivik.zhuhai.k8.executor;

import android.content.Context;

import com.drarivik.android.common.json.JSONParser;
import com.drarivik.android.common.net.HttpUtility;
import com.drarivik.zhuhai.k8.utils.URLUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class CompletionExecutor extends HttpRequestExecutor {

	private Context mContext;
	private String mWord;

	public CompletionExecutor(Context context, String word) {
		mContext = context;
		mWord = word;
	}

	
	@Override
	public HttpRequestEntity execute() {
		String url = null;
		String ret_data_str;
		JSONObject ret_data;
		
		// mItem is created once per executor, so running execute again writes into the same entity
		// the previous call returned.
		try {
			url = URLUtils.getSearchCompletionWord(mContext, mWord);
			
			ret_data_str = HttpUtility.httpGetString(url);
			ret_data = JSONParser.parseFromString(ret_data_str);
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
