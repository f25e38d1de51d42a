/*
 * Holds one request's outcome: a code that stays -1 until set, and the reply's data object.
 */
package com.drarivik.zhuhai.k8.executor;

import org.json.JSONObject;

public class HttpRequestEntity {

	public int ret_code = -1;
	public JSONObject ret_data = null;
	
	public HttpRequestEntity() {
		super();
		ret_code = -1;
		ret_data =null;
	}


}
