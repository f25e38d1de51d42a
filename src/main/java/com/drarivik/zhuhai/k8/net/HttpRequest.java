/*
 * Wraps one HttpURLConnection: the constructor opens it as a POST with both timeouts set, the
 * method and headers may then be changed, and submit() connects and returns the body stream.
 * Changes must come before submit(), since a connected HttpURLConnection rejects new request
 * settings.
 */
package com.drarivik.zhuhai.k8.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 一次简单的 HTTP 请求：默认 POST，可改为 GET，可附加请求头；submit 发出请求并返回响应体。
 */
public class HttpRequest {

	/**
	 * 20 * 1000 ms, that is 20 seconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20 * 1000;

	private HttpURLConnection mConnection;

	public HttpRequest(String url) throws IOException {
		mConnection = (HttpURLConnection) new URL(url).openConnection();
		mConnection.setConnectTimeout(TIMEOUT);
		mConnection.setReadTimeout(TIMEOUT);
		mConnection.setDoInput(true);
		mConnection.setUseCaches(false);
		mConnection.setRequestMethod("POST");
	}

	public void changeRequestMethod2GET() throws IOException {
		mConnection.setRequestMethod("GET");
	}

	public void setProperty(String header, String value) {
		mConnection.setRequestProperty(header, value);
	}

	/**
	 * 发出请求。服务器返回错误码时返回错误响应体（可能为 null）。
	 */
	public InputStream submit() throws IOException {
		mConnection.connect();
		// For codes 400 and above the server's error body is returned so the caller can read it;
		// only when there is none does it throw with the code.
		if (mConnection.getResponseCode() >= 400) {
			InputStream err = mConnection.getErrorStream();
			if (err == null) {
				throw new IOException("HTTP " + mConnection.getResponseCode());
			}
			return err;
		}
		return mConnection.getInputStream();
	}
}
