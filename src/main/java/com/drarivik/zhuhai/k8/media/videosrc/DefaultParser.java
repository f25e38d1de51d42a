package com.drarivik.zhuhai.k8.media.videosrc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base parser: subclasses fill mBitRateList and mMapLists in parse().
 */
public class DefaultParser implements IParser {

	protected List<BIT_RATE> mBitRateList = new ArrayList<BIT_RATE>();

	protected Map<BIT_RATE, List<Fragment>> mMapLists = new HashMap<BIT_RATE, List<Fragment>>();

	public DefaultParser() {
	}

	/**
	 * Parses nothing; returns -1 so a caller does not take the empty result as success.
	 */
	@Override
	public int parse(String content, boolean isUrl) {
		return -1;
	}

	/**
	 * The language is ignored. A null rate, or one with no list, gives the list of the first
	 * supported rate; null when there is none.
	 */
	@Override
	public List<Fragment> getMediaFragments(LANGUAGE iLanguage, BIT_RATE iBitRate) {
		List<Fragment> fragments = null;
		if (iBitRate != null) {
			fragments = mMapLists.get(iBitRate);
		}
		if (fragments == null && !mBitRateList.isEmpty()) {
			fragments = mMapLists.get(mBitRateList.get(0));
		}
		return fragments;
	}

	@Override
	public List<BIT_RATE> getSupportRate() {
		return mBitRateList;
	}
}
