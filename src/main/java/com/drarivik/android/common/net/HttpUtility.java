/*
 * Sends HTTP GET and POST requests through Apache HttpClient, each on a fresh client with a
 * 20-second connect timeout and a 30-second read timeout. The string methods require status 200,
 * read the body as UTF-8 and shut the client down in finally. The stream and raw-response methods
 * return before the body is read, so their client stays open and the caller must consume the
 * stream or entity. params2String builds a URL-encoded query string independently of the request
 * methods.
 */
package com.drarivik.android.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Apache HttpClient 的简单封装：GET/POST 取字符串、输入流或响应。
 */
public class HttpUtility {
	/**
	 * Both values are in milliseconds: 20 s to establish the connection, and 30 s as the socket
	 * timeout while waiting for data.
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int SO_TIMEOUT = 30 * 1000;

	private static DefaultHttpClient newClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * A null map adds no headers. Map keys are unique, so each name is added once.
	 */
	private static void addHeaders(org.apache.http.HttpRequest request, Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				request.addHeader(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Any status other than 200 becomes an IOException, including other 2xx codes such as 204. The
	 * body is consumed first so the connection is released.
	 */
	private static HttpEntity checkedEntity(HttpResponse response) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				EntityUtils.consume(entity);
			}
			throw new IOException("HTTP status " + status);
		}
		return response.getEntity();
	}

	/**
	 * GET，返回响应体文本（状态码须为 200）
	 */
	public static String httpGetString(String url) throws ClientProtocolException, IOException {
		DefaultHttpClient client = newClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			HttpEntity entity = checkedEntity(response);
			return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * GET，返回响应体的输入流（状态码须为 200）
	 */
	public static InputStream httpGetInputStream(String url) throws ClientProtocolException, IOException {
		// The client is not shut down here, because closing it would close the stream handed back
		// to the caller.
		HttpResponse response = newClient().execute(new HttpGet(url));
		HttpEntity entity = checkedEntity(response);
		return entity == null ? null : entity.getContent();
	}

	/**
	 * GET，附带请求头，返回响应本身，不检查状态码
	 */
	public static HttpResponse httpGetHttpResponseNoJude(String url, Map<String, String> headers)
			throws ClientProtocolException, IOException {
		HttpGet get = new HttpGet(url);
		addHeaders(get, headers);
		// There is no status check, so 4xx and 5xx responses come back too, and the caller must
		// read or consume the entity.
		return newClient().execute(get);
	}

	/**
	 * POST 表单（UTF-8），返回响应体文本（状态码须为 200）
	 */
	public static String httpPostString(String url, List<NameValuePair> form, Map<String, String> headers)
			throws ClientProtocolException, IOException {
		DefaultHttpClient client = newClient();
		try {
			HttpPost post = new HttpPost(url);
			addHeaders(post, headers);
			// With a null form the POST is sent with no body.
			if (form != null) {
				post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			}
			HttpResponse response = client.execute(post);
			HttpEntity entity = checkedEntity(response);
			return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 拼成 k1=v1&k2=v2，名和值按 UTF-8 做 URL 编码
	 */
	public static String params2String(List<? extends NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (NameValuePair p : params) {
			// The separator goes only between pairs, so [a=1, b="x y"] gives "a=1&b=x+y", since
			// URLEncoder turns a space into '+'.
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(p.getName())).append('=').append(encode(p.getValue()));
		}
		return sb.toString();
	}

	/**
	 * A null name or value becomes empty, so a pair with a null value renders as "name=".
	 */
	private static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
