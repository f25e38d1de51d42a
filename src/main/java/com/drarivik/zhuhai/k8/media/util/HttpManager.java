/*
 * Creates EasyHttpClient instances over shared static settings and offers one-call static wrappers
 * for each EasyHttpClient helper. checkDefault lazily fills two parameter sets and two thread-safe
 * connection managers. Every wrapper builds a new client, but the clients share the default
 * connection manager, so connections are pooled across calls. Only the redirect lookup uses the
 * parameters with automatic redirects turned off.
 */
package com.drarivik.zhuhai.k8.media.util;

import android.content.Context;
import android.graphics.drawable.Drawable;


import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager{
	public static HttpParams sDefaultParams;
	public static HttpParams sManualRedirectParams;
	public static ClientConnectionManager sDefaultClientManager;

	/**
	 * Instances carry no state; constructing one only triggers the shared initialization.
	 */
	public HttpManager() {
		checkDefault();
	}

	private static void checkDefault() {
		// Order matters: sDefaultParams must be set before the managers are built, since both are
		// created with it.
		if (sDefaultParams == null)
			sDefaultParams = getDefaultParams();

		if (sManualRedirectParams == null)
			sManualRedirectParams = getManualRedirectParams();

		if (sDefaultClientManager == null)
			sDefaultClientManager = getDefaultManager();

		if (sUnsafeClientManager == null)
			sUnsafeClientManager = getUnsafeManager();
	}

	private static HttpParams getDefaultParams() {
		final HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// Allows ten seconds to connect and twenty seconds of read inactivity before a request
		// fails, with 8192-byte socket buffers; redirects are followed and cookies use
		// browser-compatible rules.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		HttpClientParams.setRedirecting(params, true);
		HttpClientParams.setCookiePolicy(params,
				CookiePolicy.BROWSER_COMPATIBILITY);
		return params;
	}

	private static HttpParams getManualRedirectParams() {
		// Builds a new parameter object from the defaults rather than changing the shared one, so
		// turning redirects off here leaves sDefaultParams unchanged.
		final HttpParams params = getDefaultParams();
		HttpClientParams.setRedirecting(params, false);
		return params;
	}

	public static ClientConnectionManager getDefaultManager() {
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// Registers http on port 80 and https on port 443, and reads sDefaultParams, which
		// checkDefault sets before calling this.
		final ClientConnectionManager manager = new ThreadSafeClientConnManager(
				sDefaultParams, schemeRegistry);
		return manager;
	}
	
	public static ClientConnectionManager sUnsafeClientManager;
	/**
	 * Builds a separate manager with the same scheme registry and parameters as getDefaultManager;
	 * a caller selects it by passing it to createClient.
	 */
	public static ClientConnectionManager getUnsafeManager() {
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		final ClientConnectionManager manager = new ThreadSafeClientConnManager(
				sDefaultParams, schemeRegistry);
		return manager;
	}

	public static EasyHttpClient createClient(Context context) {
		checkDefault();
		return createClient(context, sDefaultClientManager, sDefaultParams);
	}

	public static EasyHttpClient createClient(Context context,
			HttpParams params) {
		// Does not initialize anything itself. If checkDefault has not run yet, it passes a null
		// manager, and the three-argument overload then initializes the shared state and
		// substitutes sDefaultClientManager.
		return createClient(context, sDefaultClientManager, params);
	}

	public static EasyHttpClient createClient(Context context,
			ClientConnectionManager clientManager, HttpParams params) {
		checkDefault();
		// A null manager falls back to the shared default, while the given params are used as
		// passed.
		final EasyHttpClient httpClient = new EasyHttpClient(
				clientManager != null ? clientManager : sDefaultClientManager, params);
		return httpClient;
	}

	public static InputStream executeForContent(Context context,
			HttpRequestBase httpRequest) throws IOException, HttpException {
		// The body is already buffered by the time the stream is returned, so the connection has
		// gone back to the pool.
		return createClient(context).executeForContent(httpRequest);
	}

	public static String executeForString(Context context,
			HttpRequestBase httpRequest) throws IOException, HttpException {
		return createClient(context).executeForString(httpRequest, null);
	}

	public static JSONObject executeGetForJSONObject(Context context,
			String uri) throws IOException, HttpException, JSONException {
		return executeGetForJSONObject(context, uri, null);
	}

	public static JSONObject executeGetForJSONObject(Context context,
			String uri, HttpCacheSaver cacheSaver) throws IOException,
			HttpException, JSONException {
		return createClient(context).executeGetForJSONObject(uri, cacheSaver);
	}

	public static JSONObject executeGetForJsAsJSONObject(Context context,
			String uri) throws IOException, HttpException, JSONException {
		return createClient(context).executeGetForJsAsJSONObject(uri);
	}
	
	public static String executeGetForRedirectLocation(Context context,
			String uri) throws IOException, HttpException {
		checkDefault();
		// Uses sManualRedirectParams so that a 3xx response reaches EasyHttpClient and its
		// Location header is returned instead of followed.
		return createClient(context, sManualRedirectParams)
				.executeGetForRedirectLocation(uri);
	}

	public static Drawable executeGetForDrawable(Context context, String uri)
			throws IOException, HttpException {
		return createClient(context).executeGetForDrawable(uri);
	}

	public static final String TAG = HttpManager.class.getName();
}
