/*
 * Resolves URIs found inside a playlist against the playlist's own URI, checks whether a file,
 * HTTP resource or stream begins with the M3U8 header bytes, and follows variant playlists to a
 * playable index. The file and URI checks open a stream and hand it to the stream check, which
 * reads only a header-length prefix. resolveStream parses an M3U8Index and, while it is a variant
 * list, parses the best stream it names.
 */
package com.drarivik.zhuhai.k8.media.m3u8;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.drarivik.zhuhai.k8.media.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;

import tv.danmaku.ijk.media.player.DebugLog;

public class M3U8Helper {

	/**
	 * Converts through android.net.Uri, trimming whitespace on each side of the conversion.
	 */
	public static URI makeUpAbsoluteUri(URI parentUri, String uriStr) throws InvalidM3U8Exception {
		Uri parentU = Uri.parse(parentUri.toString().trim());
		Uri ret = makeUpAbsoluteUri(parentU, uriStr);
		return URI.create(ret.toString().trim());
	}

	/**
	 * Absolute strings are returned as parsed. A string starting with "/" keeps the parent's
	 * scheme and authority and takes its path from uriStr. Any other string replaces the parent's
	 * last path segment. In both relative cases the query is set from uriStr.
	 */
	public static Uri makeUpAbsoluteUri(Uri parentUri, String uriStr) throws InvalidM3U8Exception {
		if (TextUtils.isEmpty(uriStr)) {
			throw new InvalidM3U8Exception("empty inner uri");
		}

		Uri tempU = Uri.parse(uriStr);
		if (tempU.isAbsolute()) {
			return Uri.parse(uriStr);
		}

		Uri ret;
		if (uriStr.startsWith("/")) {
			Uri.Builder builder = parentUri.buildUpon();
			builder.path(tempU.getPath());
			builder.encodedQuery(tempU.getEncodedQuery());
			ret = builder.build();
			return ret;
		}

		// relative path: resolve against the parent's directory
		Uri.Builder builder = parentUri.buildUpon();
		builder.path("");

		List<String> pathSegList = parentUri.getPathSegments();
		if (pathSegList != null && pathSegList.size() > 0) {
			for (String p : pathSegList.subList(0, pathSegList.size() - 1)) {
				builder.appendPath(p);
			}
		}
		pathSegList = tempU.getPathSegments();
		if (pathSegList != null) {
			for (String p : pathSegList) {
				builder.appendPath(p);
			}
		}
		builder.encodedQuery(tempU.getEncodedQuery());

		ret = builder.build();
		return ret;
	}

	public static boolean isM3U8(File file) {
		boolean isM3U8 = false;
		if (file.exists()) {
			InputStream is = null;
			try {
				is = new BufferedInputStream(new FileInputStream(file));
				isM3U8 = isM3U8(is);
			} catch (FileNotFoundException e) {
				DebugLog.printStackTrace(e);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		return isM3U8;
	}

	public static boolean isM3U8(URI uri) {
		boolean isM3U8 = false;

		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(M3U8.HTTP_UA__ITOUCH);

		HttpClientParams.setRedirecting(httpClient.getParams(), true);

		HttpGet httpGet = new HttpGet(uri);
		InputStream is = null;
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			StatusLine sl = httpResponse.getStatusLine();
			if (sl == null) {
				return isM3U8;
			}

			int status = sl.getStatusCode();
			// A status of 300 or above returns false without reading the body.
			if (status >= HttpStatus.SC_MULTIPLE_CHOICES) {
				return isM3U8;
			}

			HttpEntity he = httpResponse.getEntity();
			is = AndroidHttpClient.getUngzippedContent(he);
			is = new BufferedInputStream(is);
			isM3U8 = isM3U8(is);
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		} finally {
			// Runs on every path, including the early returns above, so the request is aborted and
			// the client closed each time.
			httpGet.abort();
			httpClient.close();
			IOUtils.closeQuietly(is);
		}

		return isM3U8;
	}

	public static boolean isM3U8(InputStream is) {
		boolean isM3U8 = false;
		try {
			byte[] buffer = new byte[M3U8.LEADING__EXTM3U.length];
			int readed = IOUtils.readFully(is, buffer);
			// The buffer holds as many bytes as LEADING__EXTM3U and all must match; any mismatch
			// or IOException gives false.
			if (readed >= 0 && Arrays.equals(buffer, M3U8.LEADING__EXTM3U)) {
				isM3U8 = true;
			}
		} catch (IOException e) {
			// unreadable stream is treated as not M3U8
		}
		return isM3U8;
	}

	public static M3U8Index resolveStream(URI indexUri) throws IOException, InvalidM3U8Exception, NotM3U8Exception {
		M3U8Index index = new M3U8Index(indexUri);
		index.parse();
		int i = 0;
		// follow variant playlists, at most a few levels deep
		while (index.mType == M3U8.Type.Variants) {
			// Checked before each descent, so at most five nested variant levels are followed;
			// after that the index is returned with its type still Variants.
			if (i++ >= 5) {
				break;
			}

			// The chosen stream's absolute URI becomes the next index to parse.
			M3U8Stream s = index.getBestStream(Integer.MAX_VALUE);
			index = new M3U8Index(s.getAbsoluteUri());
			index.parse();
		}
		return index;
	}
}
