/*
 * Declares the callbacks a download observer receives: start, progress, response headers, a
 * finished Bitmap and error, each keyed by URL. Also holds one lazily created Downloader instance.
 */
package com.drarivik.android.common.download;

import android.graphics.Bitmap;

import org.apache.http.HttpResponse;

public class Downloader {
	public static interface DownloadListener {
		public void onStart(String url);
		public void onProgress(int total, int cur, String url);
		public void onResponseHeaderReceived(String url, HttpResponse response); 
		public void onFinish(Bitmap bitmap, String url);
		public void onError(String url);
	}


	private static Downloader mInstance;

	private Downloader() {

	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static Downloader getInstance() {
		if (null == mInstance) {
			mInstance = new Downloader();
		}

		return mInstance;
	}

	public static int download(String url, String target, String extra_encode) {
		return -1;
	}
}
