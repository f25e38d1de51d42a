package com.drarivik.zhuhai.k8.media.videosrc;

/**
 * UNDEF marks a language not covered by the other constants.
 */
public enum LANGUAGE {
	ZH,		// 中文
	ZH_Y, 	// 中文粤语
	EN,		// 英语
	KO, 	// 韩语
	JA,		// 日语
	TH, 	// 泰语
	UNDEF	// 未知
}
