package com.drarivik.zhuhai.k8.media.videosrc;

import java.util.List;

/**
 * A video source parser. The site parsers loaded from downloaded jars implement this interface,
 * so its name and method signatures must stay as they are.
 */
public interface IParser {

	/**
	 * @param content a page URL when isUrl is true, otherwise the page content
	 * @return 0 on success
	 */
	int parse(String content, boolean isUrl);

	/**
	 * A null language or bit rate means the default one.
	 */
	List<Fragment> getMediaFragments(LANGUAGE iLanguage, BIT_RATE iBitRate);

	List<BIT_RATE> getSupportRate();
}
