package com.drarivik.zhuhai.k8.media.videosrc;

/**
 * One segment of a video. The capitalised getters are part of the contract with the downloaded
 * parser jars.
 */
public class Fragment {

	private String mUrl;

	/**
	 * Milliseconds; 0 when unknown.
	 */
	private long mDuration;

	/**
	 * Bytes; 0 when unknown.
	 */
	private long mSize;

	public Fragment(String url) {
		mUrl = url;
	}

	public Fragment(String url, long durationMs) {
		mUrl = url;
		mDuration = durationMs;
	}

	public String Url() {
		return mUrl;
	}

	public long Duration() {
		return mDuration;
	}

	public long Size() {
		return mSize;
	}

	public void setDuration(long durationMs) {
		mDuration = durationMs;
	}

	public void setSize(long size) {
		mSize = size;
	}
}
