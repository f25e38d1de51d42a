package com.drarivik.zhuhai.k8.media.videosrc;

/**
 * Quality levels run from lowest to highest, with UNDEF last for an unknown rate.
 */
public enum BIT_RATE {
	/**
	 * 流畅
	 */
	LOW,
	/**
	 * 标清
	 */
	NORMAL,
	/**
	 * 高清
	 */
	HIGH,
	/**
	 * 超清
	 */
	HD,
	/**
	 * 未知
	 */
	UNDEF
}
