/*
 * Runs an executor off the UI thread via AsyncTask and hands its code and JSON to a listener.
 * doInBackground calls execute and passes the entity through publishProgress, so onProgressUpdate
 * delivers it on the UI thread.
 */
package com.drarivik.zhuhai.k8.executor;

import android.os.AsyncTask;

import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<Void , Object, Void> {

	private HttpRequestExecutor mExcutor;
	private HttpResultListener mHttpResultListener = null;
	
	public HttpRequestTask(HttpResultListener listener,HttpRequestExecutor excutor){
		super();
		this.mExcutor = excutor;
		mHttpResultListener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		 
		HttpRequestEntity mItem = null;
		if(mExcutor != null){
			mItem = mExcutor.execute();
		}
		publishProgress(mItem);
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		HttpRequestEntity item = (HttpRequestEntity)values[0];
		// A null executor publishes null, so in that case the listener is never called.
		if(item != null && mHttpResultListener != null){
			mHttpResultListener.onFinish(item.ret_code,item.ret_data);
		}
		
	}
	
	public interface HttpResultListener {
		public void onFinish(int ret, JSONObject retJson);
	}
}
