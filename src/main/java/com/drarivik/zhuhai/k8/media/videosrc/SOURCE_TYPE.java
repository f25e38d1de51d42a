/*
 * Container formats a video source may have, UNKNOWN when unrecognized.
 */
package com.drarivik.zhuhai.k8.media.videosrc;

public enum SOURCE_TYPE {
	MP4,
	FLV,
	UNKNOWN
}
