/*
 * Shared constants for playlist handling: tag and attribute names, the byte prefix that
 * M3U8Helper.isM3U8 compares with the start of a stream, the playlist kinds, and user-agent
 * strings for HTTP requests.
 */
package com.drarivik.zhuhai.k8.media.m3u8;

public class M3U8 {

	// #EXTM3U
	public static final String TAG__EXTM3U = "#EXTM3U";
	public static final byte[] LEADING__EXTM3U = { 0x23, 0x45, 0x58, 0x54, 0x4d, 0x33, 0x55 }; /* hex values of "#EXTM3U" */

	// #EXT-X-TARGETDURATION
	public static final String TAG__EXT_X_TARGETDURATION = "#EXT-X-TARGETDURATION";

	// #EXT-X-VERSION
	public static final String TAG__EXT_X_VERSION = "#EXT-X-VERSION";

	// #EXTINF
	public static final String TAG__EXTINF = "#EXTINF";

	// #EXT-X-ENDLIST
	public static final String TAG__EXT_X_ENDLIST = "#EXT-X-ENDLIST";

	// #EXT-X-STREAM-INF
	public static final String TAG__EXT_X_STREAM_INF = "#EXT-X-STREAM-INF";
	public static final String ATTR__BANDWIDTH = "BANDWIDTH";
	public static final String ATTR__PROGRAM_ID = "PROGRAM-ID";

	public static final String TAG__EXT_X_DISCONTINUITY = "#EXT-X-DISCONTINUITY";

	/**
	 * resolveStream keeps descending while the parsed index has type Variants.
	 */
	public static enum Type {
		Unknown, Variants, Vod, Live,
	}

	/**
	 * M3U8Helper.isM3U8(URI) sends this as the user agent of its probe request.
	 */
	public static final String HTTP_UA__ITOUCH = "AppleCoreMedia/1.0.0.9A405 (iPod; U; CPU OS 5_0_1 like Mac OS X; zh_cn)";
	public static final String HTTP_UA__FIREFOX = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.7; rv:16.0) Gecko/20100101 Firefox/16.0";
}
