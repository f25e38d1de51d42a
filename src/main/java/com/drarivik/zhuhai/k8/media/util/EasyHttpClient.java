/*
 * Extends DefaultHttpClient with helpers that run a request and return the body as a raw entity,
 * buffered entity, decompressed stream, text, JSON object, XML document or Drawable, or return a
 * redirect target. The helpers stack: executeForEntity rejects any non-200 status,
 * executeForBufferedEntity buffers it, executeForContent applies Content-Encoding and
 * executeForString decodes text, so the status check covers every form except the redirect lookup,
 * which makes its own check.
 */
package com.drarivik.zhuhai.k8.media.util;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EasyHttpClient extends DefaultHttpClient {
	public static final boolean ENABLE_VERBOSE = false;

	/**
	 * @exclude
	 */
	public EasyHttpClient(ClientConnectionManager conman, HttpParams params) {
		super(conman, params);
	}

	public HttpEntity executeForEntity(HttpRequestBase request)
			throws IOException, HttpException {
		// Only 200 counts as success, so a 204 or 206 also throws; the entity is consumed first so
		// the connection is released before the exception leaves.
		final HttpResponse response = execute(request);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			final HttpEntity entity = response.getEntity();
			if (entity != null)
				entity.consumeContent();
			throw new HttpException("HTTP "
					+ response.getStatusLine().getStatusCode());
		}

		return response.getEntity();
	}

	public BufferedHttpEntity executeForBufferedEntity(HttpRequestBase request)
			throws IOException, HttpException {
		// Buffering reads the whole body into memory, so the content stays readable after the
		// connection is released and can be read more than once.
		return new BufferedHttpEntity(executeForEntity(request));
	}

	public InputStream executeForContent(HttpRequestBase request)
			throws IOException, HttpException {
		final BufferedHttpEntity entity = executeForBufferedEntity(request);

		final Header encoding = entity.getContentEncoding();
		if (encoding != null) {
			final String encodingValue = encoding.getValue();
			// Inflater(true) expects raw deflate data without the zlib header; encodings other
			// than deflate and gzip fall through and the bytes are returned as received.
			if (encodingValue.equalsIgnoreCase("deflate"))
				return new InflaterInputStream(entity.getContent(),
						new Inflater(true));

			if (encodingValue.equalsIgnoreCase("gzip"))
				return new GZIPInputStream(entity.getContent());
		}

		return entity.getContent();
	}

	public String executeForString(HttpRequestBase request,
			HttpCacheSaver attachments) throws IOException, HttpException {
		final InputStream iStream = executeForContent(request);

		BufferedReader reader = null;
		try {
			// Decodes with the platform default charset, not a charset declared by the response.
			reader = new BufferedReader(new InputStreamReader(iStream));

			final StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, ends with a single \n, so a body of a\r\nb comes
				// back as a\nb\n.
				sb.append(line).append('\n');
			}
			final String result = sb.toString();
			// The cache saver receives the same builder that produced the result.
			if (attachments != null)
				attachments.mStringBuilder = sb;
			return result;
		} finally {
			StreamHelper.closeReader(reader);
			StreamHelper.closeStream(iStream);
		}
	}

	public JSONObject executeGetForJSONObject(final String uri)
			throws IOException, HttpException, JSONException {
		return executeGetForJSONObject(uri, null);
	}

	public JSONObject executeGetForJSONObject(final String uri,
			HttpCacheSaver cacheSaver) throws IOException, HttpException,
			JSONException {
		final String response = executeForString(new HttpGet(uri), cacheSaver);
		// An empty body, or a top-level value that is not an object, such as an array, is reported
		// as a JSONException.
		if (TextUtils.isEmpty(response))
			throw new JSONException("empty response");

		final Object oRoot = new JSONTokener(response).nextValue();
		if (!(JSONObject.class.isInstance(oRoot)))
			throw new JSONException("failed to parse response");

		return (JSONObject) oRoot;
	}

	public JSONObject executeGetForJsAsJSONObject(final String uri)
			throws IOException, HttpException, JSONException {
		final String response = executeForString(new HttpGet(uri), null);
		
		StringBuilder result = new StringBuilder();
		
		// Extracts an object from a script wrapper by taking the first { through the last }:
		// cb({"a":1}); yields {"a":1}. Without such a pair the whole text is parsed and must
		// itself be an object.
		int start = response.indexOf("{");
		int end = response.lastIndexOf("}");
		if (start != -1 && end != -1 && end > start)
			result.append(response.substring(start, end+1));
		else
			result.append(response);
		
		final Object oRoot = new JSONTokener(result.toString()).nextValue();
		if (!(JSONObject.class.isInstance(oRoot)))
			throw new JSONException("failed to parse response");

		return (JSONObject) oRoot;
	}

	public Document executeGetForXml(final String uri) throws IOException, HttpException,
			JSONException, ParserConfigurationException, SAXException {
		final String response = executeForString(new HttpGet(uri), null);
		
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// Entity references are left unexpanded and external entities are switched off where the
		// parser supports these features; an unsupported feature is ignored and parsing continues.
		builderFactory.setExpandEntityReferences(false);
		try {
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document document = builder.parse(new InputSource(new StringReader(response)));
        return document;
	}
	
	/**
	 * Send HTTP GET request to specified location, if redirect exists, return
	 * redirect location, else return null
	 * 
	 * @param uri
	 */
	public String executeGetForRedirectLocation(String uri) throws IOException,
			HttpException {
		// Meant for a client built without automatic redirects, as HttpManager supplies; otherwise
		// the client follows the redirect itself and the status seen here is the final one. The
		// body is discarded before the header is read, since only headers are needed.
		final HttpGet request = new HttpGet(uri);

		// execute with manual redirect params
		final HttpResponse response = execute(request);
		final int responseCode = response.getStatusLine().getStatusCode();
		final HttpEntity entity = response.getEntity();
		if (entity != null)
			entity.consumeContent();
		// A 200 passes too, and then null is returned unless that response carries a Location
		// header.
		if (responseCode != HttpStatus.SC_OK
				&& responseCode != HttpStatus.SC_MOVED_PERMANENTLY
				&& responseCode != HttpStatus.SC_MOVED_TEMPORARILY
				&& responseCode != HttpStatus.SC_SEE_OTHER
				&& responseCode != HttpStatus.SC_TEMPORARY_REDIRECT) {
			throw new HttpException("HTTP " + responseCode);
		}

		final Header header = response.getFirstHeader("Location");
		return (header == null) ? null : header.getValue();
	}

	public Drawable executeGetForDrawable(String src) throws IOException,
			HttpException {
		// The image bytes are buffered first; Content-Encoding is not applied here, and
		// createFromStream returns null when the bytes cannot be decoded.
		final BufferedHttpEntity entity = executeForBufferedEntity(new HttpGet(
				src));
		return Drawable.createFromStream(entity.getContent(), null);
	}
	
	public static final String TAG = EasyHttpClient.class.getName();
}
